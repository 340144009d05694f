/*
 * Animation whose every frame asks the fragment's message list and/or record-audio view to lay out
 * again. Two shared flags are read on each frame, and only a flag holding true triggers its view;
 * null or false skips it.
 */
package com.evdato

import android.view.animation.Animation
import android.view.animation.Transformation
import java.util.concurrent.atomic.AtomicReference

class MessagingFragmentRecordAudioViewLayoutAnimation(private val messageListRequestLayout: AtomicReference<Boolean?>, private val messagingFragment: MessagingFragment, private val recordAudioRequestLayout: AtomicReference<Boolean?>) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        if(messageListRequestLayout.get() == true){
            messagingFragment.messageList.requestLayout()
        }
        if(recordAudioRequestLayout.get() == true){
            messagingFragment.recordAudioView.requestLayout()
        }
    }

}
