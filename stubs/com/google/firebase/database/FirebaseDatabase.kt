// Stand-in for firebase-database's FirebaseDatabase: one in-memory tree per process, listeners served on the main looper.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    // The tree lives only in memory, so there is no disk cache to switch on.
    fun setPersistenceEnabled(isEnabled: Boolean) {}

    internal class Registration(val path: List<String>, val value: ValueEventListener?, val child: ChildEventListener?)

    internal fun read(path: List<String>): Any? = at(root, path)

    internal fun write(changes: Map<List<String>, Any?>): Task<Void> {
        val old = root
        root = changes.entries.fold(root) { node, (path, value) -> put(node, path, normalize(value)) }
        registrations.toList().forEach { deliver(it, at(old, it.path), at(root, it.path), false) }
        /**
         * The Task succeeds on the main thread at once, while the Firebase SDK completes it only
         * when the server accepts the write, and can fail it.
         */
        return Tasks.call<Void>(TaskExecutors.MAIN_THREAD) { null }
    }

    internal fun listen(registration: Registration) {
        registrations += registration
        deliver(registration, null, read(registration.path), true)
    }

    internal fun unlisten(path: List<String>, listener: Any) {
        registrations.removeAll { it.path == path && (it.value === listener || it.child === listener) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(r: Registration, old: Any?, new: Any?, initial: Boolean) {
        fun post(event: () -> Unit) = TaskExecutors.MAIN_THREAD.execute { if (r in registrations) event() }
        r.value?.let { if (initial || old != new) post { it.onDataChange(DataSnapshot(r.path.lastOrNull(), new)) } }
        val l = r.child ?: return
        val oldChildren = old as? Map<String, Any> ?: emptyMap()
        val newChildren = new as? Map<String, Any> ?: emptyMap()
        for (k in oldChildren.keys - newChildren.keys) post { l.onChildRemoved(DataSnapshot(k, oldChildren[k])) }
        val keys = newChildren.keys.sortedWith(keyOrder)
        keys.forEachIndexed { i, k ->
            val previous = keys.getOrNull(i - 1)
            if (k !in oldChildren) post { l.onChildAdded(DataSnapshot(k, newChildren[k]), previous) }
            else if (oldChildren[k] != newChildren[k]) post { l.onChildChanged(DataSnapshot(k, newChildren[k]), previous) }
        }
    }

    companion object {
        private val instance = FirebaseDatabase()
        @JvmStatic fun getInstance(): FirebaseDatabase = instance
    }
}

internal val keyOrder = compareBy<String>({ it.toIntOrNull() == null }, { it.toIntOrNull() ?: 0 }, { it })

internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

internal fun at(node: Any?, path: List<String>): Any? = path.fold(node) { n, k -> (n as? Map<*, *>)?.get(k) }

// Copy-on-write: returns a new node with value at path (null removes it, and empty maps vanish).
internal fun put(node: Any?, path: List<String>, value: Any?): Any? {
    if (path.isEmpty()) return value
    val map = (node as? Map<*, *>)?.entries?.associate { it.key as String to it.value!! }?.toMutableMap() ?: mutableMapOf()
    val child = put(map[path[0]], path.drop(1), value)
    if (child == null) map.remove(path[0]) else map[path[0]] = child
    return map.ifEmpty { null }
}

// Values as Firebase keeps them: whole numbers as Long, other numbers as Double, lists as index-keyed maps, no nulls.
internal fun normalize(value: Any?): Any? = when (value) {
    // Any class not matched below throws here, whereas the Firebase SDK turns custom objects into
    // maps through their getters and public fields.
    null, is Boolean, is String -> value
    is Double, is Float -> value.toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 9.0e18) it.toLong() else it }
    is Number -> value.toLong()
    is Map<*, *> -> value.entries.mapNotNull { (k, v) -> normalize(v)?.let { k.toString() to it } }.toMap().ifEmpty { null }
    is List<*> -> normalize(value.withIndex().associate { it.index.toString() to it.value })
    else -> throw IllegalArgumentException("Firebase Database cannot store a ${value.javaClass.name}")
}

// Values as Firebase hands them out: HashMaps, and ArrayLists for maps whose keys are mostly dense indexes.
internal fun export(node: Any?): Any? {
    if (node !is Map<*, *>) return node
    val indexes = node.keys.map { k -> (k as String).toIntOrNull()?.takeIf { it >= 0 && it.toString() == k } }
    if (indexes.all { it != null } && indexes.maxOf { it!! } < 2 * indexes.size) {
        return ArrayList((0..indexes.maxOf { it!! }).map { export(node[it.toString()]) })
    }
    return HashMap(node.entries.associate { it.key as String to export(it.value) })
}
