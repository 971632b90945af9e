package ru.peltalin.vpn.model

/**
 * Per-node load and stability figures.
 */
data class NodeLoad(
    val nodeId: String,
    val loadPercentage: Int,
    val stabilityScore: Int,
)
