package ru.peltalin.vpn.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to MainActivity.openBot. */
internal class OpenBotRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "openBot", "openBot()V", 0),
    Function0<Unit> {
    /**
     * Receiver must be a MainActivity; null or another type throws on invoke.
     */
    override fun invoke() { (receiver as MainActivity).openBot() }
}
