/*
 * End-to-end tests run under Robolectric that drive MainActivity the way a parent would, by typing
 * into and clicking on visible text. Each test starts signed out, signs up a fresh random account,
 * and then writes the child's side straight into Firestore: pairing status, app inventory, rules,
 * usage, events and requests. Checks then look both at what the screen shows and at what the
 * stored documents hold. The helpers find nodes by exact text unless substring is asked for, so UI
 * wording and these tests must change together. start and stop bracket every test with a fresh
 * activity.
 */
package com.milaria.parent

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.milaria.parent.data.DeviceRepository
import com.milaria.parent.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One test a job of PROJECT.md, run from MainActivity as a parent uses it; the child's side writes through the store. */
@RunWith(RobolectricTestRunner::class)
// Tall enough to compose the whole detail list (at h2400dp Robolectric never idles on a dialog's text field).
@Config(qualifiers = "h1800dp")
class JobsTest {
    /**
     * An empty rule starts no activity itself; it attaches to the one that ActivityScenario
     * launches in start.
     */
    @get:Rule
    val ui = createEmptyComposeRule()
    private val db = FirebaseFirestore.getInstance()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        // Signing out before launch makes every test begin on the sign-in screen, whatever account
        // the previous test left signed in.
        FirebaseAuth.getInstance().signOut()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Clears the view models, so their store listeners end with the test. */
    @After
    fun stop() = scenario.close()

    /**
     * A field is found by its label text, so the label must be the only node with that exact text.
     */
    private fun type(label: String, text: String) = ui.onNodeWithText(label).performTextInput(text)
    private fun click(text: String) = ui.onNodeWithText(text).performClick()
    private fun shown(text: String) = ui.onNodeWithText(text).assertIsDisplayed()
    /**
     * gone passes when no node has the text; with substring set, any text containing it counts.
     */
    private fun gone(text: String, substring: Boolean = false) = ui.onAllNodesWithText(text, substring).assertCountEquals(0)
    /**
     * Reads the unmerged tree so that texts inside buttons, chips and dialogs each appear as their
     * own string, then flattens every node's text list into one list.
     */
    private fun texts() = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
    /**
     * Reads through a transaction, so the document is fetched from the backend rather than the
     * local cache; result takes the task's value directly.
     */
    private fun read(ref: DocumentReference) = db.runTransaction { it.get(ref) }.result
    private fun device(id: String) = db.collection("devices").document(id)
    /**
     * Walks policy, then apps, then the package. A package with no entry gives null, which is how
     * a rejected request is checked.
     */
    private fun rule(id: String, pkg: String) = ((read(device(id)).get("policy") as Map<*, *>)["apps"] as Map<*, *>)[pkg]

    /**
     * A random address makes a new account each run; the password "secret1" has 7 characters.
     * Waiting for the list title "아이 기기" proves the sign-up reached the device list.
     */
    private fun signUp(): String {
        val email = "${UUID.randomUUID()}@test.kr"
        type("이메일", email); type("비밀번호", "secret1"); click("회원가입")
        shown("아이 기기")
        return email
    }

    /**
     * Creates the device for the signed-in parent through the repository, without the add dialog;
     * runBlocking waits for the suspend call.
     */
    private fun newDevice(name: String) = runBlocking { DeviceRepository().createDeviceWithPairingCode(name) }.deviceId

