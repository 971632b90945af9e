package ru.peltalin.vpn.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.peltalin.vpn.activation.ActivationRepository

/**
 * Returns nothing, so callers cannot learn whether the selection was actually cleared.
 */
internal suspend fun MainActivity.clearNodeSelectionOnIo() {
    withContext(Dispatchers.IO) {
        // Calls clearNodeSelection() off the main thread. Best-effort:
        // any failure is swallowed.
        runCatching {
            ActivationRepository.getInstance(applicationContext).clearNodeSelection()
        }
    }
}
