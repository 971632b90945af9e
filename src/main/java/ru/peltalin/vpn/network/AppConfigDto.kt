package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

/** Remote app configuration payload. */
@Serializable
data class AppConfigDto(
    val config_version: Int,
    val minimum_app_version: Int,
    val recommended_app_version: Int,
    val maintenance_message: String? = null,
    val features: Map<String, Boolean> = emptyMap(),
)
