package ru.peltalin.vpn.ui.subscription

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ru.peltalin.vpn.model.SubscriptionSummary

/**
 * Обёртка-маршрут для [SubscriptionScreen].
 *
 * Загружает [SubscriptionSummary] через [subscriptionProvider]. Пока запрос
 * идёт — показывает [SubscriptionScreen] с `loading=true`.
 *
 * @param subscriptionProvider suspend-функция, возвращающая текущую сводку
 *   подписки.
 * @param onBack назад.
 * @param onBuyOrRenew купить или продлить подписку.
 * @param onReferral реферальная ссылка.
 * @param onOpenNodes посмотреть список узлов.
 */
@Composable
fun SubscriptionRoute(
  subscriptionProvider: suspend () -> SubscriptionSummary?,
  onBack: () -> Unit,
  onBuyOrRenew: () -> Unit,
  onReferral: () -> Unit,
  onOpenNodes: () -> Unit,
) {
  // Starting with a null summary and loading true means the first frame shows the loading state.
  val state = remember { mutableStateOf<SubscriptionSummary?>(null) }
  val loading = remember { mutableStateOf(true) }
  // The Unit key runs this once per entry into composition. A new subscriptionProvider passed
  // later is not called.
  LaunchedEffect(Unit) {
    loading.value = true
    // If this throws, loading stays true and the summary stays null.
    state.value = subscriptionProvider()
    loading.value = false
  }
  SubscriptionScreen(
    summary = state.value,
    isLoading = loading.value,
    onBack = onBack,
    onBuyOrRenew = onBuyOrRenew,
    onReferral = onReferral,
    onOpenNodes = onOpenNodes,
  )
}
