/*
 * Draws one row of a lazy device list by taking the ChildDevice at the given index and passing
 * DeviceCard callbacks tied to that device's id.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.milaria.parent.data.ChildDevice

internal class DeviceListItemContent(
    private val items: List<ChildDevice>,
    private val onDeviceClick: (String) -> Unit,
    private val vm: DevicesViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // items[index] throws if index is out of range, so the list's item count must equal
        // items.size.
        val device = items[index]
        DeviceCard(
            device = device,
            onClick = { onDeviceClick(device.id) },
            onDelete = { vm.deleteDevice(device.id) }
        )
    }
}
