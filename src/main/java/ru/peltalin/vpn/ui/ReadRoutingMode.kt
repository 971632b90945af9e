package ru.peltalin.vpn.ui

import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.model.RoutingMode

/** Falls back to RULES when the routing mode cannot be read. */
internal fun readRoutingMode(activity: MainActivity): RoutingMode = runCatching { ActivationRepository.getInstance(activity.applicationContext).routingMode() }.getOrDefault(RoutingMode.RULES)
