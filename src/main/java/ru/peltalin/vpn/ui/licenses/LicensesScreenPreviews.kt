/*
 * Three composable lambdas render LicensesScreen in its loaded, loading and empty states.
 */
package ru.peltalin.vpn.ui.licenses

import androidx.compose.runtime.Composable

internal val licensesScreenWithText: @Composable () -> Unit = {
    LicensesScreen(
        "0.1.0",
        "sing-box v1.13.16 — GPL-3.0-or-later\n(полный текст на устройстве)",
        isLoading = false,
        onBack = {},
    )
}

internal val licensesScreenLoading: @Composable () -> Unit = {
    LicensesScreen("0.1.0", null, isLoading = true, onBack = {})
}

/**
 * Null text with loading off is the state LicensesRoute reaches when the provider returns null.
 */
internal val licensesScreenWithoutText: @Composable () -> Unit = {
    LicensesScreen("0.1.0", null, isLoading = false, onBack = {})
}
