package com.evdato

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction

class MessagingFragmentLowerUnreadCountTransaction(
    private val truth: Map<String, Any>,
    private val unreadCount: Long
) : Transaction.Handler {
    override fun doTransaction(mutableData: MutableData): Transaction.Result {
        if (mutableData.value == null) {
            return Transaction.success(
                mutableData
            )
        }
        val map = (mutableData.value as Map<String, Any>).toMutableMap()
        if (map.size == 0 || map["u_c"] == null) {
            return Transaction.success(
                mutableData
            )
        }
        // Only lower the unread count while the stored truth is still the same one.
        if ((map["m"] as String == truth["m"]) && ((map["t"] as Number)
                .toDouble() == (truth["t"] as Number).toDouble()) && ((map["tw"] as Number)
                .toDouble() == (truth["tw"] as Number).toDouble())
        ) {
            map["u_c"] = Math.max((map["u_c"] as Number).toLong() - unreadCount, 0L)
            mutableData.value = map
        }
        return Transaction.success(mutableData)
    }

    override fun onComplete(
        databaseError: DatabaseError?,
        committed: Boolean,
        dataSnapshot: DataSnapshot?
    ) {
    }
}
