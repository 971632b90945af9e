package ru.peltalin.vpn.model

/**
 * The single truth about the connection. Exactly one of these is "current" at any time.
 */
sealed interface VpnState {
    /**
     * Like every state except ConnectedValidated, this one makes isUserVisibleConnected return
     * false.
     */
    data object Disconnected : VpnState

    // Linking / eligibility
    data object Unlinked : VpnState
    /**
     * These eligibility states carry no data, so each is a single shared instance, and equality
     * checks cannot tell one occurrence from another.
     */
    data object MembershipRequired : VpnState
    data object UpdateRequired : VpnState
    /**
     * This is a separate case from the soft-block Revoked further down, so a when over VpnState
     * must handle each of them on its own.
     */
    data object DeviceRevoked : VpnState
    data object NoSubscription : VpnState

    // App is asking for the VPN permission
    data object PreparingPermission : VpnState

    // Connection is being established, at the given step
    data class Connecting(val step: ConnectStep) : VpnState

    // Tunnel established and the connection is validated
    data class ConnectedValidated(val nodeId: String) : VpnState

    // Connection was lost and is being re-established
    data class Reconnecting(val attempt: Int, val reason: ReconnectReason) : VpnState

    // Tunnel is being torn down
    data object Disconnecting : VpnState

    // Recoverable: retry may help without user action being required
    data class ErrorRecoverable(val category: ErrorCategory) : VpnState

    // Fatal: retry without user action cannot help
    data class ErrorFatal(val category: ErrorCategory) : VpnState

    // --- Soft-block terminals: access was refused ---------
    // Access was revoked.
    data object Revoked : VpnState

    // Subscription period has ended.
    data object Expired : VpnState

    // Traffic quota exhausted.
    data object TrafficExhausted : VpnState
}
