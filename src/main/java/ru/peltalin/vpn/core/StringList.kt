package ru.peltalin.vpn.core

import io.nekohasekai.libbox.StringIterator

/** Hands a list to libbox as its string iterator. */
class StringList(list: List<String>) : StringIterator {
    private val items = list.iterator()
    override fun hasNext(): Boolean = items.hasNext()
    override fun next(): String = items.next()
}
