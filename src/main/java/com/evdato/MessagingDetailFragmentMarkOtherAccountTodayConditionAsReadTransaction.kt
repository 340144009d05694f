/*
 * This Firebase Realtime Database transaction handler marks a node read by setting its "r" child
 * to true. A null node, an empty map or a missing "r" commits the data as it is, so the key is
 * never added. The handler's onComplete does nothing with the outcome.
 */
package com.evdato

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Transaction

class MessagingDetailFragmentMarkOtherAccountTodayConditionAsReadTransaction : com.google.firebase.database.Transaction.Handler {
    override fun doTransaction(mutableData: com.google.firebase.database.MutableData): Transaction.Result {

            // The first run may see null from the local cache; returning success lets Firebase
            // retry with the server value if that value differs.
            if (mutableData.value == null) {
                return Transaction.success(mutableData);

            } else {

                val dataMap = (mutableData.value as Map<String, Any>).toMutableMap()
                if (dataMap.size == 0) {
                    return Transaction.success(mutableData);
                }
                if (dataMap["r"] == null) {
                    return Transaction.success(mutableData);
                }
                // mark the existing entry as read
                dataMap["r"] = true
                mutableData.value = dataMap
                return Transaction.success(mutableData);

            }
    }

    override fun onComplete(
        error: DatabaseError?,
        committed: Boolean,
        dataSnapshot: DataSnapshot?
    ) {

    }


}
