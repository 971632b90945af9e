package ru.peltalin.vpn.ui.nodes

/**
 * Плоская модель узла для списка (без зависимостей от сети).
 * [isAvailable]: null = статус неизвестен, false = недоступен.
 */
data class NodeListItem(
    val nodeId: String,
    val displayLocation: String,
    val isAvailable: Boolean?,
    val isSelected: Boolean,
)
