package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.milaria.parent.data.ActivityEvent

/** Named adapter from a lifted items{ event -> } lambda to the (LazyItemScope, Int) shape Compose expects. */
class InlinedItemsActivityRow8(
    private val items: List<Any?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the list holds anything other than ActivityEvent.
        val event = items[index] as ActivityEvent
        ActivityRow(event)
    }
}
