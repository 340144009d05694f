package com.evdato

import kotlin.comparisons.compareValues

// Orders message maps by their numeric "tw" value
class MessagingFragmentStoredMessagesTwComparator<T> : Comparator<Any> {
    override fun compare(p0: Any?, p1: Any?): Int {
        return compareValues(((p0 as Map<*,*>)["tw"] as Number).toDouble(), ((p1 as Map<*,*>)["tw"] as Number).toDouble())
    }
}
