package ru.peltalin.vpn.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference; invoke throws ClassCastException unless receiver is a MainActivity.
 */
internal class OnDisconnectRequestedReference(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "onDisconnectRequested", "onDisconnectRequested()V", 0), (() -> Unit) {
    override fun invoke() {
        (this.receiver as MainActivity).onDisconnectRequested()
    }
}
