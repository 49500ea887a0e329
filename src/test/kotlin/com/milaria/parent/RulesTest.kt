/*
 * Checks DeviceRepository and AuthViewModel against the in-memory Firebase stubs. FirebaseAuth and
 * FirebaseFirestore are process-wide singletons, so accounts and documents carry over from one
 * test to the next. Each test therefore signs up a random e-mail and works on a newly created
 * device. The helpers read raw documents through runTransaction; the stub completes that task
 * before returning, so .result can be read at once.
 */
package com.milaria.parent

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.milaria.parent.data.DeviceRepository
import com.milaria.parent.ui.AuthViewModel
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on; the child's app is played through the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val repo = DeviceRepository()

    private fun email() = "${UUID.randomUUID()}@example.com"
    /**
     * Splits at the last slash: devices/d1/requests/r-a gives collection devices/d1/requests and
     * document r-a.
     */
    private fun doc(path: String) = db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))
    private fun read(path: String) = db.runTransaction { it.get(doc(path)) }.result
    private fun fields(path: String, vararg names: String) = read(path).let { d -> names.map { d.get(it) } }
    private fun policy(id: String) = read("devices/$id").get("policy") as Map<*, *>

    /**
     * The stub's create also makes the new user current, which the parentUid checks below rely on.
     */
    private fun signUp() = auth.createUserWithEmailAndPassword(email(), "secret1").result.user.uid

    /** A fresh parent signs up and adds a device. */
    private suspend fun newDevice(): String { signUp(); return repo.createDeviceWithPairingCode("Mia").deviceId }

    @Test
    fun authChecksInputAndReportsFailedSignIn() {
        val known = email()
        auth.createUserWithEmailAndPassword(known, "secret1")
        auth.signOut()
        val vm = AuthViewModel()
        val short = email()
        vm.signUp(" ", "secret1")
        // The stub accepts any password, so the failed sign-in below shows that AuthViewModel
        // refused the five-character password itself instead of creating the account.
        vm.signUp(short, "12345")
        vm.state.value.let { assertNotNull(it.error); assertFalse(it.loading); assertFalse(it.signedIn) }
        assertNotNull(auth.signInWithEmailAndPassword(short, "12345").exception)

        vm.signIn(known, "wrong1")
        // Runs what is queued on the main looper, so the view model's sign-in outcome reaches
        // state before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The expected text is the message the stub throws for a mismatched password.
        vm.state.value.let { assertEquals("Wrong password.", it.error); assertFalse(it.loading); assertFalse(it.signedIn) }
        assertNull(auth.currentUser)
    }

    @Test
    fun pairingCodeIsEightDigitsForFiveMinutes() = runBlocking {
        val uid = signUp()
        val now = System.currentTimeMillis()
        val pc = repo.createDeviceWithPairingCode("Mia")
        assertTrue(pc.code.matches(Regex("\\d{8}")))
        // now is taken before the call, so a five-minute expiry gives at least 300000 ms; the 2000
        // ms slack covers the time spent inside the call.
        assertTrue(pc.expiresAtMillis - now in 300_000L..302_000L)
        val id = pc.deviceId
        assertEquals(listOf(uid, id, false), fields("pairingCodes/${pc.code}", "parentUid", "deviceId", "claimed"))
        assertEquals(listOf("pending", "Mia", uid), fields("devices/$id", "status", "childName", "parentUid"))
    }

    @Test
    fun setAppRuleStoresMinutesOnlyForLimited() = runBlocking {
        val id = newDevice()
        val now = System.currentTimeMillis()
        repo.setAppRule(id, "a", "limited", 30, 600)
        repo.setAppRule(id, "b", "block", 30, 600)
        // Mode block drops the 30 and 600 passed with it; only limited keeps minute fields.
        assertEquals(mapOf("a" to mapOf("mode" to "limited", "dailyMinutes" to 30, "monthlyMinutes" to 600),
            "b" to mapOf("mode" to "block")), policy(id)["apps"])
        assertTrue((policy(id)["version"] as Long) >= now)
        // Resetting version to 0 by merge leaves apps intact, so the check after the removal
        // proves that the removal wrote a fresh version.
        doc("devices/$id").set(mapOf("policy" to mapOf("version" to 0L)), SetOptions.merge())
        repo.setAppRule(id, "a", null)
        assertEquals(setOf("b"), (policy(id)["apps"] as Map<*, *>).keys)
        assertTrue((policy(id)["version"] as Long) >= now)
    }

    @Test
    fun resolveRequestWritesRuleOnlyOnApprovalAndDropsRequest() = runBlocking {
        val id = newDevice()
        doc("devices/$id").set(mapOf("status" to "paired", "inventory" to listOf(mapOf("pkg" to "x", "label" to "X"))), SetOptions.merge())
        for (pkg in listOf("a", "b", "c"))
            doc("devices/$id/requests/r-$pkg").set(mapOf("pkg" to pkg, "label" to pkg, "at" to 1L, "status" to "pending"))
        // Keyed by pkg, so each resolve call below picks its own request.
        val reqs = repo.observeRequests(id).first().associateBy { it.pkg }
        fun result() = (read("devices/$id").get("lastRequestResult") as Map<*, *>).let { it["result"] to it["dailyMinutes"] }

        // Each resolve overwrites lastRequestResult, so result() is read right after each call.
        repo.resolveRequest(id, reqs["a"]!!, true, "unlimited")
        assertEquals("approved" to 0, result())
        repo.resolveRequest(id, reqs["b"]!!, true, "limited", 20)
        assertEquals("limited" to 20, result())
        repo.resolveRequest(id, reqs["c"]!!, false)
        assertEquals("rejected" to 0, result())

        // The rejected c gets no rule, and b has no monthlyMinutes when none is passed.
        assertEquals(mapOf("a" to mapOf("mode" to "unlimited"), "b" to mapOf("mode" to "limited", "dailyMinutes" to 20)), policy(id)["apps"])
        // Approved packages are appended to the existing inventory in approval order; the rejected
        // one is not.
        assertEquals(listOf("x", "a", "b"), (read("devices/$id").get("inventory") as List<*>).map { (it as Map<*, *>)["pkg"] })
        // Every request document is deleted, whatever the outcome.
        reqs.values.forEach { assertFalse(read("devices/$id/requests/${it.id}").exists()) }
    }

    @Test
    fun unlockPasswordIsStoredAsPbkdf2() = runBlocking {
        val id = newDevice()
        repo.setUnlockPassword(id, "4321")
        val stored = read("devices/$id").getString("unlockPasswordHash")!!
        // The format is pbkdf2$120000$salt$hash, with a 16-byte salt and a 32-byte hash in
        // lowercase hex.
        val (salt, hash) = Regex("pbkdf2\\$120000\\$([0-9a-f]{32})\\$([0-9a-f]{64})").matchEntire(stored)!!.destructured
        // Re-derives the key from the parsed salt, two hex digits per byte, with the same 120000
        // iterations and a 256-bit length.
        val spec = PBEKeySpec("4321".toCharArray(), salt.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), 120_000, 256)
        val expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        assertEquals(expected.joinToString("") { "%02x".format(it) }, hash)
    }
}
