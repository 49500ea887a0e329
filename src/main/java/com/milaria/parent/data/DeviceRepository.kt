/*
 * Reads and writes the parent's view of child devices in Firestore, with each device stored as a
 * document in "devices" whose parentUid is the signed-in user. The observe functions wrap snapshot
 * listeners in callbackFlow: each snapshot is mapped to model objects and sent, a listener error
 * closes the flow, and awaitClose removes the listener. The suspend functions write with merge
 * sets, so fields they do not name are kept, and await each Firestore task. Pairing codes live in
 * a separate "pairingCodes" collection and point back to a device id, while rule changes also
 * stamp policy.version with the current time.
 */
package com.milaria.parent.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class DeviceRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Read again on every access, so it follows sign-in changes, and it throws
     * IllegalStateException when no user is signed in; inside a flow this happens when collection
     * starts.
     */
    private val uid get() = auth.currentUser?.uid ?: error("not signed in")
    private fun devicesRef() = db.collection("devices")

    fun observeDevices(): Flow<List<ChildDevice>> = callbackFlow {
        val reg = devicesRef().whereEqualTo("parentUid", uid)
            .addSnapshotListener { snap, e ->
                if (e != null) { close(e); return@addSnapshotListener }
                // Missing fields fall back to defaults: an empty string, "pending" for status, and
                // null for pairedAt.
                val list = snap?.documents.orEmpty().map {
                    ChildDevice(
                        id = it.id,
                        childName = it.getString("childName").orEmpty(),
                        model = it.getString("model").orEmpty(),
                        status = it.getString("status") ?: "pending",
                        pairedAt = it.getLong("pairedAt")
                    )
                }
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    fun observeDevice(deviceId: String): Flow<DeviceDetail?> = callbackFlow {
        val reg = devicesRef().document(deviceId).addSnapshotListener { snap, e ->
            if (e != null) { close(e); return@addSnapshotListener }
            // A deleted or missing device is sent as null instead of closing the flow.
            if (snap == null || !snap.exists()) { trySend(null); return@addSnapshotListener }

            @Suppress("UNCHECKED_CAST")
            val inventory = (snap.get("inventory") as? List<Map<String, Any>>).orEmpty().map {
                InstalledAppInfo(it["pkg"] as? String ?: "", it["label"] as? String ?: "")
            }.distinctBy { it.pkg }

            @Suppress("UNCHECKED_CAST")
            val policyApps = ((snap.get("policy") as? Map<*, *>)?.get("apps") as? Map<String, Map<String, Any>>)
                .orEmpty()
            // Rules are keyed by package name; a rule without a mode is read as "block", and a
            // minute limit stays null unless it is stored as a number.
            val rules = policyApps.mapValues { (_, m) ->
                AppRuleInfo(
                    mode = m["mode"] as? String ?: "block",
                    dailyMinutes = (m["dailyMinutes"] as? Number)?.toInt(),
                    monthlyMinutes = (m["monthlyMinutes"] as? Number)?.toInt()
                )
            }

            @Suppress("UNCHECKED_CAST")
            val favorites = (snap.get("favorites") as? List<String>).orEmpty().toSet()

            trySend(
                DeviceDetail(
                    id = snap.id,
                    childName = snap.getString("childName").orEmpty(),
                    status = snap.getString("status") ?: "pending",
                    hasUnlockPassword = snap.getString("unlockPasswordHash") != null,
                    inventory = inventory.sortedBy { it.label.lowercase() },
                    rules = rules,
                    favorites = favorites
                )
            )
        }
        awaitClose { reg.remove() }
    }

    /** 新增孩子设备：建设备文档 → 生成8位配对码(5分钟) */
    suspend fun createDeviceWithPairingCode(childName: String): PairingCode {
        // The device document is created and awaited before any code is issued, so the pairing
        // code always refers to an existing document.
        val docRef = devicesRef().document()
        docRef.set(
            mapOf(
                "parentUid" to uid,
                "childName" to childName,
                "model" to "",
                "status" to "pending",
                "createdAt" to System.currentTimeMillis()
            )
        ).await()

        var lastError: Exception? = null
        repeat(5) {
            // Picks a number from 0 to 99999999 and zero-pads it, so 4821 becomes "00004821".
            val code = "%08d".format(SecureRandom().nextInt(100000000))
            val codeRef = db.collection("pairingCodes").document(code)
            // The code is valid for 5 × 60 × 1000 = 300000 ms from now.
            val expires = System.currentTimeMillis() + 5 * 60 * 1000
            try {
                db.runTransaction { tx ->
                    val existing = tx.get(codeRef)
                    // Reading and writing in one transaction means another writer cannot take the
                    // code between the check. An existing code counts as taken only while it is
                    // unexpired and unclaimed, so expired or claimed codes are overwritten.
                    if (existing.exists() &&
                        (existing.getLong("expiresAt") ?: 0L) > System.currentTimeMillis() &&
                        existing.getBoolean("claimed") != true
                    ) error("code collision")
                    tx.set(codeRef, mapOf(
                        "parentUid" to uid,
                        "deviceId" to docRef.id,
                        "expiresAt" to expires,
                        "claimed" to false
                    ))
                }.await()
                // Any failure, a collision or a network error alike, uses up one of the five
                // attempts, and only the last error is rethrown.
                return PairingCode(code, docRef.id, expires)
            } catch (e: Exception) {
                // collision → retry
                lastError = e
            }
        }
        throw lastError ?: IllegalStateException("pairing code issue failed")
    }

    /** 今日各应用用时（分钟），按包名 */
    fun observeTodayUsage(deviceId: String): Flow<Map<String, Int>> = callbackFlow {
        // The day is fixed when collection starts in yyyy-MM-dd form, so after midnight the flow
        // keeps following the earlier day's document until it is collected again.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date())
        val reg = devicesRef().document(deviceId)
            .collection("usage").document(today)
            .addSnapshotListener { snap, e ->
                if (e != null) { close(e); return@addSnapshotListener }

                @Suppress("UNCHECKED_CAST")
                val apps = snap?.get("apps") as? Map<String, Map<String, Any>> ?: emptyMap()
                // A missing document or apps map gives an empty map, and an app without a numeric
                // minutes value counts as 0.
                trySend(apps.mapValues { (_, v) -> (v["minutes"] as? Number)?.toInt() ?: 0 })
            }
        awaitClose { reg.remove() }
    }

    /**
     * A mode of null removes the app's rule, so the app falls back to the policy's default. Every
     * path ends by bumping the policy version.
     */
    suspend fun setAppRule(deviceId: String, pkg: String, mode: String?, dailyMinutes: Int? = null, monthlyMinutes: Int? = null) {
        val ref = devicesRef().document(deviceId)
        if (mode == null) { // 恢复默认 = 删除规则
            ref.set(mapOf("policy" to mapOf("apps" to mapOf(pkg to FieldValue.delete()))), SetOptions.merge()).await()
            bumpPolicyVersion(deviceId)
            return
        }
        val rule = mutableMapOf<String, Any>("mode" to mode)
        // Minute limits are stored only for "limited"; other modes write just the mode. The merge
        // keeps fields it is not given, so an unset limit is deleted rather than left out.
        if (mode == "limited") {
            // With mode "limited" and only dailyMinutes given, any stored monthly limit is
            // removed.
            rule["dailyMinutes"] = dailyMinutes ?: FieldValue.delete()
            rule["monthlyMinutes"] = monthlyMinutes ?: FieldValue.delete()
        }
        ref.set(mapOf("policy" to mapOf("apps" to mapOf(pkg to rule))), SetOptions.merge()).await()
        bumpPolicyVersion(deviceId)
    }

    /** 恢复默认 = 清空全部规则 */
    suspend fun resetAllRules(deviceId: String) {
        // update replaces the whole policy map, so all rules go away and the default action
        // becomes "block". The version is set here directly. It fails if the device document does
        // not exist.
        devicesRef().document(deviceId).update(
            mapOf("policy" to mapOf(
                "apps" to emptyMap<String, Any>(),
                "defaultAction" to "block",
                "version" to System.currentTimeMillis()
            ))
        ).await()
    }

    private suspend fun bumpPolicyVersion(deviceId: String) {
        // A merge set only changes policy.version, so the apps map and defaultAction inside policy
        // stay as they are.
        devicesRef().document(deviceId).set(
            mapOf("policy" to mapOf("version" to System.currentTimeMillis())),
            SetOptions.merge()
        ).await()
    }

    fun observeEvents(deviceId: String): Flow<List<ActivityEvent>> = callbackFlow {
        // Only the 30 newest events by "at" are listened to, and they arrive newest first.
        val reg = devicesRef().document(deviceId).collection("events")
            .orderBy("at", Query.Direction.DESCENDING).limit(30)
            .addSnapshotListener { snap, e ->
                if (e != null) { close(e); return@addSnapshotListener }
                trySend(snap?.documents.orEmpty().map {
                    ActivityEvent(
                        id = it.id,
                        type = it.getString("type").orEmpty(),
                        message = it.getString("message").orEmpty(),
                        at = it.getLong("at") ?: 0
                    )
                })
            }
        awaitClose { reg.remove() }
    }

    fun observeRequests(deviceId: String): Flow<List<UnblockRequest>> = callbackFlow {
        val reg = devicesRef().document(deviceId).collection("requests")
            .whereEqualTo("status", "pending")
            .addSnapshotListener { snap, e ->
                if (e != null) { close(e); return@addSnapshotListener }
                // Only pending requests are queried, and they are sorted on the client, newest
                // first; a request without "at" counts as 0 and sorts last.
                trySend(snap?.documents.orEmpty().map {
                    UnblockRequest(
                        id = it.id,
                        pkg = it.getString("pkg").orEmpty(),
                        label = it.getString("label").orEmpty(),
                        at = it.getLong("at") ?: 0
                    )
                }.sortedByDescending { it.at })
            }
        awaitClose { reg.remove() }
    }

    /**
     * 处理解锁申请。result: approved / limited / rejected。
     * approved = 永久解锁；limited = 限时（设 limited+每日分钟）；rejected = 拒绝。
     */
    suspend fun resolveRequest(deviceId: String, req: UnblockRequest,
                               approve: Boolean, mode: String? = null, dailyMinutes: Int? = null) {
        // 批准且指定模式时写规则；拒绝则不写规则
        if (approve && mode != null) {
            // Passes only dailyMinutes, so a "limited" approval clears any monthly limit.
            setAppRule(deviceId, req.pkg, mode, dailyMinutes)
            // 应用已审批 → 移入允许区
            devicesRef().document(deviceId).set(
                mapOf("inventory" to FieldValue.arrayUnion(mapOf("pkg" to req.pkg, "label" to req.label))),
                SetOptions.merge()
            ).await()
        }
        // 写入申请结果，供孩子端提示「已放行」
        val result = when {
            // Approving with mode null records "approved" but writes no rule and does not change
            // the inventory.
            !approve -> "rejected"
            mode == "limited" -> "limited"
            else -> "approved"
        }
        // A null dailyMinutes is stored as 0 in the result the child sees.
        devicesRef().document(deviceId).set(
            mapOf("lastRequestResult" to mapOf(
                "pkg" to req.pkg, "label" to req.label,
                "result" to result, "dailyMinutes" to (dailyMinutes ?: 0),
                "at" to System.currentTimeMillis()
            )),
            SetOptions.merge()
        ).await()
        // 申请流转结束后清理请求文档（无论批准/拒绝）
        devicesRef().document(deviceId).collection("requests").document(req.id).delete().await()
    }

    suspend fun setFavorite(deviceId: String, pkg: String, favorite: Boolean) {
        // arrayUnion and arrayRemove make repeated calls harmless: adding twice keeps one entry,
        // and removing an absent package does nothing.
        val op = if (favorite) FieldValue.arrayUnion(pkg) else FieldValue.arrayRemove(pkg)
        devicesRef().document(deviceId).set(mapOf("favorites" to op), SetOptions.merge()).await()
    }

    suspend fun setUnlockPassword(deviceId: String, password: String) {
        // A new random salt is made on every call, so setting the same password twice stores
        // different strings.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iterations = 120_000
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val hash = skf.generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded
        // Stored as "pbkdf2$120000$salt$hash": 16 salt bytes give 32 hex digits, and the 256-bit
        // key gives 64.
        val encoded = "pbkdf2\$$iterations\$${salt.toHex()}\$${hash.toHex()}"
        devicesRef().document(deviceId).set(
            mapOf("unlockPasswordHash" to encoded), SetOptions.merge()
        ).await()
    }

    /**
     * Each byte becomes two lowercase hex digits; negative bytes are formatted as unsigned values,
     * so -1 becomes "ff".
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    /** 重新签发配对码：清空绑定、状态回 pending，使孩子端可重新输码再次配对 */
    suspend fun reissuePairingCode(deviceId: String): PairingCode {
        // update fails when the device document is missing, and then no code is issued. Clearing
        // childUid and setting status to pending comes first, so the device is already unbound
        // when the new code exists.
        devicesRef().document(deviceId).update(
            mapOf("childUid" to FieldValue.delete(), "status" to "pending")
        ).await()
        // Same issuing loop as in createDeviceWithPairingCode, but it reuses the given device id.
        var lastError: Exception? = null
        repeat(5) {
            val code = "%08d".format(SecureRandom().nextInt(100000000))
            val codeRef = db.collection("pairingCodes").document(code)
            val expires = System.currentTimeMillis() + 5 * 60 * 1000
            try {
                db.runTransaction { tx ->
                    val existing = tx.get(codeRef)
                    if (existing.exists() &&
                        (existing.getLong("expiresAt") ?: 0L) > System.currentTimeMillis() &&
                        existing.getBoolean("claimed") != true
                    ) error("code collision")
                    tx.set(codeRef, mapOf(
                        "parentUid" to uid,
                        "deviceId" to deviceId,
                        "expiresAt" to expires,
                        "claimed" to false
                    ))
                }.await()
                return PairingCode(code, deviceId, expires)
            } catch (e: Exception) { /* collision → retry */ lastError = e }
        }
        throw lastError ?: IllegalStateException("pairing code issue failed")
    }

    suspend fun deleteDevice(deviceId: String) {
        // Deleting the document does not remove its usage, events or requests subcollections, and
        // any pairing codes that point to it stay in place.
        devicesRef().document(deviceId).delete().await()
    }
}
