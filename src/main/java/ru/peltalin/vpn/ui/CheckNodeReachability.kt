/*
 * Probes the reachability of the given profiles off the main thread, on the IO dispatcher.
 */
package ru.peltalin.vpn.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.peltalin.vpn.core.NodeReachabilityProbe
import ru.peltalin.vpn.model.PeltalinVpnProfileV1

internal suspend fun checkNodeReachability(nodes: List<PeltalinVpnProfileV1>): Map<String, Boolean> {
    // A thrown failure becomes an empty map instead of reaching the caller.
    return withContext(Dispatchers.IO) { runCatching { NodeReachabilityProbe.checkAll(nodes) }.getOrDefault(emptyMap()) }
}
