/*
 * A function object taking no arguments that always returns false, whatever state the app is in.
 */
package com.evdato

object MainActivityNavigateUpFallback : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
