// Stand-in for the libbox binding of the sing-box core (not served by any registry): the
// callback interfaces and option holders that the app's core adapter uses, nothing more.
package io.nekohasekai.libbox

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

/** One route prefix of the TUN options. */
class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

/** Default-interface changes reported by the platform. */
interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

class NetworkInterface {
    var name: String = ""
    var index: Int = 0
    var mtu: Int = 0
    var flags: Int = 0
    var type: Int = 0
    var metered: Boolean = false
    var addresses: StringIterator? = null
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class ConnectionOwner {
    var userId: Int = -1
}

class StringBox(val value: String)

/** What the core asks the platform to open: read from the config's tun inbound. */
class TunOptions(
    val mtu: Int,
    val dnsServerAddress: StringBox,
    private val autoRoute: Boolean,
    private val routeRanges: List<RoutePrefix>,
    private val routeAddresses: List<RoutePrefix>,
) {
    fun getAutoRoute(): Boolean = autoRoute
    val inet4RouteRange: RoutePrefixIterator get() = iterate(routeRanges)
    val inet4RouteAddress: RoutePrefixIterator get() = iterate(routeAddresses)

    private fun iterate(prefixes: List<RoutePrefix>): RoutePrefixIterator {
        val items = prefixes.iterator()
        return object : RoutePrefixIterator {
            override fun hasNext() = items.hasNext()
            override fun next() = items.next()
        }
    }
}

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
    var fixAndroidStack: Boolean = false
    var logMaxLines: Long = 0
}

/**
 * These classes have empty bodies in this stub, unlike libbox, where SystemProxyStatus carries
 * whether a system proxy is available and enabled and WIFIState carries the network's SSID and
 * BSSID.
 */
class OverrideOptions
class SystemProxyStatus
class WIFIState
class Notification
interface LocalDNSTransport

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun useProcFS(): Boolean
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun readWIFIState(): WIFIState?
    fun systemCertificates(): StringIterator?
    fun clearDNSCache()
    fun localDNSTransport(): LocalDNSTransport?
    fun sendNotification(notification: Notification)
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(enabled: Boolean)
    fun writeDebugMessage(message: String)
}
