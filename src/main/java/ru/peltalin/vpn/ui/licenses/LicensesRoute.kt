/*
 * Loads the license text once through the suspending provider and passes it, with a loading flag,
 * to LicensesScreen.
 */
package ru.peltalin.vpn.ui.licenses

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun LicensesRoute(
    appVersion: String,
    contentProvider: suspend () -> String?,
    onBack: () -> Unit,
) {
    var content by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // The Unit key runs the load once per entry into composition; a null result leaves no text,
    // with loading off.
    LaunchedEffect(Unit) {
        loading = true
        content = contentProvider()
        loading = false
    }
    LicensesScreen(appVersion = appVersion, licenseText = content, isLoading = loading, onBack = onBack)
}
