package ru.peltalin.vpn.model

/**
 * Only [Success] carries data; every other outcome is a singleton object, so match these with `is`
 * or equality.
 */
sealed interface ActivationState {
    data object Idle : ActivationState
    data object Loading : ActivationState
    data class Success(val deviceId: String) : ActivationState

    data object Invalid : ActivationState
    data object Expired : ActivationState
    data object Revoked : ActivationState
    data object AlreadyUsed : ActivationState
    data object DeviceLimit : ActivationState
    data object NetworkError : ActivationState

    /** The subscription is not active, so no profile is issued. */
    data object SubscriptionInactive : ActivationState

    /**
     * Activation succeeded but the VPN profile could not be obtained.
     * Kept apart from [NetworkError].
     */
    data object ProfileUnavailable : ActivationState
}
