/*
 * Holds two ready composable lambdas that show SettingsScreen with RULES or GLOBAL selected and
 * no-op callbacks, so each mode renders without a route or stored state.
 */
package ru.peltalin.vpn.ui.settings

import androidx.compose.runtime.Composable
import ru.peltalin.vpn.model.RoutingMode

// Composable lambdas cached and remembered across recompositions.
internal object SettingsScreenPreviews {
    val rulesModeContent: @Composable () -> Unit =
        { SettingsScreen(currentMode = RoutingMode.RULES, onBack = {}, onSelectMode = {}) }

    val globalModeContent: @Composable () -> Unit =
        { SettingsScreen(currentMode = RoutingMode.GLOBAL, onBack = {}, onSelectMode = {}) }
}
