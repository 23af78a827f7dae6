package com.talredor.android

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Unlike ItemKeyAt, the result may be null.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
