// Stand-in for firebase-functions' HttpsCallableReference: records the call and answers it on the main looper (fails UNAVAILABLE without a connection).
package com.google.firebase.functions

import android.net.ConnectivityManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class HttpsCallableReference internal constructor(private val functions: FirebaseFunctions, private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> {
        functions.calls += name to data
        val connectivity = FirebaseApp.getInstance().applicationContext.getSystemService(ConnectivityManager::class.java)
        return Tasks.call(TaskExecutors.MAIN_THREAD) {
            if (connectivity.activeNetworkInfo?.isConnected != true) throw FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE, null)
            HttpsCallableResult(functions.answer(name, data))
        }
    }
}
