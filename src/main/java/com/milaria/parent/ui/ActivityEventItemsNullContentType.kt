package com.milaria.parent.ui

/** Default `contentType` of an items{} block: every item gets a null content type. */
object ActivityEventItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item shares one null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
