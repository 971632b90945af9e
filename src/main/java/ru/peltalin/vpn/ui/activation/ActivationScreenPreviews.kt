/*
 * Supplies shared text labels for the activation code field and activate button, and two
 * design-time previews of ActivationScreen in the Idle and Expired states, with no-op callbacks.
 */
package ru.peltalin.vpn.ui.activation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import ru.peltalin.vpn.R
import ru.peltalin.vpn.model.ActivationState

internal val codeHintLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.activation_code_hint)) }

/**
 * The RowScope receiver lets this lambda be passed as the content of Material buttons.
 */
internal val activateButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.activation_activate)) }

@Preview(showBackground = true, name = "Idle")
@Composable
fun previewIdleState() {
    // TextRange(10) puts the cursor after the last character of this 10-character partial code.
    ActivationScreen(code = TextFieldValue(text = "SR9J-KZVT-", selection = TextRange(10), composition = null), state = ActivationState.Idle, onCodeChange = { }, onActivate = { }, onOpenBot = { })
}

@Preview(showBackground = true, name = "Expired")
@Composable
fun previewExpiredState() {
    // TextRange(14) places the cursor at the end of the 14-character complete code.
    ActivationScreen(code = TextFieldValue(text = "SR9J-KZVT-K3TV", selection = TextRange(14), composition = null), state = ActivationState.Expired, onCodeChange = { }, onActivate = { }, onOpenBot = { })
}
