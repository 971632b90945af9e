@file:JvmName("VpnStateKt")

package ru.peltalin.vpn.model

/** True only when the tunnel is connected and validated. */
fun VpnState.isUserVisibleConnected(): Boolean = this is VpnState.ConnectedValidated
