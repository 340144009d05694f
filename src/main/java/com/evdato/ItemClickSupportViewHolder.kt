/*
 * Lets view holders opt out of click or long-click handling; both default to true.
 */
package com.evdato

interface ItemClickSupportViewHolder {
    fun isClickable(): Boolean {
        return true
    }
    fun isLongClickable(): Boolean {
        return true
    }
}
