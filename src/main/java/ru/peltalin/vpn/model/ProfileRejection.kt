package ru.peltalin.vpn.model

/**
 * Closed set of validation failures.
 */
enum class ProfileRejection {
    /**
     * Holds no profile data, so a rejection reveals nothing about the profile.
     */
    UNSUPPORTED_CONFIG_VERSION,
    UNSUPPORTED_TRANSPORT,
    BAD_HOST,
    BAD_PORT,
    BAD_MTU,
    BAD_FIELD_LENGTH,
    BAD_FINGERPRINT,
    EXPIRED,
}
