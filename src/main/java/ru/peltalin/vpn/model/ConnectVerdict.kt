package ru.peltalin.vpn.model

/**
 * Converts a failed first-connect attempt into the recoverable error state.
 *
 * When a private DNS conflict is suspected, the generic
 * `TUNNEL_UP_BUT_NO_INTERNET` is promoted to the more specific
 * `PRIVATE_DNS_CONFLICT`; any other category is passed through unchanged.
 */
object ConnectVerdict {
    /**
     * Both conditions are required; a suspected DNS conflict never alters other categories, so
     * SERVER_UNREACHABLE stays SERVER_UNREACHABLE.
     */
    fun forFailedFirstConnect(base: ErrorCategory, privateDnsSuspected: Boolean): VpnState.ErrorRecoverable =
        VpnState.ErrorRecoverable(
            if (privateDnsSuspected && base == ErrorCategory.TUNNEL_UP_BUT_NO_INTERNET) {
                ErrorCategory.PRIVATE_DNS_CONFLICT
            } else {
                base
            },
        )
}
