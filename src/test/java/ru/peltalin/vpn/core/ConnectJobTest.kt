/*
 * Drives the app end to end under Robolectric. The AppHost rule comes up before the Compose rule,
 * and @Before activates a paid account so Home offers Connect. Tests tap through MainActivity,
 * answer the VPN consent and permission dialogs through the host, and deliver queued service
 * starts by hand with deliverStartedServices. They then check the service state, the core
 * diagnostics map, the addresses and routes of the last established tunnel and the single status
 * notification. Boot restoration runs from an ACTION_BOOT_COMPLETED broadcast with TunnelRestore
 * flags set.
 */
package ru.peltalin.vpn.core

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.host.AppHost
import ru.peltalin.vpn.host.ShadowVpnServiceBuilder
import ru.peltalin.vpn.model.ActivationState
import ru.peltalin.vpn.model.VpnState
import ru.peltalin.vpn.ui.MainActivity
import ru.peltalin.vpn.awaitCondition
import ru.peltalin.vpn.waitUntilText

@RunWith(RobolectricTestRunner::class)
class ConnectJobTest {
    /**
     * Order 0 makes the host wrap the Compose rule, so the app and stub API exist before any UI
     * starts and outlive it.
     */
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val notifications get() = host.app.getSystemService(NotificationManager::class.java)

    @Before
    fun activatePaidAccount() {
        host.api.paidAccounts += "alice"
        assertTrue(ActivationRepository.getInstance(host.app).activate("SR9J-KZVT-K3TV") is ActivationState.Success)
    }

    @Test
    fun connectsFromHomeAndDisconnectsFromHomeAndFromTheNotification() {
        val main = openHome()
        connect(main)
        // The connected status text must appear on Home before the tunnel details are checked.
        compose.waitUntilText("Защищённое подключение активно")
        assertEquals("true", host.service.coreDiagnostics()["tun_open"])
        assertEquals(listOf("172.19.0.1/30"), ShadowVpnServiceBuilder.lastEstablished!!.addresses)
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnServiceBuilder.lastEstablished!!.routes)
        // The foreground notification shows the same connected text as Home.
        assertEquals("Защищённое подключение активно", statusNotificationText())

        compose.onNodeWithText("Отключить").performClick()
        // The Disconnect tap only queues a service start in Robolectric; delivering it runs the
        // service's handling of that intent.
        host.deliverStartedServices()
        assertEquals(VpnState.Disconnected, host.service.state)
        // After disconnect there is no single status notification left, so the helper returns
        // null.
        assertNull(statusNotificationText())
        compose.waitUntilText("Подключить")

        connect(main)
        // single() fails unless there is exactly one notification with exactly one action, the
        // Disconnect button.
        val action = shadowOf(notifications).allNotifications.single().actions.single()
        assertEquals("Отключить", action.title)
        // Sending the action's PendingIntent queues another service start, delivered on the next
        // line.
        action.actionIntent.send()
        host.deliverStartedServices()
        assertEquals(VpnState.Disconnected, host.service.state)
        assertEquals("false", host.service.coreDiagnostics()["tun_open"])
    }

    @Test
    fun aDeniedConsentLeavesTheTunnelDown() {
        val main = openHome()
        compose.onNodeWithText("Подключить").performClick()
        // Refusing consent must leave the service Disconnected with no tun open, and Home still
        // offering Connect.
        host.answerVpnConsent(main.get(), grant = false)
        compose.waitForIdle()
        host.deliverStartedServices()
        assertEquals(VpnState.Disconnected, host.service.state)
        assertEquals("false", host.service.coreDiagnostics()["tun_open"])
        compose.onNodeWithText("Подключить").assertExists()
    }

    @Test
    fun bootRestoresAWantedTunnelAndARevokedOneStaysDown() {
        // Persisted flags that make the boot receiver want to bring the tunnel back.
        TunnelRestore(host.app).apply { tunnelWanted = true; autoConnectOnBoot = true }
        // A null prepare result means VpnService.prepare reports consent already held, so no
        // dialog is needed at boot.
        ShadowVpnService.setPrepareResult(null)
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.packageName))
        // Idling the main looper runs the boot receiver, which queues the service start delivered
        // next.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        host.deliverStartedServices()
        awaitConnected()

        // Simulates the system taking the VPN away.
        host.service.onRevoke()
        assertEquals(VpnState.Revoked, host.service.state)
        host.service.onStartCommand(Intent(host.app, PeltalinVpnService::class.java).setAction(PeltalinVpnService.ACTION_RESTORE), 0, 99)
        // A sticky self-revive after the process died goes through the same policy.
        host.service.onStartCommand(null, 0, 100)
        // Gives any restore worker time to run, so the assertions below show that it did not
        // reconnect.
        Thread.sleep(500)
        assertEquals(VpnState.Revoked, host.service.state)
        assertEquals("false", host.service.coreDiagnostics()["tun_open"])
        // Nothing is restored, so the service leaves the foreground with no "connecting" status.
        assertNull(statusNotificationText())
    }

    private fun openHome(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            compose.waitUntilText("Подключить")
        }

    /** Taps Connect and answers the dialogs as a user would, until the tunnel is validated. */
    private fun connect(main: ActivityController<MainActivity>) {
        compose.onNodeWithText("Подключить").performClick()
        // The consent activity is answered only when one was launched; once consent is held, the
        // second connect skips it.
        if (shadowOf(main.get()).peekNextStartedActivityForResult() != null) host.answerVpnConsent(main.get(), grant = true)
        host.answerPermissions(main.get(), grant = true)
        host.deliverStartedServices()
        awaitConnected()
    }

    /**
     * Waits for a validated state and also for the connect and restore worker threads to end, so
     * later steps do not race a job that is still running.
     */
    private fun awaitConnected() = awaitCondition {
        host.service.state is VpnState.ConnectedValidated &&
            Thread.getAllStackTraces().keys.none { it.name in setOf("peltalin-connect", "peltalin-restore") }
    }

    /**
     * Reads the text extra of the only notification; null when there are none or more than one.
     */
    private fun statusNotificationText(): String? =
        shadowOf(notifications).allNotifications.singleOrNull()?.extras?.getCharSequence("android.text")?.toString()
}
