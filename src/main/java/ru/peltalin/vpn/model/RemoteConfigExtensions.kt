@file:JvmName("RemoteConfigKt")

package ru.peltalin.vpn.model

/**
 * True if [currentAppVersionCode] is below the minimum supported version,
 * i.e. the app must not attempt to connect at all until the user updates.
 */
fun RemoteConfig.isBlockedByMinimumVersion(currentAppVersionCode: Int): Boolean =
    currentAppVersionCode < minimumAppVersion

/**
 * True if [currentAppVersionCode] is below the recommended version but at or
 * above minimum, i.e. an out-of-date-but-runnable app that should be told
 * to update without being fully blocked.
 */
fun RemoteConfig.isOutOfDateButRunnable(currentAppVersionCode: Int): Boolean =
    currentAppVersionCode < recommendedAppVersion &&
        !isBlockedByMinimumVersion(currentAppVersionCode)
