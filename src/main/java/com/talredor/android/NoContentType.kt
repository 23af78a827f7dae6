/*
 * Content-type function that returns null for every item.
 */
package com.talredor.android

private object NoContentType : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Nothing? = null
}
