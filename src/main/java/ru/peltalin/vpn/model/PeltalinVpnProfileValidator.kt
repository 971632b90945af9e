/*
 * Runs checks in a fixed order (version, host, port, MTU, field lengths, blank ids, fingerprint,
 * expiry) and returns at the first failure, so a profile with several faults reports only the
 * earliest one.
 */
package ru.peltalin.vpn.model

/**
 * Client-side validation of a VPN profile. Each failure maps to a fixed
 * [ProfileRejection] that carries no part of the profile itself.
 */
object PeltalinVpnProfileValidator {
    const val SUPPORTED_CONFIG_VERSION: Int = 1

    val ALLOWED_MTU = setOf(1280, 1360, 1400, 1420, 1500)
    val ALLOWED_FINGERPRINTS =
        setOf("chrome", "firefox", "safari", "ios", "android", "edge", "random")
    private const val MAX_FIELD_LENGTH = 128
    private const val MAX_HOST_LENGTH = 253

    /**
     * Both ends must be letters or digits and the whole name at most 253 characters; a
     * one-character host matches here but fails the dot rule later.
     */
    private val HOSTNAME =
        Regex("^[A-Za-z0-9]([A-Za-z0-9.-]{0,251}[A-Za-z0-9])?$")
    /**
     * Only the shape is matched here; octet ranges are checked in isAcceptableHost.
     */
    private val IPV4 = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")

    fun validate(profile: PeltalinVpnProfileV1, nowEpochSeconds: Long): ProfileValidation {
        if (profile.configVersion != SUPPORTED_CONFIG_VERSION) {
            return ProfileValidation.Rejected(ProfileRejection.UNSUPPORTED_CONFIG_VERSION)
        }
        if (!isAcceptableHost(profile.host)) {
            return ProfileValidation.Rejected(ProfileRejection.BAD_HOST)
        }
        if (profile.port !in 1..65535) {
            return ProfileValidation.Rejected(ProfileRejection.BAD_PORT)
        }
        if (profile.mtu !in ALLOWED_MTU) {
            return ProfileValidation.Rejected(ProfileRejection.BAD_MTU)
        }
        // Absent optional values become empty strings, which always pass the length limit.
        val fields = listOf(
            profile.nodeId,
            profile.displayLocation,
            profile.userId,
            profile.dnsProfileId,
            profile.flow.orEmpty(),
            profile.security?.serverName.orEmpty(),
            profile.security?.publicKey.orEmpty(),
            profile.security?.shortId.orEmpty(),
        )
        if (fields.any { it.length > MAX_FIELD_LENGTH }) {
            return ProfileValidation.Rejected(ProfileRejection.BAD_FIELD_LENGTH)
        }
        if (profile.nodeId.isBlank() || profile.userId.isBlank()) {
            return ProfileValidation.Rejected(ProfileRejection.BAD_FIELD_LENGTH)
        }
        val fingerprint = profile.security?.fingerprint
        // A missing fingerprint passes; a present one must match exactly, so "Chrome" is rejected.
        if (fingerprint != null && fingerprint !in ALLOWED_FINGERPRINTS) {
            return ProfileValidation.Rejected(ProfileRejection.BAD_FINGERPRINT)
        }
        // An expiry equal to now counts as expired.
        if (profile.expiresAtEpochSeconds <= nowEpochSeconds) {
            return ProfileValidation.Rejected(ProfileRejection.EXPIRED)
        }
        return ProfileValidation.Accepted(profile)
    }

    fun isAcceptableHost(host: String): Boolean {
        if (host.isEmpty() || host.length > MAX_HOST_LENGTH) return false
        val ipv4 = IPV4.matchEntire(host)
        if (ipv4 != null) {
            return ipv4.groupValues.drop(1).all { octet -> octet.toIntOrNull() in 0..255 }
        }
        // At least one dot is required, so "localhost" is rejected.
        return HOSTNAME.matches(host) && host.contains('.')
    }
}
