package ru.peltalin.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.Build
import android.os.Process
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import ru.peltalin.vpn.model.CoreLogCategories
import ru.peltalin.vpn.model.Redaction

/**
 * The [VpnCoreAdapter] backed by the sing-box core through libbox.
 *
 * The config is handed over to the core as opaque JSON.
 */
class SingBoxCoreAdapter(
    private val context: Context,
    private val workDir: File,
    private val openTun: (mtu: Int, dnsServer: String, routes: List<String>) -> Int,
    private val protect: (Int) -> Boolean,
    private val onStopRequested: () -> Unit,
) : VpnCoreAdapter {

    private val networkMonitor = DefaultNetworkMonitor(context)

    private var commandServer: CommandServer? = null

    @Volatile
    private var running = false

    private val protectCalls = AtomicInteger(0)
    private val protectSucceeded = AtomicInteger(0)

    private val platform = PeltalinPlatformInterface()

    /**
     * "unavailable" is returned when libbox cannot report its version, for example if the native
     * library fails to load.
     */
    override fun getCoreVersion(): String =
        runCatching { "sing-box ${Libbox.version()}" }.getOrDefault("unavailable")

    override fun validate(configJson: String): CoreResult =
        runCatching { Libbox.checkConfig(configJson) }
            .fold(
                onSuccess = { CoreResult.Ok },
                onFailure = { CoreResult.Failed("config rejected: ${it.message.orEmpty()}") },
            )

    override fun start(
        configJson: String,
        tunFd: Int,
        protectSocket: (Int) -> Boolean,
    ): CoreResult {
        return try {
            setupOnce()
            // Drop the summary left behind by the previous session.
            summaryLog.delete()
            val server = CommandServer(handler, platform)
            server.start()
            // The server is stored once it has started, so the cleanup stop() below closes it if
            // the service then fails to start.
            commandServer = server
            server.startOrReloadService(configJson, OverrideOptions())
            // running is set only after the service has started, so any throw above leaves
            // isRunning() false.
            running = true
            CoreResult.Ok
        } catch (e: Exception) {
            // stop() resets the state and reduces the logs. Its own failure is swallowed so that
            // the start error is the one reported.
            runCatching { stop() }
            CoreResult.Failed("core start failed: ${Redaction.redact(e.message.orEmpty())}")
        }
    }

    override fun stop(): CoreResult {
        // This is cleared before closing, so isRunning() reports false even if closing throws.
        running = false
        val server = commandServer
        // The field is cleared before closing, so a second stop() finds null and returns Ok
        // without closing again.
        commandServer = null
        val result = if (server == null) {
            CoreResult.Ok
        } else {
            runCatching {
                // service first, then the server
                server.closeService()
                server.close()
            }.fold(
                onSuccess = { CoreResult.Ok },
                onFailure = { CoreResult.Failed("core stop failed: ${it.message.orEmpty()}") },
            )
        }
        // Reduce the raw core logs to a compact summary.
        reduceLogs()
        // The logs are reduced on every stop, even when there was no server or closing failed.
        return result
    }

    /**
     * Deletes the two raw core logs, first keeping their redacted summary in
     * [summaryLog].
     */
    private fun reduceLogs() {
        runCatching {
            // The summary must be built before the raw logs are deleted. Afterwards
            // coreLogSummary() can only fall back to summaryLog.
            val summary = coreLogSummary()
            coreLog.delete()
            stderrLog.delete()
            // "empty" is only the no-logs marker and is not persisted. Without a summary file, a
            // later read reports "empty" again.
            if (summary.isNotBlank() && summary != "empty") {
                summaryLog.writeText(summary)
            }
        }.onFailure { Log.w(TAG, "Could not reduce the core logs", it) }
    }

    override fun isRunning(): Boolean = running

    override fun trafficCounters(): TrafficCounters {
        // Byte counters of this app's own uid.
        val uplink = TrafficStats.getUidTxBytes(Process.myUid())
        val downlink = TrafficStats.getUidRxBytes(Process.myUid())
        return TrafficCounters(
            uplinkBytes = uplink,
            downlinkBytes = downlink,
        )
    }

    /**
     * Each call reads and redacts the log files again, and reports the cumulative uid byte
     * counters.
     */
    override fun diagnostics(): Map<String, String> {
        val traffic = trafficCounters()
        return mapOf(
            "protect_calls" to protectCalls.get().toString(),
            "protect_ok" to protectSucceeded.get().toString(),
            "core_running" to running.toString(),
            "core_version" to getCoreVersion(),
            "net" to networkMonitor.state(),
            "core_log" to coreLogSummary(),
            // Raw uplink/downlink byte counters.
            "bytes_raw" to "${traffic.uplinkBytes}/${traffic.downlinkBytes}",
        )
    }

    private fun setupOnce() {
        // Capture the core's stderr output in its own file. This runs on every start, since
        // stop() deletes that file.
        runCatching { Libbox.redirectStderr(stderrLog.absolutePath) }
            .onFailure { Log.w(TAG, "Could not capture core output", it) }
        // The flag lives in the companion object, so it is shared by every adapter in the process.
        // A later adapter skips setup and keeps the first adapter's workDir paths for the core.
        if (initialised) return
        val options = SetupOptions().apply {
            basePath = workDir.absolutePath
            workingPath = File(workDir, "working").apply { mkdirs() }.absolutePath
            tempPath = File(workDir, "temp").apply { mkdirs() }.absolutePath
            // fixAndroidStack is enabled only on Android P and later.
            fixAndroidStack = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            logMaxLines = LOG_MAX_LINES
        }
        Libbox.setup(options)
        initialised = true
    }

    /** The core's own log file. */
    private val coreLog: File get() = File(workDir, CORE_LOG_NAME)

    /** stderr captured from the core (see [setupOnce]). */
    private val stderrLog: File get() = File(workDir, STDERR_LOG_NAME)

    /** Compact redacted summary left behind after [stop]. */
    private val summaryLog: File get() = File(workDir, SUMMARY_LOG_NAME)

    /**
     * Redacted category summary of the core logs; the raw lines are never
     * returned. Falls back to [summaryLog] once the raw logs were reduced.
     */
    fun coreLogSummary(): String = runCatching {
        // Raw corpus read transiently for redaction — never returned.
        val text = listOf(coreLog, stderrLog)
            .filter { it.exists() && it.length() > 0L }
            .joinToString("\n") { f -> f.readText().takeLast(MAX_LOG_TAIL) }
        // The text is blank when both raw logs are missing or empty, for example after stop() has
        // reduced them.
        if (text.isBlank()) {
            if (summaryLog.exists()) summaryLog.readText() else "empty"
        } else {
            val categories = CoreLogCategories.categorize(text)
            // At most 3 redacted highlights are appended after the categories.
            val highlights = CoreLogCategories.redactedHighlights(text, 3)
            (categories + highlights).joinToString(" | ").ifBlank { "no recognised lines" }
        }
    }.getOrElse { "core log unreadable" }

    /**
     * The platform interface handed to libbox; it forwards to the callbacks
     * given to the adapter.
     */
    private inner class PeltalinPlatformInterface : PlatformInterface {

        /**
         * Collects the IPv4 routes, falling back to the route addresses and
         * then to the default route when auto-route is on.
         */
        override fun openTun(options: TunOptions): Int {
            val routes = buildList {
                addAll(options.inet4RouteRange.toPrefixes())
                if (isEmpty()) addAll(options.inet4RouteAddress.toPrefixes())
                if (isEmpty() && options.getAutoRoute()) add(DEFAULT_ROUTE_V4)
            }
            return openTun.invoke(options.mtu, options.dnsServerAddress.value, routes)
        }

        override fun autoDetectInterfaceControl(fd: Int) {
            // Every core socket is protected through the service.
            protectCalls.incrementAndGet()
            // Every attempt is counted but only successes are counted as ok, so protect_calls
            // minus protect_ok in diagnostics gives the failed protects.
            if (protect(fd)) protectSucceeded.incrementAndGet()
        }

        override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

        /**
         * Below Q the core reads procfs itself. From Q on, findConnectionOwner asks
         * ConnectivityManager instead.
         */
        override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

        override fun findConnectionOwner(
            ipProtocol: Int,
            sourceAddress: String,
            sourcePort: Int,
            destinationAddress: String,
            destinationPort: Int,
        ): ConnectionOwner {
            val owner = ConnectionOwner().apply { userId = UID_UNKNOWN }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Without a ConnectivityManager the owner stays UID_UNKNOWN.
                val cm = context.getSystemService(ConnectivityManager::class.java) ?: return owner
                // A bad address or a refused lookup throws inside runCatching and leaves the uid
                // unknown. getConnectionOwnerUid returns -1 when no owner is found.
                runCatching {
                    cm.getConnectionOwnerUid(
                        ipProtocol,
                        InetSocketAddress(InetAddress.getByName(sourceAddress), sourcePort),
                        InetSocketAddress(InetAddress.getByName(destinationAddress), destinationPort),
                    )
                }.onSuccess { uid ->
                    if (uid != UID_UNKNOWN) owner.userId = uid
                }
            }
            return owner
        }

        override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            networkMonitor.addListener(listener)
        }

        override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            networkMonitor.removeListener(listener)
        }

        override fun getInterfaces(): NetworkInterfaceIterator = SystemNetworkInterfaceIterator(context)

        override fun underNetworkExtension(): Boolean = false

        override fun includeAllNetworks(): Boolean = false

        override fun readWIFIState(): WIFIState? = null

        override fun systemCertificates(): StringIterator? = null

        override fun clearDNSCache() {}

        override fun localDNSTransport(): LocalDNSTransport? = null

        override fun sendNotification(notification: Notification) {}
    }

    /**
     * Callbacks from the core's command server.
     */
    private val handler = object : CommandServerHandler {
        // This only forwards the request. running stays true until stop() is called.
        override fun serviceStop() {
            onStopRequested()
        }

        override fun serviceReload() {
            // Not supported.
        }

        override fun getSystemProxyStatus(): SystemProxyStatus =
            SystemProxyStatus()

        override fun setSystemProxyEnabled(enabled: Boolean) {}

        override fun writeDebugMessage(message: String) {
            // Debug messages are redacted before they reach the system log.
            Log.d(TAG, Redaction.redact(message))
        }
    }

    /**
     * This drains the iterator, so a second call on the same iterator yields an empty list.
     */
    private fun RoutePrefixIterator.toPrefixes(): List<String> =
        generateSequence { if (hasNext()) next() else null }
            .map { "${it.address()}/${it.prefix()}" }
            .toList()

    private companion object {
        const val TAG = "SingBoxCore"

        /** Default IPv4 route used when auto-route gives no routes. */
        const val DEFAULT_ROUTE_V4 = "0.0.0.0/0"

        /** Line limit of the core's own log. */
        const val LOG_MAX_LINES = 300L

        /** The core's log file name. */
        const val CORE_LOG_NAME = "core-debug.log"

        /** Core stderr output. */
        const val STDERR_LOG_NAME = "core-stderr.log"

        /** Compact redacted summary kept after the raw logs are reduced. */
        const val SUMMARY_LOG_NAME = "core-summary.txt"

        /** Cap on the raw tail read for redaction. */
        const val MAX_LOG_TAIL = 32_000

        /** Connection owner uid when it could not be found. */
        const val UID_UNKNOWN = -1

        /** Libbox setup runs once per process. */
        @Volatile
        var initialised = false
    }
}
