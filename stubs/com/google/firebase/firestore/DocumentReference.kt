// Stand-in for firebase-firestore's DocumentReference: get, set, update (dotted field paths, FieldValue) and snapshot listeners.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.call(TaskExecutors.MAIN_THREAD) { firestore.snapshot(path) }

    fun set(data: Map<String, Any?>): Task<Void> {
        // The Task succeeds on the main thread at once with no server, so a write is never refused
        // here as the Firestore SDK can refuse it.
        firestore.write(path, data.entries.fold(emptyMap()) { doc, (k, v) -> setField(doc, listOf(k), v) })
        return Tasks.call<Void>(TaskExecutors.MAIN_THREAD) { null }
    }

    fun update(data: Map<String, Any?>): Task<Void> {
        // A missing document fails the Task with a message only, while the Firestore SDK fails it
        // with code NOT_FOUND.
        val doc = firestore.documents[path]
            ?: return Tasks.call<Void>(TaskExecutors.MAIN_THREAD) { throw FirebaseFirestoreException("No document to update: $path") }
        firestore.write(path, data.entries.fold(doc) { d, (k, v) -> setField(d, k.split('.'), v) })
        return Tasks.call<Void>(TaskExecutors.MAIN_THREAD) { null }
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(mapOf(field to value) + moreFieldsAndValues.toList().chunked(2).associate { it[0] as String to it[1] })

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = firestore.listen(path, listener)

    @Suppress("UNCHECKED_CAST")
    private fun setField(doc: Map<String, Any?>, fieldPath: List<String>, value: Any?): Map<String, Any?> {
        val map = doc.toMutableMap()
        val key = fieldPath[0]
        when {
            fieldPath.size > 1 -> map[key] = setField(map[key] as? Map<String, Any?> ?: emptyMap(), fieldPath.drop(1), value)
            value is FieldValue -> value.applyTo(map[key]).let { if (it === FieldValue.DELETED) map.remove(key) else map[key] = it }
            else -> map[key] = normalize(value)
        }
        return map
    }
}

// Values as Firestore keeps them: integers as Long, floats as Double, maps and lists copied.
internal fun normalize(value: Any?): Any? = when (value) {
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associate { it.key as String to normalize(it.value) }
    is List<*> -> value.map(::normalize)
    is Array<*> -> value.map(::normalize)
    else -> value
}
