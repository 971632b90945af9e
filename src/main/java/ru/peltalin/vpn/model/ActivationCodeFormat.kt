package ru.peltalin.vpn.model

/**
 * Activation codes look like `SR9J-KZVT-K3TV`: three groups of four letters or digits.
 */
object ActivationCodeFormat {
    private const val GROUP = 4
    private const val LENGTH = 12
    private val COMPLETE = Regex("^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$")

    /**
     * Upper-cases, drops everything but Latin letters and digits, caps at twelve and groups by
     * four. A dash stands only between groups, never at the end, so backspace over a dash still
     * deletes it.
     */
    fun normalize(raw: String): String =
        raw.uppercase()
            .filter { it in 'A'..'Z' || it in '0'..'9' }
            .take(LENGTH)
            .chunked(GROUP)
            .joinToString("-")

    fun isComplete(normalized: String): Boolean = COMPLETE.matches(normalized)

    /** The form sent to the server: the twelve characters without dashes. */
    fun canonical(normalized: String): String = normalized.replace("-", "")
}
