// Stand-in for firebase-firestore's CollectionReference.
package com.google.firebase.firestore

/**
 * Unlike Firestore, which rejects a path that does not name a document, this stub appends any path
 * unchecked.
 */
class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}
