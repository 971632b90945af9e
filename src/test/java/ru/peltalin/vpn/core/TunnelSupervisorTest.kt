/*
 * Tests TunnelSupervisor with every collaborator injected as a lambda. validate hands out the
 * listed results in order and then coreDead for ever. restart and failover count their calls,
 * postStateChange records each state, and sleep does nothing, so backoff costs no time. Each test
 * starts the supervisor, runs check, and asserts the recorded states and counts.
 */
package ru.peltalin.vpn.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.peltalin.vpn.model.ConnectionValidation
import ru.peltalin.vpn.model.ErrorCategory
import ru.peltalin.vpn.model.ReconnectReason
import ru.peltalin.vpn.model.VpnState

@RunWith(RobolectricTestRunner::class)
class TunnelSupervisorTest {
    /**
     * All checks pass with traffic not moving, but the counters are not measurable, so the tunnel
     * counts as healthy.
     */
    private val healthy = ConnectionValidation(true, true, true, true, false, trafficCountersMeasurable = false)
    private val coreDead = healthy.copy(coreAlive = false)
    private val states = mutableListOf<VpnState>()
    private var restarts = 0
    private var failovers = 0

    private fun supervisor(validations: List<ConnectionValidation>, failoverWorks: Boolean = false): TunnelSupervisor {
        // One iterator is shared by every validate call, so each call consumes the next scripted
        // result.
        val next = validations.iterator()
        return TunnelSupervisor(
            context = RuntimeEnvironment.getApplication(),
            validate = { if (next.hasNext()) next.next() else coreDead },
            restart = { restarts++; true },
            postStateChange = { states += it },
            failover = { failovers++; failoverWorks },
            sleep = {},
        ).also { it.start() }
    }

    @Test
    fun aHealthyTunnelIsLeftAlone() {
        assertTrue(supervisor(listOf(healthy)).check())
        assertEquals(0, restarts)
        assertTrue(states.isEmpty())
    }

    @Test
    fun aDeadCoreIsRestartedUntilValidated() {
        // Two dead results cause two restarts, reported as Reconnecting 1 and 2, and the third
        // result ends with ConnectedValidated and an empty node id.
        assertTrue(supervisor(listOf(coreDead, coreDead, healthy)).check())
        assertEquals(listOf(VpnState.Reconnecting(1, ReconnectReason.CORE_DIED), VpnState.Reconnecting(2, ReconnectReason.CORE_DIED),
            VpnState.ConnectedValidated("")), states)
        assertEquals(2, restarts)
        assertEquals(0, failovers)
    }

    @Test
    fun everyThirdAttemptFailsOverToAnotherNode() {
        // Measurable counters that do not move make the tunnel count as stalled.
        val stalled = healthy.copy(trafficCountersMeasurable = true)
        // Attempts 1 and 2 restart and attempt 3 fails over, so there are two restarts and one
        // failover before the fourth, healthy result.
        assertTrue(supervisor(listOf(stalled, stalled, stalled, healthy), failoverWorks = true).check())
        assertEquals(VpnState.Reconnecting(3, ReconnectReason.TRAFFIC_STALLED), states[2])
        assertEquals(1, failovers)
        assertEquals(2, restarts)
    }

    @Test
    fun givesUpAfterTheBackoffIsSpent() {
        // An empty script makes every validation coreDead, so the backoff runs out.
        val supervisor = supervisor(emptyList())
        assertFalse(supervisor.check())
        // Eight Reconnecting states, then one ErrorRecoverable, make nine states in all.
        assertEquals(8, states.count { it is VpnState.Reconnecting })
        assertEquals(VpnState.ErrorRecoverable(ErrorCategory.CORE_START_FAILED), states.last())
        // Given up, it stops: later checks do nothing.
        assertFalse(supervisor.check())
        // The second check added nothing, so the count is still nine.
        assertEquals(9, states.size)
    }
}
