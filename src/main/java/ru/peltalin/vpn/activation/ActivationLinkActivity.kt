/*
 * Shows the activation screen, pre-filled with a code parsed from the launching link, and submits
 * codes to the repository. linkCode is Compose state, so when onNewIntent parses a new link, the
 * route recomposes with the new initial code. Activation runs on the IO dispatcher, and any
 * exception is mapped to ActivationState.NetworkError. On success the activity returns RESULT_OK
 * and finishes.
 */
package ru.peltalin.vpn.activation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.peltalin.vpn.model.ActivationLinkParser
import ru.peltalin.vpn.model.ActivationState
import ru.peltalin.vpn.ui.activation.ActivationRoute
import ru.peltalin.vpn.ui.theme.PeltalinTheme

class ActivationLinkActivity : ComponentActivity() {
    /**
     * Backed by mutableStateOf, so a reassignment from onNewIntent is observed by the composition
     * set up in onCreate.
     */
    private var linkCode by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        linkCode = intent.parseLinkCode()
        setContent {
            PeltalinTheme {
                ActivationRoute(
                    initialCode = linkCode,
                    onActivateCode = { code ->
                        withContext(Dispatchers.IO) {
                            // Any exception, not only a network failure, surfaces to the screen as
                            // NetworkError.
                            runCatching {
                                ActivationRepository.getInstance(applicationContext).activate(code)
                            }.getOrDefault(ActivationState.NetworkError)
                        }
                    },
                    onOpenBot = ::openBot,
                    onSuccess = {
                        setResult(RESULT_OK)
                        finish()
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see the newest link rather than
        // the one that created the activity.
        setIntent(intent)
        linkCode = intent.parseLinkCode()
    }

    /**
     * Null when there is no intent, no data string, or the parser finds no code.
     */
    private fun Intent?.parseLinkCode(): String? =
        this?.dataString?.let(ActivationLinkParser::parseActivationCode)

    private fun openBot() {
        // If the link cannot be opened, for example because no app handles it, the exception is
        // swallowed and nothing is shown.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support")))
        }
    }
}
