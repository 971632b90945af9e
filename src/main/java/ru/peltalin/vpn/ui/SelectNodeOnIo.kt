/*
 * Asks the activation repository to select a node by id on the IO dispatcher and returns its
 * result.
 */
package ru.peltalin.vpn.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.peltalin.vpn.activation.ActivationRepository

internal suspend fun MainActivity.selectNodeOnIo(nodeId: String): Boolean {
    return withContext(Dispatchers.IO) {
        // An exception yields false, the same as a false result from selectNode.
        runCatching { ActivationRepository.getInstance(applicationContext).selectNode(nodeId) }
            .getOrDefault(false)
    }
}
