/*
 * Tests screen-facing rules with plain values. It covers the precedence HomeStatusResolver
 * applies, mapping of subscription wire values, node choice and failover order, app version gates,
 * the support report text, and core log categories with redaction. Each rule is called directly
 * and compared with exact expected values.
 */
package ru.peltalin.vpn.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.peltalin.vpn.network.SubscriptionDto
import ru.peltalin.vpn.network.toDomain

class ScreenRulesTest {
    private val active = SessionState.Active("d1")
    /**
     * Builds a PAID summary with the given status and traffic used and limit; the other fields are
     * fixed.
     */
    private fun summary(status: SubscriptionStatus, used: Long? = null, limit: Long? = null) =
        SubscriptionSummary(status, SubscriptionKind.PAID, null, used, limit, 3, 1)

    @Test
    fun homeStatusFollowsServiceThenSessionThenSubscription() {
        val connected = VpnState.ConnectedValidated("fi-1")
        // A non-idle service state wins even when logged out.
        assertEquals(connected, HomeStatusResolver.resolve(SessionState.LoggedOut, false, null, connected))
        // With the service idle, a logged-out session shows Unlinked and a revoked one shows
        // DeviceRevoked.
        assertEquals(VpnState.Unlinked, HomeStatusResolver.resolve(SessionState.LoggedOut, true, null, VpnState.Disconnected))
        assertEquals(VpnState.DeviceRevoked, HomeStatusResolver.resolve(SessionState.Revoked, true, null, VpnState.Disconnected))
        // An expired subscription wins over its traffic figures.
        assertEquals(VpnState.Expired,
            HomeStatusResolver.resolve(active, true, summary(SubscriptionStatus.EXPIRED, 10, 10), VpnState.Disconnected))
        // Used equal to limit (10 of 10) means exhausted; a limit of 0 with 10 used is not treated
        // as exhausted.
        assertEquals(VpnState.TrafficExhausted,
            HomeStatusResolver.resolve(active, true, summary(SubscriptionStatus.ACTIVE, 10, 10), VpnState.Disconnected))
        assertEquals(VpnState.Disconnected,
            HomeStatusResolver.resolve(active, true, summary(SubscriptionStatus.ACTIVE, 10, 0), VpnState.Disconnected))
        // A disabled subscription, or no summary while the second flag is false, shows
        // NoSubscription.
        assertEquals(VpnState.NoSubscription, HomeStatusResolver.resolve(active, true, summary(SubscriptionStatus.DISABLED), VpnState.Disconnected))
        assertEquals(VpnState.NoSubscription, HomeStatusResolver.resolve(active, false, null, VpnState.Disconnected))
    }

    @Test
    fun subscriptionWireValuesMapExactly() {
        // Wire values are uppercase, and the +03:00 offset is applied when the expiry is turned
        // into epoch seconds.
        val dto = SubscriptionDto(3, 1, "ACTIVE", "TRIAL", "2026-09-13T00:00:00+03:00", 5, 10)
        val mapped = dto.toDomain()
        assertEquals(SubscriptionStatus.ACTIVE, mapped.status)
        assertEquals(SubscriptionKind.TRIAL, mapped.kind)
        assertEquals(1_789_246_800L, mapped.expiresAtEpochSeconds)
        // Lowercase status and an unknown kind map to UNKNOWN, and a timestamp with no offset
        // gives a null expiry.
        val odd = dto.copy(status = "active", kind = "GIFT", expires_at = "2026-09-13T00:00:00").toDomain()
        assertEquals(SubscriptionStatus.UNKNOWN, odd.status)
        assertEquals(SubscriptionKind.UNKNOWN, odd.kind)
        assertNull(odd.expiresAtEpochSeconds)
    }

