// Stand-in for firebase-storage's StorageReference: putBytes, downloadUrl and delete on the in-memory objects.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import java.net.URLEncoder
import java.util.UUID

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    fun child(pathString: String) =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /**
     * Gives a plain Task, not an UploadTask, so progress listeners, pause and cancel are not
     * offered.
     */
    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> = Tasks.call(TaskExecutors.MAIN_THREAD) {
        storage.objects[path] = FirebaseStorage.StoredObject(bytes.copyOf(), UUID.randomUUID().toString())
        UploadTask.TaskSnapshot(StorageMetadata(bytes.size.toLong()))
    }

    val downloadUrl: Task<Uri>
        get() = Tasks.call(TaskExecutors.MAIN_THREAD) {
            val stored = storage.objects[path] ?: throw notFound()
            Uri.parse("https://firebasestorage.googleapis.com/v0/b/${FirebaseStorage.BUCKET}/o/" +
                URLEncoder.encode(path, "utf-8") + "?alt=media&token=" + stored.token)
        }

    fun delete(): Task<Void> = Tasks.call<Void>(TaskExecutors.MAIN_THREAD) { storage.objects.remove(path) ?: throw notFound(); null }

    /**
     * The Storage SDK fails with a StorageException coded ERROR_OBJECT_NOT_FOUND, not an
     * IllegalStateException.
     */
    private fun notFound() = IllegalStateException("Object does not exist at location: $path")
}
