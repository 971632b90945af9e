package ru.peltalin.vpn.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.peltalin.vpn.model.RoutingMode

/** Persisted on IO. */
internal suspend fun MainActivity.saveRoutingMode(mode: RoutingMode) = withContext(Dispatchers.IO) { writeRoutingMode(this@saveRoutingMode, mode) }
