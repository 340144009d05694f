// Stand-in for firebase-firestore's FirebaseFirestore: in-memory documents by path, snapshots served on the main looper.
package com.google.firebase.firestore

import com.google.android.gms.tasks.TaskExecutors

class FirebaseFirestore private constructor() {
    internal val documents = mutableMapOf<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Pair<String, EventListener<DocumentSnapshot>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun snapshot(path: String) = DocumentSnapshot(path.substringAfterLast('/'), documents[path])

    internal fun write(path: String, data: Map<String, Any?>) {
        documents[path] = data
        val snapshot = snapshot(path)
        listeners.filter { it.first == path }.forEach { l -> TaskExecutors.MAIN_THREAD.execute { if (l in listeners) l.second.onEvent(snapshot, null) } }
    }

    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val entry = path to listener
        listeners += entry
        val snapshot = snapshot(path)
        TaskExecutors.MAIN_THREAD.execute { if (entry in listeners) listener.onEvent(snapshot, null) }
        return ListenerRegistration { listeners.remove(entry) }
    }

    companion object {
        private val instance = FirebaseFirestore()
        /**
         * This works without an initialized default FirebaseApp in this stub, unlike Firestore,
         * where getInstance then throws IllegalStateException.
         */
        @JvmStatic fun getInstance(): FirebaseFirestore = instance
    }
}
