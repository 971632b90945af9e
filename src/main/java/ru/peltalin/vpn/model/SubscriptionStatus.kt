/*
 * Enumerates the five statuses a subscription can report, UNKNOWN among them.
 */
package ru.peltalin.vpn.model

enum class SubscriptionStatus { ACTIVE, EXPIRED, NONE, DISABLED, UNKNOWN }
