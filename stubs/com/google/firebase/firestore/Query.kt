// In-memory replacement for Cloud Firestore's references, queries and snapshots (see FirebaseFirestore.kt).
package com.google.firebase.firestore

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val where: List<Pair<String, Any?>> = emptyList(),
    private val order: List<Pair<String, Direction>> = emptyList(),
    private val max: Int = Int.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) = Query(db, path, where + (field to value), order, max)
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = Query(db, path, where, order + (field to direction), max)
    fun limit(n: Long) = Query(db, path, where, order, n.toInt())

    fun addSnapshotListener(l: EventListener<QuerySnapshot>) =
        db.listen({ it.substringBeforeLast('/') == path }) { l.onEvent(QuerySnapshot(run()), null) }

    // Filter, then order (documents lacking an order field drop out; ties keep id order), then limit.
    private fun run(): List<DocumentSnapshot> {
        // A null value here also matches documents that lack the field, whereas Firestore's
        // equality to null matches only fields stored as null.
        var ds = db.documentsIn(path).filter { d -> where.all { (f, v) -> d.get(f).let { it == v || it is Number && v is Number && it.toDouble() == v.toDouble() } } }
        for ((f, dir) in order.reversed()) ds = ds.filter { it.get(f) != null }
            .sortedWith { a, b -> compare(a.get(f)!!, b.get(f)!!) * if (dir == Direction.DESCENDING) -1 else 1 }
        return ds.take(max)
    }

    // Numbers compare numerically, other values of one comparable type naturally, different types by type name.
    @Suppress("UNCHECKED_CAST")
    private fun compare(a: Any, b: Any) = when {
        // Firestore ranks mixed types in a fixed order (booleans, then numbers, then strings, and
        // so on), so its results can differ from this class-name order.
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a.javaClass == b.javaClass && a is Comparable<*> -> (a as Comparable<Any>).compareTo(b)
        else -> a.javaClass.name.compareTo(b.javaClass.name)
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document() = document((1..20).joinToString("") { "${CHARS.random()}" })
    fun document(id: String) = DocumentReference(db, "$path/$id")

    private companion object { const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")
    fun set(data: Map<String, Any?>) = db.write(path) { merge(null, data) }
    fun set(data: Map<String, Any?>, options: SetOptions) = db.write(path) { merge(it, data) }
    /**
     * Firestore treats dotted keys in update as nested field paths; here each key is set as one
     * literal top-level field.
     */
    fun update(data: Map<String, Any?>) = db.write(path) { old ->
        LinkedHashMap(old ?: throw FirebaseFirestoreException("No document to update: $path"))
            .apply { data.forEach { (k, v) -> setField(this, k, v, false) } }
    }
    fun delete() = db.write(path) { null }

    fun addSnapshotListener(l: EventListener<DocumentSnapshot>) = db.listen({ it == path }) { l.onEvent(db.snapshot(path), null) }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String) = get(field) as? String
    fun getLong(field: String) = (get(field) as? Number)?.toLong()
    fun getBoolean(field: String) = get(field) as? Boolean
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
