/*
 * Serializable wrapper carrying a single refresh token, encoded under the key refresh_token.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequestDto(
    val refresh_token: String,
)
