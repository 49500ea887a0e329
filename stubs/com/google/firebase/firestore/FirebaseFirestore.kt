// In-memory replacement for Cloud Firestore (no reachable registry serves firebase-firestore):
// documents keyed by full path, listeners called synchronously after each write.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> { fun onEvent(value: T?, error: FirebaseFirestoreException?) }

fun interface ListenerRegistration { fun remove() }

object SetOptions { fun merge() = this }

class FieldValue private constructor(internal val op: Int, internal val items: List<Any?>) {
    companion object {
        fun delete() = FieldValue(0, emptyList())
        fun arrayUnion(vararg elements: Any) = FieldValue(1, elements.map(::copy))
        fun arrayRemove(vararg elements: Any) = FieldValue(2, elements.toList())
    }
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    fun interface Function<T> { fun apply(transaction: Transaction): T }

    internal val writes = LinkedHashMap<String, Map<String, Any?>>()
    /**
     * Firestore rejects a read that follows a write in the same transaction; this get has no such
     * check.
     */
    fun get(ref: DocumentReference) = db.snapshot(ref.path)
    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { writes[ref.path] = merge(null, data) }
}

class FirebaseFirestore private constructor() {
    private val docs = HashMap<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Pair<(String) -> Boolean, () -> Unit>>()

    fun collection(path: String) = CollectionReference(this, path)

    // The lock is held while the function runs, so its reads and buffered writes are atomic.
    fun <T> runTransaction(f: Transaction.Function<T>): Task<T> = try {
        // Firestore may rerun the function on contention and completes its task later; here it
        // runs once under the lock and returns a finished task.
        val tx = Transaction(this)
        val result = synchronized(this) { f.apply(tx).also { docs.putAll(tx.writes) } }
        notify(tx.writes.keys)
        Tasks.forResult(result)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Replaces the document at [path] by what [op] makes of it (null deletes). */
    internal fun write(path: String, op: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> = try {
        synchronized(this) { op(docs[path])?.let { docs[path] = it } ?: docs.remove(path) }
        notify(listOf(path))
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun snapshot(path: String) = synchronized(this) {
        DocumentSnapshot(path.substringAfterLast('/'), copy(docs[path]) as Map<String, Any?>?)
    }

    internal fun documentsIn(collection: String) = synchronized(this) {
        docs.keys.filter { it.substringBeforeLast('/') == collection }.sorted().map(::snapshot)
    }

    internal fun listen(watches: (String) -> Boolean, fire: () -> Unit): ListenerRegistration {
        val entry = watches to fire
        synchronized(this) { listeners += entry }
        fire()
        return ListenerRegistration { synchronized(this) { listeners -= entry } }
    }

    private fun notify(paths: Collection<String>) {
        for (e in synchronized(this) { listeners.toList() })
            if (paths.any(e.first) && synchronized(this) { e in listeners }) e.second()
    }

    companion object {
        private val instance = FirebaseFirestore()
        fun getInstance() = instance
    }
}

internal fun copy(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.mapValuesTo(LinkedHashMap()) { copy(it.value) }
    is List<*> -> v.map(::copy)
    else -> v
}

/** [old] with [new] merged in at every depth, FieldValue sentinels applied. */
internal fun merge(old: Map<String, Any?>?, new: Map<String, Any?>): Map<String, Any?> =
    LinkedHashMap(old.orEmpty()).apply { new.forEach { (k, v) -> setField(this, k, v, true) } }

@Suppress("UNCHECKED_CAST")
internal fun setField(m: MutableMap<String, Any?>, k: String, v: Any?, deep: Boolean) {
    val list = m[k] as? List<*> ?: emptyList<Any?>()
    when {
        v !is FieldValue -> m[k] = if (v is Map<*, *>) merge((m[k] as? Map<String, Any?>).takeIf { deep }, v as Map<String, Any?>) else copy(v)
        v.op == 0 -> m.remove(k)
        v.op == 1 -> m[k] = list + v.items.filter { it !in list }.distinct()
        else -> m[k] = list.filter { it !in v.items }
    }
}
