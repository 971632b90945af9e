package ru.peltalin.vpn.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.peltalin.vpn.activation.ActivationRepository
import ru.peltalin.vpn.core.TunnelProfileSource
import ru.peltalin.vpn.host.AppHost
import ru.peltalin.vpn.model.ActivationState
import ru.peltalin.vpn.model.PeltalinLinks
import ru.peltalin.vpn.model.RoutingMode
import ru.peltalin.vpn.waitByFrames
import ru.peltalin.vpn.waitUntilText

@RunWith(RobolectricTestRunner::class)
class ScreensJobTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so after dropRepository the next use reaches the
     * instance that getInstance creates anew.
     */
    private val repository get() = ActivationRepository.getInstance(host.app)

    private fun openHome(newProcess: Boolean = false): ActivityController<MainActivity> {
        host.api.paidAccounts += "alice"
        assertTrue(repository.activate("SR9J-KZVT-K3TV") is ActivationState.Success)
        // Dropped after activating, so the activity starts from the saved session alone, not from
        // what this instance holds in memory.
        if (newProcess) dropRepository()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also {
            compose.waitUntilText("Подключить", timeoutMillis = 30_000)
        }
    }

    /** A new process starts without the repository's in-memory state. */
    private fun dropRepository() =
        ActivationRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * Pops the next started activity, so each call consumes one intent: it gives the URI of an
     * ACTION_VIEW intent and null for any other intent or none, so it must follow each click.
     */
    private fun ActivityController<MainActivity>.nextLink(): String? =
        shadowOf(get()).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /**
     * Goes through the activity's back dispatcher, as the system Back key would, unlike the
     * screen's own back button.
     */
    private fun ActivityController<MainActivity>.back() = get().onBackPressedDispatcher.onBackPressed()

    @Test
    fun subscriptionShowsTheAccountAndOpensTheBotAndNodes() {
        val main = openHome()
        compose.onNodeWithText("Подписка").performClick()
        compose.waitUntilText("Подписка активна")
        compose.onNodeWithText("Трафик: осталось 100,0 ГБ из 100,0 ГБ").assertExists()
        compose.onNodeWithText("Устройства: 1 из 3").assertExists()
        compose.onNodeWithText("Действует до", substring = true).assertExists()

        compose.onNodeWithText("Продлить").performClick()
        assertEquals("https://t.me/example_vpn_bot", main.nextLink())
        compose.onNodeWithText("Пригласить друга").performClick()
        assertEquals("https://t.me/example_vpn_bot", main.nextLink())

        compose.onNodeWithText("Выбрать сервер").performClick()
        compose.waitUntilText("Серверы")
        main.back()
        compose.waitUntilText("Подписка активна")
        compose.onNodeWithText("← Назад").performClick()
        compose.waitUntilText("Подключить")

        host.api.stop()
        compose.onNodeWithText("Подписка").performClick()
        compose.waitUntilText("Не удалось загрузить подписку")
    }

    @Test
    fun afterARestartEveryNodeIsListedMarkedAndAChoiceIsKeptUntilAutomatic() {
        // newProcess drops the repository after activation, so the server list is loaded by an
        // instance rebuilt from storage; the test then needs one node marked unavailable and
        // exactly one ✓.
        val main = openHome(newProcess = true)
        compose.onNodeWithText("Подписка").performClick()
        compose.onNodeWithText("Выбрать сервер").performClick()
        compose.waitUntilText("✗")
        compose.onNodeWithText("Сейчас недоступен").assertExists()
        assertEquals(1, compose.onAllNodesWithText("✓").fetchSemanticsNodes().size)

        compose.onNodeWithText("Швеция").performClick()
        // The choice is kept, and the next connect's profile is the chosen node.
        compose.waitByFrames { TunnelProfileSource.profileProvider!!()?.nodeId == "se-1" }
        assertEquals("se-1", repository.selectedNodeId())

        compose.onNodeWithText("Автоматически").performClick()
        compose.waitByFrames { repository.selectedNodeId() == null }
        main.back()
        compose.waitUntilText("Подписка активна")
    }

    @Test
    fun helpChecksTheConnectionSendsTheReportOpensLinksAndLogsOutAfterConfirming() {
        val main = openHome()
        compose.onNodeWithText("Помощь").performClick()
        compose.onNodeWithText("Проверить соединение").performClick()
        // AppHost's local probe server answers 204, which the app reports as the internet being
        // available.
        compose.waitUntilText("VPN ещё не подключался. Интернет: доступен")
        compose.onNodeWithText("Версия приложения: 0.2.0").assertExists()
        compose.onNodeWithText("Версия ядра: unavailable").assertExists()
        compose.onNodeWithText("Версия конфигурации: 1").assertExists()

        compose.onNodeWithText("Отправить отчёт в поддержку").performClick()
        // The report goes out through a chooser, which carries the actual send intent in
        // EXTRA_INTENT.
        val chooser = shadowOf(main.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val report = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Peltalin — отчёт для поддержки"))

        compose.onNodeWithText("Поддержка: @example_support").performClick()
        assertEquals(PeltalinLinks.SUPPORT_URL, main.nextLink())
        compose.onNodeWithText("Канал: @example_channel").performClick()
        assertEquals("https://t.me/example_channel", main.nextLink())
        compose.onNodeWithText("Политика конфиденциальности").performScrollTo().performClick()
        assertEquals("https://app.vpn-portal.example", main.nextLink())

        compose.onNodeWithText("Лицензии открытого ПО").performScrollTo().performClick()
        compose.waitUntilText("sing-box (through libbox)", substring = true)
        compose.onNodeWithText("Исходный код открытых компонентов версии 0.2.0", substring = true).assertExists()
        main.back()

        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        compose.onNodeWithText("Отмена").performClick()
        assertTrue(repository.sessionState() is ru.peltalin.vpn.model.SessionState.Active)
        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        // The first Выйти only opens a confirmation, and Отмена must leave the session Active;
        // with the dialog open two nodes read Выйти, and the test takes the second match as the
        // dialog's confirm button.
        compose.onAllNodesWithText("Выйти")[1].performClick()
        compose.waitUntilText("Устройство не активировано", timeoutMillis = 30_000)
    }

    @Test
    fun settingsSaveTheRoutingModeForTheNextConnect() {
        openHome()
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitUntilText("По правилам")
        compose.onNodeWithText("Весь трафик").performClick()
        // Saving is not instant, so the test waits for GLOBAL before checking the provider that
        // the next connect reads.
        compose.waitByFrames { repository.routingMode() == RoutingMode.GLOBAL }
        assertEquals(RoutingMode.GLOBAL, TunnelProfileSource.routingModeProvider!!())
        // A new process reads the saved choice.
        dropRepository()
        assertEquals(RoutingMode.GLOBAL, ActivationRepository.getInstance(host.app).routingMode())
    }

    @Test
    fun homeShowsMaintenanceAndTheUpdateLink() {
        // Set before openHome, so the first /app-config answer already carries these keys; the map
        // sum keeps the file's other keys and replaces any of the same name.
        host.api.appConfig = JsonObject(host.api.appConfig + mapOf(
            "recommended_app_version" to JsonPrimitive(3),
            "maintenance_message" to JsonPrimitive("Плановые работы до 12:00"),
        ))
        val main = openHome()
        compose.waitUntilText("Плановые работы до 12:00")
        compose.onNodeWithText("Доступна новая версия — обновить").performClick()
        assertEquals(PeltalinLinks.DOWNLOAD_PAGE_URL, main.nextLink())
    }
}
