package ru.peltalin.vpn.ui

import kotlin.text.Charsets

/** Reads the licenses asset; null when it cannot be read. */
internal fun licensesBlock(activity: MainActivity): String? = runCatching { activity.assets.open("open_source_licenses.txt").bufferedReader(Charsets.UTF_8).use { it.readText() } }.getOrNull()
