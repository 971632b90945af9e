/*
 * Loads the subscription summary on the IO dispatcher through the repository singleton for the
 * activity's application context.
 */
package ru.peltalin.vpn.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.model.SubscriptionSummary

internal suspend fun MainActivity.loadSubscription(): SubscriptionSummary? = withContext(Dispatchers.IO) {
    // Any exception from the fetch becomes null, so callers get null on failure instead of an
    // error.
    runCatching { ActivationRepository.getInstance(applicationContext).fetchSubscription() }.getOrNull()
}
