/*
 * Runs the whole UI as Compose state over a few screens, wiring each screen's route to providers
 * and callbacks that read activation data, the tunnel profile and the bound VPN service. The
 * service is bound in onStart and released in onStop, so `service` is non-null only between a
 * completed connection and the next stop; providers read it when they are called, not when they
 * are created. Connecting follows a fixed chain: system VPN consent, then the Android 13+
 * notification permission, then startTunnel, which starts the service and calls connect on a
 * background thread. Disconnect goes through an intent action, logout runs on a worker thread, and
 * support reports gather service diagnostics into a share chooser.
 */
package ru.peltalin.vpn.ui

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.peltalin.vpn.BuildConfig
import ru.peltalin.vpn.R
import ru.peltalin.vpn.activation.ActivationLinkActivity
import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.core.PeltalinVpnService
import ru.peltalin.vpn.core.TunnelProfileSource
import ru.peltalin.vpn.model.ConnectionValidation
import ru.peltalin.vpn.model.PeltalinLinks
import ru.peltalin.vpn.model.SupportReportFormatter
import ru.peltalin.vpn.ui.help.HelpRoute
import ru.peltalin.vpn.ui.home.HomeRoute
import ru.peltalin.vpn.ui.licenses.LicensesRoute
import ru.peltalin.vpn.ui.nodes.NodesRoute
import ru.peltalin.vpn.ui.settings.SettingsRoute
import ru.peltalin.vpn.ui.subscription.SubscriptionRoute
import ru.peltalin.vpn.ui.theme.PeltalinTheme

/**
 * The app's single Activity: it hosts the Compose UI and binds the
 * [PeltalinVpnService] for the tunnel controls and the core version.
 */
class MainActivity : ComponentActivity() {
    /**
     * Filled only when the binder is the service's LocalBinder, and cleared on disconnect and in
     * onStop, so every reader must handle null, including routes that call their providers before
     * binding finishes.
     */
    internal var service: PeltalinVpnService? = null

