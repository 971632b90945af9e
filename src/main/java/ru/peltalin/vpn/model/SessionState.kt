/*
 * Models a session as logged out, revoked, or active with a device id.
 */
package ru.peltalin.vpn.model

sealed interface SessionState {
    data object LoggedOut : SessionState
    data object Revoked : SessionState
    data class Active(val deviceId: String) : SessionState
}
