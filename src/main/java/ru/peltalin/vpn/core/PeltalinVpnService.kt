package ru.peltalin.vpn.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File

import ru.peltalin.vpn.model.ConnectStep
import ru.peltalin.vpn.model.ConnectVerdict
import ru.peltalin.vpn.model.ConnectionValidation
import ru.peltalin.vpn.model.DiagnosticEvent
import ru.peltalin.vpn.model.DiagnosticRingBuffer
import ru.peltalin.vpn.model.ErrorCategory
import ru.peltalin.vpn.model.PeltalinVpnProfileV1
import ru.peltalin.vpn.model.ProbeMetrics
import ru.peltalin.vpn.model.Redaction
import ru.peltalin.vpn.model.RestoreDecision
import ru.peltalin.vpn.model.RestorePolicy
import ru.peltalin.vpn.model.RoutingMode
import ru.peltalin.vpn.model.SingBoxConfigFactory
import ru.peltalin.vpn.model.VpnState

/**
 * Android-side owner of the tunnel. Establishes the TUN through `VpnService.Builder`
 * and hands its descriptor to the core (see [VpnCoreAdapter]), confirms that the
 * effective path is alive through [ConnectionValidator] and, once validated, hands
 * health monitoring over to [TunnelSupervisor].
 *
 * A START_STICKY self-revive ([onStartCommand], null intent) and [ACTION_RESTORE]
 * both go through [restoreTunnel], gated by [RestorePolicy].
 */
class PeltalinVpnService : VpnService() {

    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * A placeholder until the first connect, so stop() and the validator calls always have a
     * target.
     */
    private var core: VpnCoreAdapter = UnavailableCoreAdapter()
    private var activeConfig: String? = null
    private var activeProfile: PeltalinVpnProfileV1? = null

    /** Cached lifecycle state. `@Volatile` — read from other threads. */
    @Volatile
    var state: VpnState = VpnState.Disconnected
        private set

    /**
     * Why the last attempt failed: a redacted core detail or an error category name.
     * Null when there is nothing to report.
     */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * The lambdas read fields at call time rather than capturing values, so tunnel and core swaps
     * are picked up.
     */
    private val validator = ConnectionValidator(
        tunAlive = { tunInterface != null },
        coreAlive = { core.isRunning() },
        counters = { core.trafficCounters() }
    )

    private val restore: TunnelRestore by lazy { TunnelRestore(this) }

    /**
     * Health monitoring for an already-validated tunnel — see [TunnelSupervisor].
     * A lazy delegate because it closes over `this`.
     */
    private val supervisor: TunnelSupervisor by lazy {
        TunnelSupervisor(
            context = this,
            validate = {
                validator.validateTunnel().also { recordValidation(it, 0) }
            },
            restart = { restartCore() },
            postStateChange = { onSupervisorState(it) },
            failover = { tryFailover() }
        )
    }

    /**
     * The exact signals that proved (or failed to prove) the effective path on the last
     * validation. Null before any attempt.
     */
    @Volatile
    private var lastValidationSnapshot: ConnectionValidation? = null

    /** Soft signal that a system "Private DNS" profile may be silently breaking lookups. */
    @Volatile
    var privateDnsSuspected: Boolean = false
        private set

    override fun onCreate() {
        super.onCreate()
        // Diagnostic files only ever describe the current service instance.
        File(filesDir, CORE_LOG_NAME).delete()
        File(filesDir, STDERR_LOG_NAME).delete()
    }

    /** Builds the default sing-box adapter wired to this service's TUN and socket protection. */
    fun createCoreAdapter(): VpnCoreAdapter = SingBoxCoreAdapter(
        context = this,
        workDir = filesDir,
        openTun = ::establishTunnel,
        protect = ::protect,
        onStopRequested = { shutdown() }
    )

    /** sing-box version reported by the core, or "unknown". Surfaced in the diagnostic block. */
    fun coreVersionOrUnknown(): String = runCatching { core.getCoreVersion() }.getOrDefault("unknown")

    /** Whether the tunnel should be brought up automatically after boot. */
    var autoConnectOnBoot: Boolean
        get() = restore.autoConnectOnBoot
        set(value) { restore.autoConnectOnBoot = value }

    /**
     * Extra core details for the diagnostic block, unioned with whether the TUN is open and
     * the last validation summary. The core part is empty if the adapter fails to report it.
     */
    fun coreDiagnostics(): Map<String, String> =
        runCatching { core.diagnostics() }.getOrDefault(emptyMap()) +
            mapOf("tun_open" to (tunInterface != null).toString(), "validation" to lastValidation)

