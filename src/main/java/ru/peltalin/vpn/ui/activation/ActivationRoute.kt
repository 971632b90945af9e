/*
 * Keeps the activation code and its status in Compose state and passes both to ActivationScreen.
 * Each edit is normalized by ActivationCodeFormat, with the cursor placed at the end. Activation
 * rejects incomplete codes, otherwise runs the suspend callback in a composition-bound coroutine,
 * stores its result and calls onSuccess on success.
 */
package ru.peltalin.vpn.ui.activation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.launch
import ru.peltalin.vpn.model.ActivationCodeFormat
import ru.peltalin.vpn.model.ActivationState

@Composable
fun ActivationRoute(
    initialCode: String?,
    onActivateCode: suspend (String) -> ActivationState,
    onOpenBot: () -> Unit,
    onSuccess: () -> Unit
) {
    var code by remember { mutableStateOf(TextFieldValue("")) }
    var state by remember { mutableStateOf<ActivationState>(ActivationState.Idle) }
    val scope = rememberCoroutineScope()

    fun normalized(value: String): TextFieldValue {
        val next = ActivationCodeFormat.normalize(value)
        // The cursor goes after the last character, since normalizing can change the text's
        // length.
        return TextFieldValue(next, selection = TextRange(next.length))
    }

    fun activate(value: String) {
        val next = ActivationCodeFormat.normalize(value)
        // Incomplete codes set Invalid without ever calling onActivateCode.
        if (!ActivationCodeFormat.isComplete(next)) {
            state = ActivationState.Invalid
            return
        }
        state = ActivationState.Loading
        // This scope is cancelled when the composable leaves composition, so the result and
        // onSuccess are then skipped.
        scope.launch {
            val result = onActivateCode(next)
            state = result
            if (result is ActivationState.Success) {
                onSuccess()
            }
        }
    }

    // A code passed in from outside is filled in and activated right away.
    LaunchedEffect(initialCode) {
        if (initialCode == null) return@LaunchedEffect
        code = normalized(initialCode)
        activate(code.text)
    }

    ActivationScreen(
        code = code,
        state = state,
        onCodeChange = { code = normalized(it.text) },
        onActivate = { activate(code.text) },
        onOpenBot = onOpenBot
    )
}
