/*
 * Four named reconnect causes as plain enum constants without data.
 */
package ru.peltalin.vpn.model

enum class ReconnectReason {
    NETWORK_CHANGED,
    TRAFFIC_STALLED,
    CORE_DIED,
    VALIDATION_FAILED,
}
