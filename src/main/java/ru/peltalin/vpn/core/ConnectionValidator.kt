package ru.peltalin.vpn.core

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import ru.peltalin.vpn.model.ConnectionValidation
import ru.peltalin.vpn.model.ErrorCategory

/**
 * Turns the reality of the network into a [ConnectionValidation].
 *
 * Traffic counters are necessary but not sufficient; this class also performs DNS and
 * HTTPS probes.
 */
class ConnectionValidator(
    private val tunAlive: () -> Boolean,
    private val coreAlive: () -> Boolean,
    private val counters: () -> TrafficCounters,
    private val probes: List<String> = configuredProbes(),
) {
    // Last counter sample, so the delta is "since the previous health check".
    @Volatile
    private var previousCounters: TrafficCounters? = null

    // Duration of the last successful HTTPS probe race, or -1 when it failed.
    @Volatile
    var lastHttpsLatencyMillis: Long = -1L
        private set

    /**
     * Does anything on this device reach the internet WITHOUT the tunnel?
     *
     * If this fails the user is offline before we put them online.
     */
    fun probeInternetBeforeTunnel(): Boolean =
        raceProbes(PRE_TUNNEL_DEADLINE_MILLIS) { url -> httpProbe(url) }

    /**
     * Is the tunnel actually carrying traffic, right now?
     *
     * All of it, not "interfaces exist".
     */
    fun validateTunnel(): ConnectionValidation {
        val tun = tunAlive()
        val core = coreAlive()
        if (!tun || !core) {
            // No point probing through a dead tunnel.
            lastHttpsLatencyMillis = -1L
            return ConnectionValidation(
                tunAlive = tun,
                coreAlive = core,
                dnsResolved = false,
                httpsProbeSucceeded = false,
                trafficCountersMoving = false,
            )
        }
        // Each probe URL's host is looked up; one resolving host is enough.
        val dnsResolved = raceProbes(DNS_DEADLINE_MILLIS) { target -> resolves(hostOf(target)) }
        val started = System.nanoTime()
        val httpsOk = raceProbes(HTTPS_DEADLINE_MILLIS) { url -> httpProbe(url) }
        // Measures the whole race until the first 204. Example: if the fastest probe answers after
        // 180 ms, this is about 180.
        lastHttpsLatencyMillis =
            if (httpsOk) (System.nanoTime() - started) / 1_000_000 else -1L
        // Read the old sample before overwriting it. On the first call previous is null, so
        // movement may be unmeasurable.
        val previous = previousCounters
        val current = counters()
        previousCounters = current
        val movement = TrafficMovement.evaluate(previous, current)
        return ConnectionValidation(
            tunAlive = tunAlive(),
            coreAlive = coreAlive(),
            dnsResolved = dnsResolved,
            httpsProbeSucceeded = httpsOk,
            trafficCountersMoving = movement.moving,
            trafficCountersMeasurable = movement.measurable,
        )
    }

    /**
     * From a bad [validation], say WHY -- for the error cache.
     */
    fun categorize(
        validation: ConnectionValidation,
        hadInternetBefore: Boolean,
    ): ErrorCategory = when {
        // Order matters: a dead core or tun explains everything below it, so it is reported first.
        !validation.coreAlive -> ErrorCategory.CORE_START_FAILED
        !validation.tunAlive -> ErrorCategory.CORE_START_FAILED
        // Checked before DNS and HTTPS so a device that was already offline is not blamed on the
        // tunnel.
        !hadInternetBefore -> ErrorCategory.NO_INTERNET_BEFORE_VPN
        !validation.dnsResolved -> ErrorCategory.TUNNEL_UP_BUT_NO_INTERNET
        !validation.httpsProbeSucceeded -> ErrorCategory.TUNNEL_UP_BUT_NO_INTERNET
        // Still counters only count when measurable; otherwise this falls through to UNKNOWN.
        validation.trafficCountersMeasurable && !validation.trafficCountersMoving ->
            ErrorCategory.TUNNEL_UP_BUT_NO_INTERNET
        else -> ErrorCategory.UNKNOWN
    }

    /**
     * Run [probe] against every target in parallel and take the first that answers.
     *
     * [invokeAny] returns the first SUCCESS, which is what makes one dead probe harmless;
     * it throws only once ALL of them failed or the deadline passed.
     */
    private fun raceProbes(deadlineMillis: Long, probe: (String) -> Boolean): Boolean {
        if (probes.isEmpty()) return false
        // One thread per target, so all probes run at once.
        val pool = Executors.newFixedThreadPool(probes.size)
        return try {
            // A false result is thrown as a failure so invokeAny keeps waiting for another probe
            // instead of returning false.
            val tasks = probes.map { target -> Callable { if (probe(target)) true else throw IOException("probe failed") } }
            // The pool runs all probes at once, so this waits for the first success or
            // the deadline, whichever comes first.
            pool.invokeAny(tasks, deadlineMillis, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // Timed out, or every probe errored -- both mean "no answer".
            false
        } finally {
            // Stops the losing probes; their results are no longer needed.
            pool.shutdownNow()
        }
    }

    private fun resolves(host: String): Boolean = runCatching {
        InetAddress.getAllByName(host).isNotEmpty()
    }.onFailure { Log.d(TAG, "DNS probe failed: ${it.javaClass.simpleName}") }
        .getOrDefault(false)

    /**
     * A real HTTPS round trip, not a DNS lookup nor a TCP handshake.
     *
     * 204 is success.
     */
    private fun httpProbe(url: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                // A redirect, such as a captive portal's, is not followed, so its 3xx status fails
                // the check below.
                instanceFollowRedirects = false
                useCaches = false
                requestMethod = "GET"
            }
            // Any other status, including a 200 from a portal page, counts as failure.
            conn.responseCode == HTTP_NO_CONTENT
        } catch (e: IOException) {
            Log.d(TAG, "HTTPS probe failed: ${e.javaClass.simpleName}")
            // A failed connect counts as a failed probe.
            false
        } finally {
            // A failing disconnect must not turn a result into an exception.
            runCatching { conn?.disconnect() }
        }
    }

    private fun hostOf(url: String): String = runCatching {
        URL(url).host
    }.getOrDefault("")

    companion object {
        private const val TAG = "ConnectionValidator"

        /** Endpoints that answer 204 No Content when the internet is reachable. */
        val DEFAULT_PROBES = listOf(
            "https://cp.cloudflare.com/generate_204",
            "https://www.gstatic.com/generate_204",
        )

        /**
         * A comma-separated list in this system property replaces [DEFAULT_PROBES], so a host
         * without those outside endpoints can point the probes at itself.
         */
        const val PROBES_PROPERTY = "peltalin.validation.probes"

        fun configuredProbes(): List<String> =
            System.getProperty(PROBES_PROPERTY)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.takeIf { it.isNotEmpty() } ?: DEFAULT_PROBES

        private const val HTTP_NO_CONTENT = 204
        // With a 3 s connect and a 3 s read timeout, one probe can take 6 s; this 4 s deadline can
        // cut it off.
        private const val PRE_TUNNEL_DEADLINE_MILLIS = 4_000L
        private const val DNS_DEADLINE_MILLIS = 3_000L
        private const val HTTPS_DEADLINE_MILLIS = 6_000L
        private const val CONNECT_TIMEOUT_MILLIS = 3_000
        private const val READ_TIMEOUT_MILLIS = 3_000
    }
}
