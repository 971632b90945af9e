package ru.peltalin.vpn

import android.app.Application
import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.core.TunnelProfileSource
import ru.peltalin.vpn.model.PeltalinVpnProfileV1
import ru.peltalin.vpn.model.RealitySecurity
import ru.peltalin.vpn.model.RoutingMode
import ru.peltalin.vpn.model.TransportProfile

class PeltalinApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // If reading the cached profile throws or returns null, the debug profile is used instead,
        // which is itself null unless the debug settings are set.
        TunnelProfileSource.profileProvider = {
            runCatching { ActivationRepository.getInstance(this).cachedValidatedProfile() }
                .getOrNull() ?: debugProfile()
        }
        // Any repository failure is reported as null, the same as having no failover node.
        TunnelProfileSource.failoverProfileProvider = { currentNodeId ->
            runCatching { ActivationRepository.getInstance(this).nextFailoverNode(currentNodeId) }
                .getOrNull()
        }
        // RULES is the routing mode whenever the repository throws.
        TunnelProfileSource.routingModeProvider = {
            runCatching { ActivationRepository.getInstance(this).routingMode() }
                .getOrDefault(RoutingMode.RULES)
        }
    }

    // Builds a profile from build-time debug settings; null when they are not configured.
    private fun debugProfile(): PeltalinVpnProfileV1? {
        val host = BuildConfig.PELTALIN_DEBUG_NODE_HOST
        val uuid = BuildConfig.PELTALIN_DEBUG_NODE_UUID
        // A port that does not parse as an integer disables the debug profile, just as a blank
        // host or UUID does.
        val port = BuildConfig.PELTALIN_DEBUG_NODE_PORT.toIntOrNull() ?: return null
        if (host.isBlank() || uuid.isBlank()) return null
        // Timestamps are epoch seconds, so issuedAt 1000 gives expiresAt 4600 with the one-hour
        // lifetime.
        val now = System.currentTimeMillis() / 1_000L
        return PeltalinVpnProfileV1(
            schema = 1,
            nodeId = "spike-node",
            nodeName = "Финляндия",
            transport = TransportProfile.VLESS_REALITY_RAW_VISION,
            host = host,
            port = port,
            uuid = uuid,
            reality = RealitySecurity(
                publicKey = BuildConfig.PELTALIN_DEBUG_REALITY_PUBLIC_KEY,
                shortId = BuildConfig.PELTALIN_DEBUG_REALITY_SHORT_ID,
                serverNames = BuildConfig.PELTALIN_DEBUG_REALITY_SERVER_NAMES,
                fingerprint = "chrome",
            ),
            flow = "xtls-rprx-vision",
            routesVersion = "default-v1",
            mtu = DEFAULT_MTU,
            expiresAt = now + PROFILE_LIFETIME_SECONDS,
            issuedAt = now,
        )
    }

    private companion object {
        const val DEFAULT_MTU = 1400
        const val PROFILE_LIFETIME_SECONDS = 60L * 60L
    }
}
