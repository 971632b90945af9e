/*
 * Serializable body carrying one PEM-encoded public key under the field public_key_pem.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeRequestDto(
    val public_key_pem: String,
)
