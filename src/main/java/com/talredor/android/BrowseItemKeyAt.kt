/*
 * Returns the key function's result for items[i]; out-of-range indices throw.
 */
package com.talredor.android

private fun itemKeyAt(key: (Any?) -> Any, items: List<Any?>, i: Int): Any =
    key(items[i])
