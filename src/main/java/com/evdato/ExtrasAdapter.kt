/*
 * Drives a settings-style list of fixed rows built around the user's accounts: a status and
 * today's-condition block, a close-ties count, the account rows plus a "claim" row, a blocked
 * count, subscription text, the user's name, several action rows, log off and a footer. Every
 * position is mapped to its row through the same offset, 4 + min(accounts + 1, 10), which
 * calculateHeightAtPosition, getItemViewType, onBindViewHolder and getItemCount each recompute and
 * must agree on. Row heights are estimated into the two shared height lists, then corrected from
 * the measured view shortly after each row attaches. Tapping a status thumbnail opens a
 * full-screen viewer whose pages load images, GIFs or audio, with prepared audio players cached
 * until the viewer closes.
 */
package com.evdato

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evdato.imageviewer.StfalconImageViewer
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.imageviewer.common.model.AttachmentOverlayView
import com.evdato.singletons.InAppPurchaseObject
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import com.evdato.singletons.SendMessageSingleton
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

/**
 * The two height lists are filled and rewritten in place, so whoever passed them in sees every
 * update. context and extrasFragment are weak references that binds and click handlers dereference
 * with !! or a cast to ExtrasFragment, so the fragment must still be alive whenever the list binds
 * or a row is tapped. screenWidth, in pixels, is the default width for text measurement, and
 * dpToPxDensity converts every dp size used in the height estimates.
 */
