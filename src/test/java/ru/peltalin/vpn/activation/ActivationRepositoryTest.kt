/*
 * Tests ActivationRepository against the stub mobile API that the AppHost rule runs. Some tests
 * instead stop the stub and bind a throwaway HttpServer to the stub's default port, so the
 * repository reaches the fake server without any change. Activation codes are checked against
 * their distinct refusal states. A challenge whose signed message is not canonical must end the
 * flow after the challenge request. Token refresh is checked under concurrent callers, a broken
 * response and an unknown device, through fetchSubscription, fetchNodeLoads and sessionState. The
 * activatePaid helper adds an account to the stub's paid list before activating, so the code
 * yields Success.
 */
package ru.peltalin.vpn.activation

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.peltalin.vpn.host.AppHost
import ru.peltalin.vpn.host.MobileApiStub
import ru.peltalin.vpn.model.ActivationState
import ru.peltalin.vpn.model.SessionState

@RunWith(RobolectricTestRunner::class)
class ActivationRepositoryTest {
    @get:Rule
    val host = AppHost()

    /**
     * A getter rather than a stored value, so each access goes through getInstance with the rule's
     * current app.
     */
    private val repository get() = ActivationRepository.getInstance(host.app)

    @Test
    fun everyRefusalHasItsOwnState() {
        // A code with only two groups and a complete but unknown code both end as Invalid rather
        // than as a network or server error.
        assertEquals(ActivationState.Invalid, repository.activate("SR9J-KZVT"))
        assertEquals(ActivationState.Invalid, repository.activate("ZZZZ-ZZZZ-ZZZZ"))
        assertEquals(ActivationState.Expired, repository.activate("E5VL-3RKM-W8NC"))
        assertEquals(ActivationState.Revoked, repository.activate("R2DX-7HPQ-L4ZA"))
        assertEquals(ActivationState.AlreadyUsed, repository.activate("U9CW-6JBN-T3YF"))
        assertEquals(ActivationState.DeviceLimit, repository.activate("D8MK-5QSV-H2GR"))
        // The code activatePaid uses succeeds only after its account is added to paidAccounts;
        // here no account is paid, so it is refused as SubscriptionInactive.
        assertEquals(ActivationState.SubscriptionInactive, repository.activate("SR9J-KZVT-K3TV"))
        // No refusal leaves a session behind.
        assertEquals(SessionState.LoggedOut, repository.sessionState())
    }

    @Test
    fun aChallengeWhoseMessageIsNotCanonicalIsNeverSigned() {
        // The stub is stopped first so its default port is free for this server.
        host.api.stop()
        val paths = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", MobileApiStub.DEFAULT_PORT), 0).apply {
            createContext("/") { exchange ->
                paths += exchange.requestURI.path
                // message_to_sign_b64 carries bytes that differ from the canonical activation
                // message built from the other fields, so the repository must refuse before
                // signing.
                val body = """{"challenge_id":"c1","nonce":"n1","public_key_fingerprint":"f1","issued_at":"t1",
                    "expires_at":"t2","message_to_sign_b64":"${Base64.getEncoder().encodeToString("pay 100".toByteArray())}"}"""
                exchange.sendResponseHeaders(200, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            // The refusal surfaces as NetworkError, and the single recorded path proves no signed
            // request followed the challenge.
            assertEquals(ActivationState.NetworkError, repository.activate("SR9J-KZVT-K3TV"))
            assertEquals(listOf("/activation/challenge"), paths)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun callsThatMeetAnExpiredAccessTokenAtOnceShareOneRefreshAndAreRetried() {
        activatePaid()
        host.api.expireAccessTokens()
        // The server refuses a used refresh token, so a second refresh would wipe the session.
        val calls = Executors.newFixedThreadPool(2).invokeAll(List(2) { Callable { repository.fetchSubscription() } })
        calls.forEach { assertNotNull(it.get()) }
        assertTrue(repository.sessionState() is SessionState.Active)
    }

    @Test
    fun aRefreshThatMeetsANetworkFailureKeepsTheSession() {
        activatePaid()
        host.api.stop()
        // The access token is refused, and the refresh response breaks off after its headers.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", MobileApiStub.DEFAULT_PORT), 0).apply {
            // Every path not matched below answers 401 with no body (length -1).
            createContext("/") { it.sendResponseHeaders(401, -1); it.close() }
            // The more specific context wins for refresh: it promises one byte of body and closes
            // without writing it, so reading the response fails mid-stream.
            createContext("/auth/refresh") { it.sendResponseHeaders(200, 1); it.close() }
            start()
        }
        try {
            // The failed call yields null, but a transport failure during refresh must not clear
            // the stored session.
            assertNull(repository.fetchSubscription())
            assertTrue(repository.sessionState() is SessionState.Active)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun anUnknownSessionIsWipedAndARevokedDeviceReportsRevoked() {
        val deviceId = activatePaid()
        host.api.revokeDevice(deviceId)
        // Once the stub revokes the device, the next call fails and the session is marked Revoked
        // rather than LoggedOut.
        assertNull(repository.fetchSubscription())
        assertEquals(SessionState.Revoked, repository.sessionState())

        // A second account and code, so a new Active session replaces the revoked one.
        activatePaid("A7QP-M2XD-9HWE", "bob")
        // A server that no longer knows the device refuses both the token and its refresh.
        host.api.stop()
        // A fresh stub on the default port has no record of the device registered with the stopped
        // one.
        MobileApiStub().start().also { fresh ->
            try {
                // Node loads come back empty, and the wiped session also leaves no available
                // nodes.
                assertEquals(0, repository.fetchNodeLoads().size)
                assertEquals(SessionState.LoggedOut, repository.sessionState())
                assertFalse(repository.availableNodes().isNotEmpty())
            } finally {
                fresh.stop()
            }
        }
    }

    /**
     * Returns the new device id; the cast throws and fails the test if activation did not succeed.
     */
    private fun activatePaid(code: String = "SR9J-KZVT-K3TV", account: String = "alice"): String {
        host.api.paidAccounts += account
        val state = repository.activate(code)
        return (state as ActivationState.Success).deviceId
    }
}
