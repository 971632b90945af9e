package ru.peltalin.vpn.model

import java.net.URI

/**
 * Reads the code from an activation link: `peltalin://activate?code=SR9J-KZVT-K3TV` or
 * `peltalin://activate/SR9J-KZVT-K3TV`.
 */
object ActivationLinkParser {
    private const val SCHEME = "peltalin"
    private const val HOST = "activate"

    /** The normalised code, or null when the link is not an activation link or has no full code. */
    fun parseActivationCode(link: String): String? {
        val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return null
        if (!SCHEME.equals(uri.scheme, ignoreCase = true) || !HOST.equals(uri.host, ignoreCase = true)) {
            return null
        }
        val fromQuery = uri.rawQuery?.split('&')
            ?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it.size == 2 && it[0] == "code" }
            ?.let { java.net.URLDecoder.decode(it[1], "UTF-8") }
        val raw = fromQuery ?: uri.path?.trim('/')?.takeIf { it.isNotEmpty() } ?: return null
        val code = ActivationCodeFormat.normalize(raw)
        return code.takeIf { ActivationCodeFormat.isComplete(it) }
    }
}
