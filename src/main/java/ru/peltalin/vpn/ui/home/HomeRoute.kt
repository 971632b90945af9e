package ru.peltalin.vpn.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ru.peltalin.vpn.core.PeltalinVpnService
import ru.peltalin.vpn.model.HomeStatusResolver
import ru.peltalin.vpn.model.RemoteConfig
import ru.peltalin.vpn.model.SessionState
import ru.peltalin.vpn.model.SubscriptionSummary
import ru.peltalin.vpn.model.VpnState
import ru.peltalin.vpn.model.isOutOfDateButRunnable

private const val POLL_INTERVAL_MILLIS = 1_000L

/**
 * How often to re-poll the subscription summary while the app sits on Home.
 */
private const val SUBSCRIPTION_POLL_INTERVAL_MILLIS = 30_000L

/**
 * How often to re-poll the remote app config (maintenance message and version info).
 */
private const val APP_CONFIG_POLL_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L

/**
 * Wires the Home screen to live service/session state for the foreground session.
 *
 * Polls the resolved [PeltalinVpnService] handle, the profile location and the
 * (IO-dispatched) session store every [POLL_INTERVAL_MILLIS].
 */
@Composable
fun HomeRoute(
    serviceProvider: () -> PeltalinVpnService?,
    sessionStateProvider: suspend () -> SessionState,
    profileLocationProvider: () -> String?,
    subscriptionProvider: suspend () -> SubscriptionSummary?,
    appConfigProvider: suspend () -> RemoteConfig?,
    currentVersionCode: Int,
    onRequestConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onEnterCode: () -> Unit,
    onOpenBot: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenUpdate: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // These defaults show until the first poll of each loop completes.
    var vpnState by remember { mutableStateOf<VpnState>(VpnState.Disconnected) }
    var privateDnsSuspected by remember { mutableStateOf(false) }
    var sessionState by remember { mutableStateOf<SessionState>(SessionState.LoggedOut) }
    // Null location means there is no stored profile yet.
    var location by remember { mutableStateOf<String?>(null) }
    var subscription by remember { mutableStateOf<SubscriptionSummary?>(null) }
    var remoteConfig by remember { mutableStateOf<RemoteConfig?>(null) }

    // VPN-service state / DNS flag / profile location / session poll.
    LaunchedEffect(Unit) {
        // Keyed on Unit, each loop starts once when HomeRoute enters composition and stops when it
        // leaves. Every loop fetches before its first delay.
        while (isActive) {
            val service = serviceProvider()
            // With no service handle, the screen shows Disconnected and no Private DNS warning.
            vpnState = service?.state ?: VpnState.Disconnected
            privateDnsSuspected = service?.privateDnsSuspected ?: false
            location = profileLocationProvider()
            // The provider runs on the IO dispatcher, so the session store read never blocks the
            // main-thread dispatcher this effect runs on.
            sessionState = withContext(Dispatchers.IO) { sessionStateProvider() }
            delay(POLL_INTERVAL_MILLIS)
        }
    }

    // A separate, slower poll for the subscription summary; a null result keeps the last value.
    LaunchedEffect(Unit) {
        while (isActive) {
            subscriptionProvider()?.let { subscription = it }
            delay(SUBSCRIPTION_POLL_INTERVAL_MILLIS)
        }
    }

    // A third, even slower poll for the remote app config, kept off the fast loop above.
    LaunchedEffect(Unit) {
        while (isActive) {
            // Unlike the subscription poll, a null result overwrites the previous config, which
            // clears the maintenance message and the out-of-date flag.
            remoteConfig = appConfigProvider()
            delay(APP_CONFIG_POLL_INTERVAL_MILLIS)
        }
    }

    // Having a stored profile is passed as location != null.
    val status = HomeStatusResolver.resolve(
        sessionState,
        location != null,
        subscription,
        vpnState,
    )

    // A single read, so both config-derived arguments come from the same value.
    val config = remoteConfig
    HomeScreen(
        status,
        location,
        subscription,
        privateDnsSuspected,
        onRequestConnect,
        onDisconnect,
        onEnterCode,
        onOpenBot,
        onRequestConnect,
        onOpenSubscription,
        onOpenHelp,
        // Null/false while no config has been fetched.
        config?.maintenanceMessage,
        config?.isOutOfDateButRunnable(currentVersionCode) ?: false,
        onOpenUpdate,
        onOpenSettings,
    )
}
