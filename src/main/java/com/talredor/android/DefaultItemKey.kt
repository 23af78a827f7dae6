package com.talredor.android

// Gives no value for any item.
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Stateless, so this one shared instance serves every list.
     */
    override fun invoke(o: Any?): Nothing? = null
}