class ExtrasAdapter (val accountsArray: List<String>, var cellHeightsAtPosition:ArrayList<Number>, var culmulativeCellHeightsAtPosition:ArrayList<Number>, var dpToPxDensity:Float, var screenWidth:Int, val context: WeakReference<Context>, val extrasFragment: WeakReference<Fragment>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set to the viewer returned by show() and cleared by its dismiss listener; the overlay's
     * close button reaches the viewer only through this field.
     */
    var viewer: StfalconImageViewer<Attachment>? = null
    /**
     * Rebuilt by setupOverlayView on every open, then refreshed by the viewer's image change
     * listener with the attachment of the page on screen.
     */
    var overlayView: AttachmentOverlayView? = null
    /**
     * Refilled from status_urls on every open, one Attachment per URL in the same order, so a
     * thumbnail's grid position, its photoIndex and its viewer page are the same number.
     */
    var downloadedPhotos: MutableList<Attachment> = mutableListOf()
    /**
     * Prepared players keyed by local audio file path, so paging back to a clip reuses its player
     * instead of preparing it again; all are released and the map emptied when the viewer is
     * dismissed.
     */
    val audioPlayers = mutableMapOf<String, MediaPlayer>()
    /**
     * -1 means not measured yet; getSoftButtonsBarHeight replaces it with a pixel value of 0 or
     * more and returns the cached value from then on.
     */
    var softButtonsHeight = -1

    /**
     * Rebuilds both height caches from scratch for the current itemCount: each entry is the
     * estimate from calculateHeightAtPosition and each running total adds it to the previous
     * total. At density 3, estimates 57, 123, 1353 give totals 57, 180, 1533. The estimates read
     * the login snapshot and purchase state through !!, so those must be loaded before this runs.
     */
    fun calculateHeightAtEveryPositionOnce(){
        cellHeightsAtPosition.clear()
        culmulativeCellHeightsAtPosition.clear()
        for (index in 0 until itemCount){
            val height = calculateHeightAtPosition(index)
            cellHeightsAtPosition.add(height)
            if (index == 0){
                culmulativeCellHeightsAtPosition.add(height)
            }
            else{
                // Entries are stored as Number, so the previous total is turned back into an Int
                // before adding.
                culmulativeCellHeightsAtPosition.add(culmulativeCellHeightsAtPosition.get(index-1).toInt() + height)
            }
        }
    }

    /**
     * Replaces an estimated height with the real one once the row has been laid out, then repairs
     * the running totals from that row to the end. The work is posted 100 ms later because at
     * attach time the view may not have its final height yet.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)

        // Position as of attach; if the holder is rebound to another row before the delayed block
        // runs, the measured height would belong to the wrong position, so the check below drops
        // it.
        val position = holder.layoutPosition

        // Handler() uses the calling thread's looper; attach callbacks arrive on the UI thread, so
        // the delayed block also runs there, in order with binds and scrolls.
        val handler = Handler()
        handler.postDelayed({

            // A height of 0 here means the row still has not been measured.
            val actualHeight = holder.itemView.height
            if (holder.getLayoutPosition() != position){
                return@postDelayed
            }

            // pad the cached heights with placeholder values up to this position
            while (position >= cellHeightsAtPosition.size){
                // Each missing position gets 100 and its total continues from the last one: with
                // two cached totals ending at 500 and position 3 attached, heights gain 100 and
                // 100 and totals gain 600 and 700.
                cellHeightsAtPosition.add(100)
                // An empty list starts the totals at the placeholder itself, since there is no
                // previous total to add to.
                if (culmulativeCellHeightsAtPosition.size == 0){
                    culmulativeCellHeightsAtPosition.add(100)
                }
                else{
                    culmulativeCellHeightsAtPosition.add(culmulativeCellHeightsAtPosition[culmulativeCellHeightsAtPosition.size - 1].toInt() + 100)
                }
            }

            // Skipping an unchanged height avoids rewriting every later total on each attach; a
            // zero height is skipped so the estimate is not replaced by a row that has not been
            // laid out.
            if ((actualHeight == 0) || (actualHeight == cellHeightsAtPosition[position].toInt())){
                return@postDelayed
            }
            // Every later total includes this row, so all totals from here to the end are rebuilt.
            // With heights 57, 123, 1353 (totals 57, 180, 1533) and row 1 measured at 130, the
            // totals become 57, 187, 1540.
            cellHeightsAtPosition[position] = actualHeight
            for (index in position until culmulativeCellHeightsAtPosition.size){
                // Row 0 has no previous total, so its total is its own height.
                if (index == 0){
                    culmulativeCellHeightsAtPosition[index] =
                        cellHeightsAtPosition[index].toInt()
                }
                else{
                    culmulativeCellHeightsAtPosition[index] =
                        culmulativeCellHeightsAtPosition.get(index - 1)
                            .toInt() + cellHeightsAtPosition[index].toInt()
                }
            }

        }, 100)
    }

    /**
     * Returns the pixel height of text wrapped by StaticLayout: textSize and padding are in dp,
     * both are scaled by dpToPxDensity, and the padding is taken off the width before wrapping. At
     * density 3 with screenWidth 1080 and padding 53, text at size 17.5 is laid out at 52.5 px in
     * a 921 px wide box (1080 minus 159).
     */
    fun heightOfString(text:String, alignmentParam:Layout.Alignment, textSize:Float, padding:Float, semiBolded:Boolean, constrainedWidth:Float): Int {
        val textPaint = TextPaint()
        if (semiBolded) {
            // The medium weight of the sans-serif family stands in for semi-bold when the caller
            // asks for it.
            var type: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textPaint.setTypeface(type)
        }
        // -1 means the text is constrained to the screen width
        val layoutWidth = if (constrainedWidth == -1.toFloat()) screenWidth.toFloat() else constrainedWidth
        textPaint.isAntiAlias = true
        textPaint.textSize = textSize * dpToPxDensity
        // Both branches use line spacing multiplier 1, extra spacing 0 and font padding, so the
        // height matches on either side of API 23; only the API used to build the layout differs.
        val textHeight = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            StaticLayout(text, textPaint, Math.round(layoutWidth) - Math.round(padding*dpToPxDensity), alignmentParam, 1.toFloat(), 0.toFloat(), true).height
        } else{
            StaticLayout.Builder.obtain(text, 0, text.length, textPaint, (Math.round(layoutWidth) - Math.round(padding*dpToPxDensity))).also { builder ->
                builder.setAlignment(alignmentParam)
                    .setIncludePad(true)
            }.build().height
        }
        return textHeight
    }

    /**
     * Estimated pixel height for one position, in the same row order as getItemViewType. Fixed
     * rows scale a dp size by dpToPxDensity; the close-ties, account and blocked rows return 123
     * as pixels without scaling; text rows measure their own string with heightOfString and add 21
     * dp. onViewAttachedToWindow later replaces each estimate with the measured height.
     */
    fun calculateHeightAtPosition(position : Int): Int {
        // Four fixed rows come first, then one row per account plus a "claim" row, capped at 10
        // rows in all. With 3 accounts this is 8 (accounts at 4–6, claim at 7); with 9 it is 14
        // (claim at 13); with 10 or more it is 14 and rows 4–13 show the first ten accounts with
        // no claim row.
        val accountsSectionEnd = minOf(accountsArray.size + 1, 10) + 4
        return when {
            position == 0 -> Math.round(19.toFloat() * dpToPxDensity) // status title
            position == 1 -> 123 // close ties
            position == 2 -> Math.round(451.toFloat() * dpToPxDensity) // status update + todays condition
            position == 3 -> Math.round(51.5.toFloat() * dpToPxDensity) // accounts title
            position < accountsSectionEnd -> 123 // accounts
            position == accountsSectionEnd -> Math.round(37.8.toFloat() * dpToPxDensity)
            position == accountsSectionEnd + 1 -> 123 // blocked accounts
            position == accountsSectionEnd + 2 -> Math.round(37.8.toFloat() * dpToPxDensity)
            // The string here must be the same one onBindViewHolder sets for this row under the
            // same subscription check, or the estimate is measured on different text.
            position == accountsSectionEnd + 3 -> heightOfString(
                if (InAppPurchaseObject.getInstance(context.get()!!).hasMonthlySubscription)
                    "Getting a notification and a read receipt each time the other person reads the Truth for the first time, sending unlimited Truths and Truth requests, enabling you and all of your close ties to send unlimited calendar messages, and permanently enabling both you and the other person for each Truth that you message in to send unlimited attachments."
                else
                    "Get a notification and a read receipt each time the other person reads the Truth for the first time, send unlimited Truths and Truth requests, enable you and all of your close ties to send unlimited calendar messages, and permanently enable both you and the other person for each conversation that you message in to send unlimited attachments for $2.99 per month.",
                Layout.Alignment.ALIGN_NORMAL,
                17.5.toFloat(),
                53.toFloat(),
                false,
                -1f
            ) + Math.round(21.toFloat() * dpToPxDensity) // subscribe
            position == accountsSectionEnd + 4 -> Math.round(51.5.toFloat() * dpToPxDensity) // your name title
            // Measures the user's current name from the login snapshot; the cast throws if the
            // "name" field is missing or not a String.
            position == accountsSectionEnd + 5 -> heightOfString(
                (LoginSingleton.getInstance(context.get()!!).userDocSnapshot)!!.data!!.get("name") as String,
                Layout.Alignment.ALIGN_NORMAL,
                17.5.toFloat(),
                53.toFloat(),
                false,
                -1f
            ) + Math.round(21.toFloat() * dpToPxDensity) // name
            position == accountsSectionEnd + 6 -> Math.round(37.8.toFloat() * dpToPxDensity)
            // Each action row measures exactly the text it later displays, at size 17.5 with 53 dp
            // taken off the width, plus 21 dp.
            position == accountsSectionEnd + 7 -> heightOfString("Changed phone number? Delete all conversations that are linked to the previous phone number.",
                Layout.Alignment.ALIGN_NORMAL,
                17.5.toFloat(),
                53.toFloat(),
                false,
                -1f
            ) + Math.round(21.toFloat() * dpToPxDensity)
            position == accountsSectionEnd + 8 -> Math.round(37.8.toFloat() * dpToPxDensity)
            position == accountsSectionEnd + 9 -> heightOfString("Send Truth to a phone number with a custom country code",
                Layout.Alignment.ALIGN_NORMAL,
                17.5.toFloat(),
                53.toFloat(),
                false,
                -1f
            ) + Math.round(21.toFloat() * dpToPxDensity)
            position == accountsSectionEnd + 10 -> heightOfString("Request Truth to a phone number with a custom country code",
                Layout.Alignment.ALIGN_NORMAL,
                17.5.toFloat(),
                53.toFloat(),
                false,
                -1f
            ) + Math.round(21.toFloat() * dpToPxDensity)
            position == accountsSectionEnd + 11 -> heightOfString("Unsubscribe Settings", Layout.Alignment.ALIGN_NORMAL, 17.5.toFloat(), 53.toFloat(), false, -1f) + Math.round(21.toFloat() * dpToPxDensity) // Unsubscribe Settings
            position == accountsSectionEnd + 12 -> heightOfString("Private Policy and Terms", Layout.Alignment.ALIGN_NORMAL, 17.5.toFloat(), 53.toFloat(), false, -1f) + Math.round(21.toFloat() * dpToPxDensity) // Private Policy and Terms
            position == accountsSectionEnd + 13 -> Math.round(37.8.toFloat() * dpToPxDensity) // Log Off section header cell
            position == accountsSectionEnd + 14 -> heightOfString("Log Off", Layout.Alignment.ALIGN_NORMAL, 17.5.toFloat(), 53.toFloat(), false, -1f) + Math.round(21.toFloat() * dpToPxDensity) // Log Off
            else -> Math.round(19.toFloat() * dpToPxDensity) // footer
        }
    }


    /**
     * Inflates the layout for a view type and looks up its child views once, storing them in the
     * holder so binds never search the view tree. Types 0–4 and 6 have layouts here; 5 and any
     * other value fall through to the footer.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view : View
        when (viewType){
            0 -> { // titled section header
                view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_extras_section_header_cell_titled, parent, false)
                // The !! lookups throw at creation if the layout lacks one of these ids.
                var sectionHeaderLabel = view.findViewById<AppCompatTextView>(R.id.sectionHeaderTextView)!!
                return SectionHeaderTitledViewHolder(view, sectionHeaderLabel)
            }
            1 -> { // account
                view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_extras_account_cell, parent, false)
                var accountTextView = view.findViewById<AppCompatTextView>(R.id.accountTextView)
                var checkMarkImageView = view.findViewById<AppCompatImageView>(R.id.checkMark)
                var removeBtn = view.findViewById<AppCompatTextView>(R.id.removeBtn)
                return AccountViewHolder(view, accountTextView, checkMarkImageView, removeBtn)
            }
            2 -> { // empty section header
                view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_extras_section_header_cell_empty, parent, false)
                return SectionHeaderEmptyViewHolder(view)
            }
            3 -> { // blocked accounts / close ties
                view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_extras_blocked_account_cell, parent, false)
                var blockedCountTextView = view.findViewById<AppCompatTextView>(R.id.blockedCountTextView)!!
                var blockedTextView = view.findViewById<AppCompatTextView>(R.id.blockedTextView)!!
                // The holder keeps its own weak reference to the parent's context, which the
                // blocked-accounts bind uses to reach LoginSingleton.
                return BlockedAccountsViewHolder(view, blockedTextView, blockedCountTextView, WeakReference(parent.context))
            }
            4 -> { // multiline setting
                view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_extras_multiline_setting_cell, parent, false)
                var multilineTextView = view.findViewById<AppCompatTextView>(R.id.textView)
                var discloseIndicatorImageView = view.findViewById<AppCompatImageView>(R.id.discloseIndicatorImageView)
                return MultilineViewHolder(view, multilineTextView, discloseIndicatorImageView)
            }
            6 -> { // status update and todays condition
                view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_extras_status_update_todays_conditions, parent, false)
                var statusUpdateTextsCell = view.findViewById<ConstraintLayout>(R.id.statusUpdateTextsCell)!!
                var statusUpdateLabel = view.findViewById<AppCompatTextView>(R.id.statusUpdateLabel)!!
                var statusImagesGridView = view.findViewById<HorizontalGridView>(R.id.statusImagesGridView)!!
                var statusUpdateImagesCell = view.findViewById<ConstraintLayout>(R.id.statusUpdateImagesCell)!!
                var truthRatingView = view.findViewById<ConstraintLayout>(R.id.truthRatingView)!!
                var thumbImageView = view.findViewById<AppCompatImageView>(R.id.thumbImageView)!!
                var progressBarBackgroundCardView = view.findViewById<CardView>(R.id.progressBarCardViewBackground)!!
                var progressBar = view.findViewById<View>(R.id.progressBarHighlight)!!
                var truthRatingViewWrapper = view.findViewById<ConstraintLayout>(R.id.truthRatingViewWrapper)!!
                var seeCalendarCell = view.findViewById<ConstraintLayout>(R.id.seeCalendarCell)!!


                // Below API 23 the thumb is drawn as the view's background with its source image
                // cleared, instead of as the source image.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    thumbImageView.setImageResource(0)
                    thumbImageView.setBackgroundResource(R.drawable.truth_seek_bar_thumb)
                }

                // Listeners are attached once per created holder and read the fragment's status
                // texts and URLs at tap time, so a recycled holder still sends the current values
                // without being rebound. TruthActivity opens in status-update mode with the URLs
                // passed as an array.
                statusUpdateTextsCell.setOnClickListener {
                    val extrasFragmentInstance = extrasFragment.get() as ExtrasFragment
                    val activity = extrasFragmentInstance.activity as Activity
                    val intent = Intent(activity, TruthActivity::class.java)
                    intent.putExtra("isStatusUpdating", true)
                    intent.putExtra("isSending", true)
                    intent.putExtra("status_urls", extrasFragmentInstance.status_urls.toTypedArray())
                    intent.putExtra("status_texts", extrasFragmentInstance.status_texts)
                    extrasFragmentInstance.startActivity(intent)
                }

                // Opens CalendarActivity with no extras.
                seeCalendarCell.setOnClickListener {
                    val extrasFragmentInstance = extrasFragment.get() as ExtrasFragment
                    val activity = extrasFragmentInstance.activity as Activity
                    var intent = Intent(activity, CalendarActivity::class.java)
                    extrasFragmentInstance.startActivity(intent)
                }

                // Both progress constants start at 0; the maximum is filled in on every bind from
                // the screen width, and the grid adapter is created on the first bind.
                return StatusUpdateTodaysConditionViewHolder(view, statusUpdateTextsCell, statusUpdateLabel, statusImagesGridView, statusUpdateImagesCell, truthRatingView, thumbImageView, progressBarBackgroundCardView, 0, 0, seeCalendarCell, progressBar, truthRatingViewWrapper)
            }
            else -> { // footer
                view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_extras_section_footer_cell, parent, false)
                return FooterViewHolder(view)
            }

        }
    }

    // view types: 0 titled header, 1 account, 2 empty header, 3 blocked accounts / close ties,
    // 4 multiline setting, 5 footer, 6 status update and todays condition
    override fun getItemViewType(position: Int): Int {
        // Must hold the same offsets as calculateHeightAtPosition and onBindViewHolder, because
        // onBindViewHolder casts the holder by position and throws a ClassCastException if a type
        // here disagrees. With 3 accounts, positions 0–3 are 2, 3, 6, 0, positions 4–7 are 1,
        // position 8 onward runs 2, 3, 2, 4, 0, 4, and the last, 23, is 5.
        val accountsSectionEnd = minOf(accountsArray.size + 1, 10) + 4
        return when {
            position == 0 -> 2
            position == 1 -> 3
            position == 2 -> 6
            position == 3 -> 0
            position < accountsSectionEnd -> 1
            position == accountsSectionEnd -> 2
            position == accountsSectionEnd + 1 -> 3
            position == accountsSectionEnd + 2 -> 2
            position == accountsSectionEnd + 3 -> 4
            position == accountsSectionEnd + 4 -> 0
            position == accountsSectionEnd + 5 -> 4
            position == accountsSectionEnd + 6 -> 2
            position == accountsSectionEnd + 7 -> 4
            position == accountsSectionEnd + 8 -> 2
            position == accountsSectionEnd + 9 -> 4
            position == accountsSectionEnd + 10 -> 4
            position == accountsSectionEnd + 11 -> 4
            position == accountsSectionEnd + 12 -> 4
            position == accountsSectionEnd + 13 -> 2
            position == accountsSectionEnd + 14 -> 4
            else -> 5
        }
    }

    /**
     * Dispatches on position, not view type, using the same offset as getItemViewType; positions
     * with no case (0, the empty headers after the accounts, and the footer) carry only static
     * layout. Branches reset text color, visibility, margins and listeners on each bind because a
     * recycled holder keeps whatever its previous row set.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var addAccountsSectionCount = 4 + minOf(accountsArray.size + 1, 10)
        when (position){
            1 -> {
                (holder as BlockedAccountsViewHolder).blockedTextView.setText("Close Ties")
                // Counts close ties as distinct "o_a_i" identifiers among truths whose "c_t" map
                // has "b" set to true; entries lacking "o_a_i", "c_t" or "b" are skipped. Three
                // truths, two with b true and the same o_a_i and one with b false, count as 1.
                var closeTiesDictionary = mutableMapOf<String, String>()
                val closeAgreements = (RealTimeDatabaseSingleton.getInstance(this.extrasFragment.get()!!.activity as AppCompatActivity)!!.truthsDictionary)
                for (entry in closeAgreements.entries){
                    val truthIdentifier = entry.key
                    val documentDictionary = entry.value
                    val fullAgreementDictionary = (RealTimeDatabaseSingleton.getInstance(this.extrasFragment.get()!!.activity as AppCompatActivity)!!.truthsDictionary)[truthIdentifier] as Map<String, Any>
                    if (fullAgreementDictionary["o_a_i"] == null || fullAgreementDictionary["c_t"] == null){
                        continue
                    }
                    val controls = fullAgreementDictionary["c_t"] as Map<String, Any>
                    if (controls["b"] == null){
                        continue
                    }
                    // "b" must hold a Boolean; any other type fails this cast.
                    if ((fullAgreementDictionary["c_t"] as Map<String, Any>)["b"] as Boolean != true){
                        continue
                    }
                    val otherIdentifier = fullAgreementDictionary["o_a_i"] as String
                    // For a counted entry "noop" is cast to String, so such an entry must carry
                    // it.
                    val otherPhoneNumber = fullAgreementDictionary["noop"] as String
                    closeTiesDictionary[otherIdentifier] = otherPhoneNumber
                }
                holder.blockedCountTextView.setText("${closeTiesDictionary.size}")
                // Close Ties uses the tint color while Blocked Accounts sets red on the same
                // holder type, so each bind restores the color for its own row.
                holder.blockedTextView.setTextColor(ContextCompat.getColor(context.get()!!,  R.color.tintColor))
            }
            2 -> {
                var statusUpdateVH = holder as StatusUpdateTodaysConditionViewHolder
                val statusText = (extrasFragment.get() as ExtrasFragment).status_texts
                // A non-empty status is shown in quotes, black and upright; with none, a gray
                // italic prompt shows instead, and in preview mode the text is replaced with
                // "Previewing!". Color and typeface are set in both branches because the holder
                // may last have shown the other state.
                if (statusText != null && statusText.length > 0) {
                    statusUpdateVH.statusUpdateLabel.setText("\"" + statusText + "\"")
                    if (LoginSingleton.getInstance(context.get()!!)!!.isAppPreviewing) {
                        statusUpdateVH.statusUpdateLabel.setText("\"Previewing!\"")
                    }
                    statusUpdateVH.statusUpdateLabel.setTextColor(
                        ContextCompat.getColor(
                            context.get()!!,
                            R.color.black
                        )
                    )
                    statusUpdateVH.statusUpdateLabel.setTypeface(
                        null,
                        Typeface.NORMAL
                    ) // this removes all others styles
                } else {
                    statusUpdateVH.statusUpdateLabel.setText("Tap here to update your status.")
                    statusUpdateVH.statusUpdateLabel.setTextColor(
                        ContextCompat.getColor(
                            context.get()!!,
                            R.color.placeholderColor
                        )
                    )
                    statusUpdateVH.statusUpdateLabel.setTypeface(
                        null,
                        Typeface.ITALIC
                    ) // this removes all others styles
                }

                val status_urls = (extrasFragment.get() as ExtrasFragment).status_urls
                val metrics = DisplayMetrics()
                ((extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity).getWindowManager()
                    .getDefaultDisplay().getMetrics(metrics)
                // Tile size in pixels: the screen width minus 2, split into 3 tiles, or into 3.5
                // when there are more than three images so part of a fourth tile shows at the
                // edge. At 1080 px, five images give 308 px tiles and two images give 359 px.
                val iconSize: Float =
                    (metrics.widthPixels.toFloat() - 2) / if (status_urls.size > 3) 3.5.toFloat() else 3.toFloat()
                val height = iconSize.toInt()

                // An empty status hides the whole image strip.
                if (status_urls.size == 0) {
                    statusUpdateVH.statusUpdateImagesCell.setVisibility(View.GONE)
                } else {
                    statusUpdateVH.statusUpdateImagesCell.setVisibility(View.VISIBLE)
                }

                var layoutParams =
                    statusUpdateVH.statusImagesGridView.getLayoutParams() as ConstraintLayout.LayoutParams
                // Layout is requested only when the height changes, so rebinding at the same size
                // does not trigger another pass.
                if (layoutParams.height != height) {
                    layoutParams.height = height
                    statusUpdateVH.statusImagesGridView.requestLayout()
                }


                // The strip's adapter is created on a holder's first bind and reused after that;
                // later binds hand it the current URL list and tile height and call
                // notifyDataSetChanged.
                if (statusUpdateVH.statusImagesGridViewAdapter == null) {
                    statusUpdateVH.statusImagesGridViewAdapter = HorizontalGridViewAdaptor(
                        status_urls,
                        height,
                        WeakReference(extrasFragment.get() as ExtrasFragment)
                    )
                    statusUpdateVH.statusImagesGridView.setAdapter(statusUpdateVH.statusImagesGridViewAdapter)

                    val context = statusUpdateVH.statusUpdateLabel.context
                    val layoutManager: GridLayoutManager =
                        GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
                    statusUpdateVH.statusImagesGridView.setLayoutManager(layoutManager)
                    // The tapped tile's index becomes the page opened in the full-screen viewer,
                    // since downloadedPhotos is built in status_urls order.
                    statusUpdateVH.statusImagesGridView.onItemClick { recyclerView, itemPosition, v ->
                        openFullScreenAttachmentAtPosition(itemPosition)
                    }
                } else {
                    statusUpdateVH.statusImagesGridViewAdapter!!.status_urls = status_urls
                    statusUpdateVH.statusImagesGridViewAdapter!!.horizontalGridViewHeight = height
                    statusUpdateVH.statusImagesGridViewAdapter!!.notifyDataSetChanged()
                }

                // A todaysCondition below 0 means no condition has been set, as the tap handler
                // below checks.
                val todaysCondition = (extrasFragment.get() as ExtrasFragment).todaysCondition

                // Track length in pixels: the screen width less 33.5 dp on each side, each side
                // rounded. At 1080 px and density 3 each side rounds to 101, giving 878.
                statusUpdateVH.maximumProgressConstraintConstant =
                    metrics.widthPixels - ((metrics.density) * 33.5.toFloat()).roundToInt() * 2
                statusUpdateVH.thumbImageView.setVisibility(View.VISIBLE)
                statusUpdateVH.progressBar.setVisibility(View.VISIBLE)

                var layoutParams2 =
                    statusUpdateVH.progressBar.getLayoutParams() as ConstraintLayout.LayoutParams
                // The bar and the thumb both get a right margin of max × (1 − condition), so 1
                // fills the track and 0 empties it. With max 878 and condition 0.75 the margin is
                // 219.5, which rounds to 220.
                layoutParams2.setMargins(
                    0,
                    0,
                    (statusUpdateVH.maximumProgressConstraintConstant - statusUpdateVH.maximumProgressConstraintConstant * todaysCondition).roundToInt(),
                    0
                )
                statusUpdateVH.progressBar.requestLayout()

                var layoutParams3 =
                    statusUpdateVH.thumbImageView.getLayoutParams() as ConstraintLayout.LayoutParams
                layoutParams3.setMargins(
                    0,
                    0,
                    (statusUpdateVH.maximumProgressConstraintConstant - statusUpdateVH.maximumProgressConstraintConstant * todaysCondition).roundToInt(),
                    0
                )
                statusUpdateVH.thumbImageView.requestLayout()

                // A fresh flag per bind, captured by this listener and handed to the bottom
                // sheet's listener; it stops a second sheet opening while one is up, and this code
                // only ever sets it to true.
                val isBottomSheetShown = AtomicReference<Boolean?>(false)
                statusUpdateVH.truthRatingViewWrapper.setOnClickListener {
                    if (isBottomSheetShown.get() == true) {
                        return@setOnClickListener
                    }

                    val extrasFragmentInstance = extrasFragment.get() as ExtrasFragment
                    // With no condition set (negative), TruthActivity opens to set one; inside
                    // this branch the condition is always negative, so the initial value sent is
                    // 0.5 and didPreviouslySetCondition is false.
                    val didPreviouslySetCondition: Boolean =
                        (extrasFragmentInstance.todaysCondition >= 0.0)
                    if (didPreviouslySetCondition == false) {
                        val activity = extrasFragmentInstance.activity as Activity
                        val intent = Intent(activity, TruthActivity::class.java)
                        intent.putExtra("isToday", true)
                        intent.putExtra("isUpdatingTodaysCondition", true)
                        intent.putExtra("isSending", true)
                        intent.putExtra(
                            "todayConditionDateString",
                            extrasFragmentInstance.todayConditionDateString
                        )
                        val conditionalValue: Double =
                            if (extrasFragmentInstance.todaysCondition < 0.0) 0.5 else extrasFragmentInstance.todaysCondition
                        intent.putExtra("conditionInitialValue", conditionalValue)
                        intent.putExtra(
                            "conditionInitialTextValue",
                            extrasFragmentInstance.todaysConditionText
                        )
                        intent.putExtra("didPreviouslySetCondition", didPreviouslySetCondition)
                        extrasFragmentInstance.startActivity(intent)
                    } else {

                        // Set before the sheet is shown, so a second tap arriving before it
                        // appears returns early.
                        isBottomSheetShown.set(true)

                        // The three options are handled by ExtrasAdapterConditionOptionsListener,
                        // which receives the sheet, the flag, this holder, the adapter, the
                        // fragment and the condition as read at bind time rather than at tap time.
                        val modalBottomSheet = ModalBottomSheet3Options()
                        modalBottomSheet.firstOptionTitle = "Delete"
                        modalBottomSheet.secondOptionTitle = "Pick People to Share"
                        modalBottomSheet.thirdOptionTitle = "Edit"
                        modalBottomSheet.bottomSheetOnClickListener = (
                            ExtrasAdapterConditionOptionsListener(
                                modalBottomSheet,
                                isBottomSheetShown,
                                statusUpdateVH,
                                this@ExtrasAdapter,
                                todaysCondition,
                                extrasFragmentInstance
                            )
                        )

                        modalBottomSheet.show(
                            ((extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity).supportFragmentManager,
                            "ModalBottomSheet"
                        )
                    }


                }
            }
            // The titled header type is shared with the "YOUR NAME" row, so each bind sets its own
            // title.
            3 -> {
                (holder as SectionHeaderTitledViewHolder).textView.setText("ACCOUNTS")
            }

            in (4 until addAccountsSectionCount) ->{
                // Covers positions 4 through the section end minus 1; the last of them is the
                // "claim" row only when there are fewer than 10 accounts. With 9 accounts that is
                // position 13; with 10, position 13 shows the tenth account.
                var accountVH = holder as AccountViewHolder
                if ((accountsArray.size < 10 && position == addAccountsSectionCount - 1)) {
                    accountVH.accountTextView.setText("Claim additional accounts")
                    accountVH.accountTextView.setTextColor(ContextCompat.getColor(context.get()!! ,R.color.tintColor))
                    accountVH.checkMarkImageView.setVisibility(View.INVISIBLE)
                    accountVH.removeBtn.setVisibility(View.GONE)
                    // Removes any remove-button touch handler left over from an editing account
                    // row this holder showed before.
                    accountVH.rootView.setOnTouchListener(null)


                    // Both margins go back to 21 dp because the holder may come from a selected or
                    // editing account row with wider ones; layout is requested only when a margin
                    // differs.
                    val layoutParams = accountVH.accountTextView.getLayoutParams() as ConstraintLayout.LayoutParams
                    val rightMargin = (context.get()!!.resources.displayMetrics.density * 21.toFloat()).toInt()
                    val leftMargin = (context.get()!!.resources.displayMetrics.density * 21.toFloat()).toInt()
                    if (layoutParams.rightMargin != rightMargin || layoutParams.leftMargin != leftMargin){
                        layoutParams.setMargins(leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
                        accountVH.accountTextView.requestLayout()
                    }
                }
                else{
                    // Account rows start at position 4, so account i sits at position i + 4.
                    val theAccount = accountsArray.get(position - 4)
                    accountVH.accountTextView.setText(theAccount)
                    accountVH.accountTextView.setTextColor(ContextCompat.getColor(context.get()!! ,R.color.black))

                    // In editing mode the remove button shows and the text moves right to leave
                    // room for it.
                    val isEditing = (extrasFragment.get() as ExtrasFragment).isEditingTableView
                    accountVH.removeBtn.setVisibility( if (isEditing) View.VISIBLE else View.GONE )
                    accountVH.rootView.setOnTouchListener(null)

                    val density = context.get()!!.resources.displayMetrics.density
                    if (isEditing){

                        // Per-bind state for the touch handler: touchDowned marks a press that
                        // began inside the remove area, deleteAboutToBePressed that the press is
                        // still a candidate to delete.
                        var deleteAboutToBePressed = false
                        var touchDowned = false
                        accountVH.rootView.setOnTouchListener { view, event ->
                            val action = event.action
                            // The remove area is the row's top-left 75 × 45 dp in the row's own
                            // coordinates; a press starting inside stops the RecyclerView from
                            // intercepting, so a scroll cannot take over the gesture.
                            if (action == MotionEvent.ACTION_DOWN) {
                                if( event.x < 0 || event.x > (75 * density) || event.y < 0 || event.y > (45 * density) ) {
                                    deleteAboutToBePressed = false
                                    touchDowned = false
                                }
                                else {
                                    (extrasFragment.get() as ExtrasFragment).recyclerView.requestDisallowInterceptTouchEvent(true)
                                    deleteAboutToBePressed = true
                                    touchDowned = true
                                }
                            }
                            else if (event.action == MotionEvent.ACTION_MOVE){
                                // Dragging out of the area after pressing inside cancels the
                                // delete and leaves editing mode; returning false hands the event
                                // back.
                                if (touchDowned && (event.x < 0 || event.x > (75 * density) || event.y < 0 || event.y > (45 * density) )) {
                                    deleteAboutToBePressed = false
                                    val extrasFragment = (extrasFragment.get() as ExtrasFragment)
                                    extrasFragment.updateEditingTableView(false)
                                    return@setOnTouchListener false
                                }
                            }
                            else if(event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL){
                                // Releasing inside after pressing inside asks the fragment to
                                // confirm deleting this account; any other release, including one
                                // after a press outside the area, leaves editing mode, so a tap
                                // elsewhere on an editing row ends editing.
                                if( deleteAboutToBePressed && touchDowned && event.x >= 0 && event.x <= (75 * density) && event.y >= 0 && event.y <= (45 * density) ) {
                                    (extrasFragment.get() as ExtrasFragment).deletingAccountCheck(theAccount)
                                    touchDowned = false
                                }
                                else{
                                    (extrasFragment.get() as ExtrasFragment).updateEditingTableView(false)
                                    touchDowned = false
                                    return@setOnTouchListener false
                                }
                            }
                            // Consuming the press is what lets the row receive the later MOVE and
                            // UP events of the same gesture.
                            true
                        }
                    }

                    // The check mark shows for the account equal to "favorite_account_identifier"
                    // in the login snapshot, and the right margin grows to 46 dp to clear it.
                    val isSelected = (theAccount == LoginSingleton.getInstance(context.get()!!)!!.userDocSnapshot!!.data!!.get("favorite_account_identifier"))
                    accountVH.checkMarkImageView.setVisibility( if (isSelected) View.VISIBLE else View.GONE  )
                    val layoutParams = accountVH.accountTextView.getLayoutParams() as ConstraintLayout.LayoutParams
                    val rightMargin = (if (isSelected) {
                        46.toFloat() * density
                    } else {
                        21.toFloat() * density
                    }).toInt()
                    // The left margin is 83 dp while editing so the text sits right of the remove
                    // button, 21 dp otherwise; at density 2 these are 166 and 42 px.
                    val leftMargin = (if (isEditing) {
                        83.toFloat() * density
                    } else {
                        21.toFloat() * density
                    }).toInt()
                    // Layout is requested only when a margin actually changed.
                    if (
                        layoutParams.rightMargin != rightMargin ||
                        layoutParams.leftMargin != leftMargin
                    ){
                        layoutParams.setMargins(leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
                        accountVH.accountTextView.requestLayout()
                    }
                }
            }

            (addAccountsSectionCount + 1) -> {
                (holder as BlockedAccountsViewHolder)
                // The count is the length of the "blocked_identifiers" list in the login snapshot;
                // the cast throws if the field is missing or not a list.
                holder.blockedCountTextView.setText("${(LoginSingleton.getInstance(holder.context.get()!!)!!.userDocSnapshot!!.data!!.get("blocked_identifiers") as List<Any>).size}")
                // Same holder type as Close Ties, so text and color are set again on each bind.
                holder.blockedTextView.setTextColor(ContextCompat.getColor(context.get()!! ,R.color.redColor))
                holder.blockedTextView.setText("Blocked Accounts")
            }

            (addAccountsSectionCount + 3) -> {
                (holder as MultilineViewHolder)
                // Text and color must match the string calculateHeightAtPosition measures for this
                // row under the same subscription check: gray for subscribers, tint color
                // otherwise.
                if (InAppPurchaseObject.getInstance(context.get()!!).hasMonthlySubscription) {
                    holder.textView.setTextColor(ContextCompat.getColor(context.get()!!,R.color.secondaryLabelColor))
                    holder.textView.setText("Getting a notification and a read receipt each time the other person reads the Truth for the first time, sending unlimited Truths and Truth requests, enabling you and all of your close ties to send unlimited calendar messages, and permanently enabling both you and the other person for each Truth that you message in to send unlimited attachments.")
                } else {
                    holder.textView.setTextColor(ContextCompat.getColor(context.get()!!,R.color.tintColor))
                    holder.textView.setText("Get a notification and a read receipt each time the other person reads the Truth for the first time, send unlimited Truths and Truth requests, enable you and all of your close ties to send unlimited calendar messages, and permanently enable both you and the other person for each conversation that you message in to send unlimited attachments for $2.99 per month.")
                }
                // Rows with a visible disclosure indicator use a 32 dp right margin and rows
                // without one 21 dp, leaving room for the indicator only where it shows.
                holder.discloseIndicator.setVisibility(View.VISIBLE)
                var layoutParams = holder.textView.getLayoutParams() as ConstraintLayout.LayoutParams
                val rightMargin: Int = (32.toFloat() * context.get()!!.resources.displayMetrics.density).toInt()
                if (layoutParams.rightMargin != rightMargin) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
                    holder.textView.requestLayout()
                }
            }
            (addAccountsSectionCount + 4) -> {
                (holder as SectionHeaderTitledViewHolder).textView.setText("YOUR NAME")
            }
            (addAccountsSectionCount + 5) -> {
                (holder as MultilineViewHolder).textView.setText((LoginSingleton.getInstance(context.get()!!).userDocSnapshot)!!.data!!.get("name") as String)
                // The name row uses the multiline holder but shows plain black text with no
                // indicator, so both are reset from whatever the holder showed before.
                holder.textView.setTextColor(ContextCompat.getColor(context.get()!!,R.color.black))
                holder.discloseIndicator.setVisibility(View.INVISIBLE)
                var layoutParams = holder.textView.getLayoutParams() as ConstraintLayout.LayoutParams
                val rightMargin: Int = (21.toFloat() * context.get()!!.resources.displayMetrics.density).toInt()
                if (layoutParams.rightMargin != rightMargin) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
                    // Here the params are also set back on the view before the layout request.
                    holder.textView.setLayoutParams(layoutParams)
                    holder.textView.requestLayout()
                }
            }
            (addAccountsSectionCount + 7) -> {
                (holder as MultilineViewHolder).textView.setText("Changed phone number? Delete all conversations that are linked to the previous phone number.")
                // The indicator shows on this row, so the margin widens to 32 dp.
                holder.textView.setTextColor(ContextCompat.getColor(context.get()!!,R.color.tintColor))
                holder.discloseIndicator.setVisibility(View.VISIBLE)
                var layoutParams = holder.textView.getLayoutParams() as ConstraintLayout.LayoutParams
                val rightMargin: Int = (32.toFloat() * context.get()!!.resources.displayMetrics.density).toInt()
                if (layoutParams.rightMargin != rightMargin) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
                    holder.textView.requestLayout()
                }
            }
            (addAccountsSectionCount + 9) -> {
                (holder as MultilineViewHolder).textView.setText("Send Truth to a phone number with a custom country code")
                holder.textView.setTextColor(ContextCompat.getColor(context.get()!!,R.color.tintColor))
                // No indicator on this row, so the margin returns to 21 dp; at density 2.75 that
                // is 57 px after truncation.
                holder.discloseIndicator.setVisibility(View.INVISIBLE)
                var layoutParams = holder.textView.getLayoutParams() as ConstraintLayout.LayoutParams
                val rightMargin: Int = (21.toFloat() * context.get()!!.resources.displayMetrics.density).toInt()
                if (layoutParams.rightMargin != rightMargin ) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
                    holder.textView.requestLayout()
                }
            }
            (addAccountsSectionCount + 10) -> {
                (holder as MultilineViewHolder).textView.setText("Request Truth to a phone number with a custom country code")
                holder.textView.setTextColor(ContextCompat.getColor(context.get()!!,R.color.tintColor))
                // Same layout as the row above with a different prompt.
                holder.discloseIndicator.setVisibility(View.INVISIBLE)
                var layoutParams = holder.textView.getLayoutParams() as ConstraintLayout.LayoutParams
                val rightMargin: Int = (21.toFloat() * context.get()!!.resources.displayMetrics.density).toInt()
                if (layoutParams.rightMargin != rightMargin ) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
                    holder.textView.requestLayout()
                }
            }
            (addAccountsSectionCount + 11) -> {
                (holder as MultilineViewHolder).textView.setText("Unsubscribe Settings")
                holder.textView.setTextColor(ContextCompat.getColor(context.get()!!,R.color.tintColor))
                // Shown with the indicator and the 32 dp margin, like the other rows that open
                // further screens.
                holder.discloseIndicator.setVisibility(View.VISIBLE)
                var layoutParams = holder.textView.getLayoutParams() as ConstraintLayout.LayoutParams
                val rightMargin: Int = (32.toFloat() * context.get()!!.resources.displayMetrics.density).toInt()
                if (layoutParams.rightMargin != rightMargin  ) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
                    holder.textView.requestLayout()
                }
            }
            (addAccountsSectionCount + 12) -> {
                (holder as MultilineViewHolder).textView.setText("Private Policy and Terms")
                holder.textView.setTextColor(ContextCompat.getColor(context.get()!!,R.color.tintColor))
                // Same indicator and margin as the row above.
                holder.discloseIndicator.setVisibility(View.VISIBLE)
                var layoutParams = holder.textView.getLayoutParams() as ConstraintLayout.LayoutParams
                val rightMargin: Int = (32.toFloat() * context.get()!!.resources.displayMetrics.density).toInt()
                if (layoutParams.rightMargin != rightMargin ) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
                    holder.textView.requestLayout()
                }
            }
            (addAccountsSectionCount + 14) -> {
                (holder as MultilineViewHolder)
                holder.textView.setText("Log Off")
                // Log Off is the only multiline row drawn in red.
                holder.textView.setTextColor(ContextCompat.getColor(context.get()!!,R.color.redColor))
                holder.discloseIndicator.setVisibility(View.INVISIBLE)
                var layoutParams = holder.textView.getLayoutParams() as ConstraintLayout.LayoutParams
                val rightMargin: Int = (21.toFloat() * context.get()!!.resources.displayMetrics.density).toInt()
                if (layoutParams.rightMargin != rightMargin){
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin)
                    holder.textView.requestLayout()
                }
            }
        }
    }

    /**
     * Builds the viewer's page list from the fragment's current status_urls and opens it at the
     * tapped index. URLs containing ".gif" in any case become GIF attachments with an empty url
     * and the link in gifUrlString; all others keep the link as url. photoIndex counts from 0 in
     * list order.
     */
    fun openFullScreenAttachmentAtPosition(attachmentPosition: Int){
        val extrasFragmentInstance = extrasFragment.get() as ExtrasFragment
        downloadedPhotos.clear()

        val status_urls = extrasFragmentInstance.status_urls
        var indexAccumulator = 0
        for (status_url in status_urls){
            if (status_url.contains(".gif", true)) {
                val gifAttachment = Attachment("")
                gifAttachment.photoIndex = indexAccumulator
                gifAttachment.isGif = true
                gifAttachment.gifUrlString = status_url
                indexAccumulator++
                downloadedPhotos.add(gifAttachment)
            }
            else{
                val urlAttachment = Attachment(status_url)
                urlAttachment.photoIndex = indexAccumulator
                indexAccumulator++
                downloadedPhotos.add(urlAttachment)
            }
        }

        // The loader runs for each page the viewer shows and may run again on a reused page view,
        // choosing a path by attachment: GIF first, then images by .jpeg, .jpg or .png, then audio
        // by .m4a.
        val builderOfStfalconImageViewer = StfalconImageViewer.Builder<Attachment>(
            extrasFragmentInstance.context,
            downloadedPhotos
        ) { view, attachment ->
            if (view != null) {

                // The player is cleared because the page view may have held a clip for another
                // page, and the spinner shows until a path hides it.
                view.player = null
                val spinner = view.spinner
                spinner.setVisibility(View.VISIBLE)

                // The page view's own copy is filled once from the adapter-level cache.
                if (view.softButtonsHeight == -1) {
                    view.softButtonsHeight = getSoftButtonsBarHeight()
                }

                if (attachment.isGif == true) {

                    // GIF links are loaded as given, while image and audio paths go through
                    // fullUrlGivenSubURL first.
                    val gifURLString = attachment.gifUrlString!!

                    Glide.with(extrasFragmentInstance.activity as AppCompatActivity)
                        .asGif()
                            .load(gifURLString)
                                .diskCacheStrategy(
                                    DiskCacheStrategy.DATA
                                )
                        .into(view.imageView)

                    // Hidden right after the request is started, not when the GIF finishes
                    // loading.
                    spinner.setVisibility(View.GONE)
                }
                else if (attachment.url != "" && (attachment.url.contains(".jpeg", true) || attachment.url.contains(".jpg", true) || attachment.url.contains(".png", true))) {
                    // The full download URL maps to a local file path; if a copy exists it is
                    // shown from disk at once, otherwise it loads from the network and the spinner
                    // clears only when Glide reports the image ready.
                    val urlString = SendMessageSingleton.getInstance(extrasFragmentInstance.activity as AppCompatActivity)
                        .fullUrlGivenSubURL(attachment.url)

                    val fileLocalPath = SendMessageSingleton.getInstance(extrasFragmentInstance.activity as AppCompatActivity).imageFileLocalPathGivenDownloadURL(urlString, extrasFragmentInstance.activity as AppCompatActivity)

                    val file = File(fileLocalPath)
                    if (file.exists()) {

                        spinner.setVisibility(View.GONE)

                        Glide.with(extrasFragmentInstance.activity as AppCompatActivity)
                            .load(File(file.absolutePath))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(view.imageView)

                    } else {

                        Glide.with(extrasFragmentInstance.activity as AppCompatActivity)
                            .load(urlString)
                            .listener(object : RequestListener<Drawable?> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any,
                                    target: Target<Drawable?>,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Returning false lets Glide go on with its own failure
                                    // handling.
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any,
                                    target: Target<Drawable?>?,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    spinner.setVisibility(View.GONE)
                                    // Returning false also lets Glide set the image on the view as
                                    // usual.
                                    return false
                                }
                            })
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(view.imageView)
                    }
                }
                else if (attachment.url != "" && attachment.url.contains(".m4a", true)) {
                    // For audio, a local copy plays through a prepared MediaPlayer; without one,
                    // the file is downloaded to that same path.
                    val urlString = SendMessageSingleton.getInstance(extrasFragmentInstance.activity as AppCompatActivity)
                        .fullUrlGivenSubURL(attachment.url)

                    val fileLocalPath = SendMessageSingleton.getInstance(extrasFragmentInstance.activity as AppCompatActivity).soundFileLocalPathGivenDownloadURL(urlString, extrasFragmentInstance.activity as AppCompatActivity)

                    val file = File(fileLocalPath)
                    if (file.exists()) {

                        if (audioPlayers[fileLocalPath] == null) {
                            val audioPlayer = MediaPlayer()
                            try {
                                // The descriptor only needs to stay open through setDataSource, so
                                // the stream is closed once prepare() returns.
                                FileInputStream(file).use { canBeClosed ->
                                    audioPlayer.setDataSource(canBeClosed.getFD())
                                    audioPlayer.prepare()
                                }
                                // Cached only after prepare succeeds, so a failed file is tried
                                // again the next time its page loads.
                                audioPlayers[fileLocalPath] = audioPlayer
                            } catch (e: IOException) {
                                // A failed player is released and not cached, leaving the page
                                // with no image and no player.
                                audioPlayer.release()
                                spinner.setVisibility(View.GONE)
                                Log.e("attachment", "prepare() failed")
                            }

                        }
                        // Read from the map so a player cached on an earlier visit and one just
                        // prepared take the same path.
                        if (audioPlayers[fileLocalPath] != null) {
                            val imageView = view.imageView
                            imageView.setImageDrawable(ContextCompat.getDrawable(extrasFragmentInstance.activity as AppCompatActivity, R.drawable.audio_file_image))

                            spinner.setVisibility(View.GONE)

                            // soundLocalUrl records where the clip lives, and view.player hands
                            // the prepared player to the page.
                            attachment.soundLocalUrl = fileLocalPath
                            val canBeClosed = audioPlayers[fileLocalPath]!!
                            view.player = canBeClosed
                        }
                    } else {

                        // Writing the download into local storage needs WRITE_EXTERNAL_STORAGE;
                        // without it the permission is requested under MessagingFragment's request
                        // code and the page stays blank.
                        if (ContextCompat.checkSelfPermission(extrasFragmentInstance.activity as AppCompatActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(extrasFragmentInstance.activity as AppCompatActivity,
                                arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                MessagingFragment.REQUEST_DOWNLOADS_PERMISSION
                            )

                            view.imageView.setImageDrawable(null)

                        } else {

                            val soundURLPath = Uri.parse(urlString)

                            // The destination is the same local path checked above, so once the
                            // download has written the file a later visit to this page takes the
                            // local-file branch.
                            val download_request = DownloadManager.Request(soundURLPath)
                                .setTitle("Dummy File") // Title of the Download Notification
                                .setDescription("Downloading") // Description of the Download Notification
                                .setDestinationUri(Uri.fromFile(file)) // Uri of the destination file
                                .setAllowedOverMetered(true) // Set if download is allowed on Mobile network
                                .setAllowedOverRoaming(true) // Set if download is allowed on roaming network

                            val downloadManager =
                                (extrasFragmentInstance.activity as AppCompatActivity).getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            // enqueue returns an id for the download, which is kept on the
                            // attachment.
                            attachment.soundDownloadID = downloadManager.enqueue(download_request)

                            view.imageView.setImageDrawable(null)
                        }
                    }

                }
            }
        }
        // Closing the viewer releases every cached player and empties the map, so no prepared clip
        // outlives the viewer.
        builderOfStfalconImageViewer.withDismissListener {
            viewer = null
            audioPlayers.values.forEach { it.release() }
            audioPlayers.clear()
        }
        builderOfStfalconImageViewer.withStartPosition(attachmentPosition)
        // Keeps the overlay showing the attachment and total count for whichever page is on
        // screen.
        builderOfStfalconImageViewer.withImageChangeListener { position ->
            overlayView?.update(
                downloadedPhotos.get(position),
                downloadedPhotos.size
            )
        }

        builderOfStfalconImageViewer.withHiddenStatusBar(false)

        // Must run before withOverlayView, which reads the overlayView field this call sets.
        setupOverlayView(downloadedPhotos, attachmentPosition)
        builderOfStfalconImageViewer.withOverlayView(overlayView)

        // 16.8 dp between pages; at density 3 this is 50.4, rounded to 50 px.
        builderOfStfalconImageViewer.withImagesMargin(Math.round(dpToPx(extrasFragmentInstance.activity as AppCompatActivity, 16.8.toFloat())))

        viewer = builderOfStfalconImageViewer.show()
    }

    /**
     * Creates a fresh overlay for this opening, showing the starting attachment and the total page
     * count. Share taps go to ExtrasAdapterAttachmentShareClickListener, and close goes through
     * the viewer field, doing nothing once it is null. startPosition must be a valid index into
     * attachments.
     */
    private fun setupOverlayView(attachments: List<Attachment>, startPosition: Int) {
        val extrasFragmentInstance = extrasFragment.get() as ExtrasFragment
        val overlayView = AttachmentOverlayView(extrasFragmentInstance.activity as AppCompatActivity)
        overlayView.update(attachments[startPosition], downloadedPhotos.size)
        overlayView.onShareClick = ExtrasAdapterAttachmentShareClickListener(extrasFragmentInstance, this)
        overlayView.onCloseClick = { viewer?.close() }
        this@ExtrasAdapter.overlayView = overlayView
    }

    /**
     * Shows a dialog that can only be closed with its single button, labeled cancelBtnText or "OK"
     * when that is null; the button does nothing beyond closing.
     */
    fun showErrorTitleMessage(titleString:String, messageString:String, cancelBtnText: String?) {
        val extrasFragmentInstance = extrasFragment.get() as ExtrasFragment
        val builder = AlertDialog.Builder(extrasFragmentInstance.activity as AppCompatActivity)
        builder.setTitle(titleString)
        builder.setMessage(messageString)
        builder.setNegativeButton(cancelBtnText ?: "OK") { dialog: DialogInterface?, which: Int -> }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // Dialog buttons exist only after show(), so the tint is applied afterwards.
        val btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        btn.setTextColor(ContextCompat.getColor(extrasFragmentInstance.activity as AppCompatActivity, R.color.tintColor))
    }

    /**
     * Converts dp to pixels with the given context's density; 16.8 dp at density 2.5 is 42 px.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Row count is the account-section end plus 16 fixed rows, covering positions from the section
     * end through the section end plus 15. With 3 accounts this is 24; with 10 or more it stays at
     * 30.
     */
    override fun getItemCount(): Int{
        val addAccountsSectionCount = 4 + minOf(accountsArray.size + 1, 10)

        val accountPreferencesSectionCount = 16


        return addAccountsSectionCount + accountPreferencesSectionCount

    }

    /**
     * Pixel difference between the display's real height and its usable height, measured once and
     * cached in softButtonsHeight. A real height of 2340 and a usable height of 2208 give 132;
     * equal heights give 0.
     */
    private fun getSoftButtonsBarHeight(): Int {
        if (softButtonsHeight != -1) {
            return softButtonsHeight
        }
        val extrasFragment = extrasFragment.get() as ExtrasFragment

        // getRealMetrics is only available with API 17 and +
        if (Build.VERSION.SDK_INT >= 17) {
            val metrics = DisplayMetrics()
            (extrasFragment.activity as AppCompatActivity).windowManager.defaultDisplay.getMetrics(
                metrics
            )
            val usableHeight = metrics.heightPixels
            (extrasFragment.activity as AppCompatActivity).windowManager.defaultDisplay.getRealMetrics(
                metrics
            )
            val realHeight = metrics.heightPixels
            softButtonsHeight =
                if (realHeight > usableHeight) realHeight - usableHeight else 0
            return softButtonsHeight
        }

        // Below API 17 nothing is measured and 0 is cached.
        softButtonsHeight = 0
        return softButtonsHeight

    }
    /**
     * Each id is the position itself, so rows after the accounts get new ids whenever the account
     * count changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Same gesture rules as the touch handler in onBindViewHolder, but the two flags are
     * AtomicReferences passed in, so their state lives outside each call. Press inside: both flags
     * true and the RecyclerView stops intercepting; drag out: delete cancelled and editing ends;
     * release: deletingAccountCheck only if the press began inside and ends inside, otherwise
     * editing ends.
     */
    companion object {
        // The remove button of an account row being edited: the left 75 x 45 dp of the row
        fun onRemoveAccountTouch(density: Float, deleteAboutToBePressed: AtomicReference<Boolean?>, touchDowned: AtomicReference<Boolean?>, adapter: ExtrasAdapter, theAccount: String, view: View, event: MotionEvent): Boolean {
            val extrasFragment = adapter.extrasFragment.get() as ExtrasFragment
            // Edges count as inside: 0 ≤ x ≤ 75 dp and 0 ≤ y ≤ 45 dp, which at density 2 is 150 ×
            // 90 px.
            val inside = event.x >= 0 && event.x <= (75 * density) && event.y >= 0 && event.y <= (45 * density)
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (inside) extrasFragment.recyclerView.requestDisallowInterceptTouchEvent(true)
                deleteAboutToBePressed.set(inside)
                touchDowned.set(inside)
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                if (touchDowned.get() == true && !inside) {
                    deleteAboutToBePressed.set(false)
                    extrasFragment.updateEditingTableView(false)
                    return false
                }
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                val pressed = deleteAboutToBePressed.get() == true && touchDowned.get() == true && inside
                // touchDowned clears on every release or cancel before the decision, so a later
                // MOVE cannot act on an ended press.
                touchDowned.set(false)
                if (!pressed) {
                    extrasFragment.updateEditingTableView(false)
                    return false
                }
                extrasFragment.deletingAccountCheck(theAccount)
            }
            // Returning true keeps the row receiving the rest of the gesture.
            return true
        }
    }

    /**
     * Holder for the empty spacer header rows; it keeps only its root view.
     */
    class SectionHeaderEmptyViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val rootView = rootView

        /**
         * Selection details use the adapter position as both position and key, and any touch
         * counts as inside the selection hotspot; adapterPosition is NO_POSITION (-1) while the
         * holder is not bound.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = adapterPosition.toLong()
                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    return true
                }
            }
    }

    /**
     * Holder for account rows and the claim row; the remove button and check mark are shown or
     * hidden on each bind.
     */
    class AccountViewHolder(rootView: View, accountTextView: AppCompatTextView, checkMarkImageView: ImageView, removeBtn: AppCompatTextView) : RecyclerView.ViewHolder(rootView) {

        val rootView = rootView
        val accountTextView = accountTextView
        val checkMarkImageView = checkMarkImageView
        val removeBtn = removeBtn

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = adapterPosition.toLong()
                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    return true
                }
            }

    }

    /**
     * Holder for titled headers, "ACCOUNTS" and "YOUR NAME", with the title set on each bind.
     */
    class SectionHeaderTitledViewHolder(rootView: View, textView: AppCompatTextView) : RecyclerView.ViewHolder(rootView) {

        val rootView = rootView
        val textView = textView

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = adapterPosition.toLong()
                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    return true
                }
            }
    }

    /**
     * Holder shared by the Close Ties and Blocked Accounts rows; its context reference is the
     * parent's at creation and is used to reach LoginSingleton during bind.
     */
    class BlockedAccountsViewHolder(rootView: View, blockedTextView: TextView, blockedCountTextView: TextView, context: WeakReference<Context>) : RecyclerView.ViewHolder(rootView) {

        val rootView = rootView
        val blockedTextView = blockedTextView
        val blockedCountTextView = blockedCountTextView
        val context = context

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = adapterPosition.toLong()
                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    return true
                }
            }

    }


    /**
     * Holder for single-text action rows; discloseIndicator is shown or hidden per row, and the
     * text's right margin follows it.
     */
    class MultilineViewHolder(rootView: View, textView: AppCompatTextView, discloseIndicator: AppCompatImageView) : RecyclerView.ViewHolder(rootView) {

        val rootView = rootView
        val textView = textView
        val discloseIndicator = discloseIndicator

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = adapterPosition.toLong()
                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    return true
                }
            }

    }

    /**
     * Holder for the trailing footer, which binds nothing.
     */
    class FooterViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val rootView = rootView

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = adapterPosition.toLong()
                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    return true
                }
            }

    }

    /**
     * Holder for the status and today's-condition block. maximumProgressConstraintConstant is
     * recomputed from the screen width on each bind; statusImagesGridViewAdapter starts null, is
     * created on the first bind and is kept for the holder's life.
     */
    class StatusUpdateTodaysConditionViewHolder(rootView: View, statusUpdateTextsCell: ConstraintLayout, statusUpdateLabel: AppCompatTextView, statusImagesGridView: HorizontalGridView, statusUpdateImagesCell: ConstraintLayout, truthRatingView: ConstraintLayout, thumbImageView: AppCompatImageView, progressBarBackgroundCardView: CardView, minimumProgressConstraintConstant: Int, maximumProgressConstraintConstant: Int, seeCalendarCell: ConstraintLayout, progressBar: View, truthRatingViewWrapper: ConstraintLayout, statusImagesGridViewAdapter: HorizontalGridViewAdaptor? = null) :
        RecyclerView.ViewHolder(rootView) {

        val rootView = rootView
        val statusUpdateTextsCell = statusUpdateTextsCell
        val statusUpdateLabel = statusUpdateLabel
        val statusImagesGridView = statusImagesGridView
        val statusUpdateImagesCell = statusUpdateImagesCell
        val truthRatingView = truthRatingView
        val thumbImageView = thumbImageView
        val progressBarBackgroundCardView = progressBarBackgroundCardView
        /**
         * Stays at the 0 it is created with.
         */
        val minimumProgressConstraintConstant = minimumProgressConstraintConstant
        var maximumProgressConstraintConstant = maximumProgressConstraintConstant
        val seeCalendarCell = seeCalendarCell
        val progressBar = progressBar
        val truthRatingViewWrapper = truthRatingViewWrapper
        var statusImagesGridViewAdapter: HorizontalGridViewAdaptor? = statusImagesGridViewAdapter

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = adapterPosition.toLong()
                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    return true
                }
            }

    }

    /**
     * Adapter for the horizontal thumbnail strip, one square tile per status URL. status_urls and
     * horizontalGridViewHeight are vars so the outer bind can swap them and call
     * notifyDataSetChanged instead of building a new adapter.
     */
    class HorizontalGridViewAdaptor(status_urls : List<String>, horizontalGridViewHeight: Int, extrasFragment: WeakReference<ExtrasFragment>) : RecyclerView.Adapter<HorizontalGridViewAdaptor.ViewHolder>() {
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        }

        var status_urls = status_urls
        var horizontalGridViewHeight = horizontalGridViewHeight
        val extrasFragment = extrasFragment

        override fun getItemCount(): Int {
            return status_urls.count()
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflated with no parent, so the root's layout_ attributes from the XML are not
            // applied; the tile's size comes from the image view's params set in onBindViewHolder.
            var view = LayoutInflater.from(extrasFragment.get()!!.activity as AppCompatActivity).inflate(R.layout.fragment_messaging_detail_photo_cell_horizontal_grid, null) as ConstraintLayout
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val view = holder.itemView

            val imageView = view.findViewById<AppCompatImageView>(R.id.photoImageView)


            var layoutParams = imageView.getLayoutParams() as ConstraintLayout.LayoutParams
            // Makes the image a horizontalGridViewHeight square; the update is skipped when either
            // side already has that size.
            if (layoutParams.height != horizontalGridViewHeight && layoutParams.width != horizontalGridViewHeight) {
                layoutParams.height = horizontalGridViewHeight
                layoutParams.width = horizontalGridViewHeight
                imageView.requestLayout()
            }

            // The last tile has no right margin; the others keep a 0.5 dp gap, which is 1 px at
            // density 3 after truncating 1.5.
            if (position == (status_urls.size - 1)){
                var layoutParams = imageView.getLayoutParams() as ConstraintLayout.LayoutParams
                if (layoutParams.rightMargin != 0) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, (0), layoutParams.bottomMargin)
                    imageView.requestLayout()
                }
            }
            else{
                var layoutParams = imageView.getLayoutParams() as ConstraintLayout.LayoutParams
                if (layoutParams.rightMargin != (0.5.toFloat() * view.context.resources.displayMetrics.density).toInt()) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, (0.5.toFloat() * view.context.resources.displayMetrics.density).toInt(), layoutParams.bottomMargin)
                    imageView.requestLayout()
                }
            }

            val status_url = status_urls.get(position)

            // Audio tiles show a fixed preview image; GIF links load as given; other links expand
            // through fullUrlGivenSubURL and load from the local copy when one exists, otherwise
            // from the network, matching the checks the full-screen viewer makes.
            if (status_url.contains(".m4a", true)) {
                val file = R.drawable.audio_file_preview
                imageView.setImageResource(file)
            } else if (status_url.contains(".gif", true)) {
                val urlString = status_url

                Glide.with(extrasFragment.get()!!.activity as AppCompatActivity)
                    .asGif()
                    .load(urlString)
                    .diskCacheStrategy(
                        DiskCacheStrategy.DATA
                    )
                    .into(imageView)
            } else {
                val urlString = SendMessageSingleton.getInstance(extrasFragment.get()!!.activity as AppCompatActivity)
                    .fullUrlGivenSubURL(status_url)

                val fileLocalPath = SendMessageSingleton.getInstance(extrasFragment.get()!!
                    .activity as AppCompatActivity).imageFileLocalPathGivenDownloadURL(urlString, extrasFragment.get()!!.activity as AppCompatActivity)

                val existingAttachmentFile = File(fileLocalPath)
                // Loading the existing file avoids a network request for images already on disk.
                if (existingAttachmentFile.exists()){
                    Glide.with(extrasFragment.get()!!.activity as AppCompatActivity)
                        .load(File(existingAttachmentFile.absolutePath))
                        .diskCacheStrategy(
                            DiskCacheStrategy.DATA)
                        .into(imageView)
                }
                else{

                    Glide.with(extrasFragment.get()!!.activity as AppCompatActivity)
                        .load(urlString)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(imageView)
                }
            }

        }
    }
}
