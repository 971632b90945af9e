package ru.peltalin.vpn.model

/**
 * Russian services routed DIRECT (outside the tunnel) in [RoutingMode.RULES]:
 * matched by domain suffix and by app package name.
 */
object RussianDirectRouting {
    /**
     * Suffix entries also cover their subdomains, e.g. "gov.ru" covers "nalog.gov.ru". Each list
     * goes into a DIRECT route rule of its own in SingBoxConfigFactory.
     */
    val domainSuffixes: List<String> = listOf(
        "sberbank.ru", "sber.ru", "online.sberbank.ru", "tinkoff.ru", "tbank.ru",
        "vtb.ru", "alfabank.ru", "gazprombank.ru", "raiffeisen.ru", "open.ru",
        "psbank.ru", "rshb.ru", "mkb.ru", "sovcombank.ru",
        "yandex.ru", "ya.ru", "2gis.ru", "2gis.com",
        "gosuslugi.ru", "mos.ru", "nalog.gov.ru", "gov.ru",
        "vk.com", "vk.ru", "ok.ru",
        "wildberries.ru", "ozon.ru", "avito.ru", "mail.ru", "rzd.ru", "aeroflot.ru"
    )

    val packageNames: List<String> = listOf(
        "ru.sberbankmobile", "com.idamob.tinkoff.android", "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android", "ru.yandex.yandexmaps", "ru.yandex.searchplugin",
        "ru.yandex.taxi", "ru.dublgis.dgismobile", "ru.rt.gosuslugi",
        "com.vkontakte.android", "ru.ok.android", "ru.wildberries.ru",
        "ru.ozon.app.android", "com.avito.android"
    )
}
