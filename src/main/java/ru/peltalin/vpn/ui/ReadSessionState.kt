package ru.peltalin.vpn.ui

import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.model.SessionState

/** Falls back to LoggedOut when the session state cannot be read. */
internal fun readSessionState(activity: MainActivity): SessionState = runCatching { ActivationRepository.getInstance(activity.applicationContext).sessionState() }.getOrDefault(SessionState.LoggedOut)