    /** The last validation snapshot, or null before any attempt. */
    fun lastValidationSnapshot(): ConnectionValidation? = lastValidationSnapshot

    /** Bounded in-memory diagnostic timeline. See [DiagnosticRingBuffer]. */
    fun diagnosticEventsSnapshot(): List<DiagnosticEvent> = diagnosticEvents.snapshot()

    /** One readable latency line. See [ProbeMetrics]. */
    fun latencySummary(): String? = probeMetrics.formatLatencies()

    /** Readable error-category counters. See [ProbeMetrics]. */
    fun errorSummary(): String? = probeMetrics.formatErrors()

    /** Whether the device reaches the internet without the tunnel. */
    fun probeInternetReachable(): Boolean = validator.probeInternetBeforeTunnel()

    /** Live Private DNS snapshot, for the settings-facing indicator (see [PrivateDnsDiagnostics]). */
    fun privateDnsActiveNow(): Boolean = PrivateDnsDiagnostics.read(this).active

    /**
     * "-" marks that no validation has run yet in this service instance.
     */
    @Volatile
    private var lastValidation: String = "-"
    private val diagnosticEvents = DiagnosticRingBuffer()
    private val probeMetrics = ProbeMetrics()

    private fun recordValidation(snapshot: ConnectionValidation, attempt: Int) {
        lastValidationSnapshot = snapshot
        lastValidation = describe(snapshot, attempt)
        // Feed the latency summary from the last HTTPS probe; a negative value is no sample.
        validator.lastHttpsLatencyMillis.takeIf { it >= 0L }?.let { probeMetrics.recordLatency(it) }
    }

    /**
     * With attempt 0, as from the supervisor, the "try=" suffix is omitted. Example: "tun=true
     * core=true dns=false https=false bytes=n/a try=3".
     */
    private fun describe(v: ConnectionValidation, attempt: Int): String =
        "tun=${v.tunAlive} core=${v.coreAlive} dns=${v.dnsResolved} " +
            "https=${v.httpsProbeSucceeded} bytes=${if (v.trafficCountersMeasurable) v.trafficCountersMoving else "n/a"}" +
            if (attempt > 0) " try=$attempt" else ""
    @Volatile
    private var lastNotifiedStatus: String? = null

    /**
     * The single decision point for restoring the tunnel after a self-revive or
     * [ACTION_RESTORE] — see [RestorePolicy] for the matrix. Every decision ends in
     * [connect] on a background thread, a status from [notify], or [shutdown] when the
     * tunnel is not wanted.
     */
    fun restoreTunnel() {
        val tunnelWanted = restore.tunnelWanted
        // Only a wanted tunnel needs a profile.
        val profile = if (tunnelWanted) TunnelProfileSource.profileProvider?.invoke() else null
        val decision = RestorePolicy.decide(
            tunnelWanted = tunnelWanted,
            budgetAllows = tunnelWanted && restore.allowRestore(System.currentTimeMillis()),
            // prepare() == null means this app currently holds VPN consent — re-checked
            // on every restore, never assumed: the user can revoke it at any time.
            hasConsent = VpnService.prepare(this) == null,
            hasProfile = profile != null
        )
        // The intent is cleared before acting on the decision, so a later restore sees the updated
        // flag.
        if (RestorePolicy.clearsIntent(decision)) restore.tunnelWanted = false

        when (decision) {
            // Nothing to restore: leave the foreground that onStartCommand entered and stop.
            RestoreDecision.NOT_WANTED -> shutdown()
            RestoreDecision.RECONNECT -> {
                // Off the main thread: connect() blocks on probing and validation.
                Thread(
                    { connect(profile!!, createCoreAdapter()) },
                    RESTORE_THREAD_NAME
                ).start()
            }
            RestoreDecision.BUDGET_EXHAUSTED -> {
                // A budget exhaustion is reported as fatal, not as a recoverable error.
                Log.w(TAG, "Too many restarts in a row; not restoring")
                state = VpnState.ErrorFatal(ErrorCategory.CORE_START_FAILED)
                notify(STATUS_RESTORE_FAILED)
            }
            RestoreDecision.CONSENT_LOST -> {
                // Consent cannot be requested again without the user.
                Log.w(TAG, "VPN consent is gone; cannot restore without the user")
                state = VpnState.Revoked
                notify(STATUS_RESTORE_FAILED)
            }
            RestoreDecision.NO_PROFILE -> {
                Log.w(TAG, "No profile available to restore with")
                state = VpnState.ErrorRecoverable(ErrorCategory.PROFILE_REJECTED)
                notify(STATUS_RESTORE_FAILED)
            }
        }
    }

