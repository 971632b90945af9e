/*
 * Carries one node's load percentage and stability score, decoded from the node-load JSON.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class NodeLoadDto(
    val node_id: String,
    val load_percentage: Int,
    val stability_score: Int,
)
