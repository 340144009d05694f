// Stand-in for firebase-auth's FirebaseAuth: signs in the account named by a custom token the Functions stand-in issued.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {
    internal val customTokens = mutableMapOf<String, String>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCustomToken(token: String): Task<AuthResult> = Tasks.call(TaskExecutors.MAIN_THREAD) {
        // Only tokens placed in customTokens sign in here, whereas Firebase verifies the token
        // with its backend.
        val uid = customTokens[token] ?: throw FirebaseException("The custom token format is incorrect.")
        AuthResult(FirebaseUser(uid).also { currentUser = it })
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)
