/*
 * Exercises chat row holders and two media views on their own, without an activity. The row helper
 * creates a holder from MessageHolders under the themed context and binds a message to it. The
 * player helper prepares a shadow MediaPlayer with a duration the test chooses. The tests check
 * that rebinding clears what the previous message left, that the media viewer's timer raises no
 * uncaught failure, and that ZoomableOuterView passes touches to its child again after a gesture.
 */
package com.evdato.chatkit

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evdato.R
import com.evdato.ZoomableOuterView
import com.evdato.idle
import com.evdato.imageviewer.viewer.view.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayOutputStream
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChatRowsTest {
    /**
     * The app theme is applied so that layouts using theme attributes can inflate.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val holders = MessageHolders()
    private val parent = FrameLayout(context)

    @Suppress("UNCHECKED_CAST")
    private fun row(viewType: Int, message: Message? = null) = (holders.getHolder(parent, viewType, MessagesListStyle(context, 500)) as ViewHolder<Any>)
        .also { if (message != null) holders.bind(it, message, null, null, null, null) }

    private fun player(durationMs: Int): MediaPlayer {
        // The provider answers every data source with this duration, so prepare succeeds without a
        // real file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }
        return MediaPlayer().apply { setDataSource("clip.m4a"); prepare() }
    }

    @Test
    fun audioRowReleasesItsPlayerWhenBoundAgain() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val clip = Message("r", "r", Date(), false, false, false, byteArrayOf(1, 2, 3), 0)
        // The audio view type and its negative yield the incoming and the outgoing holder; the
        // next lines read the player from whichever one it is.
        for (viewType in listOf(MessageHolders.VIEW_TYPE_AUDIO_MESSAGE.toInt(), -MessageHolders.VIEW_TYPE_AUDIO_MESSAGE)) {
            val holder = row(viewType, clip)
            val first = (holder as? MessageHolders.IncomingAudioMessageViewHolder<*>)?.player ?: (holder as MessageHolders.OutgoingAudioMessageViewHolder<*>).player
            // Binding the same message again must release the first player, which leaves it in the
            // END state.
            holders.bind(holder, clip, null, null, null, null)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        }
    }

    @Test
    fun truthRowWithoutSignatureShowsNoEarlierSignature() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Builds the same Truth message with or without signature bytes.
        fun truth(signature: ByteArray?) = Message("r", "r", 0.5, "Because", false, "Friend", "From Friend", 300, Date(), false, false, false, "Friend", signature, false, 1.0)
        val holder = row(MessageHolders.VIEW_TYPE_TRUTH_MESSAGE.toInt(), truth(png)) as MessageHolders.TruthMessageViewHolder<*>
        assertNotNull(holder.truthSignatureImageView.drawable)
        // Rebinding to a Truth without a signature must clear the image left by the earlier
        // binding.
        holders.bind(holder, truth(null), null, null, null, null)
        assertNull(holder.truthSignatureImageView.drawable)
    }

    @Test
    fun mediaViewerShowsEmptyClipAndUpdatesFromItsTimerOnTheMainThread() {
        val view = PhotoView(context)
        // A clip of zero duration must leave the tracker at 0 without throwing.
        view.player = player(0)
        assertEquals(0, view.timeTracker.progress)

        var timerFailure: Throwable? = null
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Failures on the timer's own thread would not fail the test by themselves, so the default
        // handler records them and restores the old one afterwards.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> timerFailure = e }
        try {
            // Seeking to the end makes the timer read a position equal to the duration.
            view.player = player(3000).apply { seekTo(3000) } // at the end of playback
            idle()
            view.sliderTrackerTimerStart()
            // The sleep lets the timer fire on its thread; idle then runs whatever it posted to
            // the main looper.
            Thread.sleep(300)
            view.sliderTrackerTimerStop()
            idle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertNull(timerFailure)
    }

    @Test
    fun outerViewGivesTouchesBackToChildrenAfterAnInterceptedGesture() {
        val outer = ZoomableOuterView(context)
        var childDowns = 0
        outer.addView(View(context).apply { setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_DOWN) childDowns++; true } }, ViewGroup.LayoutParams(100, 100))
        outer.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        outer.layout(0, 0, 100, 100)
        fun touch(action: Int) = outer.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0))
        // The first DOWN reaches the child; the intercepted MOVE and UP end that gesture. The next
        // DOWN must reach the child again, so it counts two downs.
        touch(MotionEvent.ACTION_DOWN)
        outer.overrideAllChildTouchEvents = true
        touch(MotionEvent.ACTION_MOVE)
        touch(MotionEvent.ACTION_UP)
        touch(MotionEvent.ACTION_DOWN)
        assertEquals(2, childDowns)
    }
}
