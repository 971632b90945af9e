/*
 * Serializable redeem request body; property names double as JSON keys, and the device fields
 * default to null.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class RedeemRequestDto(
    val activation_code: String,
    val challenge_id: String,
    val signature_b64: String,
    val app_version: String,
    val app_instance_id: String,
    val android_api_level: Int? = null,
    val android_model: String? = null,
)
