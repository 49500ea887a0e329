package com.milaria.parent.ui

/** Named adapter from a lifted items(contentType = { item -> ... }) lambda to the (Int) shape Compose expects. */
class AppItemsContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Whatever contentType returns for the item at index; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
