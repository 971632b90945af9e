/*
 * Converts network profile DTOs into domain profiles, copying each field and mapping the
 * snake_case keys to camelCase names. The list mapper builds on the single-profile mapper, so any
 * node that mapper rejects is dropped rather than failing the whole list.
 */
package ru.peltalin.vpn.network

import ru.peltalin.vpn.model.PeltalinVpnProfileV1
import ru.peltalin.vpn.model.RealitySecurity
import ru.peltalin.vpn.model.TransportProfile

fun ProfileDto.toDomain(): PeltalinVpnProfileV1? {
    // When fromWireName returns null for the transport string, this yields null, and the list
    // mapper filters that node out.
    val tp = TransportProfile.fromWireName(transport) ?: return null
    return PeltalinVpnProfileV1(
        configVersion = config_version,
        nodeId = node_id,
        displayLocation = display_location,
        transport = tp,
        host = host,
        port = port,
        userId = user_id,
        security = security?.let {
            RealitySecurity(
                serverName = it.server_name,
                publicKey = it.public_key,
                shortId = it.short_id,
                fingerprint = it.fingerprint,
            )
        },
        flow = flow,
        dnsProfileId = dns_profile_id,
        mtu = mtu,
        issuedAtEpochSeconds = issued_at,
        expiresAtEpochSeconds = expires_at,
    )
}

fun ProfileListDto.toDomain(): List<PeltalinVpnProfileV1> =
    nodes.mapNotNull { it.toDomain() }