    /**
     * [ACTION_DISCONNECT] (the notification's action) clears the restore intent and
     * tears everything down. Any other start goes foreground first; a null intent
     * (a START_STICKY self-revive) or [ACTION_RESTORE] then goes through [restoreTunnel].
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Disconnect is handled before startForeground, so tapping the action never re-posts the
        // foreground notification.
        if (intent?.action == ACTION_DISCONNECT) {
            restore.tunnelWanted = false // so a later restore does not bring it back
            shutdown()
            // Not sticky, so the system does not revive a service the user has disconnected.
            return START_NOT_STICKY
        }
        // A service started with startForegroundService must call startForeground promptly. Doing
        // it first also gives restore failures a notification to update.
        startForeground(NOTIFICATION_ID, buildNotification(STATUS_CONNECTING))
        if (intent == null || intent.action == ACTION_RESTORE) {
            restoreTunnel()
        }
        // Sticky, so after the process is killed the system may recreate the service with a null
        // intent, which restores the tunnel.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        // When the system binds as the VPN framework, hand back the VpnService contract;
        // otherwise expose an in-process handle to this service.
        return if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else LocalBinder(this)
    }

    class LocalBinder(val service: PeltalinVpnService) : Binder()

    /**
     * Connect: config build and validation by the core, core start, then traffic
     * validation of the effective path. Returns whether the tunnel came up validated.
     */
    fun connect(profile: PeltalinVpnProfileV1, adapter: VpnCoreAdapter): Boolean {
        // A fresh attempt: drop any previous adapter/tunnel and the last error.
        stopTunnel()
        lastError = null
        privateDnsSuspected = false
        /**
         * The validator's lambdas read core on every call, so assigning the new adapter here is
         * what makes later checks see it.
         */
        core = adapter

        // (1) Loading the profile → (2) validating it through the SAME factory that runs.
        state = VpnState.Connecting(ConnectStep.LOADING_PROFILE)
        // Probe *before* the tunnel goes up so any later failure can be classified.
        val hadInternetBefore = validator.probeInternetBeforeTunnel()
        val debuggable = isDebuggable()
        val config = SingBoxConfigFactory.build(
            profile,
            debugLog = debuggable,
            logFile = if (debuggable) File(filesDir, CORE_LOG_NAME).absolutePath else null,
            routingMode = currentRoutingMode()
        )

        when (val validation = core.validate(config)) {
            is CoreResult.Failed -> {
                val safeDetail = Redaction.redact(validation.detail)
                Log.e(TAG, "Core rejected the generated config: $safeDetail")
                lastError = safeDetail
                state = VpnState.ErrorFatal(ErrorCategory.PROFILE_REJECTED)
                notify(STATUS_CONNECT_FAILED)
                return false
            }
            CoreResult.Ok -> Unit
        }

        /**
         * The profile and config become active only after the core accepts them, so restartCore
         * never replays a rejected config. They stay set even if the start below fails.
         */
        activeProfile = profile
        activeConfig = config

        // (3) Core start.
        state = VpnState.Connecting(ConnectStep.STARTING_CORE)
        /**
         * No descriptor is handed in here ([NO_TUN_FD]). The adapter obtains the TUN descriptor through the
         * establishTunnel callback.
         */
        when (val start = core.start(config, NO_TUN_FD, ::protect)) {
            is CoreResult.Failed -> {
                val safeDetail = Redaction.redact(start.detail)
                Log.e(TAG, "Core failed to start: $safeDetail")
                lastError = safeDetail
                // Closes any TUN the adapter may have established before the start failed.
                stopTunnel()
                state = VpnState.ErrorRecoverable(ErrorCategory.CORE_START_FAILED)
                notify(STATUS_CONNECT_FAILED)
                return false
            }
            CoreResult.Ok -> Unit
        }

        // (4) Traffic validation. The core running and the TUN being open are not
        // proof the effective path works.
        state = VpnState.Connecting(ConnectStep.VALIDATING_TRAFFIC)
        notify(STATUS_VALIDATING)
        return finishWithValidation(profile, hadInternetBefore)
    }

