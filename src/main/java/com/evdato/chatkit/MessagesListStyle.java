/*
 * Style values for the message list: a maximum text width in pixels, fixed at construction, and
 * bubble drawables looked up through the stored context on each call, so they follow that
 * context's resources.
 */
package com.evdato.chatkit;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.evdato.R;

public class MessagesListStyle {
    private final Context context;
    private final int maximumTextViewWidthInPixel;

    /**
     * Package-private, so only com.evdato.chatkit code creates a style.
     */
    MessagesListStyle(Context context, int maximumTextViewWidthInPixel) {
        this.context = context;
        this.maximumTextViewWidthInPixel = maximumTextViewWidthInPixel;
    }

    public int getMaximumTextViewWidthInPixel() {
        return maximumTextViewWidthInPixel;
    }

    /**
     * Incoming and outgoing bubbles come with and without a tail. Audio and system bubbles have
     * one form, and the truth bubble also has an outgoing variant.
     */
    public Drawable getIncomingBubbleDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.bubble_incoming);
    }

    public Drawable getIncomingBubbleNoTailDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.bubble_incoming_no_tail);
    }

    public Drawable getOutcomingBubbleDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.bubble_outgoing);
    }

    public Drawable getOutcomingBubbleNoTailDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.bubble_outgoing_no_tail);
    }

    public Drawable getOutcomingAudioBubbleDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.bubble_outgoing_audio);
    }

    public Drawable getSystemBubbleDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.bubble_system);
    }

    public Drawable getTruthBubbleDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.bubble_truth);
    }

    public Drawable getOutgoingTruthBubbleDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.bubble_truth_outgoing);
    }
}
