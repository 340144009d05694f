/*
 * Orders map-shaped items by their "sender_name" string, and compareValues places null names
 * first.
 */
package com.evdato

class BlockedAccountsSenderNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Map<*, *>)["sender_name"] as String?, (b as Map<*, *>)["sender_name"] as String?)
}
