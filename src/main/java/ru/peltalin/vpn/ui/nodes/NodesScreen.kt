/*
 * Renders a node picker purely from its parameters: a back link, a title, then either a spinner or
 * a scrolling list. The list starts with an automatic-choice row followed by one row per
 * NodeListItem; NodeRow draws each row and uses AvailabilityMark for the trailing status symbol.
 * Clicks are only forwarded through the onBack, onSelectNode and onUseAutomatic callbacks, so the
 * caller must update its own state and pass new nodes or flags before the highlight moves. Two
 * previews render a populated list and the first-load state.
 */
package ru.peltalin.vpn.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ru.peltalin.vpn.R
import ru.peltalin.vpn.ui.theme.PeltalinColors
import ru.peltalin.vpn.ui.theme.PeltalinTheme

/**
 * Список egress-нод в stateless-виде. Все данные приходят параметрами.
 *
 * Первая строка — «Автоматически», за ней строки нод; недоступные ноды
 * (isAvailable == false) показываются с пометкой и подсказкой.
 */
@Composable
fun NodesScreen(
    nodes: List<NodeListItem>,
    isAutomatic: Boolean,
    isLoading: Boolean,
    onBack: () -> Unit,
    onSelectNode: (String) -> Unit,
    onUseAutomatic: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
    ) {
        Column(Modifier.fillMaxSize()) {
            Text(
                text = stringResource(R.string.nodes_back),
                modifier = Modifier.clickable(onClick = onBack),
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.nodes_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.headlineSmall.fontSize,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(24.dp))

            // The spinner replaces the list only while loading with nothing to show yet; if a
            // reload runs while nodes are already present, the existing list stays visible and no
            // spinner appears.
            if (isLoading && nodes.isEmpty()) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = PeltalinColors.cyan)
                }
            } else {
                LazyColumn {
                    // The automatic row is present whenever the list branch runs, even with zero
                    // nodes; its highlight follows isAutomatic alone, and null availability gives
                    // it the neutral ellipsis mark.
                    item {
                        NodeRow(
                            title = stringResource(R.string.nodes_automatic),
                            hint = stringResource(R.string.nodes_automatic_hint),
                            selected = isAutomatic,
                            available = null,
                            onClick = onUseAutomatic,
                        )
                        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                    }
                    // Rows are keyed by nodeId so Compose keeps each row's identity when the list
                    // changes order; LazyColumn requires these keys to be unique within the list.
                    items(nodes.size, key = { nodes[it].nodeId }) { index ->
                        val node = nodes[index]
                        NodeRow(
                            title = node.displayLocation,
                            hint = if (node.isAvailable == false) {
                                stringResource(R.string.nodes_unavailable_hint)
                            } else {
                                null
                            },
                            selected = node.isSelected,
                            available = node.isAvailable,
                            onClick = { onSelectNode(node.nodeId) },
                        )
                        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
private fun NodeRow(
    title: String,
    hint: String?,
    selected: Boolean,
    available: Boolean?,
    onClick: () -> Unit,
) {
    // Clickable is applied before padding, so the whole padded row responds to taps, not just the
    // text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the width left after the mark, which pins the mark to
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (selected) PeltalinColors.cyan else MaterialTheme.colorScheme.onBackground,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            if (hint != null) {
                Text(
                    text = hint,
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                )
            }
        }
        AvailabilityMark(available)
    }
}

@Composable
private fun AvailabilityMark(available: Boolean?) {
    // null — доступность ещё не известна
    val (text, color) = when (available) {
        true -> "✓" to PeltalinColors.cyan
        false -> "✗" to PeltalinColors.warning
        null -> "…" to MaterialTheme.colorScheme.secondary
    }
    Text(text = text, color = color, fontWeight = FontWeight.Bold)
}

@Preview(showBackground = true, showSystemUi = true, widthDp = 412, heightDp = 915)
@Composable
private fun NodesScreenPreview() {
    PeltalinTheme {
        // The sample data has one node in each availability state, with the unknown one selected
        // while automatic mode is off.
        NodesScreen(
            nodes = listOf(
                NodeListItem("n1", "RU · Moscow", isAvailable = null, isSelected = true),
                NodeListItem("n2", "DE · Frankfurt", isAvailable = true, isSelected = false),
                NodeListItem("n3", "NL · Amsterdam", isAvailable = false, isSelected = false),
            ),
            isAutomatic = false,
            isLoading = false,
            onBack = {},
            onSelectNode = {},
            onUseAutomatic = {},
        )
    }
}

@Preview(showBackground = true, showSystemUi = true, widthDp = 412, heightDp = 915)
@Composable
private fun NodesScreenLoadingPreview() {
    PeltalinTheme {
        // An empty list with isLoading set to true exercises the spinner branch instead of the
        // list.
        NodesScreen(
            nodes = emptyList(),
            isAutomatic = true,
            isLoading = true,
            onBack = {},
            onSelectNode = {},
            onUseAutomatic = {},
        )
    }
}
