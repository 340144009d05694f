/*
 * Declares one callback with no arguments that implementers receive when a hide-keyboard press
 * happens.
 */
package com.evdato

interface AppCompatEditTextHideKeyboardPressedListener {
    public fun onHideKeyboardPressed()
}
