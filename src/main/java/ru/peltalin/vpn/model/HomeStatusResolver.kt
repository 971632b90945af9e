package ru.peltalin.vpn.model

/**
 * Picks the top-level [VpnState] shown on the home screen from independent truths, applying a
 * precedence so:
 *
 * - any service state other than disconnected always wins;
 * - **logged out / revoked / expired → escalation**, not a completed first run;
 * - only an **Active** session with a usable subscription falls through to the
 * disconnected/profile checks. NONE/DISABLED here is "no active VPN", NOT "no account"
 * (that case has no session at all → [VpnState.Unlinked]).
 */
object HomeStatusResolver {
    fun resolve(
        sessionState: SessionState,
        hasProfile: Boolean,
        subscription: SubscriptionSummary?,
        serviceState: VpnState,
    ): VpnState {
        // Only Disconnected falls through to the account checks; any other service state is shown
        // as is.
        if (serviceState != VpnState.Disconnected) return serviceState
        return when (sessionState) {
            SessionState.LoggedOut -> VpnState.Unlinked
            SessionState.Revoked -> VpnState.DeviceRevoked
            is SessionState.Active -> when {
                // Order sets precedence: an expired subscription with exhausted traffic shows
                // Expired. A null subscription skips these three checks and goes to the profile
                // check.
                subscription?.status == SubscriptionStatus.EXPIRED -> VpnState.Expired
                subscription?.isTrafficExhausted() == true -> VpnState.TrafficExhausted
                subscription?.status == SubscriptionStatus.NONE ||
                    subscription?.status == SubscriptionStatus.DISABLED -> VpnState.NoSubscription
                !hasProfile -> VpnState.NoSubscription
                else -> VpnState.Disconnected
            }
        }
    }
}

/** True when a positive traffic cap is fully used. */
private fun SubscriptionSummary.isTrafficExhausted(): Boolean {
    val used = trafficUsedBytes
    val limit = trafficLimitBytes
    // A null or non-positive limit never reports exhausted. Reaching the cap counts: 10 GB used of
    // 10 GB is exhausted.
    return used != null && limit != null && limit > 0 && used >= limit
}
