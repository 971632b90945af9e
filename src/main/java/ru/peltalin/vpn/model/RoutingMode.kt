package ru.peltalin.vpn.model

/**
 * Full-tunnel (everything routed through the tunnel) vs per-rule routing.
 * RULES sends the services and apps listed in [RussianDirectRouting] out DIRECT;
 * everything else stays in the tunnel.
 */
enum class RoutingMode { GLOBAL, RULES }
