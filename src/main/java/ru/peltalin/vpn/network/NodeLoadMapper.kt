/*
 * Turns the decoded node-load list into domain NodeLoad values.
 */
package ru.peltalin.vpn.network

import ru.peltalin.vpn.model.NodeLoad

/**
 * Copies each field unchanged and keeps the order; an empty list maps to an empty list.
 */
fun NodeLoadListDto.toDomain(): List<NodeLoad> =
    nodes.map { NodeLoad(it.node_id, it.load_percentage, it.stability_score) }
