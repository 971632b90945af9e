package ru.peltalin.vpn.model

/**
 * Immutable VPN connection profile.
 *
 * Connection data is immutable once issued; any change is expressed as a new profile instance.
 */
data class PeltalinVpnProfileV1(
    val configVersion: Int,
    val nodeId: String,
    val displayLocation: String,
    val transport: TransportProfile,
    val host: String,
    val port: Int,
    val userId: String,
    val security: RealitySecurity?,
    val flow: String?,
    val dnsProfileId: String,
    val mtu: Int,
    val issuedAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
)
