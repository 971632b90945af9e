/*
 * Builds a scrolling help screen in Jetpack Compose from state and callbacks that the caller
 * supplies. The only state it keeps itself is whether the logout confirmation dialog is open.
 * HelpScreen lays out the column and hands the connection-check area to ConnectionCheckSection.
 * That section shows exactly one outcome, checked in a fixed order: a running check, the itemized
 * probe results, the plain internet result, or nothing. ProbeLine turns a boolean into a pass/fail
 * word and a matching color, and TrafficProbeLine uses it only when the counters are measurable.
 * Every tap goes straight to a caller lambda, except logout, which waits for confirmation.
 */
package ru.peltalin.vpn.ui.help

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import ru.peltalin.vpn.R
import ru.peltalin.vpn.model.ConnectionValidation
import ru.peltalin.vpn.ui.theme.PeltalinColors
import ru.peltalin.vpn.ui.theme.PeltalinTheme

/**
 * Help screen: connection check, report / support / channel links, legal links, version
 * info and a logout button guarded by a confirmation dialog.
 *
 * [appVersion], [coreVersion] and [configVersion] are passed in by the caller so this
 * composable stays pure UI and the version strings are formatted through [stringResource].
 */
@Composable
fun HelpScreen(
    appVersion: String,
    coreVersion: String,
    configVersion: String,
    checking: Boolean,
    validation: ConnectionValidation?,
    internetOk: Boolean?,
    onBack: () -> Unit,
    onCheckConnection: () -> Unit,
    onSendReport: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenChannel: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenLicenses: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember rather than rememberSaveable, so the flag survives recomposition but
    // resets on a configuration change such as rotation, which closes an open dialog.
    var showLogoutDialog by remember { mutableStateOf(false) }

    // Modifier order matters here: background comes before padding, so the background color covers
    // the full screen and the 24dp padding only insets the content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
    ) {
        // verticalScroll lets the content grow taller than the viewport, which can happen when all
        // five probe lines and the links are shown on a short screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // Back is plain clickable text rather than a button, and it only forwards to onBack.
            Text(
                text = stringResource(R.string.help_back),
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable { onBack() },
            )

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = stringResource(R.string.help_title),
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onBackground,
            )

            Spacer(modifier = Modifier.height(32.dp))

            // The three state values pass through unchanged, and the section alone decides which
            // of them is shown.
            ConnectionCheckSection(
                checking = checking,
                validation = validation,
                internetOk = internetOk,
                onCheckConnection = onCheckConnection,
            )

            Spacer(modifier = Modifier.height(32.dp))

            LinkItem(
                text = stringResource(R.string.help_button_report),
                onClick = onSendReport,
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The support and channel strings are format resources, and each takes its label as
            // the single format argument.
            LinkItem(
                text = stringResource(R.string.help_button_support, PeltalinLinksLabel.SUPPORT),
                onClick = onOpenSupport,
            )

            Spacer(modifier = Modifier.height(12.dp))

            LinkItem(
                text = stringResource(R.string.help_button_channel, PeltalinLinksLabel.CHANNEL),
                onClick = onOpenChannel,
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Legal links: privacy policy and terms.
            LinkItem(
                text = stringResource(R.string.help_privacy),
                onClick = onOpenPrivacy,
            )

            Spacer(modifier = Modifier.height(12.dp))

            LinkItem(
                text = stringResource(R.string.help_terms),
                onClick = onOpenTerms,
            )

            // The small gap keeps the hint visually attached to the two legal links above it.
            Spacer(modifier = Modifier.height(4.dp))

            Text(
                text = stringResource(R.string.help_legal_hint),
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
                color = MaterialTheme.colorScheme.secondary,
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Each version string is inserted into its own format resource, so the caller passes
            // only the raw value.
            Text(
                text = stringResource(R.string.help_version, appVersion),
                color = MaterialTheme.colorScheme.secondary,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.help_core_version, coreVersion),
                color = MaterialTheme.colorScheme.secondary,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.help_config_version, configVersion),
                color = MaterialTheme.colorScheme.secondary,
            )

            Spacer(modifier = Modifier.height(12.dp))

            LinkItem(
                text = stringResource(R.string.help_licenses_link),
                onClick = onOpenLicenses,
            )

            Spacer(modifier = Modifier.height(32.dp))

            // This button only opens the confirmation dialog and never calls onLogout directly.
            Button(
                onClick = { showLogoutDialog = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PeltalinColors.surface,
                    contentColor = PeltalinColors.warning,
                ),
            ) {
                Text(stringResource(R.string.help_logout))
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // AlertDialog draws in its own window, so placing it after the Box does not change the screen
    // layout.
    if (showLogoutDialog) {
        // Tapping outside, pressing back and pressing cancel all just clear the flag. Confirm
        // clears the flag first and then calls onLogout, so the dialog does not stay up if the
        // callback navigates away.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    onLogout()
                }) {
                    Text(stringResource(R.string.help_logout_confirm_yes))
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    Text(stringResource(R.string.help_logout_confirm_cancel))
                }
            },
            title = {
                Text(stringResource(R.string.help_logout_confirm_title))
            },
            text = {
                Text(stringResource(R.string.help_logout_confirm_message))
            },
        )
    }
}

