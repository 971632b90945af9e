package ru.peltalin.vpn.model

/**
 * Pure, Android-free policy deciding whether the tunnel is restored on startup.
 */
object RestorePolicy {

    /**
     * Decide the startup-restore action.
     *
     * Conditions are evaluated in a fixed order: intent wanted, then the restart
     * budget, then consent, then a stored profile. Exhausting the budget therefore
     * stops the restore even with consent still valid and a profile still present.
     *
     * @param tunnelWanted whether a tunnel intent is persisted.
     * @param budgetAllows whether the restart budget grants an attempt now.
     * @param hasConsent whether VPN consent is still held.
     * @param hasProfile whether a profile to restore is available.
     */
    fun decide(
        tunnelWanted: Boolean,
        budgetAllows: Boolean,
        hasConsent: Boolean,
        hasProfile: Boolean
    ): RestoreDecision = when {
        // First match wins. Without intent nothing else is checked, so NOT_WANTED hides a spent
        // budget or lost consent.
        !tunnelWanted -> RestoreDecision.NOT_WANTED
        !budgetAllows -> RestoreDecision.BUDGET_EXHAUSTED
        !hasConsent -> RestoreDecision.CONSENT_LOST
        !hasProfile -> RestoreDecision.NO_PROFILE
        else -> RestoreDecision.RECONNECT
    }

    /**
     * Whether a [decision] clears the persisted tunnel intent. An exhausted budget
     * and a lost consent clear it; the other cases preserve the intent.
     */
    fun clearsIntent(decision: RestoreDecision): Boolean = when (decision) {
        // No else branch, so a new RestoreDecision constant fails to compile until it is placed on
        // one side here.
        RestoreDecision.BUDGET_EXHAUSTED,
        RestoreDecision.CONSENT_LOST -> true

        RestoreDecision.RECONNECT,
        RestoreDecision.NOT_WANTED,
        RestoreDecision.NO_PROFILE -> false
    }
}