    /** A device the child's app has paired, with its apps, today's usage, an event and a request for Tube. */
    private fun openPairedDevice(): String {
        val id = newDevice("민지")
        // Each label lowercased becomes the package, so "Tube" is "com.tube"; "maps" is lowercase
        // on purpose to test the case-insensitive order.
        val apps = listOf("Art", "Chat", "maps", "Tube", "Zoom").map { mapOf("pkg" to "com.${it.lowercase()}", "label" to it) }
        // merge keeps the fields the repository wrote, such as childName, while adding pairing
        // fields the child's app would set.
        device(id).set(mapOf("status" to "paired", "model" to "Galaxy A15", "childUid" to "kid", "inventory" to apps), SetOptions.merge())
        device(id).set(mapOf("policy" to mapOf("apps" to mapOf(
            "com.chat" to mapOf("mode" to "limited", "dailyMinutes" to 30), "com.maps" to mapOf("mode" to "unlimited")))), SetOptions.merge())
        // Usage is stored per day under the date formatted as yyyy-MM-dd in Locale.US, so this
        // document is today's.
        device(id).collection("usage").document(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
            .set(mapOf("apps" to mapOf("com.tube" to mapOf("minutes" to 42))))
        device(id).collection("events").document("e1").set(mapOf("type" to "unlock_fail", "message" to "비밀번호 틀림", "at" to 1_700_000_000_000L))
        device(id).collection("requests").document("r1").set(mapOf("pkg" to "com.tube", "label" to "Tube", "at" to 5L, "status" to "pending"))
        // Opens the detail by tapping the card, found by the child name.
        click("민지")
        return id
    }

    /**
     * Switches to the all tab first, so the search is not narrowed by the current mode tab.
     */
    private fun showAllApps(query: String) {
        click("전체 5")
        type("앱 검색", query)
    }

    @Test
    fun startShowsSignInThenTheListOfASignedInParent() {
        // ParentApp.firebaseReady must be true before anything else; this is asserted, not set.
        assertTrue(ParentApp.firebaseReady)
        shown("보호자 로그인")
        signUp()
        // Closing and relaunching the activity must land on the list, because the account stays
        // signed in.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        shown("아이 기기")
    }

    @Test
    fun signUpSignOutAndSignInShowOnlyThatParentsDevices() {
        click("로그인")
        // An empty login is refused with the validation message before any account exists.
        shown("이메일과 6자 이상 비밀번호를 입력하세요")
        val email = signUp()
        newDevice("하늘")
        shown("하늘")
        // Signs out through the list's "Sign out" action; the second new account must not see the
        // first one's device.
        click("Sign out")
        signUp()
        gone("하늘")
        click("Sign out")
        type("이메일", email); type("비밀번호", "secret1"); click("로그인")
        shown("하늘")
    }

    @Test
    fun deviceListFollowsTheStoreLive() {
        signUp()
        val id = newDevice("하늘")
        shown("연결 대기 중")
        // A store write alone, with no UI action, must update the card, including the model line
        // and the status label.
        device(id).set(mapOf("status" to "paired", "model" to "Pixel 8"), SetOptions.merge())
        shown("Pixel 8"); shown("연결됨"); gone("연결 대기 중")
    }

    @Test
    fun addingADeviceShowsAnEightDigitCodeAndAPendingCard() {
        signUp()
        ui.onNodeWithContentDescription("기기 추가").performClick()
        type("아이 이름", "하늘"); click("추가")
        // The code is shown as two groups of four digits; removing the space gives the
        // pairingCodes document id, and single fails if zero or several texts match.
        val code = texts().single { it.matches(Regex("\\d{4} \\d{4}")) }.replace(" ", "")
        val stored = read(db.collection("pairingCodes").document(code))
        click("닫기")
        shown("하늘"); shown("연결 대기 중")
        assertEquals("하늘", read(device(stored.getString("deviceId")!!)).getString("childName"))
    }

    @Test
    fun deletingADeviceRemovesItFromListAndStore() {
        signUp()
        val id = newDevice("하늘")
        ui.onNodeWithContentDescription("삭제").performClick()
        gone("하늘")
        assertFalse(read(device(id)).exists())
    }

    @Test
    fun aPendingDeviceShowsOnlyTheHintAndAPairedOneItsDetail() {
        signUp()
        val id = newDevice("하늘")
        click("하늘")
        ui.onNodeWithText("아직 아이 기기가 연결되지 않았어요", substring = true).assertIsDisplayed()
        gone("앱 검색")
        ui.onNodeWithContentDescription("뒤로").performClick()
        device(id).set(mapOf("status" to "paired"), SetOptions.merge())
        click("하늘")
        shown("앱 검색")
    }

    @Test
    fun appsTabsCountSearchAndOrderWithRequestedFirst() {
        signUp()
        openPairedDevice()
        // From openPairedDevice: limited 1 (Chat), block 3 (Art, Tube, Zoom), unlimited 1 (maps),
        // all 5. The opening tab is expected to be limited, so Chat shows and Art does not.
        listOf("제한 1", "차단 3", "무제한 1", "전체 5").forEach(::shown)
        shown("Chat"); gone("Art")
        click("차단 3")
        shown("Art"); gone("Chat")
        click("전체 5")
        // Rows are ordered by their on-screen height. Tube comes first because it has a pending
        // request, then the labels case-insensitively: Art, Chat, maps, Zoom.
        val order = listOf("Art", "Chat", "maps", "Tube", "Zoom").sortedBy { ui.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(listOf("Tube", "Art", "Chat", "maps", "Zoom"), order)
        shown("오늘 42분 사용")
        // "MA" must find "maps", so search ignores case, and it must hide Zoom.
        type("앱 검색", "MA")
        shown("maps"); gone("Zoom")
    }

    @Test
    fun aRuleIsSavedAsLimitedWithItsMinutesOrAsBlockAndUnlimited() {
        signUp()
        val id = openPairedDevice()
        showAllApps("Art")
        // Exact match picks the "제한" chip, not the "제한 1" tab, and opens the minutes prompt.
        click("제한")
        ui.onNodeWithText("하루").performTextClearance()
        // A daily limit of 0 must keep save disabled.
        type("하루", "0")
        ui.onNodeWithText("저장").assertIsNotEnabled()
        ui.onNodeWithText("하루").performTextClearance()
        type("하루", "25"); type("한 달", "600")
        ui.onNodeWithText("저장").assertIsEnabled().performClick()
        shown("현재: 제한 · 하루 25분 · 한 달 600분")
        assertEquals(mapOf("mode" to "limited", "dailyMinutes" to 25, "monthlyMinutes" to 600), rule(id, "com.art"))
        click("제한") // the monthly cap is taken off again
        // Clearing the monthly field and saving must drop monthlyMinutes from the stored rule, not
        // keep 600.
        ui.onNodeWithText("600").performTextClearance()
        click("저장")
        assertEquals(mapOf("mode" to "limited", "dailyMinutes" to 25), rule(id, "com.art"))
        click("무제한")
        assertEquals("unlimited", (rule(id, "com.art") as Map<*, *>)["mode"])
        click("차단")
        assertEquals("block", (rule(id, "com.art") as Map<*, *>)["mode"])
    }

    @Test
    fun theFavouriteToggles() {
        signUp()
        val id = openPairedDevice()
        showAllApps("Zoom")
        // Each tap flips the heart, and the favorites array holds exactly the package names
        // marked.
        ui.onNodeWithContentDescription("즐겨찾기").assertIsOff().performClick()
        ui.onNodeWithContentDescription("즐겨찾기").assertIsOn()
        assertEquals(listOf("com.zoom"), read(device(id)).get("favorites"))
        ui.onNodeWithContentDescription("즐겨찾기").performClick().assertIsOff()
        assertEquals(emptyList<Any>(), read(device(id)).get("favorites"))
    }

    @Test
    fun resetAllClearsTheRulesAfterItsConfirmation() {
        signUp()
        val id = openPairedDevice()
        click("규칙 모두 초기화")
        click("초기화")
        // After reset no app has a rule, so all 5 count as blocked and policy.apps is an empty
        // map.
        shown("차단 5")
        assertEquals(emptyMap<String, Any>(), (read(device(id)).get("policy") as Map<*, *>)["apps"])
    }

    @Test
    fun requestsAreAllowedLimitedOrRejectedAndLeaveTheList() {
        signUp()
        val id = openPairedDevice()
        val requests = device(id).collection("requests")
        requests.document("r2").set(mapOf("pkg" to "com.new", "label" to "New", "at" to 6L, "status" to "pending"))
        requests.document("r3").set(mapOf("pkg" to "com.zoom", "label" to "Zoom", "at" to 4L, "status" to "pending"))
        // Three pending requests are ordered newest first by at: New (6), Tube (5), Zoom (4). So
        // each [0] below hits the next one in that order.
        shown("잠금 해제 요청 3건")
        ui.onAllNodesWithText("시간 제한")[0].performClick() // the newest: New
        // Saving the prompt as it opens stores a daily limit of 30, as the assertion below
        // expects.
        click("저장")
        ui.onAllNodesWithText("허용")[0].performClick() // then Tube
        ui.onAllNodesWithText("거절")[0].performClick() // then Zoom
        gone("잠금 해제 요청", substring = true)
        assertEquals(mapOf("mode" to "limited", "dailyMinutes" to 30), rule(id, "com.new"))
        assertEquals(mapOf("mode" to "unlimited"), rule(id, "com.tube"))
        // Rejecting writes no rule, and the request document itself is removed.
        assertNull(rule(id, "com.zoom"))
        assertFalse(read(requests.document("r3")).exists())
    }

    @Test
    fun recentActivityShowsTimeAndTypeMark() {
        signUp()
        openPairedDevice()
        shown("최근 활동"); shown("비밀번호 틀림"); shown("🔑")
        // The time uses the pattern "M월 d일 HH:mm" in the default locale, so the row's format must
        // match it exactly.
        shown(SimpleDateFormat("M월 d일 HH:mm", Locale.getDefault()).format(Date(1_700_000_000_000L)))
    }

    @Test
    fun theUnlockPasswordIsStoredAsAPbkdf2Hash() {
        signUp()
        val id = openPairedDevice()
        shown("잠금 해제 비밀번호가 없어요")
        click("비밀번호 설정")
        // Three characters keep the confirm button off; typing "4" appends, so the field holds
        // "1234".
        type("비밀번호 (4자 이상)", "123")
        ui.onNodeWithText("설정").assertIsNotEnabled()
        type("비밀번호 (4자 이상)", "4")
        click("설정")
        shown("잠금 해제 비밀번호가 설정되어 있어요")
        // Checks only the stored string's shape: the pbkdf2 prefix, 120000, then 32 and 64
        // lowercase hex digits, joined by "$".
        assertTrue(read(device(id)).getString("unlockPasswordHash")!!.matches(Regex("pbkdf2\\$120000\\$[0-9a-f]{32}\\$[0-9a-f]{64}")))
    }

    @Test
    fun reissuingShowsANewCodeAndTurnsTheDevicePending() {
        signUp()
        val id = openPairedDevice()
        click("코드 재발급")
        click("재발급")
        val code = texts().single { it.matches(Regex("\\d{4} \\d{4}")) }.replace(" ", "")
        assertEquals(id, read(db.collection("pairingCodes").document(code)).getString("deviceId"))
        // Reissuing must set status back to pending and clear childUid; the new code must point at
        // the same device id.
        assertEquals(listOf("pending", null), read(device(id)).let { listOf(it.getString("status"), it.get("childUid")) })
        click("닫기")
        // After closing the code dialog, the detail switches to the unpaired hint.
        ui.onNodeWithText("아직 아이 기기가 연결되지 않았어요", substring = true).assertIsDisplayed()
    }

    @Test
    fun aFailedActionShowsTheErrorDialogUntilDismissed() {
        signUp()
        val id = openPairedDevice()
        click("규칙 모두 초기화")
        device(id).delete() // the device is removed meanwhile, so the reset fails
        click("초기화")
        // The error dialog must stay until "확인" is tapped, and then leave.
        shown("오류")
        click("확인")
        gone("오류")
    }
}
