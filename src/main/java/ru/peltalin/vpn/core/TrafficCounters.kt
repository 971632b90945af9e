package ru.peltalin.vpn.core

/**
 * Cumulative tunnel byte counters. [UNSUPPORTED] marks a counter that cannot
 * be read.
 */
data class TrafficCounters(
    val uplinkBytes: Long,
    val downlinkBytes: Long,
) {
    /**
     * Any negative value, such as UNSUPPORTED, makes the pair unmeasurable.
     */
    val isMeasurable: Boolean
        get() = uplinkBytes >= 0L && downlinkBytes >= 0L

    companion object {
        const val UNSUPPORTED = -1L
        val Unavailable = TrafficCounters(UNSUPPORTED, UNSUPPORTED)
    }
}
