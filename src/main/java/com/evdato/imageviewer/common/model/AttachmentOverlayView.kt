/*
 * Inflates a transparent overlay with a close toolbar, a share button and a status-bar spacer, and
 * passes their taps to two callbacks that a host can replace. Call update before the share button
 * can be tapped: the share handler reads currentAttachment, and that property has no value until
 * update sets it.
 */
package com.evdato.imageviewer.common.model

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.evdato.R

class AttachmentOverlayView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

  /**
   * Both default callbacks do nothing until a host assigns them.
   */
  var onShareClick : (Attachment) -> Unit = { _ -> Unit }
  var onCloseClick : () -> Unit = {}

  lateinit var currentAttachment : Attachment

  lateinit var navBarConstraintLayout: ConstraintLayout
  lateinit var navTitle: AppCompatTextView

  init {
    val view = View.inflate(context, R.layout.attachment_overlay_view, this)
    setBackgroundColor(Color.TRANSPARENT)

    navBarConstraintLayout = view.findViewById<ConstraintLayout>(R.id.navBarConstraintLayout)!!
    val navToolbar = navBarConstraintLayout.findViewById<Toolbar>(R.id.nav_toolbar)!!
    navTitle = navBarConstraintLayout.findViewById<AppCompatTextView>(R.id.nav_title)!!
    navToolbar.navigationIcon = view.resources.getDrawable(R.drawable.ic_close_24px_white)
    navToolbar.setNavigationOnClickListener { onCloseClick() }

    view
      .findViewById<AppCompatImageButton>(R.id.shareBtn)!!
      .apply {
        setImageResource(R.drawable.ic_share_24px)
        setOnClickListener { onShareClick(currentAttachment) }
      }

    view
      .findViewById<View>(R.id.status_bar_placeholder_view)!!
      .apply {
        val params = layoutParams
        // The spacer takes the system status bar's height, so the navigation bar is drawn just
        // below it.
        params.height = getStatusBarHeight()
        layoutParams = params
      }
  }

  fun getStatusBarHeight(): Int {
    // Looks up the platform dimension by name; an id of 0 means it was not found, and the height
    // then stays 0.
    val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
    var height = 0
    if (resourceId > 0) {
      height = resources.getDimensionPixelSize(resourceId)
    }
    return height
  }

  fun update(attachment: Attachment, totalAttachmentCount: Int) {
    currentAttachment = attachment
    // The title counts from one, so photoIndex 0 with a total of 5 reads "1 of 5".
    navTitle.text = "${attachment.photoIndex + 1} of $totalAttachmentCount"
  }
}
