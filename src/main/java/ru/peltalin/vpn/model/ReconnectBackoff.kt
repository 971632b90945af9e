package ru.peltalin.vpn.model

import kotlin.math.min
import kotlin.random.Random

/**
 * 0s -> 1s -> 2s -> 5s -> 10s -> 20s -> 30s cap with ±20% jitter on the
 * non-zero steps; [reset] starts over. After [GIVE_UP_AFTER_ATTEMPTS]
 * attempts [hasGivenUp] becomes true.
 */
class ReconnectBackoff(
    private val random: Random = Random.Default,
) {
    private var attempt: Int = 0

    fun nextDelayMillis(): Long {
        // Attempts past the last step stay at 30s.
        val baseSeconds = STEPS_SECONDS[min(attempt, STEPS_SECONDS.lastIndex)]
        attempt += 1
        if (baseSeconds == 0) return 0L
        val base = baseSeconds * 1000L
        // Jitter is ±20%, e.g. the 5s step gives 4000..6000 ms; the +1 makes the upper bound
        // inclusive.
        val jitterRange = base / 5
        return base + random.nextLong(-jitterRange, jitterRange + 1)
    }

    fun reset() {
        attempt = 0
    }

    val currentAttempt: Int get() = attempt

    /**
     * Eight calls use the steps 0,1,2,5,10,20,30,30 before this turns true.
     */
    val hasGivenUp: Boolean get() = attempt >= GIVE_UP_AFTER_ATTEMPTS

    companion object {
        val STEPS_SECONDS: IntArray = intArrayOf(0, 1, 2, 5, 10, 20, 30)
        const val GIVE_UP_AFTER_ATTEMPTS: Int = 8
    }
}
