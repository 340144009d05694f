/*
 * Displays one image inside a ConstraintLayout that supports pinch zoom, double-tap zoom and
 * panning of that image. Once a MediaPlayer is assigned, it also overlays audio playback controls
 * at the bottom. Touches go through the listener set in init, which routes them to a
 * ScaleGestureDetector, a GestureDetector and a double-tap detector. These all write the shared
 * currentScaleFactor, currentXOffset and currentYOffset, which scrollAndOrZoom then applies to
 * imageView. Assigning player builds or shows the controls and calls updatePlayerUI, whose
 * listeners and a 500 ms Timer keep the play icon, seek bar and time labels in step with playback;
 * while a player is set, touches are left unhandled instead of zooming, and the parent is cast to
 * MultiTouchViewPager.
 */
package com.evdato.imageviewer.viewer.view

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.evdato.R
import com.evdato.imageviewer.common.gestures.detector.SimpleOnGestureListener
import com.evdato.imageviewer.common.pager.MultiTouchViewPager

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): ConstraintLayout(context, attrs, defStyle) {

    /**
     * Created in init to fill this layout; its scale and translation are the only place the zoom
     * and pan state below becomes visible.
     */
    lateinit var imageView: AppCompatImageView
    lateinit var spinner: ProgressBar
    /**
     * Last value passed to parent.requestDisallowInterceptTouchEvent, cached so the call is
     * repeated only when the wanted value changes.
     */
    var parentRequestDisallowInterceptTouchEvent: Boolean = false


    private val sNextGeneratedId = AtomicInteger(1)

    /**
     * A non-null player builds the controls on first use or shows them again, then syncs icons,
     * listeners and the timer. Null stops the timer and hides the controls without animation,
     * leaving them in the view tree.
     */
    var player: MediaPlayer? = null
        set(value) {
            field = value
            if(value != null) {
                addAudioControlsIfNotAlreadyAdded()
                updatePlayerUI()
            } else {
                sliderTrackerTimerStop()
                hideAudioControlsIfAdded(false)
            }
        }

    lateinit var audioControlsView: ConstraintLayout
    lateinit var centerContainer: ConstraintLayout
    lateinit var startedTime: AppCompatTextView
    lateinit var remainingTime: AppCompatTextView
    lateinit var timeTracker: AppCompatSeekBar
    lateinit var playButton: AppCompatImageButton
    lateinit var stopButton: AppCompatImageButton
    private var sliderTrackerTimer: Timer?=null

    /**
     * Guards the one-time build in addAudioControlsIfNotAlreadyAdded; while it is false the
     * lateinit control views below are not initialised, so hide and show check it first.
     */
    var audioControlsAlreadyAdded = false

    /**
     * Width and height of this layout in pixels, captured once at the first global layout; it
     * stays 0,0 before that and is not updated on later size changes.
     */
    private var zoomingViewSize: PointF =
        PointF(0f, 0f)
    /**
     * Zoom level applied to imageView, kept between 1 and 3 by scale; currentXOffset and
     * currentYOffset are the matching translations in pixels.
     */
    var currentScaleFactor = 1f
    /**
     * Half of the extra size the scaled image takes beyond the view, recorded by scale; with a
     * size of 1000 and factor 2 it is (2000 - 1000) / 2 = 500.
     */
    var naturalXOffsetFromScalingGlobal = 0f
    var naturalYOffsetFromScalingGlobal = 0f
    var currentXOffset = 0f
    var currentYOffset = 0f
    /**
     * Fraction of the scaled image width and height lying under the gesture focus, set by
     * scaleBegin and read by scale so that spot stays under the fingers.
     */
    var zoomingRatioSpotX = 0f
    var zoomingRatioSpotY = 0f
    /**
     * Bottom margin in pixels for the audio controls; it is read only when they are first built,
     * so it has to be set before the first non-null player.
     */
    var softButtonsHeight = -1

    var zoomedStatusChanged: (Boolean) -> Unit = { }

    /**
     * Clears the zoom state only; imageView keeps its current scale until scrollAndOrZoom is
     * called.
     */
    fun resetScale() {
        currentScaleFactor = 1f
        currentXOffset = 0f
        currentYOffset = 0f
    }

    /**
     * Pushes currentScaleFactor and the offsets to imageView, either as a 400 ms property
     * animation or immediately; gestures use the immediate path so the image follows the fingers.
     */
    fun scrollAndOrZoom(animated: Boolean) {
        if (animated) {
            imageView.animate().scaleX(currentScaleFactor).scaleY(currentScaleFactor)
                .translationX(currentXOffset).translationY(currentYOffset).duration =
                400
        } else {
            imageView.scaleX = currentScaleFactor
            imageView.scaleY = currentScaleFactor
            imageView.translationX = currentXOffset
            imageView.translationY = currentYOffset
        }
    }

    /**
     * Records which point of the image lies under the focus before a zoom step. The stored offset
     * is first turned into a left-edge position by subtracting the natural offset. For example,
     * width 1000 at factor 2 with offset 0 gives scaled width 2000, natural offset 500 and
     * adjusted offset -500, so focusX 500 maps to (500 + 500) / 2000 = 0.5, the image centre. At
     * factor 1 the adjusted offset is 0, and the ratio is just focusX / width.
     */
    fun scaleBegin(
        focusX: Float,
        focusY: Float
    ) {
        val scaledImageWidth =
            currentScaleFactor * zoomingViewSize.x
        val scaledWidthDifference =
            scaledImageWidth - zoomingViewSize.x
        val naturalXOffsetFromScaling =
            scaledWidthDifference / 2f
        val adjustedCurrentXOffset =
            currentXOffset - naturalXOffsetFromScaling
        zoomingRatioSpotX =
            if (adjustedCurrentXOffset < 0f) {
                (focusX - adjustedCurrentXOffset) / scaledImageWidth
            } else {
                focusX / scaledImageWidth
            }
        val scaledImageHeight =
            currentScaleFactor * zoomingViewSize.y
        val scaledHeightDifference = scaledImageHeight - zoomingViewSize.y
        val naturalYOffsetFromScaling =
            scaledHeightDifference / 2f
        val adjustedCurrentYOffset =
            currentYOffset - naturalYOffsetFromScaling
        zoomingRatioSpotY =
            if (adjustedCurrentYOffset < 0f) {
                (focusY - adjustedCurrentYOffset) / scaledImageHeight
            } else {
                focusY / scaledImageHeight
            }
    }

    /**
     * Multiplies the zoom by the gesture factor, clamps it to 1..3, and recomputes the offsets so
     * the spot saved by scaleBegin lands under focusX/focusY. The left-edge position is clamped so
     * the scaled image covers the view, then the natural offset is added back so the result works
     * with imageView scaling about its centre. For example, width 1000, ratio 0.5 and factor 1 to
     * 2 with focus 500 give a candidate of 500 - 0.5 * 2000 = -500. That is within range, and
     * adding the natural offset 500 makes currentXOffset 0, so the centre stays in place.
     */
    fun scale(
        scale: Float,
        focusX: Float,
        focusY: Float,
        animated: Boolean
    ) {
        currentScaleFactor *= scale
        currentScaleFactor =
            max(1f, min(currentScaleFactor, 3f))
        run {
            val scaledImageWidth =
                currentScaleFactor * zoomingViewSize.x
            val xOffsetCandidate =
                focusX - zoomingRatioSpotX * scaledImageWidth
            currentXOffset =
                if (0f < xOffsetCandidate) {
                    0f
                } else if (scaledImageWidth + xOffsetCandidate < zoomingViewSize.x) {
                    zoomingViewSize.x - scaledImageWidth
                } else {
                    xOffsetCandidate
                }
            naturalXOffsetFromScalingGlobal =
                (scaledImageWidth - zoomingViewSize.x) / 2f
            currentXOffset += naturalXOffsetFromScalingGlobal
        }
        run {
            val scaledImageHeight =
                currentScaleFactor * zoomingViewSize.y
            val yOffsetCandidate =
                focusY - zoomingRatioSpotY * scaledImageHeight
            currentYOffset =
                if (0f < yOffsetCandidate) {
                    0f
                } else if (scaledImageHeight + yOffsetCandidate < zoomingViewSize.y) {
                    zoomingViewSize.y - scaledImageHeight
                } else {
                    yOffsetCandidate
                }
            naturalYOffsetFromScalingGlobal =
                (scaledImageHeight - zoomingViewSize.y) / 2f
            currentYOffset += naturalYOffsetFromScalingGlobal
        }
        scrollAndOrZoom(animated)
    }

    /**
     * At the 3x limit a double tap resets to 1x with an animation. Otherwise the tapped point is
     * recorded and the zoom is multiplied by 3 with the view centre as focus, which moves the
     * tapped spot toward the centre as far as edge clamping allows. From 2x the product 6 is
     * clamped to 3.
     */
    fun doubleTappedAt(x: Float, y: Float) {
        if (currentScaleFactor >=
            3f
        ) {
            currentScaleFactor = 1f
            currentYOffset = 0f
            currentXOffset = 0f
            scrollAndOrZoom(true)
        } else {
            scaleBegin(x, y)
            scale(
                3f,
                zoomingViewSize.x / 2f,
                zoomingViewSize.y / 2f,
                true
            )
        }
    }

    /**
     * Set on each ACTION_DOWN while unzoomed; the next onScroll is then swallowed, so the first
     * scroll callback after such a down does not move the image.
     */
    var ignoreFirstOnScrollMotionEvent =
        false
    /**
     * Pans the zoomed image; onDown returns true so the detector keeps reporting the rest of the
     * gesture.
     */
    private val mGestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (ignoreFirstOnScrollMotionEvent) {
                ignoreFirstOnScrollMotionEvent = false
                return true
            }

            // Translate when zoomed
            run {
                val scaledImageWidth =
                    currentScaleFactor * zoomingViewSize.x
                var currentXOffsetCandidate =
                    currentXOffset + -distanceX
                val naturalXOffsetFromScaling =
                    (scaledImageWidth - zoomingViewSize.x) / 2f
                // This offset is the centre-pivot translation, so its allowed range is centred on
                // the natural offset. Width 1000 at factor 2 gives natural offset 500 and a range
                // of -500..500, which keeps the image edges at or beyond the view edges. At factor
                // 1 the range collapses to 0.
                if (naturalXOffsetFromScaling < currentXOffsetCandidate) {
                    currentXOffsetCandidate = naturalXOffsetFromScaling
                } else if (currentXOffsetCandidate + scaledImageWidth <
                    naturalXOffsetFromScaling + zoomingViewSize.x
                ) {
                    currentXOffsetCandidate =
                        naturalXOffsetFromScaling + zoomingViewSize.x - scaledImageWidth
                }
                currentXOffset = currentXOffsetCandidate
            }
            // Translate when zoomed
            run {
                val scaledImageHeight =
                    currentScaleFactor * zoomingViewSize.y
                var currentYOffsetCandidate =
                    currentYOffset + -distanceY
                val naturalYOffsetFromScaling =
                    (scaledImageHeight - zoomingViewSize.y) / 2f
                if (naturalYOffsetFromScaling < currentYOffsetCandidate) {
                    currentYOffsetCandidate = naturalYOffsetFromScaling
                } else if (currentYOffsetCandidate + scaledImageHeight <
                    naturalYOffsetFromScaling + zoomingViewSize.y
                ) {
                    currentYOffsetCandidate =
                        naturalYOffsetFromScaling + zoomingViewSize.y - scaledImageHeight
                }
                currentYOffset = currentYOffsetCandidate
            }

            scrollAndOrZoom(false)
            return true
        }

        override fun onDown(e: MotionEvent): Boolean {
            return true
        }
    }

    /**
     * Feeds pinch gestures into scaleBegin and scale; each update is applied unanimated so the
     * image tracks the fingers.
     */
    private val mScaleGestureDetectorListener =
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(scaleGestureDetector: ScaleGestureDetector): Boolean {
                scaleBegin(
                    scaleGestureDetector.focusX,
                    scaleGestureDetector.focusY
                )
                return true
            }

            override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
                scale(
                    scaleGestureDetector.scaleFactor,
                    scaleGestureDetector.focusX,
                    scaleGestureDetector.focusY,
                    false
                )
                return true
            }
        }

    /**
     * Double-tap detector built by createGestureDetector; unlike the pan detector, it also gets
     * the DOWN and UP events of unzoomed touches.
     */
    private lateinit var simpleGestureDetector: GestureDetectorCompat
    init {
        // A 21 dp spinner with a white multiply filter, centred over imageView by the four
        // constraints below; it is added before imageView, so it comes earlier in drawing order.
        spinner =
            ProgressBar(context, null, android.R.attr.progressBarStyle)
        spinner.layoutParams =
            LayoutParams(dpToPx(context, 21f).roundToInt(), dpToPx(context, 21f).roundToInt())
        spinner.id = generateViewIdAllVersions()
        spinner.indeterminateDrawable.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.MULTIPLY
        )
        addView(spinner)

        imageView = AppCompatImageView(context)
        imageView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        imageView.id = generateViewIdAllVersions()
        addView(imageView)

        // Cloning this layout copies the constraints of the children already added, so their ids
        // must be set before clone is called.
        val cSetTemp = ConstraintSet()
        cSetTemp.clone(this)

        cSetTemp.connect(spinner.id, ConstraintSet.TOP, imageView.id, ConstraintSet.TOP,0)
        cSetTemp.connect(spinner.id, ConstraintSet.BOTTOM, imageView.id, ConstraintSet.BOTTOM,0)

        cSetTemp.connect(spinner.id, ConstraintSet.LEFT, imageView.id, ConstraintSet.LEFT, 0)
        cSetTemp.connect(spinner.id, ConstraintSet.RIGHT, imageView.id, ConstraintSet.RIGHT,0)

        cSetTemp.applyTo(this)

        // Removes itself after the first call, so zoomingViewSize reflects only the first layout's
        // size.
        viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                zoomingViewSize = PointF(
                    width.toFloat(),
                    height.toFloat()
                )
            }
        })
        val mScaleGestureDetector =
            ScaleGestureDetector(
                context,
                mScaleGestureDetectorListener
            )
        val gestureDetector = GestureDetector(context, mGestureListener)
        simpleGestureDetector = createGestureDetector()
        // Returning true consumes every touch while no player is set. With a player set, this view
        // returns false, leaving the touch unhandled here, and clears the pager's
        // ignoreOneSingleTap flag.
        setOnTouchListener { _, event: MotionEvent ->

            if (player != null) {
                // The cast throws unless the parent is a MultiTouchViewPager.
                val viewPager = (parent as MultiTouchViewPager)
                viewPager.ignoreOneSingleTap = false
                if (event.action == MotionEvent.ACTION_DOWN) {
                    enabledParentTouches()
                }

                return@setOnTouchListener false
            }

            // Two pointers always go to pinch zoom, and zoomed single-finger touches feed both the
            // pan and double-tap detectors. At 1x only DOWN and UP reach the double-tap detector,
            // so a drag is not panned.
            if (event.pointerCount == 2) {
                mScaleGestureDetector.onTouchEvent(event)
                disableParentTouchesIfNeeded(event)
            } else if (currentScaleFactor > 1f) {
                simpleGestureDetector.onTouchEvent(event)
                gestureDetector.onTouchEvent(event)
                disableParentTouchesIfNeeded(event)
            } else {
                //Notify our GestureDetector in order it can recognize motions
                if (event.action == MotionEvent.ACTION_DOWN) {
                    simpleGestureDetector.onTouchEvent(event)
                    ignoreFirstOnScrollMotionEvent = true
                } else if (event.action == MotionEvent.ACTION_UP) {
                    simpleGestureDetector.onTouchEvent(event)
                } else{
                    // At 1x this lets the parent intercept again if an earlier zoom had stopped
                    // it.
                    disableParentTouchesIfNeeded(event)
                }
            }

            true
        }
    }

    /**
     * Acts only on MOVE and UP, and only when the cached flag differs from the zoom state. The
     * parent is told to stop intercepting while zoomed above 1x and to resume at 1x, once per
     * change.
     */
    fun disableParentTouchesIfNeeded(event: MotionEvent) {
        if (
            (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_UP) &&
            parentRequestDisallowInterceptTouchEvent != (currentScaleFactor > 1f)
        ) {
            parent.requestDisallowInterceptTouchEvent(currentScaleFactor > 1f)
            parentRequestDisallowInterceptTouchEvent = (currentScaleFactor > 1f)
        }
    }

    /**
     * Called on DOWN while a player is set, so the parent may intercept again whatever the last
     * zoom state was.
     */
    fun enabledParentTouches() {
        parent.requestDisallowInterceptTouchEvent(false)
        parentRequestDisallowInterceptTouchEvent = false
    }

    /**
     * The second lambda calls doubleTappedAt with the event position and returns false.
     */
    private fun createGestureDetector(): GestureDetectorCompat {
        val listener = SimpleOnGestureListener(
            { false },
            {
                doubleTappedAt(it.x, it.y)
                false
            }
        )
        return GestureDetectorCompat(context, listener)
    }

    /**
     * Multiplies by the display density; at density 2.0, 21 dp becomes 42 px, which callers then
     * round.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Uses ViewCompat.generateViewId below API 17 and View.generateViewId otherwise; the
     * ConstraintSet calls need every child to have an id.
     */
    fun generateViewIdAllVersions(): Int {
        return if (Build.VERSION.SDK_INT < 17) ViewCompat.generateViewId() else generateViewId()
    }

    /**
     * Only hides the controls; the views stay attached and can be shown again. When animated, a
     * 150 ms Fade targeting the controls is begun on their parent before the visibility changes.
     */
    fun hideAudioControlsIfAdded(animated: Boolean) {
        if (audioControlsAlreadyAdded) {
            if (animated) {
                val transition = Fade()
                transition.duration = 150
                transition.addTarget(audioControlsView)
                TransitionManager.beginDelayedTransition(
                    audioControlsView.parent as ViewGroup,
                    transition
                )
                audioControlsView.visibility = View.GONE
            } else {
                audioControlsView.visibility = View.GONE
            }
        }
    }

    /**
     * Does nothing until a player is set and the controls exist; the Fade is begun before the
     * visibility is set so the change is animated.
     */
    fun showAudioControlsIfPlayerIsNotNullAndAdded(animated: Boolean) {
        if (player != null) {
            if (audioControlsAlreadyAdded) {
                if (animated) {
                    val transition = Fade()
                    transition.duration = 150
                    transition.addTarget(audioControlsView)
                    TransitionManager.beginDelayedTransition(
                        audioControlsView.parent as ViewGroup,
                        transition
                    )
                    audioControlsView.visibility = View.VISIBLE
                } else {
                    audioControlsView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Builds the control hierarchy once: a full-width bar pinned to the bottom of this layout. It
     * holds the elapsed label at the bottom left, the seek bar above it, the remaining label under
     * the seek bar at the right, and a box with the play and stop buttons above the seek bar.
     * Later calls only make the bar visible again.
     */
    fun addAudioControlsIfNotAlreadyAdded() {
        if (audioControlsAlreadyAdded) {
            showAudioControlsIfPlayerIsNotNullAndAdded(false)
            return
        }

        audioControlsAlreadyAdded = true

        audioControlsView = ConstraintLayout(context)
        audioControlsView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        audioControlsView.setBackgroundColor(Color.TRANSPARENT)
        audioControlsView.id = generateViewIdAllVersions()

        addView(audioControlsView)

        startedTime = AppCompatTextView(context)
        startedTime.layoutParams =
            LayoutParams(dpToPx(context, 65f).roundToInt(), dpToPx(context, 22f).roundToInt())
        startedTime.id = generateViewIdAllVersions()
        startedTime.setTextColor(Color.WHITE)
        startedTime.gravity = Gravity.CENTER_HORIZONTAL
        audioControlsView.addView(startedTime)

        remainingTime = AppCompatTextView(context)
        remainingTime.layoutParams =
            LayoutParams(dpToPx(context, 65f).roundToInt(), dpToPx(context, 22f).roundToInt())
        remainingTime.setTextColor(Color.WHITE)
        remainingTime.gravity = Gravity.CENTER_HORIZONTAL
        remainingTime.id = generateViewIdAllVersions()
        audioControlsView.addView(remainingTime)

        timeTracker =
            AppCompatSeekBar(context)
        // Width 0 lets the left and right constraints below stretch the seek bar across the bar.
        val timeParams =
            LayoutParams(0, LayoutParams.WRAP_CONTENT)
        val colorStateList =
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_enabled),  // enabled
                    intArrayOf(-android.R.attr.state_enabled),  // disabled
                    intArrayOf(-android.R.attr.state_checked),  // unchecked
                    intArrayOf(android.R.attr.state_pressed) // pressed
                ),
                intArrayOf(
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE
                )
            )

        timeTracker.thumbTintList = colorStateList
        timeTracker.layoutParams = timeParams
        timeTracker.id = generateViewIdAllVersions()
        // Progress is in thousandths of the track; onProgressChanged maps it back to milliseconds.
        timeTracker.max = 1000
        timeTracker.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags seek, so the timer's own progress updates do not feed back into
                // seekTo. For example, progress 250 on a 200000 ms track seeks to 50000 ms.
                if (fromUser && player != null) {
                    (player!!.seekTo(((progress / 1000.0f) * player!!.duration).toInt()))
                    updateTimeTracker(false)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        audioControlsView.addView(timeTracker)

        centerContainer = ConstraintLayout(context)
        centerContainer.layoutParams =
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
        centerContainer.id = generateViewIdAllVersions()

        audioControlsView.addView(centerContainer)

        playButton = AppCompatImageButton(context)

        playButton.layoutParams =
            LayoutParams(dpToPx(context, 70f).roundToInt(), dpToPx(context, 42f).roundToInt())
        val typedValue = TypedValue()
        val theme: Resources.Theme = context.theme
        // The theme's actionBarItemBackground is resolved once and used as the background of both
        // buttons.
        theme.resolveAttribute(R.attr.actionBarItemBackground, typedValue, true)
        playButton.setBackgroundResource(typedValue.resourceId)
        playButton.id = generateViewIdAllVersions()
        centerContainer.addView(playButton)

        stopButton = AppCompatImageButton(context)
        stopButton.layoutParams =
            LayoutParams(dpToPx(context, 70f).roundToInt(), dpToPx(context, 42f).roundToInt())
        stopButton.setBackgroundResource(typedValue.resourceId)
        stopButton.id = generateViewIdAllVersions()
        centerContainer.addView(stopButton)

        val cSetTemp = ConstraintSet()
        cSetTemp.clone(this)

        // ConstraintSet id 0 is the parent; softButtonsHeight is used as the bar's bottom margin.
        cSetTemp.connect(audioControlsView.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, softButtonsHeight)
        cSetTemp.connect(audioControlsView.id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0)
        cSetTemp.connect(audioControlsView.id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT,0)

        cSetTemp.applyTo(this)

        val cSetMain = ConstraintSet()
        cSetMain.clone(audioControlsView)

        cSetMain.connect(centerContainer.id, ConstraintSet.TOP, 0, ConstraintSet.TOP,0)
        cSetMain.connect(centerContainer.id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0)
        cSetMain.connect(centerContainer.id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT,0)
        cSetMain.connect(centerContainer.id, ConstraintSet.BOTTOM, timeTracker.id, ConstraintSet.TOP, dpToPx(context, 8f).roundToInt())

        cSetMain.connect(timeTracker.id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, dpToPx(context, 12.5f).roundToInt())
        cSetMain.connect(timeTracker.id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, dpToPx(context, 12.5f).roundToInt())
        cSetMain.connect(timeTracker.id, ConstraintSet.BOTTOM, startedTime.id, ConstraintSet.TOP, dpToPx(context, 9f).roundToInt())

        cSetMain.connect(startedTime.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, dpToPx(context, 10f).roundToInt())
        cSetMain.connect(startedTime.id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, dpToPx(context, 3f).roundToInt())

        cSetMain.connect(remainingTime.id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, dpToPx(context, 3f).roundToInt())
        cSetMain.connect(remainingTime.id, ConstraintSet.TOP, timeTracker.id, ConstraintSet.BOTTOM, dpToPx(context, 9f).roundToInt())

        cSetMain.applyTo(audioControlsView)

        val cSetCenterContainer = ConstraintSet()
        cSetCenterContainer.clone(centerContainer)
        cSetCenterContainer.connect(playButton.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, 0)
        cSetCenterContainer.connect(playButton.id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0)

        cSetCenterContainer.connect(stopButton.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, dpToPx(context, 12f).roundToInt())
        cSetCenterContainer.connect(stopButton.id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0)
        cSetCenterContainer.connect(stopButton.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, 0)
        cSetCenterContainer.connect(stopButton.id, ConstraintSet.LEFT, playButton.id, ConstraintSet.RIGHT, dpToPx(context, 0f).roundToInt())
        cSetCenterContainer.applyTo(centerContainer)

        // Sets ignoreOneSingleTap on the parent pager after the button's action; this view's touch
        // listener sets it back to false on a later touch.
        playButton.setOnClickListener {
            playButtonPressed()
            val viewPager = (parent as MultiTouchViewPager)
            viewPager.ignoreOneSingleTap = true
        }

        stopButton.setOnClickListener {
            stopButtonPressed()
            val viewPager =
                (parent as MultiTouchViewPager)
            viewPager.ignoreOneSingleTap = true
        }

        audioControlsAlreadyAdded = true

    }

    fun disableParentTouchesAsAudioControlsTapped() {

    }

    /**
     * Returns early if a timer is already running, so at most one runs. The Timer thread posts
     * each tick to the main looper, because the views may only be changed there, and it refreshes
     * every 500 ms starting at once.
     */
    fun sliderTrackerTimerStart() {
        if (sliderTrackerTimer != null) {
            return
        }
        sliderTrackerTimer = Timer()
        val task: TimerTask = object: TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post { updateTimeTracker(false) }
            }
        }
        sliderTrackerTimer!!.scheduleAtFixedRate(task, 0, 500)
    }



    /**
     * Stops any running timer first, then registers listeners on the current player. It then sets
     * the icons to match the player's state and restarts the timer only if the player is already
     * playing.
     */
    fun updatePlayerUI() {
        if(player == null) {
            return
        }

        sliderTrackerTimerStop()

        // Compares against the current player, so completion of a player that has since been
        // replaced leaves the controls alone.
        player!!.setOnCompletionListener {completedPlayer ->
            if(completedPlayer == player) {
                playButton.setImageDrawable(resources.getDrawable(R.drawable.ic_play_24px))
                sliderTrackerTimerStop()
                updateTimeTracker(true)
            }
        }
        // Returning true marks the error as handled, which keeps MediaPlayer from calling the
        // completion listener for it.
        player!!.setOnErrorListener {player, what, extra ->
            playButton.setImageDrawable(resources.getDrawable(R.drawable.ic_play_24px))
            sliderTrackerTimerStop()
            true
        }

        if (player!!.isPlaying) {
            val wrappedDrawable: Drawable =
                DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_pause_24px))
            DrawableCompat.setTint(wrappedDrawable, resources.getColor(R.color.white))
            playButton.setImageDrawable(wrappedDrawable)
            sliderTrackerTimerStart()
        } else {
            val wrappedDrawable: Drawable =
                DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_play_24px))
            DrawableCompat.setTint(wrappedDrawable, resources.getColor(R.color.white))
            playButton.setImageDrawable(wrappedDrawable)
        }

        val wrappedDrawable: Drawable =
            DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_stop_24px))
        DrawableCompat.setTint(wrappedDrawable, resources.getColor(R.color.white))
        stopButton.setImageDrawable(wrappedDrawable)

        updateTimeTracker(false)
    }

    /**
     * Toggles playback: pausing stops the timer and shows the play icon, while starting shows the
     * pause icon and starts a fresh timer after stopping any old one.
     */
    fun playButtonPressed() {

        if(player == null) {
            return
        }

        if(player != null) {
            if(player!!.isPlaying) {
                sliderTrackerTimerStop()
                player!!.pause()
                val wrappedDrawable: Drawable =
                    DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_play_24px))
                DrawableCompat.setTint(wrappedDrawable, resources.getColor(R.color.white))
                playButton.setImageDrawable(wrappedDrawable)
            } else {
                sliderTrackerTimerStop()
                player!!.start()
                val wrappedDrawable: Drawable =
                    DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_pause_24px))
                DrawableCompat.setTint(wrappedDrawable, resources.getColor(R.color.white))
                playButton.setImageDrawable(wrappedDrawable)
                sliderTrackerTimerStart()
            }
        } else {
            return
        }


    }

    /**
     * Pauses rather than stops the player, then rewinds to 0 and resets the seek bar and play
     * icon, so play can start again from the beginning.
     */
    fun stopButtonPressed() {
        if(player == null) {
            return
        }

        if(player != null) {

            if(player!!.isPlaying) {
                player?.pause()
            }
            player?.seekTo(0)
            timeTracker.progress = 0
            playButton.setImageDrawable(resources.getDrawable(R.drawable.ic_play_24px))
            sliderTrackerTimerStop()

        } else {
            return
        }
    }

    /**
     * Refreshes both time labels and the seek bar from the player. With onComplete true it shows
     * 0:00 elapsed, the full duration remaining and progress 0. A negative duration returns
     * without changes, and an IllegalStateException from the player stops the timer.
     */
    fun updateTimeTracker(onComplete: Boolean) {
        if ((player == null)) {
            return
        }

        try {
            if (player!!.duration < 0) {
                return
            }
        } catch (exception: IllegalStateException) {
            exception.printStackTrace()
            sliderTrackerTimerStop()
            return
        }
        var startedTimeHours = 0
        var startedTimeMinutes = 0
        var startedTimeSeconds = 0

        if (!onComplete) {
            // Hours and minutes are truncated while seconds are rounded. At 3725400 ms this gives
            // 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, shown as 1:02:05; without hours the format
            // is m:ss.
            startedTimeHours =
                (player!!.currentPosition / 1000.0f / 3600.toFloat()).toInt()
            startedTimeMinutes =
                (player!!.currentPosition / 1000.0f / 60.0f).toInt() % 60
            startedTimeSeconds = (player!!.currentPosition / 1000.0f).roundToInt() % 60
        }
        val startedTimeSecondsString = if (startedTimeSeconds < 10) {(
            "0$startedTimeSeconds"
        )} else {
            (
            "$startedTimeSeconds"
        )}
        if (startedTimeHours == 0) {
            startedTime.text = ("$startedTimeMinutes:$startedTimeSecondsString")
        } else {
            val startedTimeMinutesString = if (startedTimeMinutes < 10) {
                ("0$startedTimeMinutes")
            } else {
                (
                "$startedTimeMinutes"
            )}
            startedTime.text =
                ("$startedTimeHours:$startedTimeMinutesString:$startedTimeSecondsString")
        }

        var remainingHours = 0
        var remainingMinutes = 0
        var remainingSeconds = 0
        // Within the first second, or on completion, the remaining label shows the whole duration
        // instead of the difference.
        if (player!!.currentPosition < 1000 || onComplete) {
            remainingHours =
                (player!!.duration / 1000.0f / 3600.toFloat()).toInt()
            remainingMinutes =
                (player!!.duration / 1000.0f / 60.0f).toInt() % 60
            remainingSeconds =
                (player!!.duration / 1000.0f).roundToInt() % 60
        } else {
            remainingHours =
                (((player!!.duration / 1000.0f) -
                        (player!!.currentPosition / 1000.0f)) / 3600.toFloat()).toInt()
            remainingMinutes =
                (((player!!.duration / 1000.0f) - (player!!.currentPosition / 1000.0f)) /
                        60.0f).toInt() % 60
            remainingSeconds =
                ((player!!.duration / 1000.0f) - (player!!.currentPosition / 1000.0f)).roundToInt() % 60
        }
        val remainingSecondsString =
            if (remainingSeconds < 10) {
                ("0$remainingSeconds")
            } else {
                (
                "$remainingSeconds"
            )}
        if (remainingHours == 0) {
            remainingTime.text =
                ("$remainingMinutes:$remainingSecondsString")
        } else {
            val remainingMinutesString =
                if (remainingMinutes < 10) {
                    ("0$remainingMinutes")
                } else {
                    (
                    "$remainingMinutes"
                )}
            remainingTime.text =
                ("$remainingHours:$remainingMinutesString:$remainingSecondsString")
        }

        if (onComplete) {
            timeTracker.progress = (0)
        } else {
            // Progress is in thousandths: 50000 ms of 200000 ms gives 250, and a zero duration
            // gives 0.
            timeTracker.progress =
                if (player!!.duration > 0) (player!!.currentPosition.toFloat() / player!!.duration * 1000.0f).roundToInt() else 0
            // When the position reaches the duration, a completion-style refresh is posted 500 ms
            // later, resetting the labels and progress.
            if (player!!.currentPosition == player!!.duration) {
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    updateTimeTracker(
                        true
                    )
                }, 500)
            }
        }
    }

    /**
     * Cancels and clears the timer so sliderTrackerTimerStart can create a new one; it does
     * nothing when no timer is running.
     */
    fun sliderTrackerTimerStop() {
        if(sliderTrackerTimer != null) {
            sliderTrackerTimer!!.cancel()
            sliderTrackerTimer=null
        }
    }
}
