package ru.peltalin.vpn.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to MainActivity.openBot. */
internal class OpenBotAltRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "openBot", "openBot()V", 0),
    Function0<Unit> {
    /**
     * Same target as OpenBotRef; a null or non-MainActivity receiver throws here.
     */
    override fun invoke() { (receiver as MainActivity).openBot() }
}
