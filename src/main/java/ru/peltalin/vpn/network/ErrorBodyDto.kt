/*
 * Serializable error body whose only JSON field, code, is a string.
 */
package ru.peltalin.vpn.network

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBodyDto(val code: String)
