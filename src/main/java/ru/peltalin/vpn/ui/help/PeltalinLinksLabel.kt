package ru.peltalin.vpn.ui.help

/** Display labels for the support and channel links. */
internal object PeltalinLinksLabel {
    /**
     * Compile-time constants, so their values are inlined wherever referenced.
     */
    const val SUPPORT = "@example_support"
    const val CHANNEL = "@example_channel"
}
