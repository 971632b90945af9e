/*
 * Pairs each transport profile with its wire string; fromWireName returns null for any value that
 * matches no entry exactly.
 */
package ru.peltalin.vpn.model

/**
 * Транспорт-профили VLESS+Reality.
 */
enum class TransportProfile(val wireName: String) {
    VLESS_REALITY_RAW_VISION("vless-reality-raw-vision"),
    VLESS_REALITY_RAW("vless-reality-raw"),
    ;

    companion object {
        fun fromWireName(value: String): TransportProfile? =
            entries.firstOrNull { it.wireName == value }
    }
}
