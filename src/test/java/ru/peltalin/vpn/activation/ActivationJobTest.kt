/*
 * Drives activation end to end through the UI against the API held by the host rule. A code is
 * refused while its account is unpaid and accepted once the account is added to paidAccounts.
 * After that the session is active and a validated profile is cached. One test types the code on
 * the activation screen; the other arrives by deep link and then by a second link delivered
 * through newIntent.
 */
package ru.peltalin.vpn.activation

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.peltalin.vpn.host.AppHost
import ru.peltalin.vpn.model.SessionState
import ru.peltalin.vpn.ui.MainActivity
import ru.peltalin.vpn.waitUntilText

@RunWith(RobolectricTestRunner::class)
class ActivationJobTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val repository get() = ActivationRepository.getInstance(host.app)

    @Test
    fun typedCodeFromHomeIsRefusedUnpaidThenActivates() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitUntilText("Ввести код")
        compose.onNodeWithText("Ввести код").performClick()
        // The click starts the activation screen; its intent is taken from the shadow and reused
        // to build that screen below.
        val activation = shadowOf(main.get()).nextStartedActivity
        main.pause().stop().destroy()
        assertEquals(ActivationLinkActivity::class.java.name, activation.component?.className)

        Robolectric.buildActivity(ActivationLinkActivity::class.java, activation).setup().also { screen ->
            // Pasted with spaces and in lower case.
            compose.onNodeWithText("XXXX-XXXX-XXXX").performTextInput("sr9j kzvt k3tv")
            // The input is upper-cased, stripped of spaces and grouped by four before display, so
            // the field shows the normalised code.
            compose.onNodeWithText("SR9J-KZVT-K3TV").assertExists()
            compose.onNodeWithText("Активировать").performClick()
            compose.waitUntilText("Подписка не активна. Оформите её в боте.", timeoutMillis = ACTIVATION_MILLIS)
            // A refusal leaves no session stored.
            assertEquals(SessionState.LoggedOut, repository.sessionState())

            // Marking the account paid lets the same code succeed on the second click.
            host.api.paidAccounts += "alice"
            compose.onNodeWithText("Активировать").performClick()
            // Success is detected as the activation screen finishing.
            compose.waitUntilFinished(screen.get())
        }
        assertTrue(repository.sessionState() is SessionState.Active)
        assertEquals("fi-1", repository.cachedValidatedProfile()?.nodeId)
    }

    @Test
    fun linkActivatesAtOnceAlsoWhenTheScreenIsOpen() {
        // This is the query form of the link; the resolve check below proves that such links route
        // to ActivationLinkActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("peltalin://activate?code=A7QP-M2XD-9HWE"))
        val resolved = host.app.packageManager.resolveActivity(link, 0)
        assertEquals(ActivationLinkActivity::class.java.name, resolved?.activityInfo?.name)
        link.setClassName(host.app, resolved!!.activityInfo.name)

        Robolectric.buildActivity(ActivationLinkActivity::class.java, link).setup().also { screen ->
            compose.waitUntilText("Подписка не активна. Оформите её в боте.", timeoutMillis = ACTIVATION_MILLIS)

            host.api.paidAccounts += "carol"
            // This is the path form, in lower case; delivered while the screen is still open, it
            // must start a new activation without a restart.
            val again = Intent(Intent.ACTION_VIEW, Uri.parse("peltalin://activate/k4tn-8fzr-q6ju"))
            screen.newIntent(again)
            compose.waitUntilFinished(screen.get())
        }
        assertTrue(repository.sessionState() is SessionState.Active)
        assertNotNull(repository.cachedValidatedProfile())
    }

    /** The main looper is idled while waiting, so the activation's result reaches the screen. */
    private fun ComposeTestRule.waitUntilFinished(activity: android.app.Activity) =
        waitUntil(ACTIVATION_MILLIS) { waitForIdle(); activity.isFinishing }

    private companion object {
        /** Activation encrypts every stored field; under Robolectric that takes seconds. */
        const val ACTIVATION_MILLIS = 60_000L
    }
}
