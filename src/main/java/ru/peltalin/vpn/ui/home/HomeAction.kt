/*
 * Actions, each flagged as primary or not.
 */
package ru.peltalin.vpn.ui.home

enum class HomeAction(val isPrimary: Boolean) {
    Connect(true),
    Disconnect(false),
    EnterCode(true),
    OpenBot(true),
    Retry(true),
    Busy(false),
}
