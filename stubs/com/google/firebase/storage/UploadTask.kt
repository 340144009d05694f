// Stand-in for firebase-storage's UploadTask.TaskSnapshot and StorageMetadata (putBytes returns a plain Task of the snapshot).
package com.google.firebase.storage

class UploadTask private constructor() {
    class TaskSnapshot internal constructor(val metadata: StorageMetadata?)
}

class StorageMetadata internal constructor(val sizeBytes: Long)
