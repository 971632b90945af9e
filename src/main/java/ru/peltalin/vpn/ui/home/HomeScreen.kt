/*
 * Renders the home screen of the VPN client from a VpnState plus subscription, warning and update
 * inputs, and reports user taps back through callback lambdas without holding any state of its
 * own. HomeScreen first reduces the state to a HomeAction with homeAction. That one value picks
 * the big round button's label, style, enabled flag and the callback its tap invokes. The state
 * itself separately drives the status line text and colour and the reconnect pulse. Subscription
 * expiry and traffic lines are formatted with a fixed Russian locale, and four previews render
 * sample states.
 */
package ru.peltalin.vpn.ui.home

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.peltalin.vpn.R
import ru.peltalin.vpn.model.ConnectStep
import ru.peltalin.vpn.model.ErrorCategory
import ru.peltalin.vpn.model.ReconnectReason
import ru.peltalin.vpn.model.SubscriptionStatus
import ru.peltalin.vpn.model.SubscriptionSummary
import ru.peltalin.vpn.model.VpnState
import ru.peltalin.vpn.ui.theme.PeltalinColors
import ru.peltalin.vpn.ui.theme.PeltalinTheme
import ru.peltalin.vpn.ui.theme.peltalinAccentGradient

/**
 * Fixed locale for month names and the decimal separator, so dates and gigabyte figures come out
 * in Russian whatever the device locale is.
 */
private val RUSSIAN_LOCALE: Locale = Locale.forLanguageTag("ru")

/**
 * Stateless: everything shown comes from the parameters, so the caller must recompose with a new
 * state for the button or status to change. Each callback runs only on the matching tap.
 */
