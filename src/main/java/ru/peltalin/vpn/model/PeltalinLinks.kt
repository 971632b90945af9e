package ru.peltalin.vpn.model

/**
 * External destinations surfaced inside the client.
 */
object PeltalinLinks {
    /** Telegram channel for users. */
    const val CHANNEL_URL = "https://t.me/sample_channel"

    /** Telegram bot for managing the subscription. */
    const val BOT_URL = "https://t.me/sample_service_bot"

    /** Android APK download / landing page. */
    const val DOWNLOAD_PAGE_URL = "https://download.example"

    /** Support account on Telegram. */
    const val SUPPORT_URL = "https://t.me/sample_support"
}
