/*
 * Holds one subscription snapshot; expiry and traffic values may be null, while the device limit
 * and active count are always present.
 */
package ru.peltalin.vpn.model

data class SubscriptionSummary(
    val status: SubscriptionStatus,
    val kind: SubscriptionKind,
    val expiresAtEpochSeconds: Long?,
    val trafficUsedBytes: Long?,
    val trafficLimitBytes: Long?,
    val deviceLimit: Int,
    val activeDevices: Int,
)
