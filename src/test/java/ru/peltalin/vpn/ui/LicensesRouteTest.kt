/*
 * Checks on the JVM, through Robolectric, that the licenses screen shows its failure message when
 * the content provider returns null instead of the licence text.
 */
package ru.peltalin.vpn.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.peltalin.vpn.ui.licenses.LicensesRoute

@RunWith(RobolectricTestRunner::class)
class LicensesRouteTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aMissingLicenceTextShowsTheFailure() {
        compose.setContent { LicensesRoute(appVersion = "0.2.0", contentProvider = { null }, onBack = {}) }
        compose.onNodeWithText("Не удалось открыть текст лицензий").assertExists()
    }
}
