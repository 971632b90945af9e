/*
 * Serializable pair of access and refresh tokens, each with its expiry kept as text.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokensDto(
    val access_token: String,
    val refresh_token: String,
    val access_expires_at: String,
    val refresh_expires_at: String,
)
