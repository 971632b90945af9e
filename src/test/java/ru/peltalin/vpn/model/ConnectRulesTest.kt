/*
 * Pure rule tests, with no Android runtime, of RestorePolicy, RestartBudget,
 * ConnectionValidator.categorize with ConnectVerdict, and the JSON that SingBoxConfigFactory
 * builds. Each rule is fed plain values and its output compared field by field. The config test
 * parses the JSON and looks up rules by their outbound.
 */
package ru.peltalin.vpn.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.peltalin.vpn.core.ConnectionValidator
import ru.peltalin.vpn.core.TrafficCounters

class ConnectRulesTest {
    @Test
    fun restorePolicyChecksIntentBudgetConsentProfileInOrder() {
        // The first false condition decides: with everything false the result is NOT_WANTED, and
        // with only the budget false it is BUDGET_EXHAUSTED.
        assertEquals(RestoreDecision.NOT_WANTED, RestorePolicy.decide(false, false, false, false))
        assertEquals(RestoreDecision.BUDGET_EXHAUSTED, RestorePolicy.decide(true, false, true, true))
        assertEquals(RestoreDecision.CONSENT_LOST, RestorePolicy.decide(true, true, false, true))
        assertEquals(RestoreDecision.NO_PROFILE, RestorePolicy.decide(true, true, true, false))
        assertEquals(RestoreDecision.RECONNECT, RestorePolicy.decide(true, true, true, true))
        // Lost consent clears the wish to restore; a missing profile keeps it for a later try.
        assertTrue(RestorePolicy.clearsIntent(RestoreDecision.CONSENT_LOST))
        assertFalse(RestorePolicy.clearsIntent(RestoreDecision.NO_PROFILE))
    }

    @Test
    fun restartBudgetAllowsThreeInAWindowThenResets() {
        var state = RestartBudget.CLEARED
        // Four evaluations one millisecond apart, each fed the previous next state: the first
        // three are allowed and the fourth is refused.
        val decisions = (0 until 4).map { i -> RestartBudget.evaluate(1_000_000L + i, state).also { state = it.next } }
        assertEquals(listOf(true, true, true, false), decisions.map { it.allowed })
        // One full window after the first restart, a new restart is allowed and the count starts
        // again at 1.
        val later = RestartBudget.evaluate(1_000_000L + RestartBudget.WINDOW_MILLIS, state)
        assertTrue(later.allowed)
        assertEquals(1, later.next.count)
    }

    @Test
    fun failedValidationsAreCategorisedAndPrivateDnsPromotesOnlyNoInternet() {
        // Only categorize is used, so the lambdas and the empty probe list are fillers.
        val validator = ConnectionValidator({ true }, { true }, { TrafficCounters.Unavailable }, emptyList())
        fun v(tun: Boolean = true, core: Boolean = true, dns: Boolean = true, https: Boolean = true, moving: Boolean = false, measurable: Boolean = false) =
            ConnectionValidation(tun, core, dns, https, moving, measurable)
        // A dead core is CORE_START_FAILED whatever else passed.
        assertEquals(ErrorCategory.CORE_START_FAILED, validator.categorize(v(core = false), hadInternetBefore = false))
        // A DNS failure with no internet before the VPN is blamed on the network, not the tunnel.
        assertEquals(ErrorCategory.NO_INTERNET_BEFORE_VPN, validator.categorize(v(dns = false), hadInternetBefore = false))
        assertEquals(ErrorCategory.TUNNEL_UP_BUT_NO_INTERNET, validator.categorize(v(https = false), hadInternetBefore = true))
        // Measurable but still counters are treated like a failed HTTPS check.
        assertEquals(ErrorCategory.TUNNEL_UP_BUT_NO_INTERNET, validator.categorize(v(measurable = true), hadInternetBefore = true))
        // When every check passes, the category is UNKNOWN.
        assertEquals(ErrorCategory.UNKNOWN, validator.categorize(v(), hadInternetBefore = true))

        // A Private DNS suspicion turns only TUNNEL_UP_BUT_NO_INTERNET into PRIVATE_DNS_CONFLICT;
        // SERVER_UNREACHABLE is kept as it is.
        assertEquals(VpnState.ErrorRecoverable(ErrorCategory.PRIVATE_DNS_CONFLICT),
            ConnectVerdict.forFailedFirstConnect(ErrorCategory.TUNNEL_UP_BUT_NO_INTERNET, privateDnsSuspected = true))
        assertEquals(VpnState.ErrorRecoverable(ErrorCategory.SERVER_UNREACHABLE),
            ConnectVerdict.forFailedFirstConnect(ErrorCategory.SERVER_UNREACHABLE, privateDnsSuspected = true))
    }

    @Test
    fun configRoutesRussianServicesDirectOnlyInRulesAndLogsToFileOnlyInDebug() {
        val profile = PeltalinVpnProfileV1(1, "fi-1", "Финляндия", TransportProfile.VLESS_REALITY_RAW_VISION, "203.0.113.5", 443,
            "5f0c8a4e-1b2d-4c3e-9f8a-7b6c5d4e3f2a", RealitySecurity("www.example.com", "pk", "0a1b", "chrome"), null, "default-v1", 1400, 0, 1)
        fun config(mode: RoutingMode, debug: Boolean = false) =
            Json.parseToJsonElement(SingBoxConfigFactory.build(profile, debug, "/tmp/core.log", mode)).jsonObject
        // Finds the first route rule whose outbound is direct, or null if there is none.
        fun JsonObject.directRule() = this["route"]!!.jsonObject["rules"]!!.jsonArray
            .map { it.jsonObject }.firstOrNull { it["outbound"]?.jsonPrimitive?.content == "direct" }

        val rules = config(RoutingMode.RULES)
        // In RULES mode the direct rule lists gosuslugi.ru among its domain suffixes.
        assertTrue(rules.directRule()!!["domain_suffix"]!!.jsonArray.any { it.jsonPrimitive.content == "gosuslugi.ru" })
        // A listed domain goes direct from any app: the domains and the apps are separate rules.
        assertNull(rules.directRule()!!["package_name"])
        // A separate rule sends apps chosen by package name direct.
        assertTrue(rules["route"]!!.jsonObject["rules"]!!.jsonArray.any { it.jsonObject["package_name"] != null && it.jsonObject["outbound"]?.jsonPrimitive?.content == "direct" })
        // GLOBAL mode has no direct rule at all, so everything goes through the proxy.
        assertNull(config(RoutingMode.GLOBAL).directRule())
        val proxy = rules["outbounds"]!!.jsonArray[0].jsonObject
        assertNull(proxy["flow"])
        // The first outbound carries the profile's Reality public key.
        assertEquals("pk", proxy["tls"]!!.jsonObject["reality"]!!.jsonObject["public_key"]!!.jsonPrimitive.content)

        // Without debug the log has no output file; with debug it logs at debug level to the path
        // passed in.
        assertNull(rules["log"]!!.jsonObject["output"])
        val debug = config(RoutingMode.RULES, debug = true)["log"]!!.jsonObject
        assertEquals("debug", debug["level"]!!.jsonPrimitive.content)
        assertEquals("/tmp/core.log", debug["output"]!!.jsonPrimitive.content)
    }
}
