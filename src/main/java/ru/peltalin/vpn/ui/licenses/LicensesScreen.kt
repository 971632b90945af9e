/*
 * Renders a stateless licences screen whose content depends only on the caller's app version,
 * licence text and loading flag, while the back action is simply forwarded to a tappable text. A
 * padded full-screen box holds a scrolling column that stacks a back link, a title, the
 * version-specific source offer and then one of three bodies. The loading flag is checked before
 * the licence text, so a non-null text stays hidden while loading is true. Three previews pin each
 * of those branches under the app theme.
 */
package ru.peltalin.vpn.ui.licenses

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.peltalin.vpn.R
import ru.peltalin.vpn.ui.theme.PeltalinTheme

/**
 * Open-source licences screen.
 *
 * Shows the source offer for the exact version of this build and the bundled
 * licence text, or a loading / failure message while that text is unavailable.
 */
@Composable
fun LicensesScreen(
    appVersion: String,
    licenseText: String?,
    isLoading: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, then the box fills the space, paints the theme
    // background and insets all content by 24dp.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
    ) {
        // Vertical scrolling lets a long licence text extend past the screen, and the remembered
        // scroll state keeps the position across recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Tapping calls onBack directly, since the screen keeps no navigation state of its
            // own.
            Text(
                text = stringResource(R.string.licenses_back),
                modifier = Modifier.clickable(onClick = onBack),
                color = MaterialTheme.colorScheme.primary,
            )

            Spacer(Modifier.height(24.dp))

            Text(
                text = stringResource(R.string.licenses_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(16.dp))

            // appVersion is passed as the format argument of the string resource, so the offer
            // names whatever version the caller supplies, such as "0.1.0" in the previews.
            Text(
                text = stringResource(R.string.licenses_source_offer, appVersion),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
            )

            Spacer(Modifier.height(24.dp))

            // Loading takes priority, a null text with loading false is treated as a failure, and
            // any non-null text takes the last branch, including an empty one, which shows no
            // visible body.
            if (isLoading) {
                Text(
                    text = stringResource(R.string.licenses_loading),
                    color = MaterialTheme.colorScheme.secondary,
                )
            } else if (licenseText == null) {
                Text(
                    text = stringResource(R.string.licenses_load_failed),
                    color = MaterialTheme.colorScheme.secondary,
                )
            } else {
                // The monospace font at 12sp keeps the column alignment of plain-text licences,
                // such as the indented header in the loaded preview.
                Text(
                    text = licenseText,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // This leaves space below the last licence line when the column is scrolled to the
            // bottom.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * This preview passes a shortened licence text with loading false, so it shows the monospace
 * branch in a 360 by 800 frame.
 */
@Preview(
    name = "Licenses - Loaded",
    showBackground = true,
    widthDp = 360,
    heightDp = 800,
)
@Composable
private fun LicensesScreenPreview() {
    PeltalinTheme {
        LicensesScreen(
            appVersion = "0.1.0",
            licenseText = "                    GNU AFFERO GENERAL PUBLIC LICENSE\n                       Version 3, 19 November 2007\n\n ...",
            isLoading = false,
            onBack = {},
        )
    }
}

/**
 * Here loading is true with a null text, which shows the loading message.
 */
@Preview(
    name = "Licenses - Loading",
    showBackground = true,
    widthDp = 360,
    heightDp = 800,
)
@Composable
private fun LicensesScreenLoadingPreview() {
    PeltalinTheme {
        LicensesScreen(
            appVersion = "0.1.0",
            licenseText = null,
            isLoading = true,
            onBack = {},
        )
    }
}

/**
 * Here loading is false with a null text, which reaches the failure message.
 */
@Preview(
    name = "Licenses - Failed",
    showBackground = true,
    widthDp = 360,
    heightDp = 800,
)
@Composable
private fun LicensesScreenFailedPreview() {
    PeltalinTheme {
        LicensesScreen(
            appVersion = "0.1.0",
            licenseText = null,
            isLoading = false,
            onBack = {},
        )
    }
}
