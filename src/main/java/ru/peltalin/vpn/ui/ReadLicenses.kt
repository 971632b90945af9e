package ru.peltalin.vpn.ui

/** Reads the licenses asset; null when it cannot be read. */
internal fun readLicenses(activity: MainActivity): String? = runCatching { activity.assets.open("open_source_licenses.txt").bufferedReader(Charsets.UTF_8).use { it.readText() } }.getOrNull()
