package ru.peltalin.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Brings the tunnel back up after the device finishes booting, if [TunnelRestore]
 * says it should be.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val restore = TunnelRestore(context)
        if (!restore.autoConnectOnBoot) {
            Log.i(TAG, "Reboot reconnect is off; leaving the tunnel down")
            return
        }
        // Checked after the setting: both must hold before the service is started.
        if (!restore.tunnelWanted) {
            Log.i(TAG, "Tunnel was not running before the reboot; leaving it down")
            return
        }

        // Started as a foreground service; a failure to start is only logged.
        runCatching {
            // The service must call startForeground promptly, or the system stops it.
            context.startForegroundService(
                Intent(context, PeltalinVpnService::class.java)
                    .setAction(PeltalinVpnService.ACTION_RESTORE)
            )
        }.onFailure { Log.w(TAG, "Could not start the service after boot", it) }
    }

    private companion object {
        const val TAG = "BootReceiver"
    }
}
