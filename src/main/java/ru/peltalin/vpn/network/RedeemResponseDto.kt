/*
 * Serializable holder for a device id, access and refresh tokens, and both expiry times as
 * strings.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class RedeemResponseDto(
    val device_id: String,
    val access_token: String,
    val refresh_token: String,
    val access_expires_at: String,
    val refresh_expires_at: String,
)
