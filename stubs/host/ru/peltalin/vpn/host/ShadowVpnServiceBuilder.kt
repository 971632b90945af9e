// Stand-in for the device's VPN framework (a device part): a Robolectric shadow of
// VpnService.Builder. It keeps what the app configures and establish() hands back one end of a
// pipe as the TUN descriptor, or null while the app holds no VPN consent, as Android does.
package ru.peltalin.vpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val (tun, peer) = ParcelFileDescriptor.createPipe()
        peers += peer
        lastEstablished = this
        return tun
    }

    companion object {
        /** The other ends of the pipes, kept open while the app holds its TUN. */
        private val peers = mutableListOf<ParcelFileDescriptor>()

        /** The builder of the last established TUN, for checks of its routes. */
        @JvmStatic var lastEstablished: ShadowVpnServiceBuilder? = null
    }
}
