/*
 * Starts the main activity under Robolectric with the app host rule. It checks that the tunnel
 * profile hooks are wired, that the routing mode defaults to RULES, and that home shows the
 * not-activated state with the enter-code button.
 */
package ru.peltalin.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.peltalin.vpn.core.TunnelProfileSource
import ru.peltalin.vpn.host.AppHost
import ru.peltalin.vpn.model.RoutingMode
import ru.peltalin.vpn.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 makes the host rule wrap the compose rule, so its setup runs before the activity is
     * launched.
     */
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeNotActivatedWithEnterCode() {
        assertNotNull(TunnelProfileSource.profileProvider)
        assertNotNull(TunnelProfileSource.failoverProfileProvider)
        assertEquals(RoutingMode.RULES, TunnelProfileSource.routingModeProvider!!.invoke())
        compose.waitUntilText("Устройство не активировано")
        compose.onNodeWithText("Ввести код").assertIsDisplayed()
    }
}
