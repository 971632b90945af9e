/*
 * Holds subscription counts and text fields for kotlinx.serialization; the three nullable fields
 * default to null, so input may omit them.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionDto(
    val device_limit: Int,
    val active_devices: Int,
    val status: String,
    val kind: String,
    val expires_at: String? = null,
    val traffic_used_bytes: Long? = null,
    val traffic_limit_bytes: Long? = null,
)