/**
 * Connection-check panel. While a check is running only a "checking" line is shown.
 * Once it finishes:
 *  * **validation present** → the itemized probe list (TUN, core, DNS, HTTPS, traffic).
 *  * **validation null + internetOk non-null** → a one-line message with the result of
 *    the plain internet check.
 *
 * Every probe status reads as a clear pass/fail in color.
 */
@Composable
private fun ConnectionCheckSection(
    checking: Boolean,
    validation: ConnectionValidation?,
    internetOk: Boolean?,
    onCheckConnection: () -> Unit,
) {
    // The button stays visible in every state but is disabled while a check runs, so a second
    // check cannot start on top of the first.
    Button(
        onClick = onCheckConnection,
        modifier = Modifier.fillMaxWidth(),
        enabled = !checking,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = PeltalinColors.blue,
            contentColor = PeltalinColors.textPrimary,
        ),
    ) {
        Text(stringResource(R.string.help_check_connection))
    }

    Spacer(modifier = Modifier.height(16.dp))

    // The early returns set the priority. A running check hides everything else, so checking=true
    // together with an earlier validation shows only the checking line.
    if (checking) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.help_checking),
                color = MaterialTheme.colorScheme.secondary,
            )
        }
        return
    }

    // Validation takes precedence over internetOk. When both are non-null, only the probe list
    // appears and the internet result is dropped.
    if (validation != null) {
        Column {
            ProbeLine(labelRes = R.string.help_check_tun, ok = validation.tunAlive)
            ProbeLine(labelRes = R.string.help_check_core, ok = validation.coreAlive)
            ProbeLine(labelRes = R.string.help_check_dns, ok = validation.dnsResolved)
            ProbeLine(labelRes = R.string.help_check_https, ok = validation.httpsProbeSucceeded)
            TrafficProbeLine(
                ok = validation.trafficCountersMoving,
                measurable = validation.trafficCountersMeasurable,
            )
        }
        return
    }

    // When the check is not running and both validation and internetOk are null, nothing appears
    // below the button. For example, internetOk=false puts the failed wording inside the
    // never-connected template and shows it in the warning color.
    if (internetOk != null) {
        Text(
            text = stringResource(
                R.string.help_check_never_connected,
                stringResource(
                    if (internetOk) R.string.help_check_internet_ok else R.string.help_check_internet_failed,
                ),
            ),
            color = if (internetOk) PeltalinColors.cyan else PeltalinColors.warning,
        )
    }
}

/**
 * One probe result: success → cyan, failure → warning.
 */
@Composable
private fun ProbeLine(labelRes: Int, ok: Boolean) {
    // The label resource holds a placeholder that receives the localized pass or fail word. For
    // example, ok=false yields the fail word in the warning color.
    Text(
        text = stringResource(
            labelRes,
            stringResource(if (ok) R.string.help_check_pass else R.string.help_check_fail),
        ),
        color = if (ok) PeltalinColors.cyan else PeltalinColors.warning,
    )
}