    /** Screens of the single-Activity UI; routing is plain state, no navigation library. */
    private enum class Screen { HOME, SUBSCRIPTION, HELP, NODES, LICENSES, SETTINGS }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PeltalinTheme {
                // Held with remember, not rememberSaveable, so when the activity is recreated (for
                // example on rotation) the UI starts again on Home.
                var screen by remember { mutableStateOf(Screen.HOME) }
                // System back is only intercepted off Home, so back on Home still
                // closes the app normally.
                BackHandler(enabled = screen != Screen.HOME) {
                    // Sub-screens go back to their parent: Nodes → Subscription,
                    // Licenses → Help, everything else → Home.
                    screen = when (screen) {
                        Screen.NODES -> Screen.SUBSCRIPTION
                        Screen.LICENSES -> Screen.HELP
                        else -> Screen.HOME
                    }
                }
                // One suspend lambda is shared by Home and Subscription, so both screens load the
                // subscription through the same call.
                val subscriptionProvider = suspend { loadSubscription() }
                when (screen) {
                    // This route's onBack goes to Subscription, the same target the BackHandler
                    // picks for NODES, so the on-screen and system back buttons agree.
                    Screen.NODES -> NodesRoute(
                        nodesProvider = {
                            // The subscription's nodes are loaded again first; on a failure the
                            // stored list is shown.
                            withContext(Dispatchers.IO) {
                                // The refresh result is thrown away and any exception is
                                // swallowed, so loadAvailableNodes always runs afterwards; only
                                // the refresh's effect on the cache matters. The refresh runs on
                                // Dispatchers.IO, while the list load runs in the caller's
                                // context.
                                runCatching { ActivationRepository.getInstance(applicationContext).fetchAndCacheProfile() }
                            }
                            loadAvailableNodes()
                        },
                        reachabilityProvider = { nodes -> checkNodeReachability(nodes) },
                        selectedNodeIdProvider = {
                            runCatching {
                                // An exception from the repository becomes null here instead of
                                // propagating into the route.
                                ActivationRepository
                                    .getInstance(applicationContext).selectedNodeId()
                            }.getOrNull()
                        },
                        onSelectNode = { nodeId -> selectNodeOnIo(nodeId) },
                        onUseAutomatic = { clearNodeSelectionOnIo() },
                        onBack = { screen = Screen.SUBSCRIPTION },
                    )
                    Screen.LICENSES -> LicensesRoute(
                        appVersion = BuildConfig.VERSION_NAME,
                        contentProvider = { loadLicenses() },
                        onBack = { screen = Screen.HELP },
                    )
                    // serviceProvider is a lambda rather than the current value, so Home gets the
                    // service reference as it stands when called, which may be after binding has
                    // completed.
                    Screen.HOME -> HomeRoute(
                        serviceProvider = { service },
                        sessionStateProvider = { loadSessionState() },
                        profileLocationProvider = { TunnelProfileSource.profileProvider?.invoke()?.displayLocation },
                        subscriptionProvider = subscriptionProvider,
                        appConfigProvider = { loadAppConfig() },
                        currentVersionCode = BuildConfig.VERSION_CODE,
                        onRequestConnect = ::onConnectRequested,
                        onDisconnect = ::onDisconnectRequested,
                        onEnterCode = {
                            activation.launch(Intent(this, ActivationLinkActivity::class.java))
                        },
                        onOpenBot = ::openBot,
                        onOpenSubscription = { screen = Screen.SUBSCRIPTION },
                        onOpenHelp = { screen = Screen.HELP },
                        onOpenUpdate = { openLink(PeltalinLinks.DOWNLOAD_PAGE_URL) },
                        onOpenSettings = { screen = Screen.SETTINGS },
                    )
                    // Both buy/renew and referral open the same bot link.
                    Screen.SUBSCRIPTION -> SubscriptionRoute(
                        subscriptionProvider = subscriptionProvider,
                        onBack = { screen = Screen.HOME },
                        onBuyOrRenew = ::openBot,
                        onReferral = ::openBot,
                        onOpenNodes = { screen = Screen.NODES },
                    )
                    // Core and config versions fall back to the localized unknown string when no
                    // service is bound or when there is no profile or provider.
                    Screen.HELP -> HelpRoute(
                        appVersion = BuildConfig.VERSION_NAME,
                        coreVersionProvider = {
                            service?.coreVersionOrUnknown()
                                ?: getString(R.string.help_unknown)
                        },
                        configVersionProvider = {
                            TunnelProfileSource.profileProvider?.invoke()?.configVersion?.toString()
                                ?: getString(R.string.help_unknown)
                        },
                        validationSnapshotProvider = { service?.lastValidationSnapshot() },
                        probeInternetReachable = { probeServiceReachable() },
                        onBack = { screen = Screen.HOME },
                        onSendReport = ::sendSupportReport,
                        onOpenSupport = { openLink(PeltalinLinks.SUPPORT_URL) },
                        onOpenChannel = { openLink("https://t.me/example_channel") },
                        onOpenPrivacy = { openLink("https://app.vpn-portal.example") },
                        onOpenTerms = { openLink("https://app.vpn-portal.example") },
                        onOpenLicenses = { screen = Screen.LICENSES },
                        // Logout drops the activation state and returns to Home.
                        onLogout = {
                            onLogoutConfirmed()
                            screen = Screen.HOME
                        },
                    )
                    Screen.SETTINGS -> SettingsRoute(
                        currentModeProvider = { loadRoutingMode() },
                        onSelectMode = { mode -> saveRoutingMode(mode) },
                        onBack = { screen = Screen.HOME },
                    )
                }
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; `service` is set later,
     * asynchronously, in onServiceConnected, so it is still null right after this call.
     */
    override fun onStart() {
        super.onStart()
        bindService(Intent(this, PeltalinVpnService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        // unbindService throws if the connection is not bound, and runCatching absorbs that.
        // `service` is cleared by hand because onServiceDisconnected is not called for a
        // deliberate unbind.
        runCatching { unbindService(connection) }
        service = null
        super.onStop()
    }

    /**
     * A single instance is kept so that unbindService receives the same object that bindService
     * registered.
     */
    private val connection =
        object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName?,
                binder: IBinder?,
            ) {
                // The safe cast leaves `service` null for any other binder type instead of
                // throwing.
                service = (binder as? PeltalinVpnService.LocalBinder)?.service
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
            }
        }

