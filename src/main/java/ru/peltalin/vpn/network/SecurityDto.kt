/*
 * Holds four required string fields, serialized by kotlinx.serialization under their snake_case
 * property names.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class SecurityDto(
    val server_name: String,
    val public_key: String,
    val short_id: String,
    val fingerprint: String,
)
