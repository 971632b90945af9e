/*
 * Compares two counter snapshots: traffic is moving only when both are measurable and either
 * direction grew.
 */
package ru.peltalin.vpn.core

object TrafficMovement {
    data class Result(
        val moving: Boolean,
        val measurable: Boolean,
    )

    fun evaluate(previous: TrafficCounters?, current: TrafficCounters): Result {
        /**
         * A null previous snapshot makes the result unmeasurable, so the !! below is never
         * reached.
         */
        val measurable = current.isMeasurable && previous?.isMeasurable == true
        val moving = measurable && (
            current.uplinkBytes > previous!!.uplinkBytes ||
                current.downlinkBytes > previous.downlinkBytes
            )
        return Result(moving, measurable)
    }
}
