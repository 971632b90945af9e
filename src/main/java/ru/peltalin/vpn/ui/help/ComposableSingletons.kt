package ru.peltalin.vpn.ui.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.peltalin.vpn.R
import ru.peltalin.vpn.model.ConnectionValidation
import ru.peltalin.vpn.ui.theme.PeltalinColors

/**
 * Compose lambda instances lifted out of [HelpScreen] into top-level singletons,
 * so every reference has a stable identity that survives recomposition.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver matches a button's content slot, so these lambdas can be passed
     * directly as button content.
     */
    val logoutButton: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.help_logout)) }
    /**
     * The confirm label uses the warning colour so it stands apart from the Cancel label.
     */
    val logoutConfirmYes: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.help_logout_confirm_yes), color = PeltalinColors.warning) }
    val logoutConfirmCancel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.help_logout_confirm_cancel)) }
    /**
     * These take no receiver, so they fit slots that expect a plain composable rather than button
     * content.
     */
    val logoutConfirmTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.help_logout_confirm_title)) }
    val logoutConfirmMessage: @Composable () -> Unit = { Text(text = stringResource(R.string.help_logout_confirm_message)) }
    val checkConnectionButton: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.help_check_connection)) }
    /**
     * Preview with no validation result. The nine empty lambdas make every callback a no-op, and
     * the fixed version strings are only for display.
     */
    val helpScreenPreview = @Composable {
        HelpScreen(
            versionName = "0.1.0-spike",
            singBoxVersion = "1.13.16",
            emailSalt = "1",
            false,
            validation = null,
            true,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
    /**
     * Every check passes here, and antiDpiActive is left to its constructor default.
     */
    val helpScreenPreviewWithValidation = @Composable {
        HelpScreen(
            versionName = "0.1.0-spike",
            singBoxVersion = "1.13.16",
            emailSalt = "1",
            false,
            validation = ConnectionValidation(
                tunInterfaceAcquired = true,
                tlsHandshakeSucceeded = true,
                dnsQueryRouted = true,
                egressIpIsNotYours = true,
                adsBlocked = true,
            ),
            null,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
    /**
     * Shows failing rows: adsBlocked and antiDpiActive are false while the other checks pass.
     */
    val helpScreenPreviewValidationOnly = @Composable {
        HelpScreen(
            versionName = "0.1.0-spike",
            singBoxVersion = "1.13.16",
            emailSalt = "1",
            false,
            validation = ConnectionValidation(
                tunInterfaceAcquired = true,
                tlsHandshakeSucceeded = true,
                dnsQueryRouted = true,
                egressIpIsNotYours = true,
                adsBlocked = false,
                antiDpiActive = false,
            ),
            null,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}
