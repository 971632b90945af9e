/*
 * Converts a subscription record from the server into the app's SubscriptionSummary. The status
 * and kind strings become enums, and the expiry text becomes epoch seconds. Matching is exact and
 * case-sensitive, so an unrecognized value such as "active" becomes UNKNOWN instead of failing.
 */
package ru.peltalin.vpn.network

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

import ru.peltalin.vpn.model.SubscriptionKind
import ru.peltalin.vpn.model.SubscriptionStatus
import ru.peltalin.vpn.model.SubscriptionSummary

fun SubscriptionDto.toDomain(): SubscriptionSummary {
    val resolvedStatus =
        when (status) {
            "ACTIVE" -> SubscriptionStatus.ACTIVE
            "EXPIRED" -> SubscriptionStatus.EXPIRED
            "DISABLED" -> SubscriptionStatus.DISABLED
            "NONE" -> SubscriptionStatus.NONE
            else -> SubscriptionStatus.UNKNOWN
        }
    val resolvedKind =
        when (kind) {
            "PAID" -> SubscriptionKind.PAID
            "TRIAL" -> SubscriptionKind.TRIAL
            "NONE" -> SubscriptionKind.NONE
            else -> SubscriptionKind.UNKNOWN
        }
    // A missing expires_at and one that fails to parse both give a null expiry, so callers cannot
    // tell the two cases apart.
    val expiry = expires_at?.let { parseInstantOrNull(it)?.epochSecond }
    return SubscriptionSummary(
        status = resolvedStatus,
        kind = resolvedKind,
        expiresAtEpochSeconds = expiry,
        trafficUsedBytes = traffic_used_bytes,
        trafficLimitBytes = traffic_limit_bytes,
        deviceLimit = device_limit,
        activeDevices = active_devices,
    )
}

/**
 * Parses an ISO-8601 date-time with an offset (such as `Z` or `+00:00`) from
 * the server; returns null if the text cannot be parsed.
 */
private fun parseInstantOrNull(text: String): Instant? =
    try {
        OffsetDateTime.parse(text).toInstant()
    } catch (_: DateTimeParseException) {
        null
    }
