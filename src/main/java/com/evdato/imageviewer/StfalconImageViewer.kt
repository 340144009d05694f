/*
 * Shows a list of items full screen. Builder collects the items, a loader and options, and
 * Builder.show creates the viewer and opens its dialog at once. The pager adapter makes one
 * PhotoView per page and hands it, with its item, to the loader. Single taps on the pager toggle
 * the optional overlay and the audio controls of every PhotoView the pager still holds. Dismissing
 * stops those PhotoViews' slider tracker timers, then calls the dismiss listener.
 */
package com.evdato.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evdato.imageviewer.common.pager.MultiTouchViewPager
import com.evdato.imageviewer.viewer.view.PhotoView

// Full-screen dialog paging through the images; the loader fills each page's PhotoView.
class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

  /**
   * Builder accepts a null context, but constructing the viewer with one throws.
   */
  private val context = builder.context!!
  /**
   * The adapter reads this for every count and page, so replace it only through updateImages,
   * which also notifies the adapter.
   */
  private var images = builder.images
  private val pager = MultiTouchViewPager(context)
  private val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
  private var overlayShown = true

  init {
    pager.pageMargin = builder.imagesMargin
    pager.adapter = ImagesPagerAdapter()
    pager.setCurrentItem(builder.startPosition, false)
    // Added after setCurrentItem, so the start page does not reach imageChangeListener.
    pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
      override fun onPageSelected(position: Int) {
        builder.imageChangeListener?.invoke(position)
      }
    })
    pager.onSingleTap = { toggleOverlay() }

    val root = FrameLayout(context)
    root.setBackgroundColor(Color.BLACK)
    root.addView(pager, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    builder.overlayView?.let {
      // Added after the pager, so the overlay draws above the images at full size.
      root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    dialog.setContentView(root)
    // Otherwise the fullscreen flag is cleared, and the status and navigation bars turn
    // translucent over the images.
    if (!builder.hiddenStatusBar) {
      dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    }
    dialog.setOnDismissListener {
      photoViews().forEach { it.sliderTrackerTimerStop() }
      builder.dismissListener?.invoke()
    }
  }

  fun show(): StfalconImageViewer<T> {
    dialog.show()
    return this
  }

  fun close() = dialog.dismiss()

  fun updateImages(images: List<T>) {
    this.images = images
    pager.adapter?.notifyDataSetChanged()
  }

  /**
   * Only children the pager currently holds that are PhotoViews; pages already destroyed are not
   * included.
   */
  private fun photoViews() = (0 until pager.childCount).mapNotNull { pager.getChildAt(it) as? PhotoView }

  // A single tap shows or hides the overlay together with the audio controls.
  private fun toggleOverlay() {
    overlayShown = !overlayShown
    builder.overlayView?.visibility = if (overlayShown) View.VISIBLE else View.GONE
    photoViews().forEach {
      if (overlayShown) it.showAudioControlsIfPlayerIsNotNullAndAdded(true) else it.hideAudioControlsIfAdded(true)
    }
  }

  private inner class ImagesPagerAdapter : PagerAdapter() {
    override fun getCount() = images.size

    /**
     * A page's key object is its PhotoView, as returned by instantiateItem.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
      val photoView = PhotoView(context)
      container.addView(photoView)
      builder.imageLoader(photoView, images[position])
      return photoView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
      (obj as PhotoView).sliderTrackerTimerStop()
      container.removeView(obj)
    }

    // reload every page when the images are updated
    override fun getItemPosition(obj: Any) = POSITION_NONE
  }

  class Builder<T>(
    internal val context: Context?,
    internal val images: List<T>,
    internal val imageLoader: (PhotoView?, T) -> Unit
  ) {
    internal var startPosition = 0
    internal var imagesMargin = 0
    internal var hiddenStatusBar = true
    internal var overlayView: View? = null
    internal var imageChangeListener: ((Int) -> Unit)? = null
    internal var dismissListener: (() -> Unit)? = null

    fun withStartPosition(position: Int) = apply { startPosition = position }

    fun withImageChangeListener(listener: (Int) -> Unit) = apply { imageChangeListener = listener }

    fun withDismissListener(listener: () -> Unit) = apply { dismissListener = listener }

    fun withHiddenStatusBar(value: Boolean) = apply { hiddenStatusBar = value }

    fun withOverlayView(view: View?) = apply { overlayView = view }

    fun withImagesMargin(marginPixels: Int) = apply { imagesMargin = marginPixels }

    /**
     * Each call builds a new viewer, so two calls open two dialogs.
     */
    fun show(): StfalconImageViewer<T> = StfalconImageViewer(this).show()
  }
}
