package ru.peltalin.vpn.model

/**
 * Client-visible progress of the connect sequence.
 */
enum class ConnectStep {
    /** Loading the profile. */
    LOADING_PROFILE,
    /** TUN setup. */
    OPENING_TUN,
    /** Native core start. */
    STARTING_CORE,
    /** Checking that traffic actually flows. */
    VALIDATING_TRAFFIC
}
