/*
 * Small composables for the device detail screen: fixed titles and dialog labels, the body of an
 * app rule card, the list headers, and builders that turn each list's item lambda into a call on
 * the index-based item classes. One modeLabels map drives both the rule chips and the filter tabs,
 * so its order (limited, block, unlimited) is the order of both on screen. Headers and action
 * cards never open dialogs themselves. They only set the MutableState flags and query text they
 * are given, and the owner of those states reacts to them.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milaria.parent.data.ActivityEvent
import com.milaria.parent.data.AppRuleInfo
import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.InstalledAppInfo
import com.milaria.parent.data.UnblockRequest

/** 기기 상세 화면의 작은 조각들: 제목, 대화상자 문구, 앱 행 본문, 목록 머리글과 항목. */

/** 규칙 모드별 표시 이름 (탭과 앱 행이 함께 쓴다). */
private val modeLabels = mapOf("limited" to "제한", "block" to "차단", "unlimited" to "무제한")

/**
 * A null detail, as before the device has loaded, gives an empty title through orEmpty().
 */
@Composable internal fun DeviceDetailTitle(detail: DeviceDetail?) { Text(detail?.childName.orEmpty()) }
/**
 * The tests find this icon by its "뒤로" content description, so renaming it breaks them.
 */
@Composable internal fun BackNavigationIcon() { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로") }

/**
 * These labels are plain fixed texts, and the tests find buttons and fields by them (for example
 * "재발급", "설정", "비밀번호 (4자 이상)"), so changing a word means changing the tests too.
 */
@Composable internal fun ReissueTitle() { Text("페어링 코드 재발급") }
@Composable internal fun ReissueText() { Text("지금 연결이 끊기고, 아이 기기에 새 코드를 다시 입력해야 해요.") }
@Composable internal fun ReissueConfirmLabel() { Text("재발급") }
@Composable internal fun CancelLabel() { Text("취소") }
@Composable internal fun PairingCodeTitle() { Text("페어링 코드") }
@Composable internal fun CloseLabel() { Text("닫기") }
@Composable internal fun ResetTitle() { Text("규칙 초기화") }
@Composable internal fun ResetText() { Text("이 기기의 앱 규칙을 모두 지워요. 모든 앱이 다시 차단됩니다.") }
@Composable internal fun ResetConfirmLabel() { Text("초기화") }
@Composable internal fun ErrorTitle() { Text("오류") }
@Composable internal fun OkLabel() { Text("확인") }
@Composable internal fun MinutesTitle() { Text("사용 시간 제한") }
/**
 * Appends the unit to the number, so 30 shows as "30분".
 */
@Composable internal fun MinuteChipLabel(minutes: Int) { Text("${minutes}분") }
@Composable internal fun DailyMinutesLabel() { Text("하루") }
@Composable internal fun MonthlyMinutesLabel() { Text("한 달") }
@Composable internal fun SaveLabel() { Text("저장") }
@Composable internal fun AllowLabel() { Text("허용") }
@Composable internal fun LimitLabel() { Text("시간 제한") }
@Composable internal fun RejectLabel() { Text("거절") }
@Composable internal fun PasswordTitle() { Text("잠금 해제 비밀번호") }
@Composable internal fun PasswordLabel() { Text("비밀번호 (4자 이상)") }
@Composable internal fun ConfirmLabel() { Text("설정") }

/** AppRuleRow 카드의 본문. usedMinutes는 오늘 사용한 분이다. */
@Composable
internal fun AppRuleRowContent(
    mode: String, usedMinutes: Int, info: InstalledAppInfo, favorite: Boolean, onFavorite: () -> Unit,
    rule: AppRuleInfo?, onSave: (String, Int?, Int?) -> Unit, onShowLimit: () -> Unit,
) {
    // Two parts: the app's name, usage and current rule with a favorite toggle on one line, then
    // one chip per mode below.
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(info.label, fontWeight = FontWeight.SemiBold)
                Text("오늘 ${usedMinutes}분 사용", style = MaterialTheme.typography.bodySmall)
                // Limits are shown only for a limited rule; other modes store none.
                val limits = if (mode == "limited") listOfNotNull(rule?.dailyMinutes?.let { "하루 ${it}분" }, rule?.monthlyMinutes?.let { "한 달 ${it}분" }) else emptyList()
                // The summary joins the current mode and any limits with " · ". A limited rule
                // with 25 daily and 600 monthly minutes gives "현재: 제한 · 하루 25분 · 한 달 600분". A mode
                // missing from modeLabels is shown as its raw string.
                Text((listOf("현재: ${modeLabels[mode] ?: mode}") + limits).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
            // The new checked value is ignored and onFavorite is called with no argument, so the
            // caller alone decides the new state; AppItemContent sends the negation of current
            // membership.
            IconToggleButton(checked = favorite, onCheckedChange = { onFavorite() }) {
                Icon(if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = "즐겨찾기")
            }
        }
        // Block and unlimited save at once; limited asks for the minutes first.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow modeLabels order, and the one equal to mode is selected. Tapping the
            // limited chip always calls onShowLimit, even when the rule is already limited, which
            // is how existing minutes get edited again.
            modeLabels.forEach { (m, label) ->
                FilterChip(selected = mode == m, onClick = { if (m == "limited") onShowLimit() else onSave(m, null, null) }, label = { Text(label) })
            }
        }
    }
}

