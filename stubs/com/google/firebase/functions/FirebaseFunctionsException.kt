// Stand-in for firebase-functions' FirebaseFunctionsException: an error answer of a callable (code, details).
package com.google.firebase.functions

import com.google.firebase.FirebaseException

class FirebaseFunctionsException internal constructor(message: String, val code: Code, val details: Any?) : FirebaseException(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, UNAVAILABLE }
}
