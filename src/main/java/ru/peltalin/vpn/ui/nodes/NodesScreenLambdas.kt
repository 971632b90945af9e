package ru.peltalin.vpn.ui.nodes

import androidx.compose.runtime.Composable

/**
 * Covers each isAvailable state (true, false, null) and a selected node that is unavailable;
 * callbacks do nothing.
 */
val nodesScreenWithItems: @Composable () -> Unit = {
    val items = listOf(
        NodeListItem("fi", "Финляндия", isAvailable = true, isSelected = false),
        NodeListItem("se", "Швеция", isAvailable = false, isSelected = true),
        NodeListItem("de", "Германия", isAvailable = null, isSelected = false),
    )
    NodesScreen(
        items = items,
        loading = false,
        error = false,
        onRetry = { },
        onSelectNode = { },
        onBack = { },
    )
}

/**
 * No items, with loading and error both true at once.
 */
val nodesScreenEmpty: @Composable () -> Unit = {
    NodesScreen(
        items = emptyList(),
        loading = true,
        error = true,
        onRetry = { },
        onSelectNode = { },
        onBack = { },
    )
}
