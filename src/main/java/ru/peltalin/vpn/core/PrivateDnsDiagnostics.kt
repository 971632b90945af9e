package ru.peltalin.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings

/**
 * The system "Private DNS" setting. [active]: lookups currently go to a private DNS server.
 * [couldBreakTunnel]: a strict hostname is set, whose lookups bypass the tunnel's DNS.
 */
data class PrivateDnsDiagnostics(val active: Boolean, val couldBreakTunnel: Boolean) {
    companion object {
        private const val MODE_SETTING = "private_dns_mode"
        private const val SPECIFIER_SETTING = "private_dns_specifier"
        private const val MODE_HOSTNAME = "hostname"

        fun read(context: Context): PrivateDnsDiagnostics {
            val resolver = context.contentResolver
            val mode = runCatching { Settings.Global.getString(resolver, MODE_SETTING) }.getOrNull()
            val specifier = runCatching { Settings.Global.getString(resolver, SPECIFIER_SETTING) }.getOrNull()
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val link = runCatching { manager?.getLinkProperties(manager.activeNetwork) }.getOrNull()
            val strict = mode == MODE_HOSTNAME && !specifier.isNullOrBlank()
            return PrivateDnsDiagnostics(
                active = link?.isPrivateDnsActive == true || strict,
                couldBreakTunnel = strict || link?.privateDnsServerName != null,
            )
        }
    }
}