/**
 * The traffic-counter probe is only a verdict when the counters are measurable;
 * otherwise it says so instead of reporting a fail.
 */
@Composable
private fun TrafficProbeLine(ok: Boolean, measurable: Boolean) {
    // When the counters cannot be measured, ok is ignored and a neutral secondary-colored line is
    // shown. For example, moving=false with measurable=false reads as unmeasurable rather than as
    // a fail.
    if (!measurable) {
        Text(
            text = stringResource(
                R.string.help_check_traffic,
                stringResource(R.string.help_check_unmeasurable),
            ),
            color = MaterialTheme.colorScheme.secondary,
        )
    } else {
        // The measurable case reuses ProbeLine, so traffic gets the same pass/fail wording and
        // colors as the other probes.
        ProbeLine(R.string.help_check_traffic, ok)
    }
}

/**
 * fillMaxWidth before clickable makes the whole row tappable, not just the width of the text.
 */
@Composable
private fun LinkItem(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
    )
}

/**
 * Renders the third branch of the check section: no validation and internetOk=false, so a single
 * warning-colored line appears under the button.
 */
@Preview(name = "Help — never connected (fresh VPS)", widthDp = 360, heightDp = 800)
@Composable
private fun HelpScreenNeverConnectedPreview() {
    PeltalinTheme {
        HelpScreen(
            appVersion = "0.1.0",
            coreVersion = "1.13.11",
            configVersion = "v1.0.37",
            checking = false,
            validation = null,
            internetOk = false,
            onBack = {},
            onCheckConnection = {},
            onSendReport = {},
            onOpenSupport = {},
            onOpenChannel = {},
            onOpenPrivacy = {},
            onOpenTerms = {},
            onOpenLicenses = {},
            onLogout = {},
        )
    }
}

/**
 * With every probe true, the section shows five cyan lines. internetOk is null here, but it would
 * be ignored anyway because validation is present.
 */
@Preview(name = "Help — connected (all probes green)", widthDp = 360, heightDp = 800)
@Composable
private fun HelpScreenConnectedPreview() {
    PeltalinTheme {
        HelpScreen(
            appVersion = "0.1.0",
            coreVersion = "1.13.11",
            configVersion = "v1.0.37",
            checking = false,
            validation = ConnectionValidation(
                tunAlive = true,
                coreAlive = true,
                dnsResolved = true,
                httpsProbeSucceeded = true,
                trafficCountersMoving = true,
                trafficCountersMeasurable = true,
            ),
            internetOk = null,
            onBack = {},
            onCheckConnection = {},
            onSendReport = {},
            onOpenSupport = {},
            onOpenChannel = {},
            onOpenPrivacy = {},
            onOpenTerms = {},
            onOpenLicenses = {},
            onLogout = {},
        )
    }
}

/**
 * Here trafficCountersMoving is false but not measurable, so the traffic line shows the
 * unmeasurable text in secondary color while the other four lines read as passes.
 */
@Preview(name = "Help — connected (unmeasurable TUN)", widthDp = 360, heightDp = 800)
@Composable
private fun HelpScreenUnmeasurableTrafficPreview() {
    PeltalinTheme {
        HelpScreen(
            appVersion = "0.1.0",
            coreVersion = "1.13.11",
            configVersion = "v1.0.37",
            checking = false,
            // Traffic counters not measurable: the traffic probe states that, not a fake verdict.
            validation = ConnectionValidation(
                tunAlive = true,
                coreAlive = true,
                dnsResolved = true,
                httpsProbeSucceeded = true,
                trafficCountersMoving = false,
                trafficCountersMeasurable = false,
            ),
            internetOk = null,
            onBack = {},
            onCheckConnection = {},
            onSendReport = {},
            onOpenSupport = {},
            onOpenChannel = {},
            onOpenPrivacy = {},
            onOpenTerms = {},
            onOpenLicenses = {},
            onLogout = {},
        )
    }
}