/**
 * Reading requestsState.value here redraws the count as requests arrive or leave; three pending
 * requests read "잠금 해제 요청 3건".
 */
@Composable
internal fun pendingRequestsHeader(requestsState: State<List<UnblockRequest>>) {
    Text("잠금 해제 요청 ${requestsState.value.size}건", style = MaterialTheme.typography.titleMedium)
}

/**
 * Both labels follow detail.hasUnlockPassword, so the same button reads "비밀번호 설정" or "비밀번호 변경".
 * The buttons only set their flag to true.
 */
@Composable
internal fun deviceActions(detail: DeviceDetail, showPasswordState: MutableState<Boolean>, showReissueState: MutableState<Boolean>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(detail.childName, style = MaterialTheme.typography.titleMedium)
            Text(if (detail.hasUnlockPassword) "잠금 해제 비밀번호가 설정되어 있어요" else "잠금 해제 비밀번호가 없어요")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { showPasswordState.value = true }) { Text(if (detail.hasUnlockPassword) "비밀번호 변경" else "비밀번호 설정") }
                OutlinedButton(onClick = { showReissueState.value = true }) { Text("코드 재발급") }
            }
        }
    }
}

@Composable
internal fun activityHeader() { Text("최근 활동", style = MaterialTheme.typography.titleMedium) }

/**
 * tabCounts is keyed by the same strings as the tabs ("limited", "block", "unlimited", "all"); a
 * key with no entry shows 0.
 */
@Composable
internal fun appFilterHeader(
    showResetState: MutableState<Boolean>, queryState: MutableState<String>,
    tabState: MutableState<String>, tabCounts: Map<String, Int>,
) {
    // Adding a pair to a mapOf map keeps insertion order, so "all" is the last tab at index 3,
    // after the three mode tabs.
    val tabs = modeLabels + ("all" to "전체")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("앱", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = { showResetState.value = true }) { Text("규칙 모두 초기화") }
        }
        OutlinedTextField(
            value = queryState.value, onValueChange = { queryState.value = it },
            label = { Text("앱 검색") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // The selected index is the position of the current tab key among the keys. For example,
        // "block" gives 1.
        TabRow(selectedTabIndex = tabs.keys.indexOf(tabState.value)) {
            tabs.forEach { (tab, label) ->
                Tab(selected = tabState.value == tab, onClick = { tabState.value = tab }, text = { Text("$label ${tabCounts[tab] ?: 0}") })
            }
        }
    }
}

@Composable
internal fun noAppsMessage(queryState: MutableState<String>) {
    // A blank query, spaces included, shows the empty-tab message; otherwise the query is quoted
    // back to the user.
    Text(if (queryState.value.isBlank()) "이 탭에 앱이 없어요" else "‘${queryState.value}’에 맞는 앱이 없어요")
}

// The item bodies stand in the *ItemContent classes; these call them with the item's index.
// Each list is read once, when items() is given it, so an item's index is always found.
internal fun unblockRequestItem(requestsState: State<List<UnblockRequest>>, vm: DeviceDetailViewModel): @Composable LazyItemScope.(UnblockRequest) -> Unit {
    // The snapshot is taken when this builder runs, not when a row composes, so every row of one
    // items() call sees the same list.
    val requests = requestsState.value
    // indexOf finds the request by equality, and the index is then handed to
    // UnblockRequestItemContent, which looks the same request up again.
    return { req -> UnblockRequestItemContent(requests, vm).invoke(this, requests.indexOf(req)) }
}

/**
 * Same shape as unblockRequestItem, for the activity list with ActivityEventItemContent.
 */
internal fun activityEventItem(eventsState: State<List<ActivityEvent>>): @Composable LazyItemScope.(ActivityEvent) -> Unit {
    val events = eventsState.value
    return { event -> ActivityEventItemContent(events).invoke(this, events.indexOf(event)) }
}

/**
 * Unlike the two builders above, no State is read here: the caller's filtered list is used as it
 * is, and a new AppItemContent is made for each row it draws.
 */
internal fun appItem(filtered: List<InstalledAppInfo>, detail: DeviceDetail, vm: DeviceDetailViewModel, usageState: State<Map<String, Int>>): @Composable LazyItemScope.(InstalledAppInfo) -> Unit =
    { app -> AppItemContent(filtered, detail, vm, usageState).invoke(this, filtered.indexOf(app)) }
