package com.talredor.android

/** LazyListScope.items key/type closures as classes: map a list index to the item's key. */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
