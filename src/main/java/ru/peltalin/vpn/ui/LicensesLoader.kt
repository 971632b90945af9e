package ru.peltalin.vpn.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read on IO. */
internal suspend fun MainActivity.loadLicenses(): String? = withContext(Dispatchers.IO) { readLicenses(this@loadLicenses) }
