/*
 * Renders the subscription management screen from a nullable summary plus a loading flag, and
 * hands every tap back to the caller through the four lambda parameters, keeping no state of its
 * own. SubscriptionScreen lays out a fixed header, a middle area and footer actions. The middle
 * area is a spinner, a failure message or SubscriptionDetails. SubscriptionDetails turns the
 * summary into text lines, using statusText and statusColor for the status line and
 * formatExpiryDate and formatGigabytes for the date and traffic values. The three previews build
 * the screen for an active paid plan, for no subscription and for the loading state.
 */
package ru.peltalin.vpn.ui.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.peltalin.vpn.R
import ru.peltalin.vpn.model.SubscriptionKind
import ru.peltalin.vpn.model.SubscriptionStatus
import ru.peltalin.vpn.model.SubscriptionSummary
import ru.peltalin.vpn.ui.theme.PeltalinColors
import ru.peltalin.vpn.ui.theme.PeltalinTheme

/**
 * Экран управления подпиской.
 *
 * Показывает три состояния в зависимости от [summary].
 */
@Composable
fun SubscriptionScreen(
    summary: SubscriptionSummary?,
    isLoading: Boolean,
    onBack: () -> Unit,
    onBuyOrRenew: () -> Unit,
    onReferral: () -> Unit,
    onOpenNodes: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so whatever it sets is applied before the
    // full-size background and the 24 dp inner padding.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The back link is plain clickable text rather than a button, so its tap area is only
            // as big as the rendered text.
            Text(
                text = stringResource(R.string.subscription_back),
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable(onClick = onBack),
            )

            Spacer(Modifier.height(24.dp))

            Text(
                text = stringResource(R.string.subscription_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(32.dp))

            // Branch order matters: the spinner shows only while loading with no data yet, so a
            // reload that already has a summary keeps showing the details. If loading has finished
            // and summary is still null, the failure text appears instead.
            when {
                isLoading && summary == null -> Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = PeltalinColors.cyan)
                }
                summary == null -> Text(
                    text = stringResource(R.string.subscription_load_failed),
                    color = PeltalinColors.warning,
                )
                else -> SubscriptionDetails(summary)
            }

            // The weighted spacer takes all height left in the full-size Column, which pins the
            // purchase button and both links to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            Button(
                onClick = onBuyOrRenew,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PeltalinColors.blue,
                    contentColor = PeltalinColors.textPrimary,
                ),
            ) {
                // The label says renew only for an ACTIVE status. Any other status, and a null
                // summary during loading or after a failed load, shows the buy label, but the
                // click still goes to the same onBuyOrRenew callback.
                Text(
                    text = stringResource(
                        if (summary?.status == SubscriptionStatus.ACTIVE) {
                            R.string.subscription_button_renew
                        } else {
                            R.string.subscription_button_buy
                        },
                    ),
                )
            }

            Spacer(Modifier.height(16.dp))

            Text(
                text = stringResource(R.string.subscription_referral_link),
                color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onReferral),
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = stringResource(R.string.subscription_nodes_link),
                color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenNodes),
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun SubscriptionDetails(summary: SubscriptionSummary) {
    // The status line is always shown; its wording and colour come from the two helpers below.
    Text(
        text = statusText(summary),
        color = statusColor(summary.status),
        fontWeight = FontWeight.Medium,
    )
    // The expiry row appears only when a timestamp is present. EXPIRED picks the past-tense
    // string; every other status, NONE included, uses the future-tense one.
    summary.expiresAtEpochSeconds?.let { expiresAt ->
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(
                if (summary.status == SubscriptionStatus.EXPIRED) {
                    R.string.subscription_expired_at
                } else {
                    R.string.subscription_expires_at
                },
                formatExpiryDate(expiresAt),
            ),
            color = MaterialTheme.colorScheme.secondary,
        )
    }
    // The traffic row needs both byte counts to be non-null and a limit above zero. For example,
    // the NONE preview has a limit of 0, so its traffic line is hidden.
    summary.trafficUsedBytes?.let { used ->
        summary.trafficLimitBytes?.let { limit ->
            if (limit > 0L) {
                // Remaining traffic is clamped so overuse never shows a negative amount. With 30
                // 000 000 000 used of 100 000 000 000, it shows 70,0 of 100,0 ГБ; with 120 GB
                // used, it shows 0,0.
                val remaining = maxOf(limit - used, 0L)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(
                        R.string.subscription_traffic,
                        formatGigabytes(remaining),
                        formatGigabytes(limit),
                    ),
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
        }
    }
    // The device count line has no condition and always shows active devices against the limit,
    // even when both are zero.
    Spacer(Modifier.height(4.dp))
    Text(
        text = stringResource(
            R.string.subscription_devices,
            summary.activeDevices,
            summary.deviceLimit,
        ),
        color = MaterialTheme.colorScheme.secondary,
    )
}

