/*
 * Holds three composable previews that call SubscriptionScreen directly with fixed state instead
 * of going through SubscriptionRoute's provider. They show an active paid summary, a NONE summary
 * with null for its three middle arguments, and a loading screen. The loading case, with a null
 * summary and isLoading true, matches the state SubscriptionRoute shows before its provider
 * returns. All four callbacks are empty lambdas, so taps do nothing.
 */
package ru.peltalin.vpn.ui.subscription

import androidx.compose.runtime.Composable
import java.time.Instant
import ru.peltalin.vpn.model.SubscriptionKind
import ru.peltalin.vpn.model.SubscriptionStatus
import ru.peltalin.vpn.model.SubscriptionSummary

/**
 * Each preview is a composable lambda stored as a value, so the caller must invoke it inside its
 * own composition. The object is internal, so it is visible only within its module.
 */
internal object SubscriptionScreenPreviews {
  /**
   * Активная подписка-preview.
   */
  val activeSubscriptionPreview: @Composable () -> Unit = {
    SubscriptionScreen(
      summary = SubscriptionSummary(
        SubscriptionStatus.ACTIVE,
        SubscriptionKind.PAID,
        Instant.parse("2026-09-13T00:00:00Z").epochSecond,
        7_700_000_000L,
        50_000_000_000L,
        2,
        1,
      ),
      isLoading = false,
      onBack = {},
      onBuyOrRenew = {},
      onReferral = {},
      onOpenNodes = {},
    )
  }

  /**
   * Без подписки: [SubscriptionScreen] со статусом [SubscriptionStatus.NONE].
   */
  val noSubscriptionPreview: @Composable () -> Unit = {
    SubscriptionScreen(
      summary = SubscriptionSummary(
        SubscriptionStatus.NONE,
        SubscriptionKind.NONE,
        null,
        null,
        null,
        2,
        0,
      ),
      isLoading = false,
      onBack = {},
      onBuyOrRenew = {},
      onReferral = {},
      onOpenNodes = {},
    )
  }

  /**
   * Загрузка: [SubscriptionScreen] с `loading=true` и без summary.
   */
  val loadingPreview: @Composable () -> Unit = {
    SubscriptionScreen(
      summary = null,
      isLoading = true,
      onBack = {},
      onBuyOrRenew = {},
      onReferral = {},
      onOpenNodes = {},
    )
  }
}
