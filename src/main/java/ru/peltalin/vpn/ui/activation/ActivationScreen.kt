/*
 * Renders a stateless activation form with a title, a subtitle, a code field, an activate button,
 * an optional status line and a link that opens the bot. All state is hoisted: the caller owns the
 * code text and the ActivationState, and it receives edits, activation taps and bot taps through
 * callbacks. The screen therefore changes only when the caller passes new values. A private helper
 * turns the state into status text, and two previews render the idle case and the invalid-code
 * case.
 */
package ru.peltalin.vpn.ui.activation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ru.peltalin.vpn.R
import ru.peltalin.vpn.model.ActivationState
import ru.peltalin.vpn.ui.theme.PeltalinColors
import ru.peltalin.vpn.ui.theme.PeltalinTheme

@Composable
fun ActivationScreen(
    code: TextFieldValue,
    state: ActivationState,
    onCodeChange: (TextFieldValue) -> Unit,
    onActivate: () -> Unit,
    onOpenBot: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Loading is the only state that locks input. The field and the button both read this flag, so
    // no new edit or activation tap gets through while a request is in progress.
    val isLoading = state == ActivationState.Loading
    // The box fills the screen, paints the theme background and centres the column both ways, with
    // 24dp padding keeping the content off the edges.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.activation_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.activation_subtitle),
                color = MaterialTheme.colorScheme.secondary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(32.dp))

            // Edits go straight to onCodeChange, and the field shows only what the caller passes
            // back in code. The caller must store each TextFieldValue it receives, including
            // selection and cursor, or typing will appear to do nothing. Characters capitalisation
            // only asks the keyboard for capitals, so pasted text can still arrive in lower case.
            OutlinedTextField(
                value = code,
                onValueChange = onCodeChange,
                enabled = !isLoading,
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                placeholder = { Text(stringResource(R.string.activation_code_hint)) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = PeltalinColors.textPrimary,
                    unfocusedTextColor = PeltalinColors.textPrimary,
                    focusedBorderColor = PeltalinColors.cyan,
                    cursorColor = PeltalinColors.cyan,
                ),
            )
            Spacer(Modifier.height(24.dp))

            // onActivate gets no arguments, so the caller has to read the code from its own state.
            // The button is not disabled for an empty code; only Loading disables it.
            Button(
                onClick = onActivate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PeltalinColors.blue,
                    contentColor = PeltalinColors.textPrimary,
                ),
            ) {
                Text(stringResource(R.string.activation_activate))
            }

            // Idle hides the whole status block together with its spacer, so the layout gains 16dp
            // plus a text line only once activation has started.
            if (state != ActivationState.Idle) {
                Spacer(Modifier.height(16.dp))
                // Success is drawn in cyan. Every other shown state uses the warning colour,
                // including Loading, so a pending request looks like the error outcomes.
                Text(
                    text = activationStatusText(state),
                    color = if (state is ActivationState.Success) PeltalinColors.cyan else PeltalinColors.warning,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(32.dp))
            // This link is not tied to isLoading, so the bot can still be opened while activation
            // is loading.
            Text(
                text = stringResource(R.string.home_no_code_open_bot),
                modifier = Modifier.clickable(onClick = onOpenBot),
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Maps the activation state to the text of the inline status block.
 */
@Composable
private fun activationStatusText(state: ActivationState): String = when (state) {
    // The empty string for Idle is never displayed, because the call site skips the status block
    // when the state is Idle.
    ActivationState.Idle -> ""
    ActivationState.Loading -> stringResource(R.string.activation_status_loading)
    is ActivationState.Success -> stringResource(R.string.activation_status_success)
    ActivationState.Invalid -> stringResource(R.string.activation_status_invalid)
    ActivationState.Expired -> stringResource(R.string.activation_status_expired)
    ActivationState.AlreadyUsed -> stringResource(R.string.activation_status_already_used)
    ActivationState.DeviceLimit -> stringResource(R.string.activation_status_device_limit)
    ActivationState.Revoked -> stringResource(R.string.activation_status_revoked)
    ActivationState.NetworkError -> stringResource(R.string.activation_status_network_error)
    ActivationState.SubscriptionInactive -> stringResource(R.string.activation_status_subscription_inactive)
    ActivationState.ProfileUnavailable -> stringResource(R.string.activation_status_profile_unavailable)
}

/**
 * Previews the initial screen with an empty code and no status line.
 */
@Preview(showBackground = true, name = "Activation idle")
@Composable
private fun ActivationScreenIdlePreview() {
    PeltalinTheme {
        ActivationScreen(
            code = TextFieldValue(""),
            state = ActivationState.Idle,
            onCodeChange = {},
            onActivate = {},
            onOpenBot = {},
        )
    }
}

/**
 * Previews a rejected code. Here the status line is visible in the warning colour beneath a filled
 * field.
 */
@Preview(showBackground = true, name = "Activation error: invalid")
@Composable
private fun ActivationScreenErrorPreview() {
    PeltalinTheme {
        ActivationScreen(
            code = TextFieldValue("ABC12"),
            state = ActivationState.Invalid,
            onCodeChange = {},
            onActivate = {},
            onOpenBot = {},
        )
    }
}