@Composable
fun HomeScreen(
    state: VpnState,
    detail: String?,
    summary: SubscriptionSummary?,
    privateDns: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onEnterCode: () -> Unit,
    onOpenBot: () -> Unit,
    onRetry: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenHelp: () -> Unit,
    warning: String? = null,
    updateAvailable: Boolean = false,
    onOpenUpdate: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed once per composition and shared by the button's label, enabled flag, style and
    // click dispatch, so these four always agree.
    val action = homeAction(state)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(PaddingValues(horizontal = 24.dp, vertical = 32.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Read here, outside the semantics block, because stringResource is composable and cannot
        // be called inside the non-composable semantics lambda.
        val settingsLabel = stringResource(R.string.home_settings_link)
        // Значок настроек; подпись доступна через contentDescription.
        Text(
            text = "\u2699\uFE0F",
            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .clickable(onClick = onOpenSettings)
                .semantics { contentDescription = settingsLabel }
                .padding(4.dp),
        )
        // Fills the whole Box and is drawn after the settings text, so the header sits centred
        // while the settings text stays pinned by its own TopEnd alignment.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.home_app_name),
                fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.height(8.dp))
            // Subscription and help links share the one row, 16.dp apart; each fires only its own
            // callback.
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val subscriptionLabel = stringResource(R.string.home_subscription_link)
                Text(
                    text = subscriptionLabel,
                    modifier = Modifier.clickable(onClick = onOpenSubscription),
                    color = MaterialTheme.colorScheme.primary,
                )
                val helpLabel = stringResource(R.string.home_help_link)
                Text(
                    text = helpLabel,
                    modifier = Modifier.clickable(onClick = onOpenHelp),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Only null hides the warning; any non-null string, even an empty one, still adds the
            // 16.dp spacer.
            warning?.let {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = it,
                    modifier = Modifier.fillMaxWidth(),
                    color = PeltalinColors.warning,
                    textAlign = TextAlign.Center,
                )
            }
            // Shown only when the caller passes true, so with the default false this block and its
            // onOpenUpdate link never appear.
            if (updateAvailable) {
                Spacer(Modifier.height(12.dp))
                val updateLabel = stringResource(R.string.home_update_available)
                Text(
                    text = updateLabel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpenUpdate),
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                )
            }
            // This weight and the matching one at the bottom split the leftover height equally,
            // which centres the button-and-status block in the space under the header.
            Spacer(Modifier.weight(1f))
            // loading and enabled both come from Busy, so a busy button shows a spinner and
            // ignores taps. reconnecting is read from the state rather than the action, because
            // Reconnecting maps to Disconnect, not Busy.
            ConnectButton(
                loading = action == HomeAction.Busy,
                reconnecting = state is VpnState.Reconnecting,
                primary = action.isPrimary,
                enabled = action != HomeAction.Busy,
                label = homeButtonLabel(action),
                onClick = {
                    when (action) {
                        // Dispatches on the action from the latest composition; because the button
                        // is disabled for Busy, only the other five branches can be reached by a
                        // tap.
                        HomeAction.EnterCode -> onEnterCode()
                        HomeAction.OpenBot -> onOpenBot()
                        HomeAction.Connect -> onConnect()
                        HomeAction.Disconnect -> onDisconnect()
                        HomeAction.Retry -> onRetry()
                        HomeAction.Busy -> {
                            // ignored — кнопка disabled
                        }
                    }
                },
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = homeStatusText(state, privateDns),
                modifier = Modifier.fillMaxWidth(),
                color = statusColor(state),
                textAlign = TextAlign.Center,
            )
            // Only null hides the detail block; the previews pass an empty string, which still
            // adds the spacer and an empty text.
            if (detail != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = detail,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.secondary,
                    textAlign = TextAlign.Center,
                )
            }
            // Expiry and traffic lines appear only for an ACTIVE subscription; any other status,
            // or a null summary, shows neither.
            if (summary != null && summary.status == SubscriptionStatus.ACTIVE) {
                summary.expiresAtEpochSeconds?.let { expiresAt ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.home_expiry, formatExpiryDate(expiresAt)),
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.secondary,
                        textAlign = TextAlign.Center,
                    )
                }
                // Both values are read once so the null and positive-limit checks and the
                // formatting all use the same numbers.
                val limit = summary.trafficLimitBytes
                val used = summary.trafficUsedBytes
                // A limit of zero or below hides the line, which also avoids printing a total of 0
                // against a nonzero use.
                if (used != null && limit != null && limit > 0) {
                    Spacer(Modifier.height(4.dp))
                    // Remaining traffic is clamped at zero: with a limit of 50_000_000_000 and
                    // 62_000_000_000 used, the text gets "0,0 ГБ" of "50,0 ГБ" rather than a
                    // negative figure.
                    Text(
                        text = stringResource(
                            R.string.home_traffic_remaining,
                            formatGigabytes((limit - used).coerceAtLeast(0)),
                            formatGigabytes(limit),
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.secondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Непривязанному пользователю — ссылка на бота.
            if (state == VpnState.Unlinked) {
                // For Unlinked the main button already maps to EnterCode, so this link gives a
                // second route to onOpenBot alongside it.
                Spacer(Modifier.height(16.dp))
                val noCodeLabel = stringResource(R.string.home_no_code_open_bot)
                Text(
                    text = noCodeLabel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpenBot),
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Draws a 200.dp round button whose fill, pulse ring and content are all chosen by the boolean
 * flags passed from HomeScreen.
 */
@Composable
private fun ConnectButton(
    loading: Boolean,
    reconnecting: Boolean,
    primary: Boolean,
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    // Both branches yield a Brush so one background call serves either style; the two-stop
    // gradient of the same colour paints a flat fill.
    val brush = if (primary) {
        peltalinAccentGradient
    } else {
        Brush.linearGradient(listOf(PeltalinColors.surface, PeltalinColors.surface))
    }
    // Пульсирующее кольцо вокруг кнопки во время переподключения.
    val ringAlpha = if (reconnecting) {
        // Called only while reconnecting, so the transition enters and leaves composition with
        // that flag and restarts from 0.15 each time reconnecting turns on. Alpha rises to 0.85
        // over 900 ms and then reverses, giving an 1800 ms full pulse.
        rememberInfiniteTransition(label = "reconnect-ring").animateFloat(
            initialValue = 0.15f,
            targetValue = 0.85f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "reconnect-ring-alpha",
        ).value
    } else {
        // With no reconnect the alpha is unused, because the border below is skipped entirely.
        0f
    }
    // Clip comes before background, border and clickable, so the fill, the ring and the press
    // indication all stay inside the circle.
    Box(
        modifier = Modifier
            .size(200.dp)
            .clip(CircleShape)
            .background(brush)
            .then(
                if (reconnecting) {
                    // The ring's alpha is re-read on every animation frame, so the border fades in
                    // and out while the fill stays steady.
                    Modifier.border(3.dp, PeltalinColors.cyan.copy(alpha = ringAlpha), CircleShape)
                } else {
                    Modifier
                },
            )
            .semantics { contentDescription = label }
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the visible label, but the label remains in contentDescription, so
        // accessibility still announces it while busy.
        if (loading) {
            CircularProgressIndicator(color = PeltalinColors.textPrimary)
        } else {
            Text(
                text = label,
                modifier = Modifier.padding(16.dp),
                color = PeltalinColors.textPrimary,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * An exhaustive when with no else: adding a VpnState subtype will not compile until it is mapped
 * here. Reconnecting maps to Disconnect so the user can stop a reconnect loop; only
 * PreparingPermission, Connecting and Disconnecting are Busy.
 */
private fun homeAction(state: VpnState): HomeAction = when (state) {
    VpnState.Unlinked -> HomeAction.EnterCode
    VpnState.NoSubscription -> HomeAction.OpenBot
    VpnState.Disconnected -> HomeAction.Connect
    VpnState.PreparingPermission -> HomeAction.Busy
    is VpnState.Connecting -> HomeAction.Busy
    is VpnState.ConnectedValidated -> HomeAction.Disconnect
    is VpnState.Reconnecting -> HomeAction.Disconnect
    VpnState.Disconnecting -> HomeAction.Busy
    VpnState.Expired, VpnState.TrafficExhausted, VpnState.MembershipRequired,
    VpnState.UpdateRequired,
    -> HomeAction.OpenBot
    // DeviceRevoked leads back to code entry, while plain Revoked falls under Retry together with
    // both error states.
    VpnState.DeviceRevoked -> HomeAction.EnterCode
    VpnState.Revoked, is VpnState.ErrorRecoverable, is VpnState.ErrorFatal,
    -> HomeAction.Retry
}

/**
 * One label per HomeAction. Busy still gets a label because ConnectButton uses it for
 * contentDescription while the spinner is shown.
 */
@Composable
private fun homeButtonLabel(action: HomeAction): String = stringResource(
    when (action) {
        HomeAction.EnterCode -> R.string.home_button_enter_code
        HomeAction.Connect -> R.string.home_button_connect
        HomeAction.Disconnect -> R.string.home_button_disconnect
        HomeAction.Retry -> R.string.home_button_retry
        HomeAction.OpenBot -> R.string.home_button_open_bot
        HomeAction.Busy -> R.string.home_button_working
    },
)

/**
 * Exhaustive over VpnState like homeAction. privateDns only matters while Reconnecting; every
 * other state ignores it.
 */
@Composable
private fun homeStatusText(state: VpnState, privateDns: Boolean): String = when (state) {
    VpnState.Unlinked -> stringResource(R.string.home_status_not_activated)
    VpnState.NoSubscription -> stringResource(R.string.home_status_no_subscription)
    VpnState.Disconnected -> stringResource(R.string.home_status_disconnected)
    VpnState.PreparingPermission -> stringResource(R.string.home_status_loading_profile)
    is VpnState.Connecting -> stringResource(
        when (state.step) {
            // Each connect step has its own text, and LOADING_PROFILE reuses the string also shown
            // for PreparingPermission.
            ConnectStep.LOADING_PROFILE -> R.string.home_status_loading_profile
            ConnectStep.OPENING_TUN -> R.string.home_status_opening_tunnel
            ConnectStep.STARTING_CORE -> R.string.home_status_starting_core
            ConnectStep.VALIDATING_TRAFFIC -> R.string.home_status_validating
        },
    )
    is VpnState.ConnectedValidated -> stringResource(R.string.home_status_connected)
    is VpnState.Reconnecting -> if (privateDns) {
        stringResource(R.string.home_status_private_dns)
    } else {
        // The attempt number is formatted into the string; the Reconnecting preview passes attempt
        // = 2.
        stringResource(R.string.home_status_reconnecting, state.attempt)
    }
    VpnState.Disconnecting -> stringResource(R.string.home_status_disconnecting)
    VpnState.Revoked -> stringResource(R.string.home_status_revoked)
    VpnState.Expired -> stringResource(R.string.home_status_expired)
    VpnState.TrafficExhausted -> stringResource(R.string.home_status_traffic_exhausted)
    VpnState.MembershipRequired -> stringResource(R.string.home_status_membership_required)
    VpnState.DeviceRevoked -> stringResource(R.string.home_status_device_revoked)
    VpnState.UpdateRequired -> stringResource(R.string.home_status_update_required)
    is VpnState.ErrorRecoverable -> errorMessage(state.category)
    is VpnState.ErrorFatal -> errorMessage(state.category)
}

/**
 * Shared by ErrorRecoverable and ErrorFatal, so both show the same text for a category; both also
 * map to Retry and the warning colour, so on this screen they look the same.
 */
@Composable
private fun errorMessage(category: ErrorCategory): String = stringResource(
    when (category) {
        ErrorCategory.NO_INTERNET_BEFORE_VPN -> R.string.home_status_error_no_internet
        ErrorCategory.SERVER_UNREACHABLE -> R.string.home_status_error_server_unreachable
        ErrorCategory.TUNNEL_UP_BUT_NO_INTERNET -> R.string.home_status_error_tunnel_no_internet
        // Reuses the private DNS status string, so this error reads the same as a Reconnecting
        // state with privateDns set.
        ErrorCategory.PRIVATE_DNS_CONFLICT -> R.string.home_status_private_dns
        ErrorCategory.VPN_PERMISSION_DENIED -> R.string.home_status_error_vpn_permission_denied
        ErrorCategory.ANOTHER_VPN_ACTIVE -> R.string.home_status_error_another_vpn
        ErrorCategory.PROFILE_REJECTED -> R.string.home_status_error_profile_rejected
        ErrorCategory.API_TEMPORARY -> R.string.home_status_error_api_temporary
        ErrorCategory.CORE_START_FAILED -> R.string.home_status_error_core_start_failed
        ErrorCategory.UNKNOWN -> R.string.home_status_error_unknown
    },
)

/**
 * Unlike the other mappers this when has an else, so any state not listed, including a future one,
 * falls back to the secondary colour. Only ConnectedValidated gets cyan.
 */
@Composable
private fun statusColor(state: VpnState): Color = when {
    state is VpnState.ConnectedValidated -> PeltalinColors.cyan
    state is VpnState.ErrorRecoverable || state is VpnState.ErrorFatal -> PeltalinColors.warning
    // Revoked and DeviceRevoked are compared with ==, since the when has no subject; the same
    // holds for the other object states below.
    state == VpnState.Revoked || state == VpnState.DeviceRevoked -> PeltalinColors.warning
    state == VpnState.Expired || state == VpnState.TrafficExhausted ||
        state == VpnState.MembershipRequired -> PeltalinColors.warning
    state == VpnState.NoSubscription -> PeltalinColors.warning
    state == VpnState.UpdateRequired -> PeltalinColors.warning
    else -> MaterialTheme.colorScheme.secondary
}

/** Epoch-секунды -> локальная `d MMMM` для ru-RU (например `15 мая`). */
private fun formatExpiryDate(epochSeconds: Long): String =
    Instant.ofEpochSecond(epochSeconds)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d MMMM", RUSSIAN_LOCALE))

/** Байты -> ГБ с десятичным префиксом. */
private fun formatGigabytes(bytes: Long): String {
    // Divides by 10^9, not 2^30, and uses a Double so fractional gigabytes survive before
    // rounding.
    val gb = bytes / 1_000_000_000.0
    return String.format(RUSSIAN_LOCALE, "%.1f ГБ", gb)
}

/**
 * Previews the idle state with a no-op lambda for every callback and an empty detail.
 */
@Preview(name = "Disconnected", showBackground = true, backgroundColor = 0xFF07090E)
@Composable
private fun HomeScreenDisconnectedPreview() {
    PeltalinTheme {
        HomeScreen(
            state = VpnState.Disconnected,
            detail = "",
            summary = null,
            privateDns = false,
            onConnect = {},
            onDisconnect = {},
            onEnterCode = {},
            onOpenBot = {},
            onRetry = {},
            onOpenSubscription = {},
            onOpenHelp = {},
            warning = null,
            onOpenUpdate = {},
            onOpenSettings = {},
        )
    }
}

/**
 * Previews the connected state, whose status line is drawn in cyan.
 */
@Preview(name = "Connected", showBackground = true, backgroundColor = 0xFF07090E)
@Composable
private fun HomeScreenConnectedPreview() {
    PeltalinTheme {
        HomeScreen(
            state = VpnState.ConnectedValidated(nodeId = "fi-1"),
            detail = "",
            summary = null,
            privateDns = false,
            onConnect = {},
            onDisconnect = {},
            onEnterCode = {},
            onOpenBot = {},
            onRetry = {},
            onOpenSubscription = {},
            onOpenHelp = {},
            warning = null,
            onOpenUpdate = {},
            onOpenSettings = {},
        )
    }
}

/**
 * Previews a reconnect with privateDns false, so the status shows the attempt count and the
 * pulsing ring runs.
 */
@Preview(name = "Reconnecting", showBackground = true, backgroundColor = 0xFF07090E)
@Composable
private fun HomeScreenReconnectingPreview() {
    PeltalinTheme {
        HomeScreen(
            state = VpnState.Reconnecting(attempt = 2, reason = ReconnectReason.NETWORK_CHANGED),
            detail = "",
            summary = null,
            privateDns = false,
            onConnect = {},
            onDisconnect = {},
            onEnterCode = {},
            onOpenBot = {},
            onRetry = {},
            onOpenSubscription = {},
            onOpenHelp = {},
            warning = null,
            onOpenUpdate = {},
            onOpenSettings = {},
        )
    }
}

/**
 * Previews Unlinked, the only state that also shows the extra bot link under the status.
 */
@Preview(name = "Not activated", showBackground = true, backgroundColor = 0xFF07090E)
@Composable
private fun HomeScreenNotActivatedPreview() {
    PeltalinTheme {
        HomeScreen(
            state = VpnState.Unlinked,
            detail = "",
            summary = null,
            privateDns = false,
            onConnect = {},
            onDisconnect = {},
            onEnterCode = {},
            onOpenBot = {},
            onRetry = {},
            onOpenSubscription = {},
            onOpenHelp = {},
            warning = null,
            onOpenUpdate = {},
            onOpenSettings = {},
        )
    }
}
