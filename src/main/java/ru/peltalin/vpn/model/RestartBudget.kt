package ru.peltalin.vpn.model

/**
 * Pure, bounded restart-budget policy for auto-restart. The budget allows a
 * bounded number of restarts within a sliding window.
 *
 * Rules:
 *  - At most [MAX_RESTARTS] restarts are allowed inside [WINDOW_MILLIS].
 *  - When the window rolls over (the elapsed time since the window began is
 *    at least the window length), the budget resets and this attempt opens a
 *    fresh window.
 *  - This object only decides; it never performs the start.
 *
 * No Android dependency: this is plain Kotlin.
 */
object RestartBudget {

    /** Bounded maximum number of restarts allowed inside one window. */
    const val MAX_RESTARTS: Int = 3

    /** Sliding-window length in milliseconds (5 minutes). */
    const val WINDOW_MILLIS: Long = 5 * 60 * 1000L

    /** The two-field budget state: how many restarts used in the window + when it began. */
    data class State(val count: Int, val windowStartMillis: Long)

    /** The result of one budget evaluation. */
    data class Decision(val allowed: Boolean, val next: State)

    /** A fresh, never-restarted state. */
    val CLEARED: State = State(count = 0, windowStartMillis = 0L)

    /**
     * Evaluate one restart attempt at [now] (epoch millis) against [state].
     *
     * - If the window has rolled over (`now - state.windowStartMillis >= WINDOW_MILLIS`),
     *   reset and count this attempt as the first in a new window.
     * - Otherwise increment the in-window count. The attempt is allowed only
     *   while the count (after increment) does not exceed [MAX_RESTARTS].
     */
    fun evaluate(now: Long, state: State): Decision {
        /**
         * Negative if the clock moved back before windowStartMillis, which keeps the old window.
         * From CLEARED (start 0) any epoch time rolls over, so the first attempt opens a window at
         * now.
         */
        val elapsed = now - state.windowStartMillis
        val next = if (elapsed >= WINDOW_MILLIS) {
            // Rolled over: open a new window with this as the first restart.
            State(count = 1, windowStartMillis = now)
        } else {
            State(count = state.count + 1, windowStartMillis = state.windowStartMillis)
        }
        /**
         * Denied attempts still return an incremented count. Example: window began at 10_000,
         * count 3, now 70_000 gives count 4, not allowed; at 310_000 or later it resets to count
         * 1.
         */
        return Decision(allowed = next.count <= MAX_RESTARTS, next = next)
    }
}
