/*
 * Tests ActivationErrorMapper.map with an HTTP status and an optional wire code: a known wire code
 * decides the result whatever the status, and the status is used only when the code is unknown or
 * absent.
 */
package ru.peltalin.vpn.network

import org.junit.Assert.assertEquals
import org.junit.Test

class ActivationErrorMapperTest {
    @Test
    fun wireCodeWinsOverStatusWhichIsTheFallback() {
        assertEquals(ActivationErrorCode.EXPIRED_CODE, ActivationErrorMapper.map(503, "code_expired"))
        assertEquals(ActivationErrorCode.CHALLENGE_STALE, ActivationErrorMapper.map(410, "challenge_expired"))
        assertEquals(ActivationErrorCode.NO_SUBSCRIPTION, ActivationErrorMapper.map(403, "subscription_inactive"))
        assertEquals(ActivationErrorCode.PROFILE_UNAVAILABLE, ActivationErrorMapper.map(422, "node_mtu_not_allowed"))
        // An unrecognised code falls back to the status, so 401 maps to UNAUTHORIZED.
        assertEquals(ActivationErrorCode.UNAUTHORIZED, ActivationErrorMapper.map(401, "something_new"))
        assertEquals(ActivationErrorCode.TEMPORARY_UNAVAILABLE, ActivationErrorMapper.map(503, null))
        // With no code, 503 is temporary while 500 is UNKNOWN.
        assertEquals(ActivationErrorCode.UNKNOWN, ActivationErrorMapper.map(500, null))
    }
}
