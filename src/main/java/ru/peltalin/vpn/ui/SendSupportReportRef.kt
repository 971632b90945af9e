package ru.peltalin.vpn.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import ru.peltalin.vpn.model.ConnectionValidation

/** Bound reference to MainActivity.sendSupportReport. */
internal class SendSupportReportRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "sendSupportReport", "sendSupportReport(Lru/peltalin/vpn/model/ConnectionValidation;)V", 0),
    Function1<ConnectionValidation, Unit> {
    /**
     * The receiver must be a MainActivity; a null receiver or any other type makes invoke throw
     * instead of sending the report.
     */
    override fun invoke(p1: ConnectionValidation) { (receiver as MainActivity).sendSupportReport(p1) }
}
