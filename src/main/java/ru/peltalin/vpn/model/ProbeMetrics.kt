/*
 * Counts probe results by latency bucket and error category, with every method synchronized on the
 * instance. Snapshots return copies, and the format methods list keys in enum order, skipping keys
 * never recorded.
 */
package ru.peltalin.vpn.model

/**
 * Counts of latency buckets and error categories only.
 */
class ProbeMetrics {
    private val latencies = LinkedHashMap<LatencyBucket, Int>()
    private val errors = LinkedHashMap<ErrorCategory, Int>()

    @Synchronized
    fun recordLatency(millis: Long) {
        val bucket = LatencyBucket.of(millis)
        // A missing key counts as zero, so the first sample stores 1.
        latencies[bucket] = (latencies[bucket] ?: 0) + 1
    }

    @Synchronized
    fun recordError(category: ErrorCategory) {
        errors[category] = (errors[category] ?: 0) + 1
    }

    @Synchronized
    fun latencySnapshot(): Map<LatencyBucket, Int> = LinkedHashMap(latencies)

    @Synchronized
    fun errorSnapshot(): Map<ErrorCategory, Int> = LinkedHashMap(errors)

    @Synchronized
    fun formatLatencies(): String = LatencyBucket.entries
        .mapNotNull { bucket -> latencies[bucket]?.let { "${bucket.label}: $it" } }
        .joinToString(", ")

    @Synchronized
    fun formatErrors(): String = ErrorCategory.entries
        .mapNotNull { category -> errors[category]?.let { "${category.name}: $it" } }
        .joinToString(", ")
}
