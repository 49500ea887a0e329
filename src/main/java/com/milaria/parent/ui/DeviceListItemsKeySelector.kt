/*
 * Turns an item-based key function into an index-based one, returning key(items[index]).
 */
package com.milaria.parent.ui

internal class DeviceListItemsKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
