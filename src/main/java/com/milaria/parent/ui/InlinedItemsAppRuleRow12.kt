package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.InstalledAppInfo

/** Named adapter from a lifted items{ item -> } lambda to the (LazyItemScope, Int) shape Compose expects. */
class InlinedItemsAppRuleRow12(
    private val items: List<Any?>,
    private val detail: DeviceDetail,
    private val vm: DeviceDetailViewModel,
    private val usageDelegate: State<Map<String, Int>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                        // The cast throws if an item is not an InstalledAppInfo.
                        val app = items[index] as InstalledAppInfo
                        // Null when detail.rules has no entry for this package.
                        val rule = detail.rules[app.pkg]
                        // Packages with no usage entry show 0 used.
                        val used = usageDelegate.value[app.pkg] ?: 0
                        // onClick sends the negation of the current membership, so each tap
                        // flips the favorite state. Today's usage travels in the index place.
                        AppRuleRow(
                            info = app,
                            rule = rule,
                            index = used,
                            selected = detail.favorites.contains(app.pkg),
                            onClick = { vm.setFavorite(app.pkg, !detail.favorites.contains(app.pkg)) },
                            onSave = { mode, daily, monthly -> vm.setRule(app.pkg, mode, daily, monthly) }
                        )
    }
}
