// Stand-in for firebase-database's DatabaseError (the in-memory tree never cancels a listener, so none is made).
package com.google.firebase.database

/**
 * No DatabaseError can be built in this stub, unlike firebase-database, which offers
 * DatabaseError.fromCode.
 */
class DatabaseError private constructor(val message: String) {
    override fun toString() = "DatabaseError: $message"
}
