package ru.peltalin.vpn.network

import ru.peltalin.vpn.model.PeltalinVpnProfileV1
import ru.peltalin.vpn.model.RealitySecurity
import ru.peltalin.vpn.model.TransportProfile

fun ProfileDto.toDomain(): PeltalinVpnProfileV1? {
    // An unrecognised transport name yields null for this profile instead of throwing.
    val tp = TransportProfile.fromWireName(transport) ?: return null
    return PeltalinVpnProfileV1(
        config_version = config_version,
        node_id = node_id,
        display_location = display_location,
        transport = tp,
        host = host,
        port = port,
        user_id = user_id,
        security = security?.let {
            // A missing security block stays null rather than becoming an empty RealitySecurity.
            RealitySecurity(
                server_name = it.server_name,
                public_key = it.public_key,
                short_id = it.short_id,
                fingerprint = it.fingerprint,
            )
        },
        flow = flow,
        dns_profile_id = dns_profile_id,
        mtu = mtu,
        issued_at = issued_at,
        expires_at = expires_at,
    )
}

/**
 * Nodes with unknown transports are dropped, so the result may be shorter than nodes, or empty.
 */
fun ProfileListDto.toDomain(): List<PeltalinVpnProfileV1> =
    nodes.mapNotNull { it.toDomain() }
