/*
 * Fetches the available node profiles from the activation repository on the IO dispatcher.
 */
package ru.peltalin.vpn.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.model.PeltalinVpnProfileV1

internal suspend fun MainActivity.loadAvailableNodes(): List<PeltalinVpnProfileV1> {
    return withContext(Dispatchers.IO) {
        // Any exception yields an empty list, which looks the same as having no nodes.
        runCatching {
            ActivationRepository.getInstance(applicationContext).availableNodes()
        }.getOrDefault(emptyList())
    }
}
