/*
 * Turns an item-based contentType function into an index-based one by passing it items[index].
 */
package com.milaria.parent.ui

internal class DeviceListItemsContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