    private fun finishWithValidation(profile: PeltalinVpnProfileV1, hadInternetBefore: Boolean): Boolean {
        // With working internet before the tunnel, validation gets up to 3 tries with two 1,500 ms
        // pauses between them, so about 3 s of waiting before the tunnel is declared unvalidated.
        // Without prior internet, retrying cannot change the outcome, so a single try is made.
        val maxAttempts = if (hadInternetBefore) VALIDATION_ATTEMPTS else 1
        var attempt = 1
        var snapshot = validator.validateTunnel()
        while (!snapshot.isValidated && attempt < maxAttempts) {
            Thread.sleep(VALIDATION_RETRY_DELAY_MILLIS)
            attempt++
            snapshot = validator.validateTunnel()
        }
        recordValidation(snapshot, attempt)

        return if (snapshot.isValidated) {
            state = VpnState.ConnectedValidated(profile.nodeId)
            diagnosticEvents.record("ConnectedValidated:${profile.nodeId}")
            notify(STATUS_CONNECTED)
            // The tunnel is now wanted for restores, and the restart history starts clean.
            restore.tunnelWanted = true
            restore.clearRestartHistory()
            // From here on the supervisor owns re-validation and reconnects.
            supervisor.start()
            true
        } else {
            // Tunnel up but traffic is not — never [VpnState.ConnectedValidated].
            val category = validator.categorize(snapshot, hadInternetBefore)
            // Private DNS is only suspected when DNS failed and it could break the tunnel.
            privateDnsSuspected = !snapshot.dnsResolved &&
                PrivateDnsDiagnostics.read(this).couldBreakTunnel
            val verdict = ConnectVerdict.forFailedFirstConnect(
                base = category,
                privateDnsSuspected = privateDnsSuspected
            )
            probeMetrics.recordError(verdict.category)
            lastError = verdict.category.name
            // The failure verdict is itself the resulting VpnState.
            state = verdict
            diagnosticEvents.record("ValidationFailed:${verdict.category.name}:${profile.nodeId}")
            notify(STATUS_CONNECT_FAILED)
            Log.w(TAG, "Tunnel is up but unvalidated: ${verdict.category}, privateDns=$privateDnsSuspected")
            false
        }
    }

    /**
     * Called by the sing-box adapter: establishes the TUN with the given DNS server and
     * routes, keeps the interface so it can be closed on disconnect, and returns the raw
     * descriptor for sing-box.
     */
    internal fun establishTunnel(mtu: Int, dnsServer: String, routes: List<String>): Int {
        val builder = Builder()
            .setSession(SESSION_NAME)
            .setMtu(mtu)
            .addAddress(SingBoxConfigFactory.TUN_ADDRESS_V4.substringBefore('/'), TUN_PREFIX_V4)
            .addDnsServer(dnsServer)
        for (cidr in routes) {
            val address = cidr.substringBefore('/')
            val prefix = cidr.substringAfter('/').toIntOrNull() ?: continue
            // A route the builder rejects is logged and dropped. The tunnel is still established
            // with the remaining routes.
            try {
                builder.addRoute(address, prefix)
            } catch (error: Throwable) {
                Log.w(TAG, "Rejected route with prefix $prefix", error)
            }
        }
        // setMetered exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // A null establish() becomes an IllegalStateException thrown back to the calling adapter.
        val establishedTunInterface = builder.establish()
            ?: error("VpnService.Builder.establish() returned null — not prepared or revoked")
        // Kept so stopTunnel can close it, and so the validator can see that the TUN is open.
        tunInterface = establishedTunInterface
        return establishedTunInterface.fd
    }

    /**
     * [TunnelSupervisor]'s state-change callback: adopts its [VpnState] (a
     * `ConnectedValidated` is re-issued with the active profile's node id), records it
     * in the diagnostic timeline and updates the status notification.
     */
    internal fun onSupervisorState(next: VpnState) {
        // The supervisor's ConnectedValidated is re-issued with the active profile's node id. It
        // falls back to "" once shutdown has cleared activeProfile.
        state = when (next) {
            is VpnState.ConnectedValidated -> VpnState.ConnectedValidated(activeProfile?.nodeId ?: "")
            else -> next
        }
        val tag = when (val s = state) {
            is VpnState.ConnectedValidated -> "ConnectedValidated:${s.nodeId}"
            is VpnState.Reconnecting -> "Reconnecting:${s.reason.name}:attempt${s.attempt}"
            is VpnState.ErrorRecoverable -> "ErrorRecoverable:${s.category.name}"
            else -> s::class.java.simpleName
        }
        diagnosticEvents.record(tag)
        (state as? VpnState.ErrorRecoverable)?.let { probeMetrics.recordError(it.category) }
        // Any state not listed, such as Disconnecting or a fatal error, falls back to the
        // "validating" status text.
        notify(
            when (state) {
                is VpnState.ConnectedValidated -> STATUS_CONNECTED
                is VpnState.Reconnecting -> STATUS_RECONNECTING
                is VpnState.ErrorRecoverable -> STATUS_NO_TRAFFIC
                else -> STATUS_VALIDATING
            }
        )
    }

