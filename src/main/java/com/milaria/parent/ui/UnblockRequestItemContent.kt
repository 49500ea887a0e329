/*
 * Draws one pending unlock request. The index picks the request from the list fixed at
 * construction, and RequestCard gets three callbacks that all resolve that request through the
 * view model with different arguments. The card decides which callback runs and where the minutes
 * for a limited allow come from. This class only turns each choice into one resolveRequest call.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.milaria.parent.data.UnblockRequest

/** The body of one row of the pending request list, called with the row's index in the (LazyItemScope, Int) shape. */
class UnblockRequestItemContent(
    private val items: List<UnblockRequest>,
    private val vm: DeviceDetailViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                        // An index outside items throws here, before any card is drawn.
                        val request = items[index]
                        // Each callback captures this row's request, so approving or denying
                        // always targets the request shown.
                        // Allow is a permanent unlock ("unlimited"); allow with a limit writes a
                        // "limited" rule with the daily minutes; reject writes no rule.
                        RequestCard(
                            req = request,
                            onAllow = { vm.resolveRequest(request, approve = true, mode = "unlimited") },
                            onAllowWithLimit = { minutes -> vm.resolveRequest(request, approve = true, mode = "limited", dailyMinutes = minutes) },
                            onReject = { vm.resolveRequest(request, approve = false) }
                        )
    }
}