    @Test
    fun nodeSelectorPrefersManualThenScoreAndFailsOverInRotation() {
        fun node(id: String) = PeltalinVpnProfileV1(1, id, id, TransportProfile.VLESS_REALITY_RAW, "203.0.113.1", 443, "u", null, null, "d", 1400, 0, 1)
        val nodes = listOf(node("a"), node("b"), node("c"))
        val loads = listOf(NodeLoad("a", 80, 100), NodeLoad("b", 20, 50), NodeLoad("c", 20, 90))
        // A manual choice wins when the node exists; an unknown manual id falls back to the
        // load-based pick, which is c.
        assertEquals("a", NodeSelector.select(nodes, loads, manualNodeId = "a")?.nodeId)
        assertEquals("c", NodeSelector.select(nodes, loads, manualNodeId = "gone")?.nodeId)
        // The available set limits the choice even when another node would score better.
        assertEquals("a", NodeSelector.select(nodes, loads, availableNodeIds = setOf("a"))?.nodeId)
        // Failover takes the next node in list order after the current one, skipping nodes outside
        // the available set, and gives null when no other node exists.
        assertEquals("c", NodeSelector.nextForFailover(nodes, "b")?.nodeId)
        assertEquals("a", NodeSelector.nextForFailover(nodes, "b", availableNodeIds = setOf("a"))?.nodeId)
        assertNull(NodeSelector.nextForFailover(listOf(node("a")), "a"))
    }

    @Test
    fun remoteConfigBlocksBelowMinimumAndPromptsBelowRecommended() {
        // Below the minimum the app is blocked, and that is not reported as runnable; from the
        // minimum up to, but not including, the recommended version it only prompts.
        val config = RemoteConfig(1, minimumAppVersion = 2, recommendedAppVersion = 4)
        assertTrue(config.isBlockedByMinimumVersion(1))
        assertFalse(config.isOutOfDateButRunnable(1))
        assertTrue(config.isOutOfDateButRunnable(3))
        assertFalse(config.isOutOfDateButRunnable(4))
    }

    @Test
    fun supportReportListsWhatIsKnownAndNeverCallsUnmeasurableTrafficAFailure() {
        // DNS failed and the traffic counters are not measurable; the network type is null.
        val report = SupportReportFormatter.format(
            "0.2.0", "sing-box 1.0", 35, "Google", "Pixel", "Disconnected",
            ConnectionValidation(true, true, false, true, false, trafficCountersMeasurable = false),
            events = listOf(DiagnosticEvent(0, "Disconnected")), networkType = null, privateDnsActive = false,
        )
        assertTrue(report.startsWith("Peltalin — отчёт для поддержки\n"))
        assertTrue("  DNS: нет" in report)
        // Unmeasurable traffic is reported as not measured, not as a failure.
        assertTrue("  трафик: не измеряется (ограничение Android)" in report)
        assertTrue("Private DNS: нет" in report)
        // A null network type leaves the network line out entirely.
        assertFalse("Сеть:" in report)
        // The history header counts the events given, here one.
        assertTrue("История состояний (последние 1):" in report)
        assertTrue(report.endsWith("Опишите проблему ниже:\n"))
    }

    @Test
    fun coreLogsAreCategorisedAndHighlightsRedacted() {
        val log = """
            INFO inbound/tun[tun-in]: started
            ERROR outbound/vless[proxy]: dial tcp 203.0.113.7:443: connection refused
            WARN dns: lookup for 5f0c8a4e-1b2d-4c3e-9f8a-7b6c5d4e3f2a at 2001:db8::1 i/o timeout
        """.trimIndent()
        // Categories come in this fixed order, not in the order the matches appear in the log.
        assertEquals(listOf("timeout", "refused", "vless", "tun-inbound", "dns", "error"), CoreLogCategories.categorize(log))
        // Only the ERROR and WARN lines become highlights; the INFO line is dropped.
        val highlights = CoreLogCategories.redactedHighlights(log)
        assertEquals(2, highlights.size)
        // An IPv4 address with port becomes <ip>, a UUID <uuid> and an IPv6 address <ip6>.
        assertEquals("ERROR outbound/vless[proxy]: dial tcp <ip>: connection refused", highlights[0])
        assertEquals("WARN dns: lookup for <uuid> at <ip6> i/o timeout", highlights[1])
        // A clock time is left as it is while an email address is replaced.
        assertEquals("at 12:30:45 user <email>", Redaction.redact("at 12:30:45 user me@example.com"))
    }
}
