package ru.peltalin.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import ru.peltalin.vpn.model.ConnectionValidation
import ru.peltalin.vpn.model.ErrorCategory
import ru.peltalin.vpn.model.ReconnectBackoff
import ru.peltalin.vpn.model.ReconnectReason
import ru.peltalin.vpn.model.VpnState

/**
 * Owns an already-validated tunnel: re-validates it periodically and after each change of the
 * default network. A failed check reconnects with [ReconnectBackoff], posting
 * [VpnState.Reconnecting] before each attempt; every [FAILOVER_EVERY]th attempt goes to another
 * node through [failover]. Once the backoff gives up, it posts [VpnState.ErrorRecoverable] and
 * stops.
 */
class TunnelSupervisor(
    private val context: Context,
    private val validate: () -> ConnectionValidation,
    private val restart: () -> Boolean,
    private val postStateChange: (VpnState) -> Unit,
    private val failover: () -> Boolean,
    private val checkIntervalMillis: Long = CHECK_INTERVAL_MILLIS,
    private val backoff: ReconnectBackoff = ReconnectBackoff(),
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    private var executor: ScheduledExecutorService? = null

    @Volatile private var running = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        private var current: Network? = null

        override fun onAvailable(network: Network) {
            // The first report is the network the tunnel was validated on.
            val changed = current != null && current != network
            current = network
            if (changed) executor?.execute { check(ReconnectReason.NETWORK_CHANGED) }
        }
    }

    @Synchronized
    fun start() {
        if (running) return
        running = true
        backoff.reset()
        executor = Executors.newSingleThreadScheduledExecutor { Thread(it, THREAD_NAME).apply { isDaemon = true } }
            .also {
                it.scheduleWithFixedDelay({ check() }, checkIntervalMillis, checkIntervalMillis, TimeUnit.MILLISECONDS)
            }
        runCatching {
            context.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback)
        }
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        executor?.shutdownNow()
        executor = null
        runCatching { context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback) }
    }

    /**
     * One health check. A validated tunnel needs nothing; otherwise this reconnects until the
     * tunnel validates again or the backoff gives up. Returns whether the tunnel is healthy.
     */
    internal fun check(reasonIfFailed: ReconnectReason? = null): Boolean {
        if (!running) return false
        val validation = validate()
        if (validation.isValidated) {
            backoff.reset()
            return true
        }
        return reconnect(reasonIfFailed ?: reasonOf(validation))
    }

    private fun reconnect(reason: ReconnectReason): Boolean {
        try {
            while (running && !backoff.hasGivenUp) {
                val attempt = backoff.currentAttempt + 1
                postStateChange(VpnState.Reconnecting(attempt, reason))
                sleep(backoff.nextDelayMillis())
                if (!running) return false
                val restarted = if (attempt % FAILOVER_EVERY == 0) failover() || restart() else restart()
                if (restarted && validate().isValidated) {
                    backoff.reset()
                    // The service fills in the node id of the profile now active.
                    postStateChange(VpnState.ConnectedValidated(""))
                    return true
                }
            }
        } catch (_: InterruptedException) {
            return false
        }
        if (!running) return false
        Log.w(TAG, "Giving up after ${backoff.currentAttempt} reconnect attempts ($reason)")
        postStateChange(VpnState.ErrorRecoverable(categoryOf(reason)))
        stop()
        return false
    }

    private fun reasonOf(validation: ConnectionValidation): ReconnectReason = when {
        !validation.coreAlive || !validation.tunAlive -> ReconnectReason.CORE_DIED
        validation.trafficCountersMeasurable && !validation.trafficCountersMoving &&
            validation.dnsResolved && validation.httpsProbeSucceeded -> ReconnectReason.TRAFFIC_STALLED
        else -> ReconnectReason.VALIDATION_FAILED
    }

    private fun categoryOf(reason: ReconnectReason): ErrorCategory = when (reason) {
        ReconnectReason.CORE_DIED -> ErrorCategory.CORE_START_FAILED
        ReconnectReason.NETWORK_CHANGED -> ErrorCategory.SERVER_UNREACHABLE
        ReconnectReason.TRAFFIC_STALLED,
        ReconnectReason.VALIDATION_FAILED -> ErrorCategory.TUNNEL_UP_BUT_NO_INTERNET
    }

    private companion object {
        const val TAG = "TunnelSupervisor"
        const val THREAD_NAME = "peltalin-supervisor"
        const val CHECK_INTERVAL_MILLIS = 30_000L
        /** Every third reconnect attempt tries another node. */
        const val FAILOVER_EVERY = 3
    }
}
