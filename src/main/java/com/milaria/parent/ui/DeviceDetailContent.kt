/*
 * Renders the body of the device detail screen from state objects the caller owns and passes in by
 * reference. invoke picks one of three views: a spinner while the detail is null, a notice when
 * the device status is "pending", or a LazyColumn. The list shows pending unblock requests, device
 * actions and recent activity, then the app inventory filtered by the selected mode tab and the
 * search query. Tab, query and dialog flags are handed to the helpers as MutableState, so the
 * caller sees whatever they write.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milaria.parent.data.ActivityEvent
import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.InstalledAppInfo
import com.milaria.parent.data.UnblockRequest

/**
 * 기기 상세 화면의 본문 구성 (로딩 표시, 미페어링 안내, LazyColumn).
 * 상태는 호출자의 것을 참조로 받아 그대로 사용 — 별도 상태를 만들지 않는다.
 */
internal class DeviceDetailContent(
    private val vm: DeviceDetailViewModel,
    private val detailState: State<DeviceDetail?>,
    private val requestsState: State<List<UnblockRequest>>,
    private val eventsState: State<List<ActivityEvent>>,
    private val usageState: State<Map<String, Int>>,
    private val tabState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val showResetState: MutableState<Boolean>,
    private val showPasswordState: MutableState<Boolean>,
    private val showReissueState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // A null detail is drawn as a loading spinner, and the early return keeps the rest of the
        // body from running with no data.
        val detail = detailState.value
        if (detail == null) {
            Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                CircularProgressIndicator()
            }
            return
        }
        // 미페어링 기기 — 안내만 표시.
        if (detail.status == "pending") {
            // Only the exact status string "pending" shows this notice; any other status falls
            // through to the full list.
            Box(Modifier.fillMaxSize().padding(pad).padding(24.dp), Alignment.Center) {
                Text(
                    "아직 아이 기기가 연결되지 않았어요.\n아이 휴대폰에 MilaRia 앱을 설치하고 페어링 코드를 입력하면\n여기에 설치된 앱 목록이 나타납니다."
                )
            }
            return
        }

        // Item keys carry a section prefix (req_, ev_, app_) so ids from different lists cannot
        // clash, since LazyColumn keys must be unique across the whole list.
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // ── 대기 중 잠금 해제 요청 ──
            if (requestsState.value.isNotEmpty()) {
                item { pendingRequestsHeader(requestsState) }
                items(
                    requestsState.value,
                    key = { "req_${it.id}" },
                    itemContent = unblockRequestItem(requestsState, vm)
                )
            }

            // ── 기기 정보 + 연결 ──
            item { deviceActions(detail, showPasswordState, showReissueState) }

            // ── 최근 앱·웹 활동 ──
            if (eventsState.value.isNotEmpty()) {
                item { activityHeader() }
                items(eventsState.value, key = { "ev_${it.id}" }, itemContent = activityEventItem(eventsState))
            }

            // inventory를 한 번만 집계해 탭 배지 카운트 계산.
            fun modeOf(pkg: String): String = detail.rules[pkg]?.mode ?: "block"
            // Apps with no rule count as block through modeOf. For example, three apps with one
            // ruled limited and two without rules give limited 1, block 2 and unlimited 0, while
            // all is 3; a mode outside these three counts only toward all.
            val counts = detail.inventory.groupingBy { modeOf(it.pkg) }.eachCount()
            val limitedCount = counts["limited"] ?: 0
            val blockCount = counts["block"] ?: 0
            val unlimitedCount = counts["unlimited"] ?: 0
            // The all badge uses the inventory size, not the sum of the three mode counts.
            val tabCounts = mapOf(
                "limited" to limitedCount, "block" to blockCount,
                "unlimited" to unlimitedCount, "all" to detail.inventory.size
            )
            // 탭 + 검색 필터 적용
            val byTab = detail.inventory.filter { tabState.value == "all" || modeOf(it.pkg) == tabState.value }
            // Apps with a pending unblock request sort first, then by label ignoring case, as the
            // inventory is ordered. requestsState holds only pending requests.
            val filtered = byTab
                .filter { queryState.value.isBlank() || it.label.contains(queryState.value, ignoreCase = true) }
                // 정렬: 요청 있음 먼저 → 가나다
                .sortedWith(
                    ThenByLabelComparator(compareByDescending<InstalledAppInfo> { requestsState.value.any { r -> r.pkg == it.pkg } })
                )

            // ── 앱 목록 + 모드 조작 ──
            item {
                appFilterHeader(showResetState, queryState, tabState, tabCounts)
            }

            // The tab filter runs before the query filter. When nothing survives both, this
            // message is shown and the items call below adds no rows.
            if (filtered.isEmpty()) {
                item { noAppsMessage(queryState) }
            }
            // appItem receives the filtered and sorted list rather than the whole inventory, along
            // with detail for the per-app rules.
            items(
                filtered,
                key = { "app_${it.pkg}" },
                itemContent = appItem(filtered, detail, vm, usageState)
            )
        }
    }
}
