package com.evdato

import android.os.Bundle
import androidx.fragment.app.Fragment

class MessagingFragmentArgumentsProducer(private val thisNavArgs: Fragment) : Function0<Bundle> {
    override operator fun invoke(): Bundle =
        thisNavArgs.arguments ?: throw IllegalStateException("Fragment $thisNavArgs has null arguments")
}
