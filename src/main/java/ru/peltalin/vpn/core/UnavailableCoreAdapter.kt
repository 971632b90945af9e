/*
 * This core never runs: validate and start both return Failed, and counters report Unavailable.
 * Stop returns Ok without doing anything, so shutting down works even when nothing was started.
 */
package ru.peltalin.vpn.core

/** The service's core before the first connect: never running, refuses every config. */
class UnavailableCoreAdapter : VpnCoreAdapter {
    override fun getCoreVersion(): String = "unavailable"
    override fun isRunning(): Boolean = false
    override fun validate(configJson: String): CoreResult = CoreResult.Failed("core unavailable")
    override fun start(configJson: String, tunFd: Int, protectSocket: (Int) -> Boolean): CoreResult =
        CoreResult.Failed("core unavailable")
    override fun stop(): CoreResult = CoreResult.Ok
    override fun trafficCounters(): TrafficCounters = TrafficCounters.Unavailable
    override fun diagnostics(): Map<String, String> = emptyMap()
}
