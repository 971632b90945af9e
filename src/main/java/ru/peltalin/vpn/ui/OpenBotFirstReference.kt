package ru.peltalin.vpn.ui

/**
 * Zero-argument callable bound to a MainActivity; invoke runs that receiver's openBot().
 */
private class OpenBotFirstReference(receiver: Any) :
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
