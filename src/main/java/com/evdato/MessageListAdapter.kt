/*
 * Binds conversation rows into a RecyclerView and chooses among three layouts: a plain list, a
 * search view where name matches and message matches sit around one header row, and six fixed demo
 * rows when LoginSingleton reports app previewing. onBindViewHolder reads each row's map and picks
 * a display name. It then highlights search matches with spans, chooses a text, image, audio, GIF,
 * reply-icon or location preview, decrypts the latest message, decides the unread dot and formats
 * the timestamp. The row holder keeps the per-row state that removeTimer reads to restore the
 * right preview, plus a lite map that is filled only after onMapReady answers the request made
 * when locationString is set. Two handlers in the holder drive a typing-dots animation, which
 * onViewAttachedToWindow starts while the row's typing time is under 60 seconds old and
 * onViewDetachedFromWindow stops. The fragment is held weakly and dereferenced with !! wherever an
 * activity is needed.
 */
package com.evdato

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evdato.singletons.CryptLib
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.SendMessageSingleton

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date

/**
 * searchText is the only mutable input, and together with isAppPreviewing it decides which list
 * getItemCount, getItemViewType and onBindViewHolder read, so a change to it alters the count and
 * view type of every position.
 */
class MessageListAdapter(val truthArray: List<Map<String,Any?>>, val truthsSearchArray: List<Map<String,Any?>>, val truthsSearchMessagesArray: List<Map<String,Any?>>, val firstLayerTruthIdentifier: String?, var searchText: String, private val messageListFragment:WeakReference<MessageListFragment>):RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * Holds the views of one row plus state that outlives a single bind of a recycled holder:
     * attachment URLs, the loading flag, the parsed location, the map and the typing-animation
     * handlers. It is its own OnMapReadyCallback, so the map requested in setLocation comes back
     * to onMapReady on this same holder.
     */
    class TruthMessageListViewHolder(val rootView: View, val attachmentProgressBar: ContentLoadingProgressBar, val nameTextView: AppCompatTextView, val messagePreview: AppCompatTextView, val imageMessagePreview: AppCompatTextView, val timeTextView: AppCompatTextView, val unreadDotView: View, val attachmentImageView: ImageView, val attachmentCardViewBackground: CardView, val bubbleImageView: ImageView, val dotsView: View, val firstDot: View, val secondDot: View, val thirdDot: View, val liteStaticMapView: MapView, val transparentCoverView: View, val discloseIndicatorImageView: View, val secondLayerTruthIdentifier: String?, private val messageListFragment: WeakReference<MessageListFragment>): RecyclerView.ViewHolder(rootView), OnMapReadyCallback
    {
        // Called by the MapView after getMapAsync in setLocation. The map is stored in the field
        // first because setMapLocation reads it from there and returns early when it or latLng is
        // missing.
        override fun onMapReady(googleMap: GoogleMap?)
        {
            // Needs the fragment to be alive and attached: get()!! throws if it has been
            // collected, and the cast fails if activity is null.
            val activity = messageListFragment.get()!!.activity as AppCompatActivity
            // Initialization runs before the null check, so it happens even when no map is
            // delivered.
            MapsInitializer.initialize(activity)

            // If the map is null
            if (null == googleMap)
                // An earlier map, if any, is left in the field untouched.
                return

            this.map = googleMap

            this.setMapLocation()
        }

        // Seconds since the epoch, compared with the current time in setUpTimerIfNeeded.
        // onBindViewHolder sets it from t_t, or to 0 for searched-message rows, which puts them
        // far outside the 60-second window.
        var time_typing:Long = 0
        // Tick counter for the dots. Only its value mod 3 is used, so it is never reset between
        // binds.
        var timerTimeElapsed = 0
        // Runs the one-second dots tick. A non-null value means a loop is already posted, which
        // setUpTimer checks so that it does not start a second one.
        var dotsHandler:Handler? = null
        // Calls removeTimer once the typing window ends. removeTimer clears and nulls both
        // handlers.
        var dotsExpirationTimer:Handler? = null
        // True only while a network image load started by onBindViewHolder is outstanding.
        // removeTimer reads it to bring the spinner back after the dots have hidden it.
        var loadingImage = false
        // Set for JPEG, PNG and GIF rows and for the reply icon. A non-null value makes
        // removeTimer restore the attachment card, and the Glide listener compares it with the URL
        // its request started with.
        var attachmentImageUrl:String? = null
        // Set only for GIF rows, alongside attachmentImageUrl, and reset to null at the start of
        // each bind.
        var attachmentGifUrl:String? = null
        // Set to the raw path for .m4a rows. Like attachmentImageUrl, it makes removeTimer restore
        // the attachment card instead of the text preview.
        var attachmentSoundUrl:String? = null
        // The GoogleMap delivered by onMapReady. It is cleared and dropped whenever the location
        // is removed, so a recycled row cannot keep showing an old pin.
        var map: GoogleMap? = null
        // Parsed from locationString and read by setMapLocation.
        var latLng: LatLng? = null
        var locationString:String? = null
            set(value)
            {
                // If we see a value of null
                if (null == value)
                {
                    // In the null case the map view's visibility is left as it is; the bind code
                    // sets liteStaticMapView visibility itself.
                    field = value

                    // If we have a map
                    if (null != map)
                    {
                        // Clearing and switching to MAP_TYPE_NONE empties the reused map so the
                        // next row does not show the old marker. Dropping the reference makes
                        // setMapLocation wait for a fresh onMapReady.
                        map?.clear()
                        map?.mapType = GoogleMap.MAP_TYPE_NONE
                        map = null
                    }

                    return
                }

                // Binding the same location again skips the onCreate/getMapAsync round trip, and
                // the existing map and latLng stay in place.
                if (value == field)
                {
                    return
                }

                // Splits on every comma, and exactly two parts are required for a valid location.
                val coordinates = value.split(',')

                // If we don't have a value of 2 (meaning we don't have 2 values)
                if (coordinates.size != 2)
                {
                    // Set the field to null
                    field = null

                    //hide the map
                    liteStaticMapView.visibility = View.GONE

                    // If we have a map
                    if (null != map)
                    {
                        map?.clear()
                        map?.mapType = GoogleMap.MAP_TYPE_NONE
                        map = null
                    }

                    return
                }

                // At this point, we have a valid lat_long_string (a length of 2)

                // Set the field
                field = value

                // Show the map
                liteStaticMapView.visibility = View.VISIBLE

                // Set our lat_lng from our coordinates
                latLng = LatLng(coordinates[0].toDouble(), coordinates[1].toDouble())

                // Shows the spinner and requests the map. The pin itself is placed later, in
                // setMapLocation.
                this.setLocation()
            }

        // Starts the asynchronous map request. The spinner shown here stays up until
        // setMapLocation hides it, which requires both map and latLng to be set.
        fun setLocation()
        {
            this.attachmentProgressBar.visibility = View.VISIBLE
            // The MapView needs its onCreate before it can deliver a map; null passes no saved
            // state.
            this.liteStaticMapView?.onCreate(null)
            this.liteStaticMapView?.getMapAsync(this)
        }

        // Centres on latLng at zoom 14, drops one marker and turns off every control and gesture,
        // so the lite map acts as a static picture inside the row. When map or latLng is still
        // missing it returns without hiding the spinner.
        private fun setMapLocation()
        {
            // If we're missing a map or a latLng we're done
            val map = this.map ?: return
            val latLng = this.latLng ?: return

            // Hide the spinner
            attachmentProgressBar.visibility = View.GONE

            // Set the latLng
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f))

            // Set the marker
            val markerOptions = MarkerOptions()
            // Each call adds one marker. Earlier markers are removed only when the locationString
            // setter clears the map.
            map.addMarker(markerOptions.position(latLng))

            // Set the map type
            map.mapType = GoogleMap.MAP_TYPE_NORMAL

            // Customize the map (turn off clickable parts)
            map.uiSettings.apply {

                isCompassEnabled = false

                isIndoorLevelPickerEnabled = false

                isMapToolbarEnabled = false

                isMyLocationButtonEnabled = false

                isRotateGesturesEnabled = false

                // Turns off scroll, zoom, tilt and rotate gestures together, which already covers
                // the rotate line just before it.
                setAllGesturesEnabled(false)
            }
        }

        // The typing window lasts 60 seconds after time_typing. Example: time_typing 1000 and now
        // 1030 gives 1000 + 60 - 1030 = 30, so the dots run for 30 more seconds. At now 1070 the
        // result is -10 and the indicator is removed. A result of exactly 0 still starts a timer,
        // which expires at once.
        fun setUpTimerIfNeeded()
        {
            val typing_timer_length:Long = 60
            // Whole seconds since the epoch, the same unit as time_typing.
            val now_seconds = Date().time / 1000
            var seconds_difference = time_typing + typing_timer_length - now_seconds

            if (seconds_difference < 0)
            {
                this.removeTimer()
            }
            else
            {
                this.setUpTimer(seconds_difference)
            }
        }

        // Puts the row into typing mode: the bubble and the three dots are shown, and every
        // preview, the card, the spinner and the map are hidden. timeLeft is in seconds.
        fun setUpTimer(timeLeft:Long)
        {
            // Use the incoming bubble drawable as the typing indicator background
            if (null == this.bubbleImageView.background)
            {
                // removeTimer sets this background to null, so this branch sets it again each time
                // typing starts.
                val messageListFragment = this.messageListFragment.get()!!
                ViewCompat.setBackground(bubbleImageView, messageListFragment.getIncomingBubbleDrawable())
            }

            // Show the typing indicator background, with dots
            bubbleImageView.visibility = View.VISIBLE
            // removeTimer reverses each of these visibility changes according to the row's
            // attachment state.
            dotsView.visibility = View.VISIBLE
            firstDot.visibility = View.VISIBLE
            secondDot.visibility = View.VISIBLE
            thirdDot.visibility = View.VISIBLE

            // Hide the card view
            attachmentCardViewBackground.visibility = View.GONE

            // Hide the message previews
            messagePreview.visibility = View.GONE
            imageMessagePreview.visibility = View.GONE

            // Hide the attachment/image preview
            attachmentImageView.visibility = View.GONE

            // Hide the attachment preview loading spinner
            attachmentProgressBar.visibility = View.GONE

            // Hide the map
            liteStaticMapView.visibility = View.GONE

            // Flag checked on each tick before advancing the elapsed time
            var forceSetTimerTimeElapsedFlag = false

            // Prevents a second repeating runnable from being posted when setUpTimer runs again
            // while the animation is already going; otherwise ticks would double up.
            if (null == dotsHandler)
            {
                dotsHandler = Handler(Looper.getMainLooper())

                // The runnable reposts itself every 1000 ms. The null-checked repost means no new
                // tick is scheduled once removeTimer has nulled dotsHandler.
                dotsHandler!!.post(object : Runnable
                {
                    // The first tick runs on the next pass of the main loop, because post has no
                    // delay.
                    override fun run()
                    {
                        // Continue to flip through the animation
                        updateDots(!forceSetTimerTimeElapsedFlag)

                        // The flag starts false and is captured by this runnable, so as shown each
                        // tick calls updateDots(true) and advances the counter.
                        forceSetTimerTimeElapsedFlag = false

                        // When you're all done, do it again in a second.
                        dotsHandler?.postDelayed(this, 1000)
                    }
                })
            }

            dotsExpirationTimer = null
            // Handler() with no argument binds to the looper of the calling thread.
            dotsExpirationTimer = Handler()

            // The delay is in milliseconds: timeLeft 30 becomes 30 * 1000F = 30000.0, which is
            // then truncated to 30000.
            dotsExpirationTimer?.postDelayed(
                {
                    removeTimer()
                }, (timeLeft * 1000F).toLong())
        }

        // Leaves typing mode and restores the preview that matches the bound row: the map for a
        // location, the attachment card for an image, GIF or audio URL, and plain text otherwise.
        // It also runs from onViewDetachedFromWindow and from the expiration handler, and it works
        // when no timer is active because every handler access is null-checked.
        fun removeTimer()
        {
            // Hide the background view
            ViewCompat.setBackground(bubbleImageView, null)
            bubbleImageView.visibility = View.GONE

            // Hide the dots
            dotsView.visibility = View.GONE
            firstDot.visibility = View.GONE
            secondDot.visibility = View.GONE
            thirdDot.visibility = View.GONE

            // If the thumbnail's image is loading,
            if (loadingImage)
            {
                // Reveal the spinner/hourglass
                attachmentProgressBar.visibility = View.VISIBLE
            }

            // If the views have not been dumped yet, and the timer is still going, stop it
            dotsHandler?.removeCallbacksAndMessages(null)
            // Nulling the handler lets the next setUpTimer start a new dots loop.
            dotsHandler = null
            dotsExpirationTimer?.removeCallbacksAndMessages(null)
            dotsExpirationTimer = null

            // If our message is a location
            if (null != locationString)
            {
                // Show the map
                liteStaticMapView.visibility = View.VISIBLE
                // Location rows show the map inside the card together with the image-style preview
                // text.
                imageMessagePreview.visibility = View.VISIBLE
                attachmentCardViewBackground.visibility = View.VISIBLE

                // If we have a map, and a pin
                if (null != this.map && null != this.latLng)
                {
                    // Make sure we don't show the spinner
                    this.attachmentProgressBar.visibility = View.GONE
                }
            }
            // If you have an attachmentImageUrl or attachmentSoundUrl.
            else if (attachmentImageUrl != null || attachmentSoundUrl != null)
            {
                // Reveal the attachmentImageView and the preview view
                attachmentImageView.visibility = View.VISIBLE
                // Covers image, GIF (which also sets attachmentImageUrl) and audio rows.
                imageMessagePreview.visibility = View.VISIBLE
                attachmentCardViewBackground.visibility = View.VISIBLE
            }
            else
            {
                // Reveal the preview view
                messagePreview.visibility = View.VISIBLE
            }
        }

        // Rotates three drawables across the dots by timerTimeElapsed mod 3. A count of 0 gives
        // dot1, dot2, dot3; 1 gives dot3, dot1, dot2; 2 gives dot2, dot3, dot1. With false the
        // count stays put and only the current frame is redrawn, which is how onCreateViewHolder
        // sets the first frame.
        fun updateDots(updateTimeElapsed:Boolean)
        {
            if (updateTimeElapsed)
            {
                timerTimeElapsed = timerTimeElapsed + 1
            }

            // Always 0, 1 or 2 while the counter is non-negative, so exactly one branch below
            // applies.
            val item = timerTimeElapsed % 3

            if (item == 0)
            {
                // Each branch needs a live fragment with an activity, and get()!! throws
                // otherwise. This also applies to the first call from onCreateViewHolder.
                val messageListFragment = this.messageListFragment.get()!!
                val activity = messageListFragment.activity as AppCompatActivity
                firstDot.background = ContextCompat.getDrawable(activity, R.drawable.typing_indicator_dot1)
                secondDot.background = ContextCompat.getDrawable(activity, R.drawable.typing_indicator_dot2)
                thirdDot.background = ContextCompat.getDrawable(activity, R.drawable.typing_indicator_dot3)
            }
            else if (item == 1)
            {
                val messageListFragment = this.messageListFragment.get()!!
                val activity = messageListFragment.activity as AppCompatActivity
                firstDot.background = ContextCompat.getDrawable(activity, R.drawable.typing_indicator_dot3)
                secondDot.background = ContextCompat.getDrawable(activity, R.drawable.typing_indicator_dot1)
                thirdDot.background = ContextCompat.getDrawable(activity, R.drawable.typing_indicator_dot2)
            }
            else if (item == 2)
            {
                val messageListFragment = this.messageListFragment.get()!!
                val activity = messageListFragment.activity as AppCompatActivity
                firstDot.background = ContextCompat.getDrawable(activity, R.drawable.typing_indicator_dot2)
                secondDot.background = ContextCompat.getDrawable(activity, R.drawable.typing_indicator_dot3)
                thirdDot.background = ContextCompat.getDrawable(activity, R.drawable.typing_indicator_dot1)
            }
        }

        // Gives the selection library the row's adapter position and uses that same position as
        // the Long key, matching getItemId. Because inSelectionHotspot returns true, a touch
        // anywhere on the row counts as a hotspot. Keys follow position, so a selected key refers
        // to whatever row occupies that position after the data changes.
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long>
        {
            return object : ItemDetailsLookup.ItemDetails<Long>()
            {
                override fun getPosition(): Int
                {
                    // adapterPosition is RecyclerView.NO_POSITION (-1) while the holder has no
                    // current position.
                    return adapterPosition
                }

                override fun getSelectionKey(): Long?
                {
                    return adapterPosition.toLong()
                }

                override fun inSelectionHotspot(e: MotionEvent): Boolean
                {
                    return true
                }
            }
        }
    }

    /**
     * Holder for the single header row placed between name matches and message matches in search
     * mode. onBindViewHolder returns before setting its label.
     */
    class SectionHeaderViewHolder(val rootView: View, val sectionHeaderLabel:AppCompatTextView): RecyclerView.ViewHolder(rootView)

    /**
     * Type 0 is the search header and type 1 is everything else. Example: with 3 name matches and
     * 2 message matches, positions 0-2 are names, 3 is the header and 4-5 are messages. With empty
     * searchText every position is type 1, including demo rows.
     */
    override fun getItemViewType(position: Int):Int
    {
        if (this.searchText.isNotEmpty() && position== this.truthsSearchArray.size)
        {
            return 0
        }

        return 1
    }

    /**
     * Inflates either the header layout or the row layout and looks up the row's views once, so
     * binds never call findViewById. The !! calls make a missing id fail here, at creation time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        if (viewType == 0)
        {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_message_list_section_header, parent, false)
            val sectionHeaderLabel = view.findViewById<AppCompatTextView>(R.id.sectionHeaderLabel)!!
            return SectionHeaderViewHolder(view, sectionHeaderLabel)
        }

        // Grab the view
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_message_list_cell, parent, false)

        // Grab the views
        val attachmentProgressBar = view.findViewById<ContentLoadingProgressBar>(R.id.attachmentProgressBar)!!
        val nameTextView = view.findViewById<AppCompatTextView>(R.id.nameTextView)!!
        val messagePreview = view.findViewById<AppCompatTextView>(R.id.messagePreview)!!
        val imageMessagePreview = view.findViewById<AppCompatTextView>(R.id.imageMessagePreview)!!
        val timeTextView = view.findViewById<AppCompatTextView>(R.id.timeTextView)!!
        val unreadDotView = view.findViewById<View>(R.id.unreadDotView)!!
        val attachmentCardViewBackground = view.findViewById<CardView>(R.id.attachmentCardViewBackground)!!
        // The image view and the map are looked up inside the card, so hiding the card hides both
        // of them.
        val attachmentImageView = attachmentCardViewBackground.findViewById<ImageView>(R.id.attachmentImageView)!!
        val liteStaticMapView = attachmentCardViewBackground.findViewById<MapView>(R.id.liteStaticMapView)!!

        // Keeps the map view itself from claiming clicks and long clicks.
        liteStaticMapView.isClickable = false
        liteStaticMapView.isLongClickable = false

        val bubbleImageView = view.findViewById<ImageView>(R.id.bubbleImageView)!!
        val dotsView = view.findViewById<View>(R.id.dotsView)!!
        val firstDot = view.findViewById<View>(R.id.firstDot)!!
        val secondDot = view.findViewById<View>(R.id.secondDot)!!
        val thirdDot = view.findViewById<View>(R.id.thirdDot)!!
        val transparentCoverView = view.findViewById<View>(R.id.transparentCoverView)!!
        val discloseIndicatorImageView = view.findViewById<View>(R.id.discloseIndicatorImageView)!!

        // Set the minimumHeight of the root view
        view.minimumHeight = 75

        // Create the viewHolder
        val viewHolder = TruthMessageListViewHolder(view, attachmentProgressBar, nameTextView, messagePreview, imageMessagePreview, timeTextView, unreadDotView, attachmentImageView, attachmentCardViewBackground, bubbleImageView, dotsView, firstDot, secondDot, thirdDot, liteStaticMapView, transparentCoverView, discloseIndicatorImageView, this.firstLayerTruthIdentifier, messageListFragment)

        // Reset the dots
        viewHolder.updateDots(false)

        // Return the viewHolder
        return viewHolder
    }

    /**
     * When a row comes on screen, the typing indicator resumes if time_typing is within 60
     * seconds; otherwise removeTimer restores the preview.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder)
    {
        super.onViewAttachedToWindow(holder)

        // If this is a TruthMessageListViewHolder
        if (holder is TruthMessageListViewHolder)
        {
            holder.setUpTimerIfNeeded()
        }
    }

    /**
     * Detaching stops both handlers, so no ticks run on an off-screen row and a recycled holder
     * does not carry an old expiration.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder)
    {
        super.onViewDetachedFromWindow(holder)

        // If this is a TruthMessageListViewHolder
        if (holder is TruthMessageListViewHolder)
        {
            // Remove the timer
            holder.removeTimer()
        }

    }

    /**
     * Runs in a fixed order: the preview branch returns first. After that the row map is chosen by
     * position, the name is set and highlighted, holder state is reset, the attachment branch is
     * chosen, the message text and time_typing are set, then the unread dot, the own-row cover and
     * finally the time label. Holders are recycled, so the attachment URLs, loading flag and
     * locationString are reset before the new row's values are applied.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // Section headers need no binding
        if (holder is SectionHeaderViewHolder)
            return

        // The view holder
        val truthMessageListViewHolder = holder as TruthMessageListViewHolder
        // The context comes from a row view, so the LoginSingleton lookup does not need the
        // fragment.
        val context = truthMessageListViewHolder.messagePreview.context

        // Preview mode fills positions 0 to 5 with fixed demo content (getItemCount returns 6 in
        // this mode when not searching) and never reads the lists. The shared reset below runs for
        // every demo position.
        if (LoginSingleton.getInstance(context).isAppPreviewing())
        {
            truthMessageListViewHolder.attachmentImageUrl = null
            truthMessageListViewHolder.attachmentSoundUrl = null
            truthMessageListViewHolder.attachmentGifUrl = null
            truthMessageListViewHolder.loadingImage = false
            truthMessageListViewHolder.attachmentProgressBar.visibility = View.GONE
            truthMessageListViewHolder.locationString = null

            // Hide the image preview view
            truthMessageListViewHolder.imageMessagePreview.visibility = View.GONE

            // Show the message preview
            truthMessageListViewHolder.messagePreview.visibility = View.VISIBLE

            // Hide the card view
            truthMessageListViewHolder.attachmentCardViewBackground.visibility = View.GONE

            when (position)
            {
                0 ->
                {
                    truthMessageListViewHolder.nameTextView.text = "Martha Washington"
                    truthMessageListViewHolder.unreadDotView.visibility = View.GONE
                    // Spans split "1:05 AM" at index 4: characters 0-3 are bold at 17sp and " AM"
                    // is normal at 15sp, the same style as the today format at the end of this
                    // method.
                    val stringBuilder = SpannableString("1:05" + " AM")
                    stringBuilder.setSpan(AbsoluteSizeSpan(17, true), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    stringBuilder.setSpan(StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    stringBuilder.setSpan(AbsoluteSizeSpan(15, true), 4, stringBuilder.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    stringBuilder.setSpan(StyleSpan(Typeface.NORMAL), 4, stringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    truthMessageListViewHolder.timeTextView.text = stringBuilder
                    truthMessageListViewHolder.messagePreview.text = "Did you win? And are you alive?"
                    truthMessageListViewHolder.unreadDotView.visibility = View.VISIBLE
                }
                1 ->
                {
                    // The same split, at index 5, for the five-character time.
                    val stringBuilder = SpannableString("12:13" + " AM")
                    stringBuilder.setSpan(AbsoluteSizeSpan(17, true), 0, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    stringBuilder.setSpan(StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    stringBuilder.setSpan(AbsoluteSizeSpan(15, true), 5, stringBuilder.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    stringBuilder.setSpan(StyleSpan(Typeface.NORMAL), 5, stringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    truthMessageListViewHolder.timeTextView.text = stringBuilder

                    // Show the image preview view
                    truthMessageListViewHolder.imageMessagePreview.visibility = View.VISIBLE

                    // Hide the message preview
                    truthMessageListViewHolder.messagePreview.visibility = View.GONE

                    // Show the card view
                    truthMessageListViewHolder.attachmentCardViewBackground.visibility = View.VISIBLE

                    // Get the activity
                    val messageListFragment = this.messageListFragment.get()!!
                    val activity = messageListFragment.activity as AppCompatActivity

                    // Clear the previous image
                    Glide.with(activity).clear(truthMessageListViewHolder.attachmentImageView)

                    // Construct the attachmentImageView
                    truthMessageListViewHolder.attachmentImageView.visibility = View.VISIBLE
                    truthMessageListViewHolder.liteStaticMapView.visibility = View.GONE
                    truthMessageListViewHolder.locationString = null

                    // Show the imageView
                    truthMessageListViewHolder.attachmentImageUrl = "truth_reply_icon"
                    truthMessageListViewHolder.attachmentImageView.visibility = View.VISIBLE

                    // Get the drawable
                    val res = activity.resources
                    // getIdentifier returns 0 when no drawable with that name exists in the
                    // package.
                    val drawableId = res.getIdentifier("battle_of_trenton", "drawable", activity.packageName)

                    truthMessageListViewHolder.attachmentProgressBar.visibility = View.VISIBLE

                    // Load it into the cell
                    Glide.with(activity)
                        .load(drawableId)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(truthMessageListViewHolder.attachmentImageView)

                    // The spinner is hidden right after the load is queued, not when Glide
                    // finishes, so for bundled resources it is visible only for a moment.
                    truthMessageListViewHolder.attachmentProgressBar.visibility = View.GONE

                    truthMessageListViewHolder.nameTextView.text = "Thomas Jefferson"
                    truthMessageListViewHolder.messagePreview.text = ""
                    truthMessageListViewHolder.imageMessagePreview.text = "What a momentous victory!"
                    truthMessageListViewHolder.unreadDotView.visibility = View.VISIBLE
                }
                // Rows 2 to 5 are text-only demo rows with a fixed "Yesterday" label.
                2 ->
                {
                    truthMessageListViewHolder.nameTextView.text = "John Adams"
                    truthMessageListViewHolder.messagePreview.text = "Defeat appears to me preferable to total inaction."
                    truthMessageListViewHolder.timeTextView.text = "Yesterday"
                    truthMessageListViewHolder.unreadDotView.visibility = View.GONE
                }
                3 ->
                {
                    truthMessageListViewHolder.nameTextView.text = "Elizabeth Powel"
                    truthMessageListViewHolder.messagePreview.text = "Your affectionate & friendly Attention to me, at this awfull Moment, filled my Heart with so much Sensibility as rendered me incapable of expressing my Feelings on the Subject of our Conversation, and when my amiable Friend, the President, renewed his Invitation to me to accompany you to Virginia, I could only say that I would let you know, this Evening, the Result of a Conference I meant to have with Mr Powel."
                    truthMessageListViewHolder.timeTextView.text = "Yesterday"
                    truthMessageListViewHolder.unreadDotView.visibility = View.GONE
                }
                4 ->
                {
                    truthMessageListViewHolder.nameTextView.text = "Marquis de Lafayette"
                    truthMessageListViewHolder.messagePreview.text = "If you were lost for America, there is nobody who could keep the army and the revolution for six months.\n"
                    truthMessageListViewHolder.timeTextView.text = "Yesterday"
                    truthMessageListViewHolder.unreadDotView.visibility = View.GONE
                }
                5 ->
                {
                    truthMessageListViewHolder.nameTextView.text = "Tobias Lear"
                    truthMessageListViewHolder.messagePreview.text = "Yes!"
                    truthMessageListViewHolder.timeTextView.text = "Yesterday"
                    truthMessageListViewHolder.unreadDotView.visibility = View.GONE
                }
            }
            // Demo rows skip all data-driven binding below, including the unread dot, the cover
            // view and timestamp formatting.
            return
        }

        // The truthArrayItem
        val truthArrayItem = if (this.searchText.isNotEmpty())
        {
            // In search mode, positions below the name-match count index truthsSearchArray, the
            // position equal to it is the header, and positions above it index
            // truthsSearchMessagesArray. Example: with 3 name matches, position 5 gives index 5 -
            // 1 - 3 = 1.
            if (position<this.truthsSearchArray.size)
            {
                this.truthsSearchArray[position]
            }
            else if (position == this.truthsSearchArray.size)
            {
                return
            }
            else
            {
                val index = position - 1 - this.truthsSearchArray.size
                this.truthsSearchMessagesArray[index]
            }
        }
        else
        {
            // Without search text the position indexes truthArray directly.
            this.truthArray[position]
        }

        // The display name
        val displayName = if ((truthArrayItem["noop"] as String) == "")
        {
            // noop is shown when it is non-empty, otherwise o_a_i. Both are cast to String, so a
            // missing key or a value of another type throws here.
            truthArrayItem["o_a_i"] as String
        }
        else
        {
            truthArrayItem["noop"] as String
        }

        // Set the displayName
        truthMessageListViewHolder.nameTextView.text = displayName

        // If we're showing search results, highlight the matches in the name
        if (this.searchText.isNotEmpty())
        {
            // Highlighting applies only to name-match rows. Rows that carry searched_message skip
            // it and get highlighted text in the preview instead.
            var textMessage = truthMessageListViewHolder.nameTextView.text

            // The match is case-insensitive; when the name does not contain the text, the plain
            // name stays.
            if (textMessage.contains(this.searchText, true))
            {
                // If the searched_message flag is nil (we're dealing with a truth name)
                if (null == truthArrayItem["searched_message"])
                {
                    // The first match position decides the layout: below 20, the whole name is
                    // styled; from 20 on, the name is cut to start 10 characters before the match.
                    var indexOfText = textMessage.indexOf(this.searchText, 0, true)

                    // If you can see the highlighted searchText
                    if (indexOfText<20)
                    {
                        val attributeString = SpannableString(textMessage)

                        // The whole name is set at 20sp bold and each match gets the
                        // sans-serif-black family. The chain below marks the first match and up to
                        // four more, five at most, and each search starts right after the previous
                        // match, so overlapping matches are skipped.
                        attributeString.setSpan(AbsoluteSizeSpan(20, true), 0, textMessage.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                        attributeString.setSpan(StyleSpan(Typeface.BOLD), 0, textMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                        attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                        // Find the next occurance
                        indexOfText = textMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                        // If we could find the next occurance
                        if (indexOfText != -1)
                        {
                            // Set the next attributeString
                            attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                            // Try searching for the next occurance
                            indexOfText = textMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                            // If we could find the next occurance
                            if (indexOfText != -1)
                            {
                                // Set the next attributeString
                                attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                                // Try searching for the next occurance
                                indexOfText = textMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                                // If we could find the next occurance
                                if (indexOfText != -1)
                                {
                                    // Set the next attributeString
                                    attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                                    // Try searching for the next occurance
                                    indexOfText = textMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                                    // If we could find the next occurance
                                    if (indexOfText != -1)
                                    {
                                        // Set the next attributeString
                                        attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                                    }
                                }
                            }
                        }
                        truthMessageListViewHolder.nameTextView.text = attributeString
                    }
                    else
                    {
                        // We want to show 10 characters worth of string before the first occurance of the chosen word
                        val textIndexRange = IntRange(indexOfText - 10, textMessage.length)
                        // Example: a match at index 25 keeps characters 15 to the end, which moves
                        // the match to index 10. This branch only runs for indexes of 20 or more,
                        // so the start is never negative, and an end equal to length keeps the
                        // tail whole.
                        textMessage = textMessage.subSequence(textIndexRange.first, textIndexRange.last).toString()

                        val attributeString = SpannableString(textMessage)

                        attributeString.setSpan(AbsoluteSizeSpan(20, true), 0, textMessage.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                        attributeString.setSpan(StyleSpan(Typeface.BOLD), 0, textMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                        // Positions are searched again in the trimmed text, with the same limit of
                        // five marked matches.
                        indexOfText = textMessage.indexOf(this.searchText, 0, true)

                        // If you exist
                        if (indexOfText != -1)
                        {
                            // Style your indexOfText
                            attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                            // Find the next occurance
                            indexOfText = textMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                            // If you exist
                            if (indexOfText != -1)
                            {
                                // Style your indexOfText
                                attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                                // Find the next occurance
                                indexOfText = textMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                                // If you exist
                                if (indexOfText != -1)
                                {
                                    // Style your indexOfText
                                    attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                                    // Find the next occurance
                                    indexOfText = textMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                                    // If you exist
                                    if (indexOfText != -1)
                                    {
                                        // Style your indexOfText
                                        attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                                        // Find the next occurance
                                        indexOfText = textMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                                        // If you exist
                                        if (indexOfText != -1)
                                        {
                                            // Style your indexOfText
                                            attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                                        }
                                    }
                                }
                            }
                        }
                        textMessage = attributeString

                        // Set the truthMessageListViewCell's name text
                        truthMessageListViewHolder.nameTextView.text = textMessage
                    }
                }
            }
        }

        // The reset happens before an attachment branch is chosen. removeTimer and the Glide
        // listener both read these fields, so a recycled holder must not carry the previous row's
        // values.
        truthMessageListViewHolder.attachmentImageUrl = null
        truthMessageListViewHolder.attachmentSoundUrl = null
        truthMessageListViewHolder.attachmentGifUrl = null
        truthMessageListViewHolder.loadingImage = false
        truthMessageListViewHolder.attachmentProgressBar.visibility = View.GONE

        // If you have no attached file
        if (truthArrayItem["u"] == null && truthArrayItem["u_p"] == null)
        {
            // Rows without u or u_p are either reply rows, shown with a bundled icon in the
            // attachment card, or plain text rows.
            if (truthArrayItem["reply"] != null)
            {
                // Show the image preview view
                truthMessageListViewHolder.imageMessagePreview.visibility = View.VISIBLE

                // Show the card view
                truthMessageListViewHolder.attachmentCardViewBackground.visibility = View.VISIBLE

                // Hide the message preview
                truthMessageListViewHolder.messagePreview.visibility = View.GONE

                // (If we have a truth reply message)
                val messageListFragment = this.messageListFragment.get()!!
                val activity = messageListFragment.activity as AppCompatActivity

                // Clear the previous image
                Glide.with(activity).clear(truthMessageListViewHolder.attachmentImageView)

                // Construct the attachmentImageView
                truthMessageListViewHolder.attachmentImageView.visibility = View.VISIBLE
                truthMessageListViewHolder.liteStaticMapView.visibility = View.GONE
                // Setting null clears and drops any map left from an earlier row.
                truthMessageListViewHolder.locationString = null

                // A non-null value makes removeTimer bring the card back after typing ends. Here
                // it is a fixed name, not a URL that gets loaded.
                truthMessageListViewHolder.attachmentImageUrl = "truth_reply_icon"
                truthMessageListViewHolder.attachmentImageView.visibility = View.VISIBLE

                // Get the drawable
                val res = activity.resources
                val message_imageResource = "truth_reply_icon"
                val drawableId = res.getIdentifier(message_imageResource, "drawable", activity.packageName)

                truthMessageListViewHolder.attachmentProgressBar.visibility = View.VISIBLE

                // Load it into the cell
                Glide.with(activity)
                    .load(drawableId)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(truthMessageListViewHolder.attachmentImageView)

                // Hidden right after the load is queued, as in the demo row.
                truthMessageListViewHolder.attachmentProgressBar.visibility = View.GONE
            }
            else
            {
                // Clears any map from an earlier row; the card that holds the map is hidden below.
                truthMessageListViewHolder.locationString = null

                // Hide the image preview view
                truthMessageListViewHolder.imageMessagePreview.visibility = View.GONE

                // Show the message preview
                truthMessageListViewHolder.messagePreview.visibility = View.VISIBLE

                // Hide the card view
                truthMessageListViewHolder.attachmentCardViewBackground.visibility = View.GONE
            }
        }
        // Else if you have a file
        else
        {
            // The attached file
            val truth_file = (if (truthArrayItem["u"] != null) truthArrayItem["u"] else truthArrayItem["u_p"]) as String

            // Show the image preview view
            truthMessageListViewHolder.imageMessagePreview.visibility = View.VISIBLE

            // Show the card view
            truthMessageListViewHolder.attachmentCardViewBackground.visibility = View.VISIBLE

            // Hide the message preview
            truthMessageListViewHolder.messagePreview.visibility = View.GONE

            // Get the activity
            val messageListFragment = this.messageListFragment.get()!!
            // Glide needs a live fragment with an activity, and get()!! throws otherwise.
            val activity = messageListFragment.activity as AppCompatActivity

            // Clear the previous image
            Glide.with(activity).clear(truthMessageListViewHolder.attachmentImageView)

            // The type is chosen by case-insensitive substring checks in this order: JPEG/JPG/PNG,
            // then .m4a, then .gif, and anything else is treated as a location. A name containing
            // both ".gif" and ".png" goes to the image branch because that check comes first. u
            // takes precedence over u_p when both are present.
            if (truth_file.contains(".jpeg", true) || truth_file.contains(".jpg", true) || truth_file.contains(".png", true))
            {
                truthMessageListViewHolder.attachmentImageView.visibility = View.VISIBLE
                truthMessageListViewHolder.liteStaticMapView.visibility = View.GONE
                truthMessageListViewHolder.locationString = null

                val singleton = SendMessageSingleton.getInstance(activity)
                // SendMessageSingleton turns the stored path into a full URL using the row's
                // truth_identifier. That URL is also the key for the local cache lookup and for
                // the listener's check that the request is still current.
                truthMessageListViewHolder.attachmentImageUrl = singleton.fullUrlGivenSubURL(truth_file, truthArrayItem["truth_identifier"] as String)

                // Show the imageView
                truthMessageListViewHolder.attachmentImageView.visibility = View.VISIBLE

                // Set the color drawable
                val color = ContextCompat.getColor(truthMessageListViewHolder.itemView.context, R.color.jsq_messageBubbleLightGrayColor)
                val colorDrawable = ColorDrawable(color)
                // The spinner stays up until the cached file is loaded or the listener sees the
                // network request finish.
                truthMessageListViewHolder.attachmentProgressBar.visibility = View.VISIBLE

                // Determine if the image is in our cache.
                val imageFileLocalPath = SendMessageSingleton.getInstance(truthMessageListViewHolder.itemView.context).imageFileLocalPathGivenDownloadURL(truthMessageListViewHolder.attachmentImageUrl!!, truthMessageListViewHolder.itemView.context)
                // If the file is already on disk, Glide loads it directly and the spinner hides
                // immediately; otherwise the image is fetched from the URL.
                val file = File(imageFileLocalPath)

                if (file.exists())
                {
                    Glide.with(activity)
                        .load(File(file.absolutePath))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(truthMessageListViewHolder.attachmentImageView)

                    truthMessageListViewHolder.attachmentProgressBar.visibility = View.GONE
                }
                else
                {
                    // Mark the image as loading so removeTimer keeps the spinner visible
                    truthMessageListViewHolder.loadingImage = true

                    // Captures this request's URL. The listener compares it with the holder's
                    // current attachmentImageUrl, so a callback from an earlier bind does not hide
                    // the spinner of a row that now shows another image.
                    val url = truthMessageListViewHolder.attachmentImageUrl!!

                    Glide.with(activity)
                        .load(truthMessageListViewHolder.attachmentImageUrl!!)
                        .listener(object : RequestListener<Drawable>
                        {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean
                            {
                                // Stop the spinner if the cell still shows this image
                                if (url == truthMessageListViewHolder.attachmentImageUrl)
                                {
                                    truthMessageListViewHolder.loadingImage = false
                                    truthMessageListViewHolder.attachmentProgressBar.visibility = View.GONE
                                }
                                // Returning false lets Glide carry on with its normal handling, so
                                // the target still receives the error or the loaded image.
                                return false
                            }

                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean
                            {
                                // Stop the spinner if the cell still shows this image
                                if (url == truthMessageListViewHolder.attachmentImageUrl)
                                {
                                    truthMessageListViewHolder.loadingImage = false
                                    truthMessageListViewHolder.attachmentProgressBar.visibility = View.GONE
                                }
                                // The light grey placeholder fills the image view while the
                                // download runs.
                                return false
                            }
                        })
                        .placeholder(colorDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(truthMessageListViewHolder.attachmentImageView)
                }
            }
            else if (truth_file.contains(".m4a", true))
            {
                // Audio rows show a fixed preview image, and no sound is loaded here. The stored
                // value is the raw path, not a full URL.
                truthMessageListViewHolder.attachmentSoundUrl = truth_file
                truthMessageListViewHolder.attachmentImageView.visibility = View.VISIBLE
                truthMessageListViewHolder.liteStaticMapView.visibility = View.GONE
                truthMessageListViewHolder.locationString = null

                truthMessageListViewHolder.attachmentImageView.visibility = View.VISIBLE
                truthMessageListViewHolder.attachmentImageView.setImageResource(R.drawable.audio_file_preview_even_smaller)
            }
            else if (truth_file.contains(".gif", true))
            {
                // GIF rows load the raw path straight into Glide as an animated GIF, without the
                // cache-file lookup or the spinner used for still images.
                truthMessageListViewHolder.attachmentGifUrl = truth_file

                // Setting attachmentImageUrl makes removeTimer restore the card for GIF rows.
                truthMessageListViewHolder.attachmentImageUrl = truth_file
                truthMessageListViewHolder.attachmentImageView.visibility = View.VISIBLE
                truthMessageListViewHolder.liteStaticMapView.visibility = View.GONE
                truthMessageListViewHolder.locationString = null

                // Show the imageView
                truthMessageListViewHolder.attachmentImageView.visibility = View.VISIBLE

                // Set the color drawable
                val color = ContextCompat.getColor(truthMessageListViewHolder.itemView.context, R.color.jsq_messageBubbleLightGrayColor)
                val colorDrawable = ColorDrawable(color)
                truthMessageListViewHolder.attachmentProgressBar.visibility = View.GONE

                // Just slap in the gif and Glide do it's job
                Glide.with(activity)
                    .asGif()
                    .load(truth_file)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(truthMessageListViewHolder.attachmentImageView)
            }
            else
            {
                // Anything else is treated as a location
                truthMessageListViewHolder.attachmentImageView.visibility = View.GONE

                // Show the map
                truthMessageListViewHolder.liteStaticMapView.visibility = View.VISIBLE


                // Don't set the attachmentImageUrl here, that is only used for non-location file loading

                // And now hide the attachmentImageView from the UI :p
                truthMessageListViewHolder.attachmentImageView.visibility = View.GONE

                // The setter parses the value; when it has two parts, it shows the map and
                // requests it, and setMapLocation hides the spinner once the pin is placed.
                truthMessageListViewHolder.locationString = truth_file
                truthMessageListViewHolder.attachmentProgressBar.visibility = View.VISIBLE
            }
        }

        // If you have seaerched through you messages
        if (truthArrayItem["searched_message"] != null)
        {
            // Handles the differences betweent he search for truth_names and other things like message text

            // Set the typing time
            truthMessageListViewHolder.time_typing = 0

            // Strip out any newlines
            var searchedMessage = truthArrayItem["searched_message"] as String
            // Newlines become spaces so the single-line preview matches the positions counted
            // below.
            searchedMessage = searchedMessage.replace("\n", " ")

            // The search is case-insensitive, and the position of the first match chooses between
            // showing the whole message and a trimmed tail.
            var indexOfText = searchedMessage.indexOf(this.searchText, 0, true)

            // If the match is near the start of the message
            if (indexOfText < 40)
            {
                // The whole message is set at 17sp with up to five matches in sans-serif-black.
                // The same text goes to both preview views because either one may be visible,
                // depending on the attachment branch.
                val attributeString = SpannableString(searchedMessage)

                attributeString.setSpan(AbsoluteSizeSpan(17, true), 0, searchedMessage.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                // Find the next occurance
                indexOfText = searchedMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                // If we could find the next occurance
                if (indexOfText != -1)
                {
                    // Set the next attributeString
                    attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                    // Try searching for the next occurance
                    indexOfText = searchedMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                    // If we could find the next occurance
                    if (indexOfText != -1)
                    {
                        // Set the next attributeString
                        attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                        // Try searching for the next occurance
                        indexOfText = searchedMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                        // If we could find the next occurance
                        if (indexOfText != -1)
                        {
                            // Set the next attributeString
                            attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                            // Try searching for the next occurance
                            indexOfText = searchedMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                            // If we could find the next occurance
                            if (indexOfText != -1)
                            {
                                // Set the next attributeString
                                attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                            }
                        }
                    }
                }
                // Both previews get the same spanned text; messagePreview is visible for text rows
                // and imageMessagePreview for attachment rows.
                truthMessageListViewHolder.messagePreview.text = attributeString
                truthMessageListViewHolder.imageMessagePreview.text = attributeString
            }
            else
            {
                // We want to show 20 characters worth of string before the first occurance of the chosen word
                val textIndexRange = IntRange(indexOfText - 20, searchedMessage.length)
                // Example: a match at index 50 keeps characters 30 to the end, which moves the
                // match to index 20. This branch only runs for indexes of 40 or more, so the start
                // is at least 20.
                searchedMessage = searchedMessage.subSequence(textIndexRange.first, textIndexRange.last).toString()

                val attributeString = SpannableString(searchedMessage)

                attributeString.setSpan(AbsoluteSizeSpan(17, true), 0, searchedMessage.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                // Positions are searched again in the trimmed text, again marking at most five
                // matches.
                indexOfText = searchedMessage.indexOf(this.searchText, 0, true)

                // If you exist
                if (indexOfText != -1)
                {
                    // Style your indexOfText
                    attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                    // Find the next occurance
                    indexOfText = searchedMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                    // If you exist
                    if (indexOfText != -1)
                    {
                        // Style your indexOfText
                        attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                        // Find the next occurance
                        indexOfText = searchedMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                        // If you exist
                        if (indexOfText != -1)
                        {
                            // Style your indexOfText
                            attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                            // Find the next occurance
                            indexOfText = searchedMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                            // If you exist
                            if (indexOfText != -1)
                            {
                                // Style your indexOfText
                                attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                                // Find the next occurance
                                indexOfText = searchedMessage.indexOf(this.searchText, indexOfText + this.searchText.length, true)

                                // If you exist
                                if (indexOfText != -1)
                                {
                                    // Style your indexOfText
                                    attributeString.setSpan(TypefaceSpan("sans-serif-black"), indexOfText, indexOfText + this.searchText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                                }
                            }
                        }
                    }
                }
                truthMessageListViewHolder.messagePreview.text = attributeString
                truthMessageListViewHolder.imageMessagePreview.text = attributeString
            }
        }
        else
        {
            // Split the truth identifier into its two parts
            val truthIdentifierSections = (truthArrayItem["truth_identifier"] as String).split("=")
            // truth_identifier must contain '='; the parts before and after it become the two
            // account identifiers, with each '^' replaced by '.'. Example: "a^b=c^d" gives "a.b"
            // and "c.d". Without '=', the [1] lookup throws.
            val firstAccountIdentifier = truthIdentifierSections[0].replace("^",".", true)
            val secondAccountIdentifier = truthIdentifierSections[1].replace("^",".", true)

            // m is optional; without it both previews are emptied.
            val currentMessage = truthArrayItem["m"] as String?

            if (null != currentMessage)
            {
                // decryptCipherTextWithRandomIV gets the m value together with what LoginSingleton
                // returns for this pair of identifiers, and the result is shown in both preview
                // views.
                val currentMessageDecrypted = CryptLib.getInstance().decryptCipherTextWithRandomIV(currentMessage, LoginSingleton.getInstance(truthMessageListViewHolder.messagePreview.context).existingThreatMessagesWithTwo(firstAccountIdentifier, secondAccountIdentifier))
                truthMessageListViewHolder.messagePreview.text = currentMessageDecrypted
                truthMessageListViewHolder.imageMessagePreview.text = currentMessageDecrypted
            }
            else
            {
                truthMessageListViewHolder.messagePreview.text = ""
                truthMessageListViewHolder.imageMessagePreview.text = ""
            }

            // t_t must be present and numeric; reading it through Number accepts both Int and Long
            // values from the map.
            truthMessageListViewHolder.time_typing = (truthArrayItem["t_t"] as Number).toLong()
        }

        // Check to see whether the message has been read.
        val unread_message = if ((truthArrayItem["u_c"] as Number).toLong() > 0)
        {
            // A positive u_c count marks the row unread regardless of receipts. Otherwise, an r of
            // false or a Long 0 in s_u marks it unread. Failing that, the same r test on c marks
            // it unread only until that receipt's e time in seconds. Any other r value, including
            // an Int 0, counts as read.
            true
        }
        else
        {
            // If we have my_receipt
            val my_receipt = truthArrayItem["s_u"] as Map<String,Any?>?

            // If we have your_receipt
            val your_receipt = truthArrayItem["c"] as Map<String,Any?>?

            // If my receipt says I haven't read it (false or 0)
            if (null != my_receipt && ((my_receipt["r"] is Boolean && !(my_receipt["r"] as Boolean)) || (my_receipt["r"] is Long && (my_receipt["r"] as Long) == 0L)))
            {
                // Always show the dot
                true
            }
            else if (null != your_receipt)
            {
                // If your receipt says it hasn't been read (false or 0)
                if ((your_receipt["r"] is Boolean && !(your_receipt["r"] as Boolean)) || (your_receipt["r"] is Long && (your_receipt["r"] as Long) == 0L))
                {
                    // Example: with e at 2000 and now 1990 the dot shows; from now 2000 on it does
                    // not. e must be present and numeric in this branch.
                    val now = Date().time / 1000

                    // Show the dot if the message hasn't expired yet
                    (your_receipt["e"] as Number).toLong() > now
                }
                else
                {
                    // Don't show the dot
                    false
                }
            }
            else
            {
                // Don't show the dot
                false
            }
        }

        // If we're dealing with the unread message, show the dot
        truthMessageListViewHolder.unreadDotView.visibility = if (unread_message) View.VISIBLE else View.GONE


        // If we have an firstLayerTruthIdentifier
        if (null != this.firstLayerTruthIdentifier)
        {
            // If we encounter ourself
            if (truthArrayItem["truth_identifier"] as String == this.firstLayerTruthIdentifier)
            {
                // Show our transparent cover view
                truthMessageListViewHolder.transparentCoverView.visibility = View.VISIBLE

                // Hide the disclosure
                truthMessageListViewHolder.discloseIndicatorImageView.visibility = View.GONE

                // Neuter the cell
                truthMessageListViewHolder.itemView.isFocusable = false
                // The row whose truth_identifier equals firstLayerTruthIdentifier is covered and
                // made non-focusable and non-clickable. Every other branch sets both back to true,
                // because a recycled holder may still carry the disabled state.
                truthMessageListViewHolder.itemView.isClickable = false
            }
            else
            {
                // Hide our transparent cover view
                truthMessageListViewHolder.transparentCoverView.visibility = View.GONE

                // Show the disclosure
                truthMessageListViewHolder.discloseIndicatorImageView.visibility = View.VISIBLE

                // Enable the cell
                truthMessageListViewHolder.itemView.isFocusable = true
                // Re-enables rows other than the covered one, undoing any state left by an earlier
                // bind of this holder.
                truthMessageListViewHolder.itemView.isClickable = true
            }
        }
        else
        {
            // Hide our transparent cover view
            truthMessageListViewHolder.transparentCoverView.visibility = View.GONE

            // Show the disclosure
            truthMessageListViewHolder.discloseIndicatorImageView.visibility = View.VISIBLE

            // Enable the cell
            truthMessageListViewHolder.itemView.isFocusable = true
            // Without a firstLayerTruthIdentifier, no row is covered.
            truthMessageListViewHolder.itemView.isClickable = true
        }

        // searched_message_timestamp takes precedence over tw, and both are in seconds. When
        // neither is present, 0 is used, which falls through to the date format below.
        val timestampSeconds: Number = if (null != truthArrayItem["searched_message_timestamp"])
        {
            truthArrayItem["searched_message_timestamp"] as Number
        }
        else if (null != truthArrayItem["tw"])
        {
            truthArrayItem["tw"] as Number
        }
        else
        {
            0
        }

        // Seconds become milliseconds: 1500 becomes 1500000.0, truncated to a Long at each use.
        val timestampMillis = timestampSeconds.toDouble() * 1000.0

        // DateUtils.isToday compares against the current day in the device's default time zone.
        if (DateUtils.isToday(timestampMillis.toLong()))
        {
            // Example: "h:mm" gives "3:07" and " a" gives " PM". The spans split "3:07 PM" at
            // time.length 4, with the time bold at 17sp and the suffix normal at 15sp. Both
            // formats use the default locale.
            val sdf = SimpleDateFormat("h:mm")

            val time = sdf.format(Date(timestampMillis.toLong()))
            val amPmFormat = SimpleDateFormat(" a")
            val amPm = amPmFormat.format(Date(timestampMillis.toLong()))
            val stringBuilder = SpannableString(time + amPm)
            stringBuilder.setSpan(AbsoluteSizeSpan(17, true), 0, time.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            stringBuilder.setSpan(StyleSpan(Typeface.BOLD), 0, time.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            stringBuilder.setSpan(AbsoluteSizeSpan(15, true), time.length, stringBuilder.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            stringBuilder.setSpan(StyleSpan(Typeface.NORMAL), time.length, stringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            truthMessageListViewHolder.timeTextView.text = stringBuilder
        }
        else if (DateUtils.isToday(timestampMillis.toLong() + DateUtils.DAY_IN_MILLIS))
        {
            // Adding one day lands on today only for timestamps from the previous calendar day.
            truthMessageListViewHolder.timeTextView.text = "Yesterday"
        }
        else
        {
            // Older timestamps show month/day/two-digit year without leading zeros.
            val simpleDateFormat = SimpleDateFormat("M/d/yy")
            val date = simpleDateFormat.format(Date(timestampMillis.toLong()))
            truthMessageListViewHolder.timeTextView.text = date
        }
    }

    /**
     * In search mode the count is name matches plus message matches plus one header row, so it is
     * 1 even when both lists are empty. Otherwise preview mode returns 6 and normal mode returns
     * truthArray.size. The run blocks only scope locals, and a return inside them returns from
     * getItemCount.
     */
    override fun getItemCount(): Int
    {
        if (this.searchText.isNotEmpty())
        {
            return 1 + this.truthsSearchArray.size + this.truthsSearchMessagesArray.size
        }

        run {
            // Get the activity
            val messageListFragment = this.messageListFragment.get()
            // The cast needs a live fragment with an activity; a collected fragment or a null
            // activity makes it throw.
            val activity = messageListFragment?.activity as AppCompatActivity

            if (LoginSingleton.getInstance(activity).isAppPreviewing())
            {
                return 6
            }
        }

        run {
            return this.truthArray.size
        }
    }

    /**
     * Ids equal positions, matching the selection keys in getItemDetails, so an id changes
     * whenever rows shift.
     */
    override fun getItemId(position: Int): Long
    {
        return position.toLong()
    }
}
