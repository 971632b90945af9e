/*
 * Builds a plain-text support report in one pass over a StringBuilder. It writes fixed header
 * lines first, then optional sections, then a closing prompt. Each optional section appears only
 * when its argument is non-null or non-empty. The report time and each event time are shown as
 * wall-clock time in the system default zone. Booleans print as Russian yes/no words.
 */
package ru.peltalin.vpn.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Форматирует диагностический отчёт в человеческий текст для пользователя.
 */
object SupportReportFormatter {

    /**
     * Time of day only, with no date, so events from different days can show identical stamps;
     * epoch 1000 ms in a UTC zone prints 00:00:01.
     */
    private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

    fun format(
        appVersion: String,
        coreVersion: String,
        androidApiLevel: Int,
        deviceManufacturer: String,
        deviceModel: String,
        statusDescription: String,
        validation: ConnectionValidation?,
        events: List<DiagnosticEvent> = emptyList(),
        networkType: String? = null,
        privateDnsActive: Boolean? = null,
        latencySummary: String = "",
        errorSummary: String = "",
    ): String = buildString {
        appendLine("Peltalin — отчёт для поддержки")
        // Reads the clock at call time, so identical arguments still produce different text on
        // each call.
        appendLine("Время: ${formatInstant(System.currentTimeMillis())}")
        appendLine("Версия приложения: $appVersion")
        appendLine("Версия ядра: $coreVersion")
        appendLine("Android: API $androidApiLevel, $deviceManufacturer $deviceModel")
        appendLine("Статус: $statusDescription")
        // A null value omits the line entirely, whereas false still prints the no word.
        if (networkType != null) appendLine("Сеть: $networkType")
        if (privateDnsActive != null) appendLine("Private DNS: ${privateDnsActive.toCheckmark()}")
        if (validation != null) {
            appendLine("Диагностика соединения:")
            appendLine("  туннель: ${validation.tunAlive.toCheckmark()}")
            appendLine("  ядро: ${validation.coreAlive.toCheckmark()}")
            appendLine("  DNS: ${validation.dnsResolved.toCheckmark()}")
            appendLine("  HTTPS: ${validation.httpsProbeSucceeded.toCheckmark()}")
            // When the counters are not measurable, the moving flag is ignored and a fixed
            // explanatory phrase is printed instead.
            appendLine(
                "  трафик: " +
                    if (validation.trafficCountersMeasurable) {
                        validation.trafficCountersMoving.toCheckmark()
                    } else {
                        "не измеряется (ограничение Android)"
                    },
            )
        }
        // The empty-string defaults suppress these lines.
        if (latencySummary.isNotEmpty()) appendLine("Задержка ответа: $latencySummary")
        if (errorSummary.isNotEmpty()) appendLine("Ошибки за сессию: $errorSummary")
        if (events.isNotEmpty()) {
            // The header counts every event passed in; the list is printed in the given order,
            // without trimming or sorting.
            appendLine("История состояний (последние ${events.size}):")
            events.forEach { event ->
                appendLine("  ${formatInstant(event.epochMillis)} ${event.label}")
            }
        }
        // A blank line separates the diagnostics from the prompt the user writes under.
        appendLine()
        appendLine("Опишите проблему ниже:")
    }

    private fun Boolean.toCheckmark(): String = if (this) "да" else "нет"

    private fun formatInstant(epochMillis: Long): String =
        Instant.ofEpochMilli(epochMillis)
            .atZone(ZoneId.systemDefault())
            .format(TIME_FORMAT)
}
