/*
 * Serializable challenge payload; its snake_case property names are the JSON keys, all held as
 * strings.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeResponseDto(
    val challenge_id: String,
    val nonce: String,
    val public_key_fingerprint: String,
    val issued_at: String,
    val expires_at: String,
    val message_to_sign_b64: String,
)
