/*
 * Validation outcome: the accepted profile itself, or one rejection reason.
 */
package ru.peltalin.vpn.model

sealed interface ProfileValidation {
    data class Accepted(val profile: PeltalinVpnProfileV1) : ProfileValidation
    data class Rejected(val reason: ProfileRejection) : ProfileValidation
}
