package com.talredor.android

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * it must index items; out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
