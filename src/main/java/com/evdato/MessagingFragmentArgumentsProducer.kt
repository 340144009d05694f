/*
 * Returns the fragment's arguments Bundle on each call, and throws IllegalStateException when the
 * fragment has none.
 */
package com.evdato

import android.os.Bundle
import androidx.fragment.app.Fragment

class MessagingFragmentArgumentsProducer(private val fragment: Fragment) : Function0<Bundle> {
    override operator fun invoke(): Bundle =
        fragment.arguments ?: throw IllegalStateException("Fragment $fragment has null arguments")
}
