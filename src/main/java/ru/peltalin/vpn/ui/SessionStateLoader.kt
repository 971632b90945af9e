package ru.peltalin.vpn.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.peltalin.vpn.model.SessionState

/** Loaded on IO. */
internal suspend fun MainActivity.loadSessionState(): SessionState = withContext(Dispatchers.IO) { readSessionState(this@loadSessionState) }
