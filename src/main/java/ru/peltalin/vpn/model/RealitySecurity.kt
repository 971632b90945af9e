package ru.peltalin.vpn.model

/**
 * REALITY security parameters of a profile. These strings are sensitive
 * connection inputs and must never be passed to a logger or analytics
 * tracker.
 */
data class RealitySecurity(
    val serverName: String,
    val publicKey: String,
    val shortId: String,
    val fingerprint: String,
)
