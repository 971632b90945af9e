package ru.peltalin.vpn.model

/**
 * Client-side mirror of a remote config payload. It holds no VPN key
 * material, only app compatibility versions, a maintenance message and
 * feature flags.
 *
 * configVersion: version of this config payload itself.
 * installed < minimumAppVersion: connecting is blocked.
 * minimumAppVersion <= installed < recommendedAppVersion: app may keep
 *   running but should prompt an update.
 */
data class RemoteConfig(
    val configVersion: Int,
    val minimumAppVersion: Int,
    val recommendedAppVersion: Int,
    val maintenanceMessage: String? = null,
    val features: Map<String, Boolean> = emptyMap(),
)
