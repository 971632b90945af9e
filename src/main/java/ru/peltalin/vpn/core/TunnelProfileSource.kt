package ru.peltalin.vpn.core

import ru.peltalin.vpn.model.PeltalinVpnProfileV1
import ru.peltalin.vpn.model.RoutingMode

/**
 * Profile and routing providers for tunnel starts that have no UI to pass
 * them in. Providers are invoked at use time, so they return the current
 * values.
 */
object TunnelProfileSource {
    /**
     * Volatile so a provider set on one thread is seen by others. Null means no provider is
     * registered.
     */
    @Volatile
    var profileProvider: (() -> PeltalinVpnProfileV1?)? = null

    @Volatile
    var failoverProfileProvider: ((String) -> PeltalinVpnProfileV1?)? = null

    @Volatile
    var routingModeProvider: (() -> RoutingMode)? = null
}
