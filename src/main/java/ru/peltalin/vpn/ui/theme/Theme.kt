/*
 * Defines the app's fixed colours, a blue-to-violet gradient and one dark Material 3 scheme, which
 * PeltalinTheme applies to its content.
 */
package ru.peltalin.vpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The app's palette: one dark scheme. */
object PeltalinColors {
    val background = Color(0xFF07090E)
    val surface = Color(0xFF151B26)
    val blue = Color(0xFF3B6EF6)
    val violet = Color(0xFF7C4DFF)
    val cyan = Color(0xFF22D3EE)
    val textPrimary = Color(0xFFF4F6FA)
    val textSecondary = Color(0xFF9AA4B5)
    val warning = Color(0xFFF5A524)
}

/** The fill of the primary round button. */
val peltalinAccentGradient: Brush = Brush.linearGradient(listOf(PeltalinColors.blue, PeltalinColors.violet))

/**
 * Built once and shared by every PeltalinTheme call. The warning amber also serves as the error
 * colour, and text on the cyan primary uses the background colour.
 */
private val colorScheme = darkColorScheme(
    primary = PeltalinColors.cyan,
    onPrimary = PeltalinColors.background,
    secondary = PeltalinColors.textSecondary,
    background = PeltalinColors.background,
    onBackground = PeltalinColors.textPrimary,
    surface = PeltalinColors.surface,
    onSurface = PeltalinColors.textPrimary,
    surfaceVariant = PeltalinColors.surface,
    error = PeltalinColors.warning,
)

@Composable
fun PeltalinTheme(content: @Composable () -> Unit) {
    // No light scheme exists, so the system dark-mode setting has no effect here.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
