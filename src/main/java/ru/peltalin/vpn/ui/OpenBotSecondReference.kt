package ru.peltalin.vpn.ui

/**
 * Same binding as the first reference; a non-MainActivity receiver throws ClassCastException.
 */
private class OpenBotSecondReference(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        MainActivity::class.java,
        "openBot",
        "openBot()V",
        0
    ),
    kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (this.receiver as MainActivity).openBot()
    }
}
