package ru.peltalin.vpn.model

/**
 * One timestamped connection event for the diagnostics report.
 * Holds only a label and a wall-clock timestamp.
 */
data class DiagnosticEvent(val epochMillis: Long, val label: String)
