// Stand-in for firebase-database's Transaction: Handler, Result and the success/abort factories.
package com.google.firebase.database

object Transaction {
    class Result internal constructor(internal val data: MutableData?)

    interface Handler {
        fun doTransaction(currentData: MutableData): Result
        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    @JvmStatic fun success(resultData: MutableData) = Result(resultData)

    @JvmStatic fun abort() = Result(null)
}
