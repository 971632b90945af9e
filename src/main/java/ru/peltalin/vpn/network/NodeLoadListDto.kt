/*
 * Wraps the node list that the client decodes from the GET /node-load response.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class NodeLoadListDto(
    val nodes: List<NodeLoadDto>,
)
