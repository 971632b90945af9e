/*
 * Turns a millisecond latency into one of five labelled display buckets.
 */
package ru.peltalin.vpn.model

/**
 * Coarse, user-facing latency instead of raw milliseconds.
 */
enum class LatencyBucket(val label: String) {
    UNDER_200_MS("<200 мс"),
    UNDER_500_MS("200–500 мс"),
    UNDER_1_S("0,5–1 с"),
    UNDER_3_S("1–3 с"),
    OVER_3_S(">3 с");

    companion object {
        /**
         * Upper bounds are exclusive and checked in ascending order, so 200 ms gives UNDER_500_MS
         * and 3000 ms gives OVER_3_S.
         */
        fun of(millis: Long): LatencyBucket = when {
            millis < 200 -> UNDER_200_MS
            millis < 500 -> UNDER_500_MS
            millis < 1_000 -> UNDER_1_S
            millis < 3_000 -> UNDER_3_S
            else -> OVER_3_S
        }
    }
}
