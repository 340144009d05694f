// Stand-in for firebase-storage's FirebaseStorage: objects kept in memory by path for this process.
package com.google.firebase.storage

class FirebaseStorage private constructor() {
    internal class StoredObject(val bytes: ByteArray, val token: String)

    internal val objects = mutableMapOf<String, StoredObject>()

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        internal const val BUCKET = "messaging-app.example"
        private val instance = FirebaseStorage()
        @JvmStatic fun getInstance(): FirebaseStorage = instance
    }
}
