package ru.peltalin.vpn.model

/**
 * Outcome of the startup restore decision.
 */
enum class RestoreDecision {
    /** Start the tunnel again. */
    RECONNECT,

    /** There was no persisted tunnel intent; leave the tunnel stopped. */
    NOT_WANTED,

    /** The restart budget is spent within its window. */
    BUDGET_EXHAUSTED,

    /** VPN consent is no longer held. */
    CONSENT_LOST,

    /** There is no stored profile to restore from. */
    NO_PROFILE
}
