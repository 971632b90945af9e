/*
 * Tests PeltalinVpnService rules: connect-time validation retries against a local probe server,
 * rejection by the core adapter, failover to the next node, and Private DNS diagnostics. The
 * connect helper activates a paid account, marks VPN consent as held and builds the service with
 * Robolectric. It then connects with the profile from TunnelProfileSource and the service's own
 * core adapter, and keeps the service so @After can destroy it.
 */
package ru.peltalin.vpn.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService
import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.host.AppHost
import ru.peltalin.vpn.model.ErrorCategory
import ru.peltalin.vpn.model.VpnState

@RunWith(RobolectricTestRunner::class)
class VpnServiceRulesTest {
    @get:Rule
    val host = AppHost()

    /** Points the probes at a server that answers 204 to the first [answered] requests only. */
    private fun probesAnswering(answered: Int): AtomicInteger {
        // Counts every probe request, including the check made before the tunnel is up.
        val hits = AtomicInteger()
        // Port 0 lets the system pick a free port, read back when the URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Replies carry no body (length -1); the first answered requests get 204 and every
            // later one gets 503.
            createContext("/") { it.sendResponseHeaders(if (hits.incrementAndGet() <= answered) 204 else 503, -1); it.close() }
            start()
        }
        // The system property redirects ConnectionValidator's probes to this server.
        System.setProperty(ConnectionValidator.PROBES_PROPERTY, "http://127.0.0.1:${server.address.port}/generate_204")
        return hits
    }

    private fun connect(): Boolean {
        host.api.paidAccounts += "alice"
        ActivationRepository.getInstance(host.app).activate("SR9J-KZVT-K3TV")
        ShadowVpnService.setPrepareResult(null)
        val service = Robolectric.buildService(PeltalinVpnService::class.java).create().get()
        // Both !! fail the test if activation left no profile provider or no profile.
        return service.connect(TunnelProfileSource.profileProvider!!()!!, service.createCoreAdapter()).also { this.service = service }
    }

    private lateinit var service: PeltalinVpnService

    @After
    fun stopService() {
        if (::service.isInitialized) service.onDestroy()
    }

    @Test
    fun withInternetBeforeTheTunnelValidationIsTriedThreeTimes() {
        // With one answer, the pre-tunnel check passes and three validation tries each get 503: 1
        // + 3 = 4 hits, and the last diagnostic ends with try=3.
        val hits = probesAnswering(1)
        assertFalse(connect())
        assertEquals(4, hits.get())
        assertEquals(VpnState.ErrorRecoverable(ErrorCategory.TUNNEL_UP_BUT_NO_INTERNET), service.state)
        assertTrue(service.coreDiagnostics()["validation"]!!.endsWith("try=3"))
    }

    @Test
    fun withoutInternetBeforeTheTunnelOneTryIsMade() {
        // With no answers, the pre-tunnel check fails and only one try follows: 1 + 1 = 2 hits,
        // reported as no internet before the VPN.
        val hits = probesAnswering(0)
        assertFalse(connect())
        assertEquals(2, hits.get())
        assertEquals(VpnState.ErrorRecoverable(ErrorCategory.NO_INTERNET_BEFORE_VPN), service.state)
    }

    @Test
    fun aConfigTheCoreRejectsIsNotStarted() {
        assertTrue(connect())
        // A second connect with a core adapter that rejects the config leaves a fatal
        // PROFILE_REJECTED state and returns false.
        assertFalse(service.connect(TunnelProfileSource.profileProvider!!()!!, UnavailableCoreAdapter()))
        assertEquals(VpnState.ErrorFatal(ErrorCategory.PROFILE_REJECTED), service.state)
    }

    @Test
    fun failoverRestartsTheCoreOnTheNextNode() {
        assertTrue(connect())
        assertEquals(VpnState.ConnectedValidated("fi-1"), service.state)
        // The failover succeeds; the supervisor then reports validated with an empty node id, and
        // the service fills in the node it moved to.
        assertTrue(service.tryFailover())
        service.onSupervisorState(VpnState.ConnectedValidated(""))
        assertEquals(VpnState.ConnectedValidated("se-1"), service.state)
        // The profile provider now serves the new node too, so later connects use it.
        assertEquals("se-1", TunnelProfileSource.profileProvider!!()!!.nodeId)
    }

    @Test
    fun aStrictPrivateDnsHostnameCouldBreakTheTunnel() {
        val resolver = host.app.contentResolver
        // With default settings no Private DNS hostname is set, so nothing could break the tunnel.
        assertFalse(PrivateDnsDiagnostics.read(host.app).couldBreakTunnel)
        // Hostname mode with a specifier is the strict Private DNS setting that the diagnostics
        // flag.
        android.provider.Settings.Global.putString(resolver, "private_dns_mode", "hostname")
        android.provider.Settings.Global.putString(resolver, "private_dns_specifier", "dns.example.net")
        val diagnostics = PrivateDnsDiagnostics.read(host.app)
        assertTrue(diagnostics.active && diagnostics.couldBreakTunnel)
    }
}
