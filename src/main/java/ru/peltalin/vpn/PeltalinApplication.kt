/*
 * Wires the tunnel's profile, failover and routing-mode lookups to the activation repository when
 * the process starts. The providers run later, whenever the tunnel source invokes them, and each
 * call fetches the repository singleton anew. Each lookup is wrapped in runCatching, so a thrown
 * error becomes a fallback. The profile falls back to one built from build-time settings, failover
 * falls back to null, and routing mode falls back to RULES.
 */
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
        // The lambda captures the application as context. If the cached validated profile is null
        // or the lookup throws, the debug profile is used instead, and that may itself be null.
        TunnelProfileSource.profileProvider = {
            runCatching { ActivationRepository.getInstance(this).cachedValidatedProfile() }
                .getOrNull() ?: debugProfile()
        }
        // Receives the node id currently in use. A null result means there is no next node or the
        // lookup failed.
        TunnelProfileSource.failoverProfileProvider = { currentNodeId ->
            runCatching { ActivationRepository.getInstance(this).nextFailoverNode(currentNodeId) }
                .getOrNull()
        }
        TunnelProfileSource.routingModeProvider = {
            runCatching { ActivationRepository.getInstance(this).routingMode() }
                .getOrDefault(RoutingMode.RULES)
        }
    }

    // Builds a profile from build-time debug settings; null when they are not configured.
    private fun debugProfile(): PeltalinVpnProfileV1? {
        val host = BuildConfig.SPIKE_HOST
        val uuid = BuildConfig.SPIKE_USER_ID
        // A port that does not parse as an integer disables the debug profile entirely.
        val port = BuildConfig.SPIKE_PORT.toIntOrNull() ?: return null
        if (host.isBlank() || uuid.isBlank()) return null
        // Times are in epoch seconds: the profile is issued now and expires
        // PROFILE_LIFETIME_SECONDS later. For example, now = 1000 gives an expiry of 4600.
        val now = System.currentTimeMillis() / 1_000L
        return PeltalinVpnProfileV1(
            configVersion = 1,
            nodeId = "spike-node",
            displayLocation = "Финляндия",
            transport = TransportProfile.VLESS_REALITY_RAW_VISION,
            host = host,
            port = port,
            userId = uuid,
            security = RealitySecurity(
                publicKey = BuildConfig.SPIKE_PUBLIC_KEY,
                shortId = BuildConfig.SPIKE_SHORT_ID,
                serverName = BuildConfig.SPIKE_SERVER_NAME,
                fingerprint = "chrome",
            ),
            flow = "xtls-rprx-vision",
            dnsProfileId = "default-v1",
            mtu = DEFAULT_MTU,
            expiresAtEpochSeconds = now + PROFILE_LIFETIME_SECONDS,
            issuedAtEpochSeconds = now,
        )
    }

    private companion object {
        const val DEFAULT_MTU = 1400
        /**
         * One hour, which is 3600 seconds.
         */
        const val PROFILE_LIFETIME_SECONDS = 60L * 60L
    }
}
