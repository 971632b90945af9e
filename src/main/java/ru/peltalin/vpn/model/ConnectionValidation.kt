package ru.peltalin.vpn.model

/**
 * Outcome of the local connection checks.
 *
 * [trafficCountersMeasurable] is false when no usable traffic counters are
 * available. In that case "moving" can't be determined, so it must not
 * gate validation - see [isValidated].
 */
data class ConnectionValidation(
    val tunAlive: Boolean,
    val coreAlive: Boolean,
    val dnsResolved: Boolean,
    val httpsProbeSucceeded: Boolean,
    val trafficCountersMoving: Boolean,
    val trafficCountersMeasurable: Boolean = true
) {
    /**
     * Example: all probes pass, counters still, unmeasurable: validated. The same with counters
     * measurable: not validated.
     */
    val isValidated: Boolean
        get() = tunAlive && coreAlive && dnsResolved && httpsProbeSucceeded &&
            (trafficCountersMoving || !trafficCountersMeasurable)
}
