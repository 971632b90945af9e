package ru.peltalin.vpn.model

/** Kind of plan the account is on. */
enum class SubscriptionKind { PAID, TRIAL, NONE, UNKNOWN }
