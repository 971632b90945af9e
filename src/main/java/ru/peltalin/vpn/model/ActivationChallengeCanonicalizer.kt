package ru.peltalin.vpn.model

import java.security.MessageDigest

/**
 * The message a device signs for an activation challenge is built from the challenge's own
 * fields, one per line after a fixed header, in UTF-8. The client signs only a message that equals
 * this form, so a server cannot make it sign anything else.
 */
object ActivationChallengeCanonicalizer {
    private const val HEADER = "peltalin-activation-v1"

    fun matchesCanonicalMessage(
        message: ByteArray,
        challengeId: String,
        nonce: String,
        keyFingerprint: String,
        issuedAt: String,
    ): Boolean {
        val expected = listOf(HEADER, challengeId, nonce, keyFingerprint, issuedAt)
            .joinToString("\n")
            .toByteArray(Charsets.UTF_8)
        return MessageDigest.isEqual(expected, message)
    }
}
