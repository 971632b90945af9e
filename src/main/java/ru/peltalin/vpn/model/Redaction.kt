package ru.peltalin.vpn.model

/**
 * Masks what could identify a user or a node in log lines and error texts: UUIDs, IP addresses,
 * e-mail addresses and long key-like tokens. Everything else is kept, so category needles still
 * read.
 */
object Redaction {
    private val RULES: List<Pair<Regex, String>> = listOf(
        Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}") to "<uuid>",
        Regex("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+") to "<email>",
        Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?\\b") to "<ip>",
        Regex("[A-Za-z0-9+/_=-]{24,}") to "<secret>",
    )

    /** Colon groups are an IPv6 address only with "::" or four colons, so times stay. */
    private val IPV6 = Regex("[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7}")

    fun redact(text: String): String =
        RULES.fold(text) { acc, (pattern, mask) -> pattern.replace(acc, mask) }
            .let { masked ->
                IPV6.replace(masked) { m ->
                    if ("::" in m.value || m.value.count { it == ':' } >= 4) "<ip6>" else m.value
                }
            }
}
