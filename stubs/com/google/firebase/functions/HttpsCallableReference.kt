// Stand-in for firebase-functions' HttpsCallableReference: records the call and answers it on the main looper.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks

class HttpsCallableReference internal constructor(private val functions: FirebaseFunctions, private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> {
        functions.calls += name to data
        return Tasks.call(TaskExecutors.MAIN_THREAD) { HttpsCallableResult(functions.answer(name, data)) }
    }
}