/**
 * This helper must be composable because stringResource reads resources from the composition. The
 * when has no else branch, so a new SubscriptionStatus value will not compile until it is mapped
 * here.
 */
@Composable
private fun statusText(summary: SubscriptionSummary): String = when (summary.status) {
    // Only ACTIVE is split by kind: a TRIAL gets its own label, and any other kind gets the plain
    // active label.
    SubscriptionStatus.ACTIVE -> if (summary.kind == SubscriptionKind.TRIAL) {
        stringResource(R.string.subscription_status_active_trial)
    } else {
        stringResource(R.string.subscription_status_active)
    }
    SubscriptionStatus.EXPIRED -> stringResource(R.string.subscription_status_expired)
    SubscriptionStatus.NONE -> stringResource(R.string.subscription_status_none)
    SubscriptionStatus.DISABLED -> stringResource(R.string.subscription_status_disabled)
    SubscriptionStatus.UNKNOWN -> stringResource(R.string.subscription_status_unknown)
}

/**
 * This is a plain function because it only returns fixed palette colours. ACTIVE is highlighted,
 * NONE is muted, and the remaining statuses share the warning colour.
 */
private fun statusColor(status: SubscriptionStatus): Color = when (status) {
    SubscriptionStatus.ACTIVE -> PeltalinColors.cyan
    SubscriptionStatus.EXPIRED,
    SubscriptionStatus.DISABLED,
    SubscriptionStatus.UNKNOWN -> PeltalinColors.warning
    SubscriptionStatus.NONE -> PeltalinColors.textSecondary
}

/**
 * The Russian locale is fixed regardless of the device's language, so month names and the decimal
 * comma in formatted numbers are always Russian.
 */
private val RUSSIAN_LOCALE: Locale = Locale.forLanguageTag("ru")

private fun formatExpiryDate(epochSeconds: Long): String {
    val instant = Instant.ofEpochSecond(epochSeconds)
    // The formatter is built on every call. The pattern gives the day without padding, the full
    // month name and a four-digit year.
    val formatter = DateTimeFormatter.ofPattern("d MMMM yyyy", RUSSIAN_LOCALE)
    // The device's current time zone is used, so the same timestamp can show a different calendar
    // day on devices in different zones.
    return instant.atZone(ZoneId.systemDefault()).format(formatter)
}

private fun formatGigabytes(bytes: Long): String {
    // Bytes are divided by 10^9 (decimal gigabytes), not 2^30. For example, 1 500 000 000 bytes
    // becomes "1,5 ГБ" after one-decimal rounding.
    val gb = bytes / 1_000_000_000.0
    return String.format(RUSSIAN_LOCALE, "%.1f ГБ", gb)
}

/**
 * The active paid preview exercises every optional row: the expiry line, the traffic line (70 of
 * 100 GB) and the renew label.
 */
@Preview(showBackground = true)
@Composable
private fun SubscriptionScreenActivePreview() {
    PeltalinTheme {
        SubscriptionScreen(
            summary = SubscriptionSummary(
                status = SubscriptionStatus.ACTIVE,
                kind = SubscriptionKind.PAID,
                expiresAtEpochSeconds = 1_900_000_000L,
                trafficUsedBytes = 30_000_000_000L,
                trafficLimitBytes = 100_000_000_000L,
                activeDevices = 2,
                deviceLimit = 5,
            ),
            isLoading = false,
            onBack = {},
            onBuyOrRenew = {},
            onReferral = {},
            onOpenNodes = {},
        )
    }
}

/**
 * With a null expiry and a zero traffic limit, this preview shows only the status and device
 * lines, plus the buy label.
 */
@Preview(showBackground = true)
@Composable
private fun SubscriptionScreenNonePreview() {
    PeltalinTheme {
        SubscriptionScreen(
            summary = SubscriptionSummary(
                status = SubscriptionStatus.NONE,
                kind = SubscriptionKind.NONE,
                expiresAtEpochSeconds = null,
                trafficUsedBytes = 0L,
                trafficLimitBytes = 0L,
                activeDevices = 0,
                deviceLimit = 5,
            ),
            isLoading = false,
            onBack = {},
            onBuyOrRenew = {},
            onReferral = {},
            onOpenNodes = {},
        )
    }
}

/**
 * A null summary with loading set to true hits the spinner branch of the when block.
 */
@Preview(showBackground = true)
@Composable
private fun SubscriptionScreenLoadingPreview() {
    PeltalinTheme {
        SubscriptionScreen(
            summary = null,
            isLoading = true,
            onBack = {},
            onBuyOrRenew = {},
            onReferral = {},
            onOpenNodes = {},
        )
    }
}
