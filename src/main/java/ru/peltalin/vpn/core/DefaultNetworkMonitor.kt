/*
 * Tracks the system default network and pushes its interface name, index and metered flag to
 * libbox listeners. The first addListener reads the active network and registers a default-network
 * callback. After that, link changes and losses update the shared fields and report again to every
 * listener. Removing the last listener unregisters the callback. Nothing is reported while no
 * interface name is known.
 */
package ru.peltalin.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the system's default network for the core: every listener hears the default
 * interface when it is added and whenever it changes.
 */
class DefaultNetworkMonitor(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Copy-on-write, so notifyListeners can iterate on the callback thread while additions and
     * removals happen under the lock.
     */
    private val listeners = CopyOnWriteArrayList<InterfaceUpdateListener>()

    @Volatile private var interfaceName: String? = null
    @Volatile private var metered = false
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            interfaceName = linkProperties.interfaceName
            notifyListeners()
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // This is not reported on its own; the new value reaches listeners only with the next
            // report.
            metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }

        override fun onLost(network: Network) {
            interfaceName = null
            notifyListeners()
        }
    }

    @Synchronized
    fun addListener(listener: InterfaceUpdateListener) {
        listeners += listener
        val manager = manager
        if (!registered && manager != null) {
            // The current default network is read once so a new listener needs no callback first.
            interfaceName = runCatching { manager.getLinkProperties(manager.activeNetwork)?.interfaceName }.getOrNull()
            // If registration throws, registered stays false, so the next addListener reads the
            // network and tries again.
            registered = runCatching { manager.registerDefaultNetworkCallback(callback) }.isSuccess
        }
        report(listener)
    }

    @Synchronized
    fun removeListener(listener: InterfaceUpdateListener) {
        listeners -= listener
        if (listeners.isEmpty() && registered) {
            runCatching { manager?.unregisterNetworkCallback(callback) }
            registered = false
        }
    }

    /** One line for diagnostics, e.g. "wlan0 metered=false", or "none". */
    fun state(): String = interfaceName?.let { "$it metered=$metered" } ?: "none"

    private fun notifyListeners() = listeners.forEach(::report)

    private fun report(listener: InterfaceUpdateListener) {
        val name = interfaceName ?: return
        // -1 marks an unknown index when no interface with that name can be found.
        val index = runCatching { java.net.NetworkInterface.getByName(name)?.index }.getOrNull() ?: -1
        runCatching { listener.updateDefaultInterface(name, index, metered, false) }
    }
}
