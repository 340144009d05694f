// Stand-in for firebase-firestore's ListenerRegistration.
package com.google.firebase.firestore

fun interface ListenerRegistration {
    fun remove()
}
