/*
 * Loads the remote app config on the IO dispatcher through the repository singleton; any exception
 * from the fetch reaches the caller.
 */
package ru.peltalin.vpn.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.model.RemoteConfig

internal suspend fun MainActivity.loadAppConfig(): RemoteConfig = withContext(Dispatchers.IO) {
    ActivationRepository.getInstance(applicationContext).fetchAppConfig()
}
