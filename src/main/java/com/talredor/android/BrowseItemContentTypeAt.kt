/*
 * Applies the passed function to items[i]; an out-of-range index throws.
 */
package com.talredor.android

private fun itemContentTypeAt(ct: (Any?) -> Any?, items: List<Any?>, i: Int): Any? =
    ct(items[i])
