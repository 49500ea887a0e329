package com.milaria.parent.ui

/* Returns null for every item. */
internal object DeviceListItemsNullContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type permits no value but null.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
