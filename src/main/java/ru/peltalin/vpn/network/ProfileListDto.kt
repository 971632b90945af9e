/*
 * Serializable envelope whose nodes key carries the list of profile DTOs.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfileListDto(
    val nodes: List<ProfileDto>,
)
