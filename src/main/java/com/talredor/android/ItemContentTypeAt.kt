/*
 * Function object mapping a list index to that item's content type.
 */
package com.talredor.android

private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
