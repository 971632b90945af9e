/*
 * Builds the help screen's state and callbacks, then hands them to HelpScreen. Three remembered
 * values are kept: whether a check is running, the last connection validation, and an internet
 * reachability result. A connection check first asks the snapshot provider; only if that returns
 * null does it launch a reachability probe, with checking held true until the probe returns.
 * Sending a report passes whatever validation is current at click time. Version strings are
 * re-read from their providers on every recomposition.
 */
package ru.peltalin.vpn.ui.help

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.peltalin.vpn.model.ConnectionValidation

@Composable
fun HelpRoute(
    appVersion: String,
    coreVersionProvider: () -> String,
    configVersionProvider: () -> String,
    validationSnapshotProvider: () -> ConnectionValidation?,
    probeInternetReachable: suspend () -> Boolean,
    onBack: () -> Unit,
    onSendReport: (ConnectionValidation?) -> Unit,
    onOpenSupport: () -> Unit,
    onOpenChannel: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenLicenses: () -> Unit,
    onLogout: () -> Unit,
) {
    var checking by remember { mutableStateOf(false) }
    // Seeded once, on first composition; after that it only changes when a check returns a
    // non-null snapshot.
    var validation by remember { mutableStateOf(validationSnapshotProvider()) }
    // Null means no probe has finished yet, as distinct from a false "unreachable" result.
    var internetReachable by remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()

    val checkValidationClick: () -> Unit = remember(validationSnapshotProvider, scope, probeInternetReachable) {
        {
            val snap = validationSnapshotProvider()
            if (snap != null) {
                validation = snap
            } else {
                // No snapshot available: fall back to a plain internet reachability probe
                checking = true
                // The scope belongs to this composition, so the probe is cancelled if the route
                // leaves composition.
                scope.launch {
                    internetReachable = withContext(Dispatchers.IO) { probeInternetReachable() }
                    checking = false
                }
            }
        }
    }
    // Keyed only on onSendReport; this still works because reading validation goes through its
    // state holder, so the click sees the latest value rather than the one at creation.
    val sendReportClick = remember(onSendReport) {
        { onSendReport(validation) }
    }

    HelpScreen(
        appVersion = appVersion,
        coreVersion = coreVersionProvider(),
        configVersion = configVersionProvider(),
        checking = checking,
        validation = validation,
        internetOk = internetReachable,
        onBack = onBack,
        onCheckConnection = checkValidationClick,
        onSendReport = sendReportClick,
        onOpenSupport = onOpenSupport,
        onOpenChannel = onOpenChannel,
        onOpenPrivacy = onOpenPrivacy,
        onOpenTerms = onOpenTerms,
        onOpenLicenses = onOpenLicenses,
        onLogout = onLogout,
    )
}