    /**
     * Restarts the already-validated config on a fresh adapter for [TunnelSupervisor],
     * without re-running [connect]'s config build and validation. A null [activeConfig]
     * is reported back as a failed restart.
     */
    internal fun restartCore(): Boolean {
        // A null config, as after shutdown, reports a failed restart without touching the tunnel.
        val config = activeConfig ?: return false
        stopTunnel()
        // Each restart gets a fresh adapter; the previous one was stopped by stopTunnel.
        core = createCoreAdapter()
        return when (val start = core.start(config, NO_TUN_FD, ::protect)) {
            is CoreResult.Failed -> {
                lastError = Redaction.redact(start.detail)
                Log.w(TAG, "Core restart failed: $lastError")
                false
            }
            CoreResult.Ok -> true
        }
    }

    /**
     * Failover to a sibling node for [TunnelSupervisor]: asks
     * [TunnelProfileSource.failoverProfileProvider] for a different node and restarts the
     * core on it. Returns false when there is no different node to try or it did not start.
     */
    internal fun tryFailover(): Boolean {
        val currentProfile = activeProfile ?: return false
        val nextProfile = TunnelProfileSource.failoverProfileProvider?.invoke(currentProfile.nodeId) ?: return false
        // Returning the same node would just restart the current node, so it counts as no
        // failover.
        if (nextProfile.nodeId == currentProfile.nodeId) return false
        Log.i(TAG, "Failing over from node ${currentProfile.nodeId} to ${nextProfile.nodeId}")
        diagnosticEvents.record("Failover:${currentProfile.nodeId}->${nextProfile.nodeId}")
        return restartCoreWithProfile(nextProfile)
    }

    private fun currentRoutingMode(): RoutingMode =
        TunnelProfileSource.routingModeProvider?.invoke() ?: RoutingMode.GLOBAL

    /**
     * Like [restartCore], but built around [profile] rather than the already-active
     * config — used only by [tryFailover], where the node changed.
     */
    private fun restartCoreWithProfile(profile: PeltalinVpnProfileV1): Boolean {
        // The old tunnel goes down first. If the replacement rejects the config, nothing is
        // restarted, and activeProfile and activeConfig keep the previous node.
        stopTunnel()
        val debuggable = isDebuggable()
        val config = SingBoxConfigFactory.build(
            profile,
            debugLog = debuggable,
            logFile = if (debuggable) File(filesDir, CORE_LOG_NAME).absolutePath else null,
            routingMode = currentRoutingMode()
        )
        val replacement = createCoreAdapter()
        when (val validation = replacement.validate(config)) {
            is CoreResult.Failed -> {
                lastError = Redaction.redact(validation.detail)
                Log.w(TAG, "Failover node ${profile.nodeId} rejected by the core: $lastError")
                return false
            }
            CoreResult.Ok -> Unit
        }
        activeProfile = profile
        activeConfig = config
        // The adapter is swapped only after validation, so a rejected failover node never becomes
        // the current core.
        core = replacement
        return when (val start = replacement.start(config, NO_TUN_FD, ::protect)) {
            is CoreResult.Failed -> {
                lastError = Redaction.redact(start.detail)
                Log.w(TAG, "Core failed to start on failover node ${profile.nodeId}: $lastError")
                false
            }
            CoreResult.Ok -> true
        }
    }

