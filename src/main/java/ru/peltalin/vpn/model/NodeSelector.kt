package ru.peltalin.vpn.model

/**
 * Node selection heuristics: auto by score + stability, manual override, failover to the next
 * available node that isn't the one that failed.
 */
object NodeSelector {

    /**
     * Picks a node for the client to connect. Auto mode chooses the node with the best score
     * given current load; a manual override always wins if the node exists.
     */
    fun select(
        nodes: List<PeltalinVpnProfileV1>,
        loads: List<NodeLoad> = emptyList(),
        availableNodeIds: Set<String>? = null,
        manualNodeId: String? = null,
    ): PeltalinVpnProfileV1? {
        if (nodes.isEmpty()) return null

        if (manualNodeId != null) {
            // A manual id that matches no node is ignored, and auto selection runs.
            val chosen = nodes.firstOrNull { it.nodeId == manualNodeId }
            if (chosen != null) return chosen
        }

        // If no listed node is available, all nodes stay candidates instead of returning null.
        val candidates = availableNodeIds
            ?.let { ids -> nodes.filter { it.nodeId in ids }.ifEmpty { nodes } }
            ?: nodes

        val loadById = loads.associateBy { it.nodeId }
        // On equal scores, maxByOrNull keeps the earliest node in list order.
        return candidates.maxByOrNull { node -> score(node, loadById[node.nodeId]) }
    }

    // Higher is better: prefer unloaded, high-stability nodes.
    private fun score(node: PeltalinVpnProfileV1, load: NodeLoad?): Double {
        val loadScore = load?.loadPercentage ?: 0
        val stability = load?.stabilityScore ?: 100
        // No load data scores 110 (0% load, stability 100), above any node with non-zero load.
        // Example: 40% load, stability 80 → 100 - 40 + 8 = 68.
        return 100 - loadScore + stability * 0.1
    }

    /**
     * Next node after [currentNodeId] for failover, preferring available ones. Null if no other
     * node exists.
     */
    fun nextForFailover(
        nodes: List<PeltalinVpnProfileV1>,
        currentNodeId: String,
        availableNodeIds: Set<String>? = null,
    ): PeltalinVpnProfileV1? {
        if (nodes.size <= 1) return null
        val currentIndex = nodes.indexOfFirst { it.nodeId == currentNodeId }
        // Rotates to start right after the current node: [A, B, C] with current B gives C, A, B.
        // An unknown id keeps list order.
        val ordered = if (currentIndex == -1) nodes
        else nodes.subList(currentIndex + 1, nodes.size) + nodes.subList(0, currentIndex + 1)

        // If no other node is available, the next node in rotation is returned anyway.
        return ordered
            .filter { it.nodeId != currentNodeId }
            .firstOrNull { node ->
                availableNodeIds == null || node.nodeId in availableNodeIds
            } ?: ordered.firstOrNull { it.nodeId != currentNodeId }
    }
}
