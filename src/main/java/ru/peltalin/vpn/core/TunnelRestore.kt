package ru.peltalin.vpn.core

import android.content.Context
import ru.peltalin.vpn.model.RestartBudget

/**
 * Persists what the user wanted (tunnel up/down + auto-connect-on-boot) so
 * the tunnel can be restored without a UI process.
 *
 * restart_* track a restart budget that limits how often the tunnel may be
 * restored automatically within a window.
 */
class TunnelRestore(context: Context) {
    private val preferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Reads false until it is first set.
     */
    var tunnelWanted: Boolean
        get() = preferences.getBoolean(KEY_WANTED, false)
        set(value) = preferences.edit().putBoolean(KEY_WANTED, value).apply()

    var autoConnectOnBoot: Boolean
        get() = preferences.getBoolean(KEY_AUTO_BOOT, false)
        set(value) = preferences.edit().putBoolean(KEY_AUTO_BOOT, value).apply()

    /**
     * Persists the next budget state even when the restore is refused, so every call counts.
     * Missing keys read as count 0 and window start 0.
     */
    fun allowRestore(nowMillis: Long): Boolean {
        val previous = RestartBudget.State(
            count = preferences.getInt(KEY_RESTART_COUNT, 0),
            windowStartMillis = preferences.getLong(KEY_WINDOW_START, 0L),
        )
        val decision = RestartBudget.evaluate(nowMillis, previous)
        preferences.edit()
            .putInt(KEY_RESTART_COUNT, decision.next.count)
            .putLong(KEY_WINDOW_START, decision.next.windowStartMillis)
            .apply()
        return decision.allowed
    }

    /**
     * The next allowRestore then starts from count 0 and window start 0.
     */
    fun clearRestartHistory() {
        preferences.edit()
            .remove(KEY_RESTART_COUNT)
            .remove(KEY_WINDOW_START)
            .apply()
    }

    companion object {
        /**
         * These names locate already stored values, so renaming one discards what was saved under
         * it.
         */
        const val FILE_NAME = "tunnel-restore"
        const val KEY_WANTED = "tunnel_wanted"
        const val KEY_AUTO_BOOT = "auto_connect_on_boot"
        const val KEY_RESTART_COUNT = "restart_count"
        const val KEY_WINDOW_START = "restart_window_start"
    }
}
