package ru.peltalin.vpn.model

import kotlin.collections.ArrayDeque

/**
 * Bounded, in-memory ring buffer of recent [DiagnosticEvent]s. Once
 * [capacity] is exceeded the oldest events are dropped.
 */
class DiagnosticRingBuffer(private val capacity: Int = DEFAULT_CAPACITY) {
    private val events = ArrayDeque<DiagnosticEvent>()

    @Synchronized
    fun record(label: String, epochMillis: Long = System.currentTimeMillis()) {
        events.addLast(DiagnosticEvent(epochMillis, label))
        // With capacity 0 every event is dropped at once; a negative capacity makes removeFirst
        // throw once the deque is empty.
        while (events.size > capacity) events.removeFirst()
    }

    @Synchronized
    fun snapshot(): List<DiagnosticEvent> = events.toList()

    companion object {
        const val DEFAULT_CAPACITY = 20
    }
}
