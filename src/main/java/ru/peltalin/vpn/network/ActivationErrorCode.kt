package ru.peltalin.vpn.network

/**
 * Stable error taxonomy returned by the activation protocol. Mirrors the
 * server `error` code list — every supported wire value maps to one of these.
 */
enum class ActivationErrorCode {
    // Activation / status codes
    INVALID_CODE,
    EXPIRED_CODE,
    ALREADY_USED,
    CODE_REVOKED,
    DEVICE_LIMIT_REACHED,

    // Challenge / signature
    CHALLENGE_STALE,
    INVALID_SIGNATURE,

    // Device auth / heartbeat
    UNAUTHORIZED,
    DEVICE_REVOKED,

    // Subscription
    NO_SUBSCRIPTION,

    // Node profile
    PROFILE_UNAVAILABLE,

    // Rate / availability
    TEMPORARY_UNAVAILABLE,
    RATE_LIMITED,

    // Transport
    NETWORK,

    /**
     * Fallback when neither the wire code nor the HTTP status is recognised, including any 5xx
     * other than 503.
     */
    UNKNOWN,
}
