package ru.peltalin.vpn.core

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import ru.peltalin.vpn.model.PeltalinVpnProfileV1

/** Marks each node reachable when a TCP connection to its host and port opens in time. */
object NodeReachabilityProbe {
    private const val CONNECT_TIMEOUT_MILLIS = 3_000

    fun checkAll(nodes: List<PeltalinVpnProfileV1>): Map<String, Boolean> {
        if (nodes.isEmpty()) return emptyMap()
        // All nodes are probed at once, so the wait is one timeout at most.
        val pool = Executors.newFixedThreadPool(nodes.size)
        return try {
            nodes.map { node -> node.nodeId to pool.submit(Callable { reachable(node) }) }
                .associate { (id, result) -> id to result.get() }
        } finally {
            pool.shutdownNow()
        }
    }

    private fun reachable(node: PeltalinVpnProfileV1): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(node.host, node.port), CONNECT_TIMEOUT_MILLIS) }
    }.isSuccess
}
