package ru.peltalin.vpn.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.peltalin.vpn.model.RoutingMode

/** Loaded on IO. */
internal suspend fun MainActivity.loadRoutingMode(): RoutingMode = withContext(Dispatchers.IO) { readRoutingMode(this@loadRoutingMode) }
