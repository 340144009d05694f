package com.evdato

import kotlin.comparisons.compareValues

// Orders message maps by their numeric "tw" value
class MessagingFragmentMessagesTwComparator : Comparator<Any> {
    /**
     * Every element must be a map with a numeric "tw"; otherwise a cast throws. Int and Long
     * values compare as doubles.
     */
    override fun compare(first: Any?, second: Any?): Int {
        return compareValues(((first as Map<*,*>)["tw"] as Number).toDouble(), ((second as Map<*,*>)["tw"] as Number).toDouble())
    }
}
