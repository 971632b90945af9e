package ru.peltalin.vpn.core

/** Outcome of starting the core. */
sealed interface CoreResult {
    /**
     * Carries no data; only Failed explains the outcome.
     */
    data object Ok : CoreResult

    /** The core failed; [detail] says how. */
    data class Failed(val detail: String) : CoreResult
}
