/*
 * Draws one row of the app list. The index picks an app from the list given at construction, and
 * the row gets that app's rule, today's minutes and favorite flag from the device detail and the
 * usage state. Edits go straight back to the view model: favorites through setFavorite and rule
 * changes through setRule, both keyed by the app's package name.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.InstalledAppInfo

/** The body of one row of the app list, called with the row's index in the (LazyItemScope, Int) shape. */
class AppItemContent(
    private val items: List<InstalledAppInfo>,
    private val detail: DeviceDetail,
    private val vm: DeviceDetailViewModel,
    private val usageState: State<Map<String, Int>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                        // usageState.value is read inside the composable, so a new usage map
                        // redraws the row; detail and items stay whatever was passed when this
                        // object was made.
                        val app = items[index]
                        // Null when detail.rules has no entry for this package.
                        val rule = detail.rules[app.pkg]
                        // Packages with no usage entry show 0 used.
                        val used = usageState.value[app.pkg] ?: 0
                        // onFavorite sends the negation of the current membership, so each tap
                        // flips the favorite state.
                        AppRuleRow(
                            info = app,
                            rule = rule,
                            usedMinutes = used,
                            favorite = detail.favorites.contains(app.pkg),
                            onFavorite = { vm.setFavorite(app.pkg, !detail.favorites.contains(app.pkg)) },
                            onSave = { mode, daily, monthly -> vm.setRule(app.pkg, mode, daily, monthly) }
                        )
    }
}
