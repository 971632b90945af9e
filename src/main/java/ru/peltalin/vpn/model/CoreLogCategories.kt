package ru.peltalin.vpn.model

/**
 * Maps core log lines to stable short category ids so a diagnostics
 * report can show which error/warning categories appeared without
 * exposing raw core logs.
 */
object CoreLogCategories {
    /**
     * Needles match case-insensitively and in list order, which fixes the order of ids from
     * categorize. Broad needles such as "dns", "handshake" and "ERROR" match many lines, so they
     * stay last. Several needles share one id.
     */
    private val RULES: List<Pair<String, String>> = listOf(
        // Fatal failures.
        "panic" to "panic",
        "FATAL" to "fatal",
        // Credential rejection.
        "invalid user" to "auth-rejected",
        "authentication failed" to "auth-rejected",
        // Missing network interface.
        "no default interface" to "no-interface",
        "missing default interface" to "no-interface",
        "no such network interface" to "no-interface",
        // Protocol-level rejection.
        "rejected" to "rejected",
        "REALITY" to "reality",
        // Routing.
        "failed to find an available destination" to "no-destination",
        // Timeouts / unreachability.
        "context deadline exceeded" to "timeout",
        "i/o timeout" to "timeout",
        "connection refused" to "refused",
        "connection reset" to "reset",
        "network is unreachable" to "unreachable",
        "host is unreachable" to "unreachable",
        // Permission.
        "permission denied" to "permission-denied",
        "operation not permitted" to "permission-denied",
        "unexpected EOF" to "eof",
        // Inbound/outbound stage.
        "failed to process outbound traffic" to "outbound-failed",
        "outbound connection failed" to "outbound-failed",
        "failed to read" to "read-failed",
        "failed to write" to "write-failed",
        "connection ends" to "connection-ended",
        "handshake" to "handshake",
        // Protocol / tag hints.
        "proxy/vless" to "vless",
        "outbound/vless" to "vless",
        "proxy/tun" to "tun-inbound",
        "inbound/tun" to "tun-inbound",
        "sniffed" to "sniff",
        "dns" to "dns",
        "ERROR" to "error"
    )

    /**
     * A set, because several needles map to the same id.
     */
    private val allCategories: Set<String> = RULES.map { it.second }.toSet()

    /**
     * Lines carrying one of these markers are failures/warnings; the
     * highlight pass prefers those over other category-matched lines.
     */
    private val SEVERITY_MARKERS: List<String> = listOf(
        "[Warning]", "[Error]", "panic", "FATAL", "ERROR", "WARN",
        "failed", "rejected", "invalid", "refused"
    )

    /** Category ids matched anywhere in [text], in stable first-seen order. */
    fun categorize(text: String): List<String> =
        RULES.filter { (needle, _) -> text.contains(needle, ignoreCase = true) }
            .map { (_, category) -> category }
            .distinct()

    fun getAllCategories(): Set<String> = allCategories

    /**
     * Redacted highlight lines for the diagnostics report: lines matching a
     * category rule, preferring those with a severity marker. Each line is
     * redacted and trimmed, blank lines are dropped, long lines are cut to
     * [maxLineLength], duplicates removed, and the last [limit] are kept.
     */
    fun redactedHighlights(text: String, limit: Int = 3, maxLineLength: Int = 160): List<String> {
        // A line qualifies if any needle appears anywhere in it, so any line containing "dns"
        // counts.
        val matched = text.lineSequence()
            .filter { line -> RULES.any { (needle, _) -> line.contains(needle, ignoreCase = true) } }
            .toList()
        // Markers also ignore case, so "ERROR" matches "[Error]" as well.
        val severity = matched.filter { line ->
            SEVERITY_MARKERS.any { marker -> line.contains(marker, ignoreCase = true) }
        }
        // Prefer severity lines; fall back to all category-matched lines only
        // when the log carries no severity marker at all.
        val chosen = if (severity.isNotEmpty()) severity else matched
        // Deduplication runs after redaction and truncation, so it compares the final output text.
        // takeLast keeps the latest lines; a limit of 0 yields an empty list, and a negative limit
        // throws.
        return chosen
            .map { Redaction.redact(it).trim() }
            .filter { it.isNotEmpty() }
            .map { line ->
                if (line.length > maxLineLength) line.take(maxLineLength) + "\u2026" else line
            }
            .distinct()
            .takeLast(limit)
    }
}
