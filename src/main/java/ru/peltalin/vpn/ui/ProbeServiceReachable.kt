package ru.peltalin.vpn.ui

/**
 * Asks the bound tunnel service whether the internet currently looks
 * reachable. Returns false when no service is bound.
 */
internal suspend fun MainActivity.probeServiceReachable(): Boolean {
    // Runs on the caller's context, and exceptions from the probe reach the caller.
    return service?.probeInternetReachable() ?: false
}
