package com.milaria.parent.ui

/** Named adapter from a lifted items(key = { item -> ... }) lambda to the (Int) shape Compose expects. */
class UnblockRequestItemsKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Whatever key returns for the item at index; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
