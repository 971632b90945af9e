/*
 * Holds the text lambdas for a logout button, its yes/cancel confirmation with title and message,
 * and a connection-check button. Each lambda resolves its string resource only when composed, so
 * the text follows the current locale.
 */
package ru.peltalin.vpn.ui.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.peltalin.vpn.R
import ru.peltalin.vpn.ui.theme.PeltalinColors

/**
 * Compose lambda instances lifted out of [HelpScreen] into top-level singletons,
 * so every reference has a stable identity that survives recomposition.
 */
internal object HelpScreenLabels {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    val logoutButton: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.help_logout)) }
    /**
     * Only this label sets a color, the theme's warning color.
     */
    val logoutConfirmYes: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.help_logout_confirm_yes), color = PeltalinColors.warning) }
    val logoutConfirmCancel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.help_logout_confirm_cancel)) }
    /**
     * The title and message take no RowScope receiver, so they fit slots that do not provide a
     * row.
     */
    val logoutConfirmTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.help_logout_confirm_title)) }
    val logoutConfirmMessage: @Composable () -> Unit = { Text(text = stringResource(R.string.help_logout_confirm_message)) }
    val checkConnectionButton: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.help_check_connection)) }
}