    override fun onRevoke() {
        // Another VPN took over or the user revoked consent in system settings.
        Log.i(TAG, "VPN consent revoked by the system")
        // State must be Revoked before shutdown runs, because shutdown keeps that state rather
        // than reporting a normal disconnect.
        state = VpnState.Revoked
        diagnosticEvents.record("Revoked")
        // A revoke is the opposite of intent: a later restore must not bring the tunnel back.
        restore.tunnelWanted = false
        shutdown()
        super.onRevoke()
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    private fun stopTunnel() {
        // Stop the core before closing the TUN descriptor.
        core.stop()
        try {
            // close() may throw. The failure is logged and the field is still cleared, so a close
            // is never retried.
            tunInterface?.close()
        } catch (error: Throwable) {
            Log.w(TAG, "Could not close the TUN descriptor", error)
        }
        tunInterface = null
    }

    private fun shutdown() {
        // A Revoked state set by onRevoke survives shutdown. Only Disconnecting is promoted to
        // Disconnected below.
        if (state !is VpnState.Revoked) state = VpnState.Disconnecting
        // Stop the supervisor before tearing the tunnel down so no health cycle/restart
        // can resurrect a tunnel mid-shutdown.
        supervisor.stop()
        activeProfile = null
        activeConfig = null
        stopTunnel()
        // STOP_FOREGROUND_REMOVE also removes the status notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        if (state is VpnState.Disconnecting) state = VpnState.Disconnected
        diagnosticEvents.record("Disconnected")
    }

    /** Updates the status notification, skipping repeats of the last status. */
    private fun notify(status: String) {
        // startForeground posts its notification without going through this check, so
        // lastNotifiedStatus can differ from what is shown.
        if (status == lastNotifiedStatus) return
        lastNotifiedStatus = status
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(status))
    }

    private fun buildNotification(status: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created once, when it does not exist yet. With no NotificationManager,
        // the notification is still built on the missing channel.
        if (manager?.getNotificationChannel(CHANNEL_ID) == null && manager != null) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
        // The same request code and intent resolve to the same PendingIntent on every rebuild.
        // Android 12+ requires an explicit mutability flag.
        val disconnectIntent = PendingIntent.getService(
            this,
            REQUEST_DISCONNECT,
            Intent(this, PeltalinVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(NOTIFICATION_TITLE)
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, ACTION_DISCONNECT_LABEL, disconnectIntent).build())
            .build()
    }

    /**
     * Decides whether the core gets verbose logging and a log file under filesDir.
     */
    private fun isDebuggable(): Boolean =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    companion object {
        private const val TAG = "PeltalinVpnService"

        /** This service's status notification id. */
        private const val NOTIFICATION_ID: Int = 1001

        /** Id of the notification channel the live status lives on. */
        private const val CHANNEL_ID: String = "peltalin_vpn_status"

        /** Shown by the system in the app's notification settings. */
        private const val CHANNEL_NAME: String = "Peltalin VPN"

        /** PendingIntent request code for the DISCONNECT action. */
        private const val REQUEST_DISCONNECT: Int = 1

        /**
         * User-visible notification texts. notify() compares them by value to skip repeats.
         */
        private const val STATUS_CONNECTED = "Защищённое подключение активно"
        private const val STATUS_CONNECTING = "Подключаемся…"
        private const val STATUS_VALIDATING = "Проверяем соединение…"
        private const val STATUS_RECONNECTING = "Восстанавливаем соединение…"
        private const val STATUS_NO_TRAFFIC = "Соединение не восстановилось. Откройте приложение."
        private const val STATUS_CONNECT_FAILED = "Не удалось подключиться. Откройте приложение."
        private const val STATUS_RESTORE_FAILED = "Не удалось восстановить подключение. Откройте приложение."

        private const val NOTIFICATION_TITLE = "Peltalin"

        /** Pause between retried traffic validations on the first connect. */
        private const val VALIDATION_RETRY_DELAY_MILLIS: Long = 1_500L

        /**
         * Total validation tries on the first connect when the device had working
         * internet before the tunnel; otherwise a single try.
         */
        private const val VALIDATION_ATTEMPTS: Int = 3

        private const val SESSION_NAME: String = "Peltalin"
        /**
         * A /30 leaves one usable peer next to the TUN address.
         */
        private const val TUN_PREFIX_V4: Int = 30
        private const val CORE_LOG_NAME = "core-debug.log"
        /** The core's stderr file; deleted together with the debug log when the service is created. */
        private const val STDERR_LOG_NAME = "core-stderr.log"

        private const val NO_TUN_FD = -1

        /** Start action that restores the tunnel through [restoreTunnel]. */
        const val ACTION_RESTORE: String = "ru.peltalin.vpn.action.RESTORE"

        /**
         * The user's "disconnect" tap from the status notification's action — clears
         * the restore intent, closes the TUN/core and stops this service.
         */
        const val ACTION_DISCONNECT: String = "ru.peltalin.vpn.action.DISCONNECT"

        /** User-visible label for [ACTION_DISCONNECT] on the status notification. */
        private const val ACTION_DISCONNECT_LABEL = "Отключить"

        /** Name of the background thread that connects during a restore. */
        private const val RESTORE_THREAD_NAME = "peltalin-restore"
    }
}
