/*
 * Renders a settings page where the user picks one of two RoutingMode values, and reports choices
 * back through callbacks without holding any state itself. SettingsScreen stacks a back link, a
 * title, a heading and two ModeRow entries separated by dividers. Each row compares currentMode
 * with its own fixed value to decide its highlight, and passes that value to onSelectMode when
 * tapped. Because the caller owns the current mode, a tap changes nothing on screen until the
 * caller supplies a new currentMode and the screen recomposes.
 */
package ru.peltalin.vpn.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ru.peltalin.vpn.R
import ru.peltalin.vpn.model.RoutingMode
import ru.peltalin.vpn.ui.theme.PeltalinColors
import ru.peltalin.vpn.ui.theme.PeltalinTheme

/**
 * Settings screen holding the routing-mode toggle.
 *
 * Layout: back link and title, then a vertically stacked list with
 * a "routing mode" heading, the two RoutingMode rows (title + hint +
 * checkmark on the active one), and an "applies on next connect" caption.
 *
 * No inline hex / font declarations.
 */
@Composable
fun SettingsScreen(
    currentMode: RoutingMode,
    onBack: () -> Unit,
    onSelectMode: (RoutingMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its settings apply before the fill, background and
    // padding chained here. The background is set before the 24dp padding, so it also covers the
    // padded margin.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Only the label's own bounds are clickable, so the back tap area is exactly the size
            // of the text.
            Text(
                text = stringResource(R.string.settings_back),
                modifier = Modifier.clickable(onClick = onBack),
                color = MaterialTheme.colorScheme.primary,
            )

            Spacer(Modifier.height(24.dp))

            Text(
                text = stringResource(R.string.settings_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(32.dp))

            Text(
                text = stringResource(R.string.settings_routing_heading),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
            )

            HorizontalDivider(
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            )

            // selected is true only when currentMode equals RULES. If RoutingMode has any value
            // other than RULES and GLOBAL, neither row is marked.
            ModeRow(
                title = stringResource(R.string.settings_mode_rules),
                hint = stringResource(R.string.settings_mode_rules_hint),
                selected = currentMode == RoutingMode.RULES,
                onClick = { onSelectMode(RoutingMode.RULES) },
            )

            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)

            ModeRow(
                title = stringResource(R.string.settings_mode_global),
                hint = stringResource(R.string.settings_mode_global_hint),
                selected = currentMode == RoutingMode.GLOBAL,
                onClick = { onSelectMode(RoutingMode.GLOBAL) },
            )

            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)

            // Gap between the last divider and the caption below it.
            Spacer(Modifier.height(16.dp))

            // The caption only tells the user when the choice takes effect; this screen does
            // nothing with the mode beyond calling onSelectMode.
            Text(
                text = stringResource(R.string.settings_applies_on_next_connect),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
            )
        }
    }
}

/**
 * One selectable option. The whole row width is the tap target, the text column takes the leftover
 * width, and a checkmark appears at the end only for the selected option.
 */
@Composable
private fun ModeRow(
    title: String,
    hint: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clickable is applied before padding, so the 16dp vertical padding is part of the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width the checkmark does not use, which pushes the
        // mark to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // The selected title changes both colour and font weight, so the state is visible even
            // apart from the checkmark.
            Text(
                text = title,
                color = if (selected) PeltalinColors.cyan else MaterialTheme.colorScheme.onBackground,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            Text(
                text = hint,
                color = MaterialTheme.colorScheme.secondary,
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
            )
        }
        // When the row is not selected nothing is emitted here, so the text column can use the
        // full row width.
        if (selected) {
            Text(
                text = "✓",
                color = PeltalinColors.cyan,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The previews pass no-op callbacks, so taps do nothing; each one fixes a mode so both highlight
 * states can be seen.
 */
@Preview(name = "Settings — Rules", showSystemUi = true, showBackground = true)
@Composable
private fun SettingsScreenRulesPreview() {
    PeltalinTheme { SettingsScreen(currentMode = RoutingMode.RULES, onBack = {}, onSelectMode = {}) }
}

@Preview(name = "Settings — Global", showSystemUi = true, showBackground = true)
@Composable
private fun SettingsScreenGlobalPreview() {
    PeltalinTheme { SettingsScreen(currentMode = RoutingMode.GLOBAL, onBack = {}, onSelectMode = {}) }
}
