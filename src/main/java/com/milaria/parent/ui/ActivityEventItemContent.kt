/*
 * Renders one recent-activity row: the index picks the event from the list fixed at construction,
 * and ActivityRow draws it; an index outside that list throws.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.milaria.parent.data.ActivityEvent

/** The body of one row of the recent activity list, called with the row's index in the (LazyItemScope, Int) shape. */
class ActivityEventItemContent(
    private val items: List<ActivityEvent>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        ActivityRow(items[index])
    }
}
