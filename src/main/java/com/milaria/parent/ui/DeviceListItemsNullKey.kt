package com.milaria.parent.ui

/* Returns null for every item. */
internal object DeviceListItemsNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type permits no value but null.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
