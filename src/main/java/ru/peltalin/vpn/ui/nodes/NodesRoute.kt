/*
 * Connects a node-picker screen to suspend data sources: it loads the node list once, then their
 * reachability, and maps each profile with the current selection into list items for NodesScreen.
 * Selection is held locally, seeded from selectedNodeIdProvider, and a null id means automatic
 * mode.
 */
package ru.peltalin.vpn.ui.nodes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import ru.peltalin.vpn.model.PeltalinVpnProfileV1

@Composable
fun NodesRoute(
    nodesProvider: suspend () -> List<PeltalinVpnProfileV1>,
    reachabilityProvider: suspend (List<PeltalinVpnProfileV1>) -> Map<String, Boolean>,
    selectedNodeIdProvider: () -> String?,
    onSelectNode: suspend (String) -> Boolean,
    onUseAutomatic: suspend () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var nodes by remember { mutableStateOf<List<PeltalinVpnProfileV1>>(emptyList()) }
    var availability by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // The provider is read only on first composition, so later external changes are not picked up
    // here.
    var selectedNodeId by remember { mutableStateOf(selectedNodeIdProvider()) }
    var loading by remember { mutableStateOf(true) }
    // The Unit key runs this once per entry into composition; until reachability returns,
    // availability is empty and each item's isAvailable is null.
    LaunchedEffect(Unit) {
        loading = true
        val loaded = nodesProvider()
        nodes = loaded
        availability = reachabilityProvider(loaded)
        loading = false
    }
    NodesScreen(
        nodes = nodes.map { node ->
            NodeListItem(
                nodeId = node.nodeId,
                displayLocation = node.displayLocation,
                isAvailable = availability[node.nodeId],
                isSelected = node.nodeId == selectedNodeId,
            )
        },
        isAutomatic = selectedNodeId == null,
        isLoading = loading,
        onBack = onBack,
        onSelectNode = { nodeId ->
            scope.launch {
                // The local selection changes only when onSelectNode reports success.
                if (onSelectNode(nodeId)) selectedNodeId = nodeId
            }
        },
        onUseAutomatic = {
            scope.launch {
                onUseAutomatic()
                // This is set only after onUseAutomatic finishes, so isAutomatic turns true after
                // it.
                selectedNodeId = null
            }
        },
    )
}
