// Stand-in for firebase-firestore's FirebaseFirestoreException.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

/**
 * Has no code here, unlike the SDK's exception, which carries one.
 */
class FirebaseFirestoreException internal constructor(message: String) : FirebaseException(message)
