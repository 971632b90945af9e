/*
 * Keeps the routing mode shown on the settings screen: selected starts at RULES, is filled once
 * from the stored mode, and each pick updates it at once while onSelectMode runs in a coroutine.
 */
package ru.peltalin.vpn.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import ru.peltalin.vpn.model.RoutingMode

@Composable
fun SettingsRoute(
    currentModeProvider: suspend () -> RoutingMode,
    onSelectMode: suspend (RoutingMode) -> Unit,
    onBack: () -> Unit,
) {
    // Tied to this composition, so a pending onSelectMode call is cancelled when the route leaves.
    val scope = rememberCoroutineScope()
    var selected by remember { mutableStateOf(RoutingMode.RULES) }
    // Set on the first pick, so a stored mode that arrives later cannot replace the user's choice.
    var picked by remember { mutableStateOf(false) }

    // Runs once on entering composition; RULES shows until the provider returns, and a mode the
    // user picked meanwhile is not overwritten.
    LaunchedEffect(Unit) {
        val stored = currentModeProvider()
        if (!picked) selected = stored
    }

    SettingsScreen(
        currentMode = selected,
        onBack = onBack,
        onSelectMode = { mode ->
            picked = true
            selected = mode
            scope.launch { onSelectMode(mode) }
        },
    )
}
