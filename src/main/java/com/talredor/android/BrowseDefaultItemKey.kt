/*
 * Supplies a content-type function that ignores its item and always returns null.
 */
package com.talredor.android

@Suppress("UNUSED_PARAMETER")
private fun defaultItemContentType(item: Any?): Any? = null
