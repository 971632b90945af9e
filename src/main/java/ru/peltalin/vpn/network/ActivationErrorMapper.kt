/*
 * Translates a failed activation response into an ActivationErrorCode. The server's error string
 * takes priority. The HTTP status is used only when that string is null or not recognized. map is
 * the single entry point, and byStatus is its private fallback.
 */
package ru.peltalin.vpn.network

/** Maps the wire `error` string (or HTTP status fallback) to [ActivationErrorCode]. */
object ActivationErrorMapper {
    /**
     * Several wire strings collapse onto one code: for example, "challenge_expired" and
     * "challenge_not_found" both become CHALLENGE_STALE. A known string always beats the status,
     * so ("code_expired", 404) yields EXPIRED_CODE, not INVALID_CODE.
     */
    fun map(httpStatus: Int, wireCode: String?): ActivationErrorCode = when (wireCode) {
        "code_not_found" -> ActivationErrorCode.INVALID_CODE
        "bad_request" -> ActivationErrorCode.INVALID_CODE
        "code_expired" -> ActivationErrorCode.EXPIRED_CODE
        "code_already_used" -> ActivationErrorCode.ALREADY_USED
        "code_revoked" -> ActivationErrorCode.CODE_REVOKED
        "device_limit" -> ActivationErrorCode.DEVICE_LIMIT_REACHED
        "challenge_not_found", "challenge_already_used", "challenge_expired" ->
            ActivationErrorCode.CHALLENGE_STALE
        "invalid_signature" -> ActivationErrorCode.INVALID_SIGNATURE
        "unauthorized" -> ActivationErrorCode.UNAUTHORIZED
        "device_revoked" -> ActivationErrorCode.DEVICE_REVOKED
        "no_subscription", "subscription_expired" -> ActivationErrorCode.NO_SUBSCRIPTION
        "subscription_inactive" -> ActivationErrorCode.NO_SUBSCRIPTION
        "profile_not_configured", "node_field_missing", "node_host_invalid",
        "node_port_invalid", "node_fingerprint_not_allowed", "node_mtu_not_allowed",
        "node_transport_not_allowed", "node_field_too_long", "user_id_invalid" ->
            ActivationErrorCode.PROFILE_UNAVAILABLE
        "temporary_unavailable" -> ActivationErrorCode.TEMPORARY_UNAVAILABLE
        "rate_limited" -> ActivationErrorCode.RATE_LIMITED
        else -> byStatus(httpStatus)
    }

    /**
     * Statuses not listed here map to UNKNOWN, including 500 and every 5xx other than 503. For
     * example, (500, null) gives UNKNOWN.
     */
    private fun byStatus(httpStatus: Int): ActivationErrorCode = when (httpStatus) {
        404 -> ActivationErrorCode.INVALID_CODE
        400 -> ActivationErrorCode.INVALID_CODE
        401 -> ActivationErrorCode.UNAUTHORIZED
        409 -> ActivationErrorCode.ALREADY_USED
        410 -> ActivationErrorCode.EXPIRED_CODE
        429 -> ActivationErrorCode.RATE_LIMITED
        503 -> ActivationErrorCode.TEMPORARY_UNAVAILABLE
        else -> ActivationErrorCode.UNKNOWN
    }
}
