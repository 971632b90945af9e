/*
 * Serializable connection profile: endpoint, transport, identifiers, MTU and issue/expiry times,
 * with optional flow and security settings.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

/**
 * Only flow and security have defaults, so input may omit just those keys; any other missing field
 * fails decoding.
 */
@Serializable
data class ProfileDto(
    val config_version: Int,
    val node_id: String,
    val display_location: String,
    val transport: String,
    val host: String,
    val port: Int,
    val user_id: String,
    val dns_profile_id: String,
    val mtu: Int,
    val issued_at: Long,
    val expires_at: Long,
    val flow: String? = null,
    val security: SecurityDto? = null,
)
