// Stand-in for firebase-database's DatabaseReference: a path into the in-memory tree of FirebaseDatabase.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    val key: String? get() = path.lastOrNull()

    /**
     * Segments are not checked here; the Firebase SDK throws DatabaseException for keys containing
     * ".", "#", "$", "[" or "]".
     */
    fun child(pathString: String) = DatabaseReference(db, path + segments(pathString))

    fun setValue(value: Any?): Task<Void> = db.write(mapOf(path to value))

    fun removeValue(): Task<Void> = setValue(null)

    fun updateChildren(update: Map<String, Any?>): Task<Void> = db.write(update.entries.associate { path + segments(it.key) to it.value })

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener =
        listener.also { db.listen(FirebaseDatabase.Registration(path, it, null)) }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = DataSnapshot(key, db.read(path))
        TaskExecutors.MAIN_THREAD.execute { listener.onDataChange(snapshot) }
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener =
        listener.also { db.listen(FirebaseDatabase.Registration(path, null, it)) }

    fun removeEventListener(listener: ValueEventListener) = db.unlisten(path, listener)

    fun removeEventListener(listener: ChildEventListener) = db.unlisten(path, listener)

    /**
     * doTransaction runs once on the main thread here, while the Firebase SDK may call it again on
     * a background thread.
     */
    fun runTransaction(handler: Transaction.Handler) = TaskExecutors.MAIN_THREAD.execute {
        val result = handler.doTransaction(MutableData(arrayOf(db.read(path)), emptyList()))
        result.data?.let { db.write(mapOf(path to it.root[0])) }
        handler.onComplete(null, result.data != null, DataSnapshot(key, db.read(path)))
    }
}
