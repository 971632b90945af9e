/*
 * Persists the routing mode through the activation repository obtained from the application
 * context.
 */
package ru.peltalin.vpn.ui

import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.model.RoutingMode

internal fun writeRoutingMode(activity: MainActivity, mode: RoutingMode) {
    // runCatching discards any exception, so callers get no sign of failure.
    runCatching { ActivationRepository.getInstance(activity.applicationContext).setRoutingMode(mode) }
}
