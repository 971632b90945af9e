/*
 * Snapshots the device's interfaces once at construction and hands them to libbox one at a time
 * through hasNext/next. Transport type and metered state come from a name-keyed map built from
 * ConnectivityManager, also at construction. Interfaces missing from that map default to type
 * other and unmetered. Failing system queries are swallowed and replaced by defaults rather than
 * thrown.
 */
package ru.peltalin.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.nekohasekai.libbox.NetworkInterfaceIterator
import java.net.NetworkInterface
import java.util.Collections
import io.nekohasekai.libbox.NetworkInterface as LibboxInterface

/**
 * Supplies libbox with the interfaces reported by Java's [NetworkInterface],
 * annotated with the transport type and metered state that
 * [ConnectivityManager] reports for each interface name.
 */
internal class SystemNetworkInterfaceIterator(
    context: Context?,
) : NetworkInterfaceIterator {
    private data class Attributes(
        val type: Int,
        val metered: Boolean,
    )

    private val attributes = readAttributes(context)
    /**
     * Taken once here, so interfaces that appear later are not reported; if enumeration throws,
     * the iterator is empty and hasNext is false from the start.
     */
    private val interfaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
        .getOrDefault(emptyList())
        .iterator()

    override fun hasNext(): Boolean = interfaces.hasNext()

    override fun next(): LibboxInterface {
        val source = interfaces.next()
        // Matching is by name, so wlan0 gets attributes only if some network's LinkProperties
        // names it wlan0.
        val extra = attributes[source.name]
        return LibboxInterface().apply {
            name = source.name
            index = source.index
            // An MTU query that throws reports 0 instead of aborting the whole iteration.
            mtu = runCatching { source.mtu }.getOrDefault(0)
            // Map Java's interface state to POSIX IFF_* flags.
            flags = rawFlags(source)
            this.type = extra?.type ?: INTERFACE_TYPE_OTHER
            this.metered = extra?.metered ?: false
            // Each address becomes CIDR text with any IPv6 scope suffix stripped, so fe80::1%wlan0
            // with prefix 64 gives fe80::1/64; entries without an address are dropped.
            addresses = StringList(source.interfaceAddresses.mapNotNull { address ->
                val local = address.address?.hostAddress?.substringBefore('%')
                    ?: return@mapNotNull null
                "$local/${address.networkPrefixLength.toInt()}"
            })
        }
    }

    // On failure, returns the flags gathered before the failing query.
    private fun rawFlags(source: NetworkInterface): Int {
        var flags = 0
        runCatching {
            // This is an assignment rather than an OR, so an interface that is up is also reported
            // as running.
            if (source.isUp) flags = IFF_UP or IFF_RUNNING
            if (source.isLoopback) flags = flags or IFF_LOOPBACK
            if (source.isPointToPoint) flags = flags or IFF_POINTOPOINT
            if (source.supportsMulticast()) flags = flags or IFF_MULTICAST
        }
        return flags
    }

    private fun readAttributes(context: Context?): Map<String, Attributes> {
        val manager = context?.getSystemService(ConnectivityManager::class.java) ?: return emptyMap()
        return runCatching {
            // An exception while walking networks discards the whole map, so every interface then
            // defaults to other and unmetered.
            manager.allNetworks.mapNotNull { network ->
                val linkName = manager.getLinkProperties(network)?.interfaceName ?: return@mapNotNull null
                val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
                // VPN is checked first, so a VPN network that also reports Wi-Fi or cellular
                // transport is typed other.
                val type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> INTERFACE_TYPE_OTHER
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> INTERFACE_TYPE_WIFI
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> INTERFACE_TYPE_CELLULAR
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> INTERFACE_TYPE_ETHERNET
                    else -> INTERFACE_TYPE_OTHER
                }
                // If two networks share an interface name, toMap keeps the later one.
                linkName to Attributes(
                    type = type,
                    metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                )
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    private companion object {
        const val INTERFACE_TYPE_WIFI = 0
        const val INTERFACE_TYPE_CELLULAR = 1
        const val INTERFACE_TYPE_ETHERNET = 2
        const val INTERFACE_TYPE_OTHER = 3
        const val IFF_UP = 1 shl 0
        const val IFF_LOOPBACK = 1 shl 3
        const val IFF_RUNNING = 1 shl 6
        const val IFF_MULTICAST = 1 shl 12
        const val IFF_POINTOPOINT = 1 shl 4
    }
}
