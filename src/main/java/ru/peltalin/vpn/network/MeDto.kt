/*
 * Serializable payload with one string field, keyed device_id in JSON.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class MeDto(val device_id: String)
