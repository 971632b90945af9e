package ru.peltalin.vpn.core

/**
 * The proxy core as the service drives it: the config is opaque JSON, validated before it is
 * started on a TUN.
 */
interface VpnCoreAdapter {
    fun getCoreVersion(): String
    fun isRunning(): Boolean
    fun validate(configJson: String): CoreResult
    fun start(configJson: String, tunFd: Int, protectSocket: (Int) -> Boolean): CoreResult
    fun stop(): CoreResult
    fun trafficCounters(): TrafficCounters
    fun diagnostics(): Map<String, String>
}