    // The system VPN consent ("Connection request") first. On grant the connect
    // flow runs again ([onConnectRequested]).
    private val vpnConsent =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) onConnectRequested()
        }

    // Opens the activation screen; no result is needed here.
    private val activation: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // Android 13+ runtime POST_NOTIFICATIONS (pre-13 it is declare-only). Whatever the
    // user answers, the tunnel still starts.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { startTunnel() }

    /**
     * Asks for the system VPN consent if needed, then the Android-13+ notification
     * permission, then starts the tunnel.
     */
    private fun onConnectRequested() {
        // prepare returns an Intent while the user has not yet consented and null once consent
        // exists. After a grant, the callback calls this method again, prepare now returns null
        // and the flow continues; after a denial nothing further happens.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            vpnConsent.launch(consent)
            return
        }
        // The permission callback calls startTunnel whatever the answer, so both branches end in
        // startTunnel.
        if (needsNotificationPermission()) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            startTunnel()
        }
    }

    /** True on Android 13+ when POST_NOTIFICATIONS is not yet granted (pre-13: declare-only). */
    private fun needsNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED

    /**
     * Starts the service and connects it to the current tunnel profile in the
     * background. No-op without a profile; connects only if the service is bound.
     */
    private fun startTunnel() {
        // A missing provider and a null profile both end the call silently, before the service is
        // started.
        val provider = TunnelProfileSource.profileProvider ?: return
        val profile = provider() ?: return
        // startService makes this a started service, so it keeps running after onStop unbinds. If
        // binding has not completed, `service` is null: the service is started but connect is
        // never called.
        startService(Intent(this, PeltalinVpnService::class.java))
        // connect runs off the main thread.
        service?.let { s -> Thread({ s.connect(profile, s.createCoreAdapter()) }, "peltalin-connect").start() }
    }

    /**
     * Tears the tunnel down through an intent action to the started
     * [PeltalinVpnService] rather than the bound reference.
     */
    private fun onDisconnectRequested() {
        // startService delivers the action to the service's onStartCommand, so this works even
        // when `service` is null.
        startService(
            Intent(this, PeltalinVpnService::class.java)
                .setAction(PeltalinVpnService.ACTION_DISCONNECT),
        )
    }

    /** Opens the Telegram bot. */
    private fun openBot() {
        // runCatching absorbs the exception thrown when no installed app can handle the link, so a
        // tap then does nothing.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_vpn_bot")))
        }
    }

    /**
     * Same silent failure for any url: startActivity errors are swallowed.
     */
    private fun openLink(url: String) {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /** Builds the support report and hands it to a share chooser. */
    private fun sendSupportReport(validation: ConnectionValidation?) {
        // Every service-derived field has a fallback, so a report can be built with no bound
        // service. In that case the core version is the unknown string, the state is
        // "Disconnected", events are an empty list, private DNS is null, and the latency and error
        // summaries are empty strings.
        val report = SupportReportFormatter.format(
            BuildConfig.VERSION_NAME,
            service?.coreVersionOrUnknown() ?: getString(R.string.help_unknown),
            Build.VERSION.SDK_INT,
            Build.MANUFACTURER,
            Build.MODEL,
            service?.state?.javaClass?.simpleName ?: "Disconnected",
            validation,
            service?.diagnosticEventsSnapshot() ?: emptyList(),
            currentNetworkTypeLabel(),
            service?.privateDnsActiveNow(),
            service?.latencySummary() ?: "",
            service?.errorSummary() ?: "",
        )
        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app each
        // time; if no app can receive it, the failure is ignored.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_report_subject))
        intent.putExtra(Intent.EXTRA_TEXT, report)
        runCatching {
            startActivity(Intent.createChooser(intent, getString(R.string.help_button_report)))
        }
    }

    /**
     * Returns null when the ConnectivityManager or the network capabilities are unavailable, and
     * the "none" label when there is no active network. Wi-Fi is tested before cellular, so a
     * network that reports both transports is labelled Wi-Fi; any other transport, such as
     * Ethernet, gets the "other" label.
     */
    private fun currentNetworkTypeLabel(): String? {
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return null
        val network = connectivity.activeNetwork ?: return getString(R.string.help_network_none)
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return null
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                getString(R.string.help_network_wifi)
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                getString(R.string.help_network_cellular)
            else -> getString(R.string.help_network_other)
        }
    }

    /**
     * Logout runs on its own thread so the repository work stays off the main thread, and any
     * exception is dropped. The caller switches to Home immediately, without waiting for logout to
     * finish.
     */
    private fun onLogoutConfirmed() {
        Thread({
            runCatching { ActivationRepository.getInstance(applicationContext).logout() }
        }, "peltalin-logout").start()
    }
}
