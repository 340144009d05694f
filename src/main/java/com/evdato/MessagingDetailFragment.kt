/*
 * Shows the detail header and attachment grid for one conversation: the other person's name and
 * account, today's condition rating bar, a status update with its images, a scrollable month
 * calendar, and controls for notifications, leaving, blocking and close ties. onCreate copies
 * every argument into fields. onCreateView builds the view tree once, binds the views, wires the
 * handlers and registers the fragment with its owning messaging fragment through
 * RealTimeDatabaseSingleton. Property setters redraw parts of the header when the owner pushes new
 * values, but only after the views they touch are bound. Leaving, close ties and notification
 * changes go to Firebase callable functions or Realtime Database writes.
 */
package com.evdato

import android.media.MediaPlayer
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.leanback.widget.HorizontalGridView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.evdato.calendar.CalendarView
import com.evdato.imageviewer.StfalconImageViewer
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.imageviewer.common.model.AttachmentOverlayView
import java.lang.ref.WeakReference
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import com.evdato.singletons.RealTimeDatabaseSingleton
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.dynamicanimation.animation.SpringForce
import com.selredex.hwang.dailynotesplanner.singletons.SettingsSingleton
import com.evdato.calendar.model.CalendarDay
import com.evdato.calendar.model.CalendarMonth
import com.evdato.calendar.model.DayOwner
import com.evdato.calendar.ui.DayBinder
import com.evdato.calendar.ui.MonthHeaderFooterBinder
import com.evdato.singletons.FragmentContainerSingleton
import com.evdato.singletons.HolidaysSingleton
import com.evdato.singletons.LoginSingleton
import java.time.DayOfWeek
import kotlin.math.roundToInt
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.functions.FirebaseFunctionsException
import com.evdato.singletons.InternetStatus
import com.evdato.singletons.SendMessageSingleton
import java.util.concurrent.atomic.AtomicReference
import android.content.DialogInterface
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.AdapterView
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.jvm.internal.Ref
import android.os.Build
import androidx.annotation.RequiresApi
import android.content.pm.PackageManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File
import java.io.IOException

/**
 * The fragment keeps its root view in rootView and hands the same view back from every later
 * onCreateView. Because of this, all lateinit view fields stay bound to one view tree for the
 * fragment's whole lifetime. The owning messaging fragment reaches this fragment through its
 * messagingDetailFragment field, which onCreateView sets and onDestroy clears, and uses it to push
 * new values into the setters below.
 */
@Suppress("SpellCheckingInspection")
class MessagingDetailFragment : Fragment() {

    /**
     * Set from the arguments in onCreate. Whenever the identifier becomes a Realtime Database path
     * key, every "." is replaced by "^". It is also sent to the leave and close-ties callables and
     * compared with the user document's accounts to find the node that holds the notification
     * flag.
     */
    lateinit var account_identifier : String
    lateinit var other_account_identifier : String
    /**
     * Keys this conversation in RealTimeDatabaseSingleton.truthsDictionary and names its child
     * under each account's "t" node. onCreateView force-unwraps that dictionary entry to read the
     * notification flag, so the entry must exist when the view is first built.
     */
    lateinit var truth_identifier : String

    /**
     * Assigned near the end of onCreateView and removed from the root view's tree observer in
     * onDestroy. Between those two points it runs on every layout pass of the root view.
     */
    lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener


    /**
     * Its checked state is loaded from the conversation's "n_e" value before the listener is
     * attached. After that, each user toggle opens a confirmation dialog in
     * onNotificationsSwitchChanged before anything is written.
     */
    lateinit var notificationsSwitch : SwitchCompat
    /**
     * Its text is "Block" followed by noop. Tapping blockCell calls LoginSingleton.blockAccount
     * unless the app is previewing.
     */
    lateinit var blockTextView : AppCompatTextView

    lateinit var gson: Gson

    lateinit var blockCell : ConstraintLayout


    /**
     * A tap sends a request through the sendMessage callable. updateBecomeCloseTiesAppearence sets
     * the cell that holds this button to GONE in every case.
     */
    lateinit var becomeCloseTiesButton : AppCompatButton
    /**
     * Shown together with the three dark overlays when areCloseTies is false. It is one of the two
     * views whose initialization the areCloseTies setter checks before it touches any view.
     */
    lateinit var notCloseTiesLabel : AppCompatTextView


    /**
     * Inflated on its own and added to headerGridView as a header. Every header view below is
     * therefore looked up through headerView, not through rootView.
     */
    lateinit var headerView : View
    lateinit var headerGridView: HeaderGridView
    /**
     * Built over the file_urls list itself, with a weak reference back to this fragment.
     * file_urlsChanged replaces it with a new instance instead of notifying the old one.
     */
    lateinit var headerGridViewAdapter: MessageDetailListAdapter

    /**
     * Created lazily by updateStatusImagesCellHeight the first time the strip's height changes.
     * Its existence is checked before notifying in the status_urls setter, but not in
     * status_urlsChanged.
     */
    private lateinit var statusImagesGridViewAdapter: HorizontalGridViewAdaptor
    lateinit var statusImagesGridView: HorizontalGridView

    /**
     * Both exist only around the full-screen viewer. openFullScreenAttachmentAtPosition creates a
     * fresh overlay and viewer on each open, and the viewer's dismiss listener sets viewer back to
     * null.
     */
    var overlayView: AttachmentOverlayView? = null
    var viewer: StfalconImageViewer<Attachment>? = null


    lateinit var statusUpdateHeaderView: ConstraintLayout
    lateinit var todaysConditionHeaderView: ConstraintLayout
    private lateinit var todaysConditionHeaderViewLabel: AppCompatTextView
    /**
     * There are three footer cells. Footer 2 shows when the accounts are close ties and footer 3
     * when they are not. Footer 1 is set to GONE in both branches of the areCloseTies setter.
     */
    lateinit var statusUpdateFooterCell: ConstraintLayout
    lateinit var statusUpdateFooterCell2: ConstraintLayout
    lateinit var statusUpdateLabel: AppCompatTextView

    lateinit var statusUpdateTextsCell: ConstraintLayout
    lateinit var statusUpdateImagesCell: ConstraintLayout


    /**
     * The second condition header and rating wrapper form the pair used when the accounts are not
     * close ties. updateTodaysConditionVisibility shows this pair, the first pair, or neither.
     */
    lateinit var todaysConditionHeaderView2: ConstraintLayout
    private lateinit var todaysConditionHeaderViewLabel2: AppCompatTextView
    lateinit var statusUpdateFooterCell3: ConstraintLayout


    /**
     * The todaysCondition setter only redraws once this view is bound. thumbImageView2 lives
     * inside truthRatingViewWrapper2 under the same id.
     */
    lateinit var thumbImageView : AppCompatImageView
    lateinit var thumbImageView2 : AppCompatImageView
    lateinit var theOtherPersonNameTextView : AppCompatTextView
    lateinit var theOtherPersonAccountTextView : AppCompatTextView
    lateinit var truthInfoTextView : AppCompatTextView

    lateinit var theOtherPersonNameTextView2 : AppCompatTextView
    lateinit var theOtherPersonAccountTextView2 : AppCompatTextView

    lateinit var truthRatingViewWrapper : ConstraintLayout
    lateinit var truthRatingViewWrapper2 : ConstraintLayout

    lateinit var truthInfoCell : ConstraintLayout
    lateinit var becomeCloseTiesCell : ConstraintLayout

    /**
     * The right margins of this highlight bar and of the thumb together encode todaysCondition, as
     * computed in updateTodaysConditionActually.
     */
    lateinit var progressBar : View
    lateinit var progressBar2 : View

    lateinit var theOtherPersonNameTextView3 : AppCompatTextView
    lateinit var theOtherPersonAccountTextView3 : AppCompatTextView

    /**
     * The two condition dots are shown or hidden together: from hasUnreadTodaysCondition in
     * onCreateView, and by that property's setter once the dots are bound.
     */
    lateinit var conditionUnreadDotView : View
    lateinit var conditionUnreadDotView2 : View
    lateinit var unreadDotView : View

    lateinit var leavingConversationCell : ConstraintLayout

    /**
     * Shown in truthInfoTextView. truthJustifications is only forwarded to TruthActivity.
     */
    lateinit var truth_texts : String
    lateinit var truthJustifications : String
    var currentUserIsTruthCreator : Boolean = true
    /**
     * Read in onCreate from the raw long bits of a double and forwarded unchanged in the truth
     * detail intent.
     */
    var truthRating : Double = 0.5
    var truthCreatedTime : Double = 0.0
    var isPlatonic : Boolean = true
    /**
     * Selects the notifications label text and the truth cell's background. When true, the truth
     * cell gets no click listener.
     */
    var isPlainChat : Boolean = true
    /**
     * Keyed by local sound file path, so showing the same audio again reuses its prepared
     * MediaPlayer. stopAllPlayers stops, releases and removes every entry when the viewer is
     * dismissed.
     */
    val audioPlayers: MutableMap<String, MediaPlayer> = mutableMapOf()
    /**
     * -1 means the height has not been measured yet. getSoftButtonsBarHeight measures it once and
     * returns the cached value on later calls.
     */
    var softButtonsHeight: Int = -1;
    /**
     * Decides which owner this fragment works with: messagingFragment or
     * secondLayerMessagingFragment in RealTimeDatabaseSingleton and SendMessageSingleton. That
     * owner is the one it registers with, refreshes through and clears after leaving.
     */
    var isSecondLayerMessageDetail = false
    private var viewPager: ViewPager2? = null

    /**
     * When true, read marks are written under both account nodes, and close-ties requests add
     * selfSending = true.
     */
    var isReceiverAlsoOneOfYourAccounts = false


    lateinit var calendarView: CalendarView




    /**
     * The day binder draws this date with the selected background. newDateSelected changes it and
     * rebinds the old and new cells.
     */
    var selectedDate: LocalDate = LocalDate.now()
    /**
     * Formats only the month name. The scroll listener appends a space and the year to build the
     * header title.
     */
    private val monthTitleFormatter = DateTimeFormatter.ofPattern("MMMM")
    var pagesOfViewPager: MutableList<PageOfViewPagerFragment> = ArrayList()
    /**
     * Bounds of the months the calendar can scroll through. onCreateView sets them to 10 months on
     * either side of the current month. The scroll listener widens them by 10 months whenever the
     * visible month comes within two months of either end.
     */
    lateinit var startMonth: YearMonth
    lateinit var endMonth: YearMonth
    /**
     * Updated by both the scroll listener and newDateSelected. newDateSelected uses it to decide
     * whether the new date lies inside the loaded range.
     */
    var selectedYearMonth = YearMonth.now()
    var cellWidthAndHeightValue = 120
    /**
     * Shown as the other person's name and in the block label, and passed to blockAccount. When it
     * equals other_account_identifier, the name labels stay empty. When it is empty, the truth
     * intent sends the account identifier as the sender name.
     */
    lateinit var noop: String
    /**
     * Looked up from MainActivity on every access, so it requires the fragment to be attached to a
     * MainActivity.
     */
    private val titleView get() = (activity as MainActivity).titleView



    /**
     * Called after file_urls has changed. It refreshes the attachment count the grid uses and
     * installs a new adapter over the same list. It finds the grid through view!!, so it must only
     * be called while the fragment's view exists.
     */
    fun file_urlsChanged() {

        val headerGridView = view!!.findViewById<HeaderGridView>(R.id.gridView)!!
        headerGridView.numberOfAttachments = file_urls.size

        headerGridViewAdapter = MessageDetailListAdapter(file_urls, truth_identifier, WeakReference(this))
        this.headerGridView.adapter = headerGridViewAdapter
    }

    /**
     * Notifies the status image adapter without checking that it exists. It therefore relies on
     * updateStatusImagesCellHeight having already created the adapter.
     */
    fun status_urlsChanged() {
        statusImagesGridViewAdapter.notifyDataSetChanged()
    }


    /**
     * On every resume: asks the owner for fresh file urls if today's condition is still unread,
     * reapplies the current calendar font settings, and rebinds every calendar day so note colours
     * and the selection are drawn again.
     */
    override fun onResume() {
        super.onResume()
        refreshTodaysCondition()
        updateFonts()
        calendarView.notifyCalendarChanged()
    }

    /**
     * Every string and string array argument is read with !!, so a bundle missing any of these
     * keys throws here. If arguments is null, nothing is read and the lateinit strings stay unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gson = Gson()
        // Double values arrive as their raw long bits
        arguments?.let {
            truth_identifier = it.getString("truth_identifier")!!
            other_account_identifier = it.getString("other_account_identifier")!!
            account_identifier = it.getString("account_identifier")!!
            currentUserIsTruthCreator = it.getBoolean("currentUserIsTruthCreator")
            truthCreatedTime = Double.fromBits(it.getLong("truthCreatedTime"))
            truthRating = Double.fromBits(it.getLong("truthRating"))
            truthJustifications = it.getString("truthJustifications")!!
            noop = it.getString("noop")!!
            // addAll appends to the list created with the field. That same list instance is later
            // handed to MessageDetailListAdapter.
            file_urls.addAll(it.getStringArray("file_urls")!!)
            isSecondLayerMessageDetail = it.getBoolean("isSecondLayerMessageDetail")
            truth_texts = it.getString("truth_texts")!!
            isPlatonic = it.getBoolean("isPlatonic")
            isPlainChat = it.getBoolean("isPlainChat")
            isReceiverAlsoOneOfYourAccounts = it.getBoolean("isReceiverAlsoOneOfYourAccounts")
            // Mutating the list in place bypasses the status_urls setter, so no adapter
            // notification or visibility change happens here. onCreateView sets the initial
            // visibility itself.
            status_urls.addAll(it.getStringArray("status_urls")!!)
            status_texts = it.getString("status_texts")!!
            // The setter only accepts a change from false to true, so assigning false here leaves
            // the default false, and true is simply stored while the views are still unbound.
            hasUnreadStatusUpdate = it.getBoolean("hasUnreadStatusUpdate")
            // A value below -0.1 means there is no condition to draw. Any other value is drawn as
            // the filled fraction of the rating track. The setter draws nothing yet because
            // thumbImageView is not bound.
            todaysCondition = Double.fromBits(it.getLong("todaysCondition"))
            expirationTimeStamp = Double.fromBits(it.getLong("expirationTimeStamp"))
            hasUnreadTodaysCondition = it.getBoolean("hasUnreadTodaysCondition")
            // Nullable. The expected format is year, month and day joined by "=", which
            // updateTodaysConditionVisibility parses.
            todaysConditionSentDate = it.getString("todaysConditionSentDate")
            areCloseTies = it.getBoolean("areCloseTies")
            selfSending = it.getBoolean("selfSending")
            currentUserRequestedToBecomeCloseTies = it.getBoolean("currentUserRequestedToBecomeCloseTies")
            theOtherUserRequestedToBecomeCloseTies = it.getBoolean("theOtherUserRequestedToBecomeCloseTies")
        }
    }

    private lateinit var calendarCell: ConstraintLayout
    private lateinit var emptyPlaceholderCell: ConstraintLayout
    private lateinit var darkOverlayView1: View
    private lateinit var darkOverlayView2: View
    private lateinit var darkOverlayView3: View
    var todaysConditionSentDate: String? = null
    /**
     * Redraws only when the value really changes and thumbImageView is bound. The first drawing
     * after view creation comes from onCreateView's own calls.
     */
    var todaysCondition: Double = 0.0
        set(value) {
            if (field != value) {
                field = value
                if (this::thumbImageView.isInitialized) {
                    updateTodaysConditionActually()
                    updateTodaysConditionVisibility()
                }
            }
        }
    /**
     * Width of the rating track in pixels: screen width minus 33.5 dp on each side, computed in
     * onCreateView. At 1080 px wide and density 3, 33.5 × 3 = 100.5, which roundToInt makes 101,
     * giving 1080 − 202 = 878.
     */
    var maximumProgressConstraintConstant = 0
    var expirationTimeStamp: Double = 0.0
    /**
     * Only a change from false to true is stored. Assigning false while it is true is ignored, so
     * an unread dot once shown is never hidden through this property.
     */
    var hasUnreadStatusUpdate = false
        set(value) {
            if (!field && value) {
                field = value
                if (this::statusUpdateLabel.isInitialized) {
                    updateStatusUpdateUnreadDot()
                }
            }
        }
    /**
     * Same false-to-true rule as hasUnreadStatusUpdate. When the dots are already bound, both are
     * shown immediately.
     */
    var hasUnreadTodaysCondition = false
        set(value) {
            if (!field && value) {
                field = value
                if (this::conditionUnreadDotView.isInitialized) {
                    conditionUnreadDotView.visibility = View.VISIBLE
                    conditionUnreadDotView2.visibility = View.VISIBLE
                }
            }
        }
    /**
     * Always stores the value. Once notCloseTiesLabel and calendarCell are bound, it switches the
     * header between the full close-ties layout and the dimmed layout. onCreateView assigns the
     * property to itself to run this after binding.
     */
    var areCloseTies = false
        set(value) {
            field = value
            if (this::notCloseTiesLabel.isInitialized && this::calendarCell.isInitialized) {
                val hideNotCloseTies = shouldHideNotCloseTiesOverlay()
                if (hideNotCloseTies) {
                    darkOverlayView1.visibility = View.GONE
                    darkOverlayView2.visibility = View.GONE
                    darkOverlayView3.visibility = View.GONE
                    notCloseTiesLabel.visibility = View.GONE
                    statusUpdateFooterCell2.visibility = View.VISIBLE
                    statusUpdateFooterCell.visibility = View.GONE
                    statusUpdateFooterCell3.visibility = View.GONE
                    emptyPlaceholderCell.visibility = View.VISIBLE
                    // The close-ties placeholder is 39.5 dp tall. At density 3 that is 118.5,
                    // truncated by toInt to 118 px.
                    val params = emptyPlaceholderCell.layoutParams as ConstraintLayout.LayoutParams
                    val scale = emptyPlaceholderCell.context.resources.displayMetrics.density
                    val cellWidthAndHeightValue = (39.5 * scale).toInt()
                    // Height is only written and layout only requested when the value differs, so
                    // repeated assignments do not relayout the cell.
                    if (params.height != cellWidthAndHeightValue) {
                        params.height = cellWidthAndHeightValue
                        emptyPlaceholderCell.requestLayout()
                    }
                    calendarCell.setBackgroundResource(R.drawable.recycler_view_very_light_gray_with_bottom_line)
                    statusUpdateHeaderView.visibility = View.VISIBLE
                    statusUpdateTextsCell.visibility = View.VISIBLE
                    calendarCell.visibility = View.VISIBLE
                } else {
                    darkOverlayView1.visibility = View.VISIBLE
                    darkOverlayView2.visibility = View.VISIBLE
                    darkOverlayView3.visibility = View.VISIBLE
                    notCloseTiesLabel.visibility = View.VISIBLE
                    statusUpdateFooterCell2.visibility = View.GONE
                    statusUpdateFooterCell.visibility = View.GONE
                    statusUpdateFooterCell3.visibility = View.VISIBLE
                    // The placeholder shows only when there is no condition to draw, matching the
                    // rule in updateTodaysConditionVisibility.
                    if (todaysCondition < -0.1) {
                        emptyPlaceholderCell.visibility = View.VISIBLE
                    } else {
                        emptyPlaceholderCell.visibility = View.GONE
                    }
                    val params = emptyPlaceholderCell.layoutParams as ConstraintLayout.LayoutParams
                    val scale = emptyPlaceholderCell.context.resources.displayMetrics.density
                    // Without close ties the placeholder is 18.9 dp tall. At density 3 that is
                    // 56.7, truncated to 56 px.
                    val cellWidthAndHeightValue = (18.9 * scale).toInt()
                    if (params.height != cellWidthAndHeightValue) {
                        params.height = cellWidthAndHeightValue
                        emptyPlaceholderCell.requestLayout()
                    }
                    // The background drawable is cleared first, then replaced by a flat colour.
                    calendarCell.background = null
                    calendarCell.setBackgroundColor(ContextCompat.getColor(calendarCell.context, R.color.veryLightGray))
                    statusUpdateHeaderView.visibility = View.GONE
                    statusUpdateTextsCell.visibility = View.GONE
                    calendarCell.visibility = View.GONE
                }
            }
        }
    /**
     * Sent as selfSending with the leave-conversation call.
     */
    var selfSending = false
    /**
     * The close-ties request sends the negation of this flag as becomeCloseTies. Once the user has
     * requested, the next request therefore sends false.
     */
    var currentUserRequestedToBecomeCloseTies = false
        set(value) {
            if (field != value) {
                field = value
                if (this::becomeCloseTiesCell.isInitialized) {
                    updateBecomeCloseTiesAppearence()
                }
            }
        }
    /**
     * If this is true when a close-ties request succeeds, onBecomeCloseTiesRequestComplete sets
     * areCloseTies and hides the request cell.
     */
    var theOtherUserRequestedToBecomeCloseTies = false
        set(value) {
            if (field != value) {
                field = value
                if (this::becomeCloseTiesCell.isInitialized) {
                    updateBecomeCloseTiesAppearence()
                }
            }
        }

    /**
     * Set on the first onCreateView. Together with rootView it makes every later call return the
     * existing tree instead of inflating a new one.
     */
    var isFragmentInitialized = false
    /**
     * Replaces the list and notifies the adapter only when the sizes differ or some element
     * differs. For example, old [a, b] and new [a, c] differ at index 1, so the list is replaced.
     * An equal list keeps the old instance. The images cell visibility is refreshed in every case
     * once that cell is bound, and a non-empty list also recomputes the strip height.
     */
    var status_urls: MutableList<String> = mutableListOf()
        set(value) {
            if (field.size == value.size) {
                for (i in field.indices) {
                    if (field[i] != value[i]) {
                        field = value
                        if (this::statusImagesGridViewAdapter.isInitialized) {
                            statusImagesGridViewAdapter.notifyDataSetChanged()
                        }
                        break
                    }
                }
            } else {
                field = value
                if (this::statusImagesGridViewAdapter.isInitialized) {
                    statusImagesGridViewAdapter.notifyDataSetChanged()
                }
            }

            if (this::statusUpdateImagesCell.isInitialized) {
                if (field.isEmpty()) {
                    statusUpdateImagesCell.visibility = View.GONE
                } else {
                    updateStatusImagesCellHeight()
                    statusUpdateImagesCell.visibility = View.VISIBLE
                }
            }
        }
    /**
     * Unchanged text is skipped. New text is shown wrapped in double quotes once statusUpdateLabel
     * is bound.
     */
    var status_texts: String = ""
        set(value) {
            if (field != value) {
                field = value
                if (this::statusUpdateLabel.isInitialized) {
                    statusUpdateLabel.text = "\"${value}\""
                }
            }
        }
    var rootView: View? = null
    var viewDidLoadCalledOnce: Boolean = false
    var seguingIntoDetail: Boolean = false
    /**
     * Shared by reference with MessageDetailListAdapter. openFullScreenAttachmentAtPosition reads
     * it in reverse order when a grid item is tapped.
     */
    var file_urls: MutableList<String> = mutableListOf<String>()












    /**
     * Display density, set in onCreateView and used by the layout listener to turn dp into pixels.
     */
    var dpToPxDensity: Float = 0F



    // Asks the owning messaging fragment to reload file urls when today's condition is still unread.
    fun refreshTodaysCondition() {
        // A condition that is already read needs no refresh.
        if (!hasUnreadTodaysCondition) {
            return
        }

        // Requires the owner fragment for this layer to be registered in
        // RealTimeDatabaseSingleton, because it is force-unwrapped.
        if (isSecondLayerMessageDetail) {
            RealTimeDatabaseSingleton.getInstance(activity as AppCompatActivity).secondLayerMessagingFragment!!.updateMessageDetailViewControllerFileUrlsIfNeeded()
        } else {
            RealTimeDatabaseSingleton.getInstance(activity as AppCompatActivity).messagingFragment!!.updateMessageDetailViewControllerFileUrlsIfNeeded()
        }
    }
    private lateinit var weekdayHeader: ConstraintLayout
    private lateinit var calendarViewConstraintLayout: ConstraintLayout
    private lateinit var monthHeader: ConstraintLayout
    private lateinit var sundayLabel: AppCompatTextView
    private lateinit var mondayLabel: AppCompatTextView
    private lateinit var tuesdayLabel: AppCompatTextView
    private lateinit var wednesdayLabel: AppCompatTextView
    private lateinit var thursdayLabel: AppCompatTextView
    private lateinit var fridayLabel: AppCompatTextView
    private lateinit var saturdayLabel: AppCompatTextView
    private lateinit var monthYearLabel: AppCompatTextView
    private lateinit var forwardReminder: AppCompatTextView
    private lateinit var backReminder: AppCompatTextView
    /**
     * On the first call it inflates the layout, binds every header view, sets up the calendar,
     * loads the notification flag, draws the condition and status parts, wires the handlers,
     * attaches the header and adapter, registers with the owner and marks unread items read. The
     * order matters because each property setter checks that specific views are bound before it
     * draws.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When returning to the fragment, the saved tree is reused. endViewTransition on its old
        // parent ends any transition still holding the view before it is returned.
        if (isFragmentInitialized && rootView != null) {
            (activity as MainActivity).titleView.text = ""
            if (rootView!!.parent != null) {
                (rootView!!.parent as ViewGroup).endViewTransition(rootView)
            }
            return rootView!!
        }
        isFragmentInitialized = true
        rootView = inflater.inflate(
            R.layout.fragment_messaging_detail,
            container, false
        )
        // Three columns. The layout listener derives the item width from this count.
        headerGridView = rootView!!.findViewById<HeaderGridView>(R.id.gridView)!!
        headerGridView.setNumColumns(3)
        // Initialize header view
        headerView = LayoutInflater.from(activity as AppCompatActivity)
            .inflate(R.layout.fragment_messaging_detail_header, null)
        truthInfoCell = headerView.findViewById<ConstraintLayout>(R.id.truthsInfoCell)!!
        truthInfoTextView = truthInfoCell.findViewById<AppCompatTextView>(R.id.truthInfoTextView)!!
        statusUpdateHeaderView =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateHeaderView)!!
        statusUpdateTextsCell =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateTextsCell)!!
        becomeCloseTiesCell =
            headerView.findViewById<ConstraintLayout>(R.id.becomeCloseTiesCell)!!
        becomeCloseTiesButton =
            headerView.findViewById<AppCompatButton>(R.id.becomeCloseTiesButton)!!
        // Needs only becomeCloseTiesCell, which is bound on the line above.
        updateBecomeCloseTiesAppearence()
        statusUpdateLabel =
            headerView.findViewById<AppCompatTextView>(R.id.statusUpdateLabel)!!
        unreadDotView = headerView.findViewById<View>(R.id.unreadDotView)!!
        conditionUnreadDotView = headerView.findViewById<View>(R.id.conditionsUnreadDotView)!!
        conditionUnreadDotView2 = headerView.findViewById<View>(R.id.conditionsUnreadDotView2)!!
        statusImagesGridView =
            headerView.findViewById<HorizontalGridView>(R.id.statusImagesGridView)!!
        statusUpdateFooterCell =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateFooterCell)!!
        theOtherPersonNameTextView =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonNameLabel)!!
        theOtherPersonAccountTextView =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonAccountLabel)!!
        todaysConditionHeaderViewLabel =
            headerView.findViewById<AppCompatTextView>(R.id.todaysConditionHeaderViewLabel)!!
        todaysConditionHeaderViewLabel2 =
            headerView.findViewById<AppCompatTextView>(R.id.todaysConditionHeaderViewLabel2)!!
        statusUpdateFooterCell2 =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateFooterCell2)!!
        theOtherPersonNameTextView2 =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonNameLabel2)!!
        theOtherPersonAccountTextView2 =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonAccountLabel2)!!
        statusUpdateFooterCell3 =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateFooterCell3)!!
        theOtherPersonNameTextView3 =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonNameLabel3)!!
        theOtherPersonAccountTextView3 =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonAccountLabel3)!!
        notificationsSwitch = headerView.findViewById<SwitchCompat>(R.id.notificationSwitch)!!
        leavingConversationCell =
            headerView.findViewById<ConstraintLayout>(R.id.leaveConversationCell)!!
        blockCell = headerView.findViewById<ConstraintLayout>(R.id.blockCell)!!
        blockTextView = headerView.findViewById<AppCompatTextView>(R.id.blockTextView)!!
        statusUpdateImagesCell =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateImagesCell)!!
        darkOverlayView1 = headerView.findViewById<View>(R.id.darkOverlayView1)!!
        darkOverlayView2 = headerView.findViewById<View>(R.id.darkOverlayView2)!!
        darkOverlayView3 = headerView.findViewById<View>(R.id.darkOverlayView3)!!
        notCloseTiesLabel = headerView.findViewById<AppCompatTextView>(R.id.notCloseTiesLabel)!!
        calendarCell = headerView.findViewById<ConstraintLayout>(R.id.calendarCell)!!
        emptyPlaceholderCell =
            headerView.findViewById<ConstraintLayout>(R.id.emptyPlaceHolderCell)!!
        // Self-assignment runs the areCloseTies setter now that notCloseTiesLabel and calendarCell
        // are bound, laying out the overlays, footers and placeholder. The same assignment is
        // repeated after the calendar setup.
        this.areCloseTies = areCloseTies
        sundayLabel = headerView.findViewById<AppCompatTextView>(R.id.sundayLabel)!!
        mondayLabel = headerView.findViewById<AppCompatTextView>(R.id.mondayLabel)!!
        tuesdayLabel = headerView.findViewById<AppCompatTextView>(R.id.tuesdayLabel)!!
        wednesdayLabel = headerView.findViewById<AppCompatTextView>(R.id.wednesdayLabel)!!
        thursdayLabel = headerView.findViewById<AppCompatTextView>(R.id.thursdayLabel)!!
        fridayLabel = headerView.findViewById<AppCompatTextView>(R.id.fridayLabel)!!
        saturdayLabel = headerView.findViewById<AppCompatTextView>(R.id.saturdayLabel)!!
        monthYearLabel = headerView.findViewById<AppCompatTextView>(R.id.monthYearLabel)!!
        calendarView = headerView.findViewById<CalendarView>(R.id.calendarView)!!
        monthHeader = headerView.findViewById<ConstraintLayout>(R.id.monthHeader)!!
        calendarViewConstraintLayout =
            headerView.findViewById<ConstraintLayout>(R.id.calendarViewConstraintLayout)!!
        weekdayHeader = headerView.findViewById<ConstraintLayout>(R.id.weekdayHeader)!!
        // The first element of this list becomes the calendar's first day of the week.
        val daysOfWeek = daysOfWeekFromLocale()
        val currentMonth = YearMonth.now()
        val today = LocalDate.now()
        forwardReminder = headerView.findViewById<AppCompatTextView>(R.id.forwardReminder)!!
        backReminder = headerView.findViewById<AppCompatTextView>(R.id.backReminder)!!
        // The calendar starts with 21 months: 10 before the current month, the current month, and
        // 10 after.
        startMonth = currentMonth.minusMonths(10)
        endMonth = currentMonth.plusMonths(10)
        // The holiday region is set before the calendar setup, ahead of any day binding that asks
        // HolidaysSingleton for holiday names.
        HolidaysSingleton.getInstance(requireContext()).setHolidaysRegion(requireContext())
        calendarView.setup(startMonth, endMonth, daysOfWeek.first())
        calendarView.scrollToMonth(currentMonth)
        monthYearLabel.setTextColor(resources.getColor(R.color.orangeColor))


        //****This is how the calendar Looks
        calendarView.dayBinder = object : DayBinder<DayViewContainer> {

            // Called only when a new container is needed.
            override fun create(view: View): DayViewContainer {
                return DayViewContainer(this@MessagingDetailFragment, view)
            }

            // Called every time we need to reuse a container.
            override fun bind(container: DayViewContainer, day: CalendarDay) {
                // Containers are reused for other days, so each bind resets everything it can
                // change: text, font, size, background, colours, holiday dot and bottom margin.
                val date = day.date
                container.day = day
                val textView = container.dayLabel
                val dayLayout = container.dayLayout
                textView.text = date.dayOfMonth.toString()
                container.dayLabel.typeface = ResourcesCompat.getFont(
                    monthYearLabel.context, R.font.verdana
                )
                // The date size is looked up by the current font name in the settings map and
                // force-unwrapped, so every selectable font needs an entry there.
                container.dayLabel.textSize =
                    SettingsSingleton.getInstance(calendarView.context).calendarSettingsFontSizeForCalendarDates.get(
                        SettingsSingleton.getInstance(
                            calendarView.context
                        ).calendarSettingsFont
                    )!!.toFloat()
                // A day counts as having data when LoginSingleton.conditionRecords has its key.
                // Keys are unpadded year/month/day, such as year/3/7 for the seventh of the third
                // month.
                val stringForLocalDateIntegers = stringRepresentationOfLocalDate(date)
                var hasData = false
                val conditionRecord = LoginSingleton.getInstance(
                    calendarView.context
                )
                    .conditionRecords[stringForLocalDateIntegers]
                if (conditionRecord != null) {
                    hasData = true
                }
                // Resource 0 clears the background, so only the selected date keeps the highlight.
                dayLayout.setBackgroundResource(
                    if (selectedDate == day.date) R.drawable.day_selected_background else 0
                )
                // The weekday passed is java.time's ISO value plus one. Monday (1) is passed as 2
                // and Sunday (7) as 8.
                val holidayName = HolidaysSingleton.getInstance(
                    calendarView.context
                ).holidayNameForDateWithYear(
                    date.year, date.monthValue, date.dayOfMonth,
                    date.dayOfWeek.value + 1
                )
                // Days of the shown month use full colours. Days from the neighbouring months that
                // fill the grid use the half-transparent version of the same scheme.
                if (day.owner == DayOwner.THIS_MONTH) {
                    // Today is coloured orange even on a Sunday. DayOfWeek.of(7) is Sunday, which
                    // is red otherwise, and every other day is aqua.
                    if (date == today) {
                        textView.setTextColorRes(R.color.orangeColor)
                    } else if (date.dayOfWeek == DayOfWeek.of(7)) {
                        textView.setTextColorRes(R.color.redColor)
                    } else {
                        textView.setTextColorRes(R.color.aquaColor)
                    }
                    container.noteHighlightBackground.setBackgroundColor(
                        ContextCompat.getColor(
                            textView.context, if (hasData) R.color.noteColorCalendar
                            else R.color.white
                        )
                    )
                    if (holidayName != null) {
                        container.holidayDot.visibility = View.VISIBLE
                        container.holidayDot.setTextColor(
                            ContextCompat.getColor(
                                calendarView.context,
                                R.color.redColor
                            )
                        )
                        // A holiday lifts the number with a 6.5 dp bottom margin to make room for
                        // the dot. At density 3 that is 19.5, truncated to 19 px.
                        val params = container.dayLabel.layoutParams as ConstraintLayout.LayoutParams
                        val desiredMarginPx =
                            (6.5 * container.dayLabel.context.resources.displayMetrics.density).toInt() // Convert dp to pixels
                        if (params.bottomMargin != desiredMarginPx) {
                            params.setMargins(
                                params.leftMargin,
                                params.topMargin,
                                params.rightMargin,
                                desiredMarginPx
                            )
                            container.dayLabel.requestLayout()
                        }
                    } else {
                        container.holidayDot.visibility = View.GONE
                        // Without a holiday the margin returns to 0, since a reused container may
                        // still carry a holiday margin.
                        val params = container.dayLabel.layoutParams as ConstraintLayout.LayoutParams
                        val desiredMarginPx =
                            (0 * container.dayLabel.context.resources.displayMetrics.density).toInt() // Convert dp to pixels
                        if (params.bottomMargin != desiredMarginPx) {
                            params.setMargins(
                                params.leftMargin,
                                params.topMargin,
                                params.rightMargin,
                                desiredMarginPx
                            )
                            container.dayLabel.requestLayout()
                        }
                    }
                } else {
                    if (date == today) {
                        textView.setTextColorRes(R.color.orangeColorHalfTransparent)
                    } else if (date.dayOfWeek == DayOfWeek.of(7)) {
                        textView.setTextColorRes(R.color.redColorHalfTransparent)
                    } else {
                        textView.setTextColorRes(R.color.aquaColorHalfTransparent)
                    }
                    container.noteHighlightBackground.setBackgroundColor(
                        ContextCompat.getColor(
                            calendarView.context, if (hasData) R.color.noteColorCalendarHalfTransparent
                            else R.color.white
                        )
                    )
                    if (holidayName != null) {
                        container.holidayDot.visibility = View.VISIBLE
                        container.holidayDot.setTextColor(
                            ContextCompat.getColor(
                                calendarView.context,
                                R.color.redColorHalfTransparent
                            )
                        )
                        val params = container.dayLabel.layoutParams as ConstraintLayout.LayoutParams
                        val desiredMarginPx =
                            (6.5 * container.dayLabel.context.resources.displayMetrics.density).toInt() // Convert dp to pixels
                        if (params.bottomMargin != desiredMarginPx) {
                            params.setMargins(
                                params.leftMargin,
                                params.topMargin,
                                params.rightMargin,
                                desiredMarginPx
                            )
                            container.dayLabel.requestLayout()
                        }
                    } else {
                        container.holidayDot.visibility = View.GONE
                        val params = container.dayLabel.layoutParams as ConstraintLayout.LayoutParams
                        val desiredMarginPx = 0
                        if (params.bottomMargin != desiredMarginPx) {
                            params.setMargins(
                                params.leftMargin,
                                params.topMargin,
                                params.rightMargin,
                                desiredMarginPx
                            )
                            container.dayLabel.requestLayout()
                        }
                    }
                }
            }
        }
        calendarView.monthHeaderBinder = object : MonthHeaderFooterBinder<MonthViewContainer> {
            override fun create(view: View): MonthViewContainer {
                return MonthViewContainer(this@MessagingDetailFragment, view)
            }

            // No per-month binding is needed. The month title is drawn in monthYearLabel by the
            // scroll listener instead.
            override fun bind(container: MonthViewContainer, month: CalendarMonth) {
            }
        }
        // Runs when the visible month changes. It retitles the header, colours it orange only for
        // the current month, records selectedYearMonth, extends the range if needed and redraws
        // the reminder arrows.
        calendarView.monthScrollListener = { calendarMonth: CalendarMonth ->
            val title =
                monthTitleFormatter.format(calendarMonth.yearMonth) + " " + calendarMonth.yearMonth.year
            monthYearLabel.text = title
            if (currentMonth == calendarMonth.yearMonth) {
                monthYearLabel.setTextColor(resources.getColor(R.color.orangeColor))
            } else {
                monthYearLabel.setTextColor(resources.getColor(R.color.aquaColor))
            }
            val currentCenterMonth = YearMonth.of(calendarMonth.year, calendarMonth.month)
            val minusOneMonth = currentCenterMonth.minusMonths(1)
            val minusTwoMonth = currentCenterMonth.minusMonths(2)
            val plusOneMonth = currentCenterMonth.plusMonths(1)
            val plusTwoMonth = currentCenterMonth.plusMonths(2)
            selectedYearMonth = currentCenterMonth
            // Extend the range by 10 months when the scroll gets close to either end
            if (endMonth == currentCenterMonth || endMonth == plusOneMonth || endMonth == plusTwoMonth) {
                // For example, with endMonth 10 months ahead, scrolling to 8 months ahead makes
                // endMonth equal plusTwoMonth. endMonth then moves to 20 months ahead and the
                // range is reapplied.
                endMonth = endMonth.plusMonths(10)
                calendarView.updateMonthRange(startMonth, endMonth)
            }
            if (startMonth == currentCenterMonth || startMonth == minusOneMonth || startMonth == minusTwoMonth) {
                startMonth = startMonth.minusMonths(10)
                calendarView.updateMonthRange(startMonth, endMonth)
            }
            setUpForwardBackReminders(currentCenterMonth)
        }

        // Runs the areCloseTies setter again, now with the calendar views bound as well.
        this.areCloseTies = areCloseTies
        val thumbInfoDisclosureImageView =
            headerView.findViewById<AppCompatImageView>(R.id.truthInfoInfoDisclosureIndicator)!!
        val notificationsLabel =
            headerView.findViewById<AppCompatTextView>(R.id.notificationsLabel)!!

        // The conversation entry must exist in truthsDictionary and hold a Boolean under "n_e",
        // because the casts and !! throw otherwise. The value is set before the change listener is
        // attached, so it opens no confirmation dialog.
        notificationsSwitch.isChecked =
            (RealTimeDatabaseSingleton.getInstance(
                activity as AppCompatActivity
            ).truthsDictionary[truth_identifier]!!
                    as Map<String, Any?>)["n_e"] as Boolean
        truthRatingViewWrapper =
            headerView.findViewById<ConstraintLayout>(R.id.truthRatingViewWrapper)!!
        todaysConditionHeaderView =
            headerView.findViewById<ConstraintLayout>(R.id.todaysConditionHeaderView)!!
        truthRatingViewWrapper2 =
            headerView.findViewById<ConstraintLayout>(R.id.truthRatingViewWrapper2)!!
        todaysConditionHeaderView2 =
            headerView.findViewById<ConstraintLayout>(R.id.todaysConditionHeaderView2)!!

        // Both rating wrappers contain views with the same ids, so each thumb and bar is looked up
        // inside its own wrapper.
        thumbImageView = truthRatingViewWrapper.findViewById<AppCompatImageView>(R.id.thumbImageView)!!
        progressBar = truthRatingViewWrapper.findViewById<View>(R.id.progressBarHighlight)!!

        thumbImageView2 =
            truthRatingViewWrapper2.findViewById<AppCompatImageView>(R.id.thumbImageView)!!
        progressBar2 = truthRatingViewWrapper2.findViewById<View>(R.id.progressBarHighlight)!!


        truthInfoTextView.text = truth_texts
        // While LoginSingleton reports previewing, the account labels show a fixed text instead of
        // other_account_identifier.
        theOtherPersonAccountTextView.text =
            if (LoginSingleton.getInstance(activity as AppCompatActivity)
                    .isAppPreviewing
            ) "12022243121" else other_account_identifier
        theOtherPersonAccountTextView2.text =
            if (LoginSingleton.getInstance(activity as AppCompatActivity)
                    .isAppPreviewing
            ) "12022243121" else other_account_identifier

        // When noop equals the account identifier, the name labels stay empty, so the identifier
        // appears only in the account labels.
        if (noop == other_account_identifier) {
            theOtherPersonNameTextView.text = ""
            theOtherPersonNameTextView2.text = ""
            theOtherPersonNameTextView3.text = ""
        } else {
            theOtherPersonNameTextView.text =
                if (LoginSingleton.getInstance(activity as AppCompatActivity)
                        .isAppPreviewing
                ) "Thomas Jefferson" else noop
            theOtherPersonNameTextView2.text =
                if (LoginSingleton.getInstance(activity as AppCompatActivity)
                        .isAppPreviewing
                ) "Thomas Jefferson" else noop
            theOtherPersonNameTextView3.text =
                if (LoginSingleton.getInstance(activity as AppCompatActivity)
                        .isAppPreviewing
                ) "Thomas Jefferson" else noop
        }
        // Chooses the visible rating pair from areCloseTies and todaysCondition, and formats the
        // condition header labels with the sent date.
        updateTodaysConditionVisibility()

        if (hasUnreadTodaysCondition) {
            conditionUnreadDotView.visibility = View.VISIBLE
            conditionUnreadDotView2.visibility = View.VISIBLE
        } else {
            conditionUnreadDotView.visibility = View.GONE
            conditionUnreadDotView2.visibility = View.GONE
        }


        statusUpdateLabel.text = "\"$status_texts\""
        // Sets only the initial visibility. After this, the status_urls setter keeps it current.
        if (status_urls.size == 0) {
            statusUpdateImagesCell.visibility = View.GONE
        } else {
            statusUpdateImagesCell.visibility = View.VISIBLE
        }

        val displayMetrics = DisplayMetrics()
        (activity as AppCompatActivity).windowManager.defaultDisplay.getMetrics(
            displayMetrics
        )
        // Must be computed before updateTodaysConditionActually, which positions both bars from
        // this width.
        maximumProgressConstraintConstant = displayMetrics.widthPixels - (displayMetrics.density * 33.5f).roundToInt() * 2


        updateStatusUpdateUnreadDot()
        updateTodaysConditionActually()

        // Plain chats label the switch for the conversation and hide the disclosure arrow. Truths
        // label it for the truth and show the arrow.
        if (isPlainChat) {
            notificationsLabel.text = "Notifications for this Conversation"
            thumbInfoDisclosureImageView.visibility = View.GONE
            truthInfoCell.setBackgroundResource(R.drawable.action_bar_background_with_bottom_line)
        } else {
            notificationsLabel.text = "Notifications for this Truth"
            thumbInfoDisclosureImageView.visibility = View.VISIBLE
            truthInfoCell.setBackgroundResource(R.drawable.recycler_view_white_with_bottom_line)
        }

        // Shared by the three footer cells so only one removal animation runs at a time
        var todaysConditionRemovalIsUnderWay = false

        // Footer 1 hides the rest of the header, springs todaysConditionHeaderView away and
        // animates the first bar to full width. The shared flag is set after both animations
        // start. The removal callback clears the flag and records the condition as seen, but only
        // when it reports success.
        statusUpdateFooterCell.setOnClickListener { v ->
            if (todaysConditionRemovalIsUnderWay) {
                return@setOnClickListener
            }

            becomeCloseTiesCell.visibility = View.GONE
            forwardReminder.visibility = View.GONE
            backReminder.visibility = View.GONE
            becomeCloseTiesCell.visibility = View.GONE
            statusUpdateTextsCell.visibility = View.GONE
            statusUpdateImagesCell.visibility = View.GONE
            leavingConversationCell.visibility = View.GONE
            blockCell.visibility = View.GONE
            darkOverlayView1.visibility = View.GONE
            calendarCell.visibility = View.GONE
            emptyPlaceholderCell.visibility = View.GONE

            var context = requireContext()
            val inAnimationRightLeftExpandIsTrueReverseIsFalse = true
            var damping = 0.7f
            var stiffness = SpringForce.STIFFNESS_LOW
            FragmentContainerSingleton.getInstance(context).removeFragmentSpringTopAnimated(todaysConditionHeaderView, v, inAnimationRightLeftExpandIsTrueReverseIsFalse, { isRemoved ->
                if (isRemoved) {
                    todaysConditionRemovalIsUnderWay = false
                    SettingsSingleton.getInstance(context).setSeenTodaysCondition(truth_identifier)
                }
            }, damping, stiffness)

            context = requireContext()
            val andAnimateConstraintsToTheRight = true
            damping = 0.7f
            stiffness = SpringForce.STIFFNESS_LOW
            // This footer and footer 3 animate to maximumProgressConstraintConstant + 2, while
            // footer 2 animates to the plain constant.
            FragmentContainerSingleton.getInstance(context).performAnimationOfWeightBetweenFirstAndSecondHorizontalSegments(andAnimateConstraintsToTheRight, titleView!!, thumbImageView, truthRatingViewWrapper, 1f, maximumProgressConstraintConstant + 2, 0f, damping, stiffness)
            todaysConditionRemovalIsUnderWay = true
        }

        // Footer 2 does the same for the close-ties pair, removing todaysConditionHeaderView2 and
        // animating thumbImageView2 inside truthRatingViewWrapper2.
        statusUpdateFooterCell2.setOnClickListener { v ->
            if (todaysConditionRemovalIsUnderWay) {
                return@setOnClickListener
            }

            becomeCloseTiesCell.visibility = View.GONE
            forwardReminder.visibility = View.GONE
            backReminder.visibility = View.GONE
            becomeCloseTiesCell.visibility = View.GONE
            statusUpdateTextsCell.visibility = View.GONE
            statusUpdateImagesCell.visibility = View.GONE
            leavingConversationCell.visibility = View.GONE
            blockCell.visibility = View.GONE
            darkOverlayView1.visibility = View.GONE
            calendarCell.visibility = View.GONE
            emptyPlaceholderCell.visibility = View.GONE

            var context = requireContext()
            val inAnimationRightLeftExpandIsTrueReverseIsFalse = true
            var damping = 0.7f
            var stiffness = SpringForce.STIFFNESS_LOW
            FragmentContainerSingleton.getInstance(context).removeFragmentSpringTopAnimated(todaysConditionHeaderView2, v,
                inAnimationRightLeftExpandIsTrueReverseIsFalse, { isRemoved ->
                    if (isRemoved) {
                        todaysConditionRemovalIsUnderWay = false
                        SettingsSingleton.getInstance(context).setSeenTodaysCondition(truth_identifier)
                    }
                }, damping, stiffness)

            context = requireContext()
            val andAnimateConstraintsToTheRight = true
            damping = 0.7f
            stiffness = SpringForce.STIFFNESS_LOW
            FragmentContainerSingleton.getInstance(context).performAnimationOfWeightBetweenFirstAndSecondHorizontalSegments(andAnimateConstraintsToTheRight, titleView!!, thumbImageView2, truthRatingViewWrapper2, 1f, maximumProgressConstraintConstant, 0f, damping, stiffness)
            todaysConditionRemovalIsUnderWay = true
        }

        blockTextView.text = "Block $noop"

        if (!isPlainChat) {
            truthInfoCell.setOnClickListener { v ->
                onTruthDetailClick(this, v)
            }
        }

        leavingConversationCell.setOnClickListener { v ->
            onLeaveButtonClick(this, v)
        }
        // Unlike the other two footers, this one sets the flag before starting and springs away
        // conditionUnreadDotView2 rather than a header. On success it removes the truth from the
        // seen-condition map instead of adding it.
        statusUpdateFooterCell3.setOnClickListener { v ->
            if (!todaysConditionRemovalIsUnderWay) {
                todaysConditionRemovalIsUnderWay = true
                becomeCloseTiesCell.visibility = View.GONE
                forwardReminder.visibility = View.GONE
                backReminder.visibility = View.GONE
                becomeCloseTiesCell.visibility = View.GONE
                statusUpdateTextsCell.visibility = View.GONE
                statusUpdateImagesCell.visibility = View.GONE
                leavingConversationCell.visibility = View.GONE
                blockCell.visibility = View.GONE
                darkOverlayView1.visibility = View.GONE
                calendarCell.visibility = View.GONE
                emptyPlaceholderCell.visibility = View.GONE

                val inAnimationRightLeftExpandIsTrueReverseIsFalse = true
                var context = requireContext()
                var damping = 0.7f
                var stiffness = SpringForce.STIFFNESS_LOW
                FragmentContainerSingleton.getInstance(context).removeFragmentSpringTopAnimated(conditionUnreadDotView2, v,
                    inAnimationRightLeftExpandIsTrueReverseIsFalse, { isRemoved ->
                        if (isRemoved) {
                            val fragmentToAnimateHide = this@MessagingDetailFragment
                            SettingsSingleton.getInstance(fragmentToAnimateHide.requireContext())
                                .removeFromSeenHashmapTodaysCondition(truth_identifier)
                            todaysConditionRemovalIsUnderWay = false
                        }
                    }, damping, stiffness)
                val andAnimateConstraintsToTheRight = true
                context = requireContext()
                damping = 0.7f
                stiffness = SpringForce.STIFFNESS_LOW
                FragmentContainerSingleton.getInstance(context)
                    .performAnimationOfWeightBetweenFirstAndSecondHorizontalSegments(
                        andAnimateConstraintsToTheRight, titleView!!, thumbImageView2, truthRatingViewWrapper2,
                         1f, maximumProgressConstraintConstant + 2, 0f,
                        damping, stiffness
                    )
            }
        }
        blockTextView.text = "Block $noop"
        if (!isPlainChat) {
            // A view holds one click listener, so this replaces the onTruthDetailClick listener
            // set above. Both handlers build the same intent.
            truthInfoCell.setOnClickListener { v ->
                onSecondTruthDetailClick(this, v)
            }
        }
        // Replaces the earlier leave listener. After confirmation, onSecondLeaveButtonClick hands
        // the leave to leaveConversation.
        leavingConversationCell.setOnClickListener { v ->
            onSecondLeaveButtonClick(this, v)
        }
        blockCell.setOnClickListener { v ->
            onBlockAccountClicked(this, v)
        }
        // Held in an AtomicReference so the listener and the dialog callbacks share one mutable
        // flag. A true value makes the next switch change be ignored, which is used when the code
        // flips the switch back itself.
        val notificationsSwitchingIsUnderWay = AtomicReference<Boolean?>(false)
        notificationsSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            onNotificationsSwitchChanged(notificationsSwitchingIsUnderWay, this, compoundButton, isChecked)
        }
        // One flag is shared by all three contact rows, so only one contact sheet opens at a time.
        // Each options listener receives the same reference.
        val isShowingBottomSheet = AtomicReference<Boolean?>(false)
        (theOtherPersonNameTextView.parent as View).setOnClickListener { onFirstContactClick(isShowingBottomSheet, this, it) }
        (theOtherPersonNameTextView2.parent as View).setOnClickListener { onSecondContactClick(isShowingBottomSheet, this, it) }
        (theOtherPersonNameTextView3.parent as View).setOnClickListener { onThirdContactClick(isShowingBottomSheet, this, it) }
        // The header is attached first, then the adapter that lists file_urls.
        headerGridView.addHeaderView(headerView)
        headerGridViewAdapter = MessageDetailListAdapter(
            file_urls, truth_identifier,
            WeakReference<MessagingDetailFragment>(
                this
            )
        )
        headerGridView.adapter = headerGridViewAdapter
        // Creates the status image adapter when the computed strip height differs from the
        // layout's current height.
        updateStatusImagesCellHeight()
        // Status image taps pass the position straight through with isViewingAttachments false, so
        // the images open in their stored order.
        statusImagesGridView.onItemClick { recyclerView, position, v ->
            openFullScreenAttachmentAtPosition(position, false)
        }
        val becomeCloseTiesIsUnderWay = AtomicReference<Boolean?>(false)
        becomeCloseTiesButton.setOnClickListener { v ->
            requestCloseTies(becomeCloseTiesIsUnderWay, this, v)
        }
        // Positions greater than countOfFilesSent are ignored. Otherwise the item's id, not its
        // position, selects the attachment.
        headerGridView.setOnItemClickListener { parent, v, position, id ->
            if (position > headerGridView.countOfFilesSent) { // if position > than last sent photo (or video)
                return@setOnItemClickListener
            }
            onAttachmentItemClick(parent, v, position, id)
        }
        dpToPxDensity = context!!.resources.displayMetrics.density
        // Registers with the owner for this layer so it can push new values into the setters.
        // onDestroy clears the same field.
        if (!isSecondLayerMessageDetail) {
            val messagingFragment = RealTimeDatabaseSingleton.getInstance(
                activity as AppCompatActivity
            )
                .messagingFragment
            messagingFragment?.messagingDetailFragment = this
        } else {
            val secondLayerMessagingFragment = RealTimeDatabaseSingleton.getInstance(
                activity as AppCompatActivity
            )
                .secondLayerMessagingFragment
            secondLayerMessagingFragment?.messagingDetailFragment = this
        }
        // Runs on every layout pass of the root view and gives the grid its frame height, item
        // size and header height. It returns early once the fragment has no activity.
        globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (activity == null) {
                    return
                }
                // For example, a 1080 px grid at density 3 gives an item size of (1080 − 3) / 3 +
                // 2 = 361 px, because 1.5 rounds to 2.
                headerGridView.recyclerViewFrameHeight = headerGridView.height
                // Column width for 3 columns, widened by half a dp
                headerGridView.itemWidthHeight =
                    (headerGridView.width - (dpToPxDensity * 1f).roundToInt()) / 3 + (dpToPxDensity * 0.5f).roundToInt()
                // The header is found by tag 0. If no view carries that tag, the header height
                // keeps its previous value.
                val headerView = headerGridView.findViewWithTag<View>(0)
                headerView?.also { headerGridView.headerViewHeight = headerView.height }
            }
        }
        // The read marks run last, after registration and the first drawing. onStop runs them
        // again.
        headerGridView.numberOfAttachments = file_urls.size
        rootView!!.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        viewDidLoadCalledOnce = true
        markTodayConditionAsReadIfNeeded()
        markStatusUpdateAsReadIfNeeded()
        return rootView!!
    }




    /**
     * Taps are ignored while a sheet is open. Otherwise it shows a sheet with the second option
     * hidden. The first option is labelled for email or phone depending on whether the identifier
     * matches Android's email address pattern.
     */
    private fun onFirstContactClick(isShowingBottomSheet: AtomicReference<Boolean?>, fragment: MessagingDetailFragment, view: View) {
        if (isShowingBottomSheet.get() != true) {
            isShowingBottomSheet.set(true)
            val modalBottomSheet = ModalBottomSheet3Options()
            val matches = Patterns.EMAIL_ADDRESS.matcher(fragment.other_account_identifier).matches()
            modalBottomSheet.firstOptionTitle = if (matches) "Copy Email" else "Copy Phone Number"
            modalBottomSheet.thirdOptionTitle = "See All Conversations"
            modalBottomSheet.hideSecondOption = true
            modalBottomSheet.bottomSheetOnClickListener =
                MessagingDetailFragmentFirstContactOptionsListener(modalBottomSheet, isShowingBottomSheet, fragment, matches)

            modalBottomSheet.show(
                (fragment.activity as AppCompatActivity).supportFragmentManager,
                "ModalBottomSheet"
            )
        }
    }

    /**
     * Same sheet as the first contact row, but wired to the second-row options listener.
     */
    private fun onSecondContactClick(isShowingBottomSheet: AtomicReference<Boolean?>, fragment: MessagingDetailFragment, view: View) {
        if (isShowingBottomSheet.get() != true) {
            isShowingBottomSheet.set(true)
            val modalBottomSheet = ModalBottomSheet3Options()
            val matches = Patterns.EMAIL_ADDRESS.matcher(fragment.other_account_identifier).matches()
            modalBottomSheet.firstOptionTitle = if (matches) "Copy Email" else "Copy Phone Number"
            modalBottomSheet.thirdOptionTitle = "See All Conversations"
            modalBottomSheet.hideSecondOption = true
            modalBottomSheet.bottomSheetOnClickListener =
                MessagingDetailFragmentSecondContactOptionsListener(modalBottomSheet, isShowingBottomSheet, fragment, matches)

            modalBottomSheet.show(
                (fragment.activity as AppCompatActivity).supportFragmentManager,
                "ModalBottomSheet"
            )
        }
    }

    /**
     * The truth's creator is sent as sender_identifier and the other account as
     * receiver_identifier, so both swap when the current user did not create the truth. An empty
     * noop falls back to the account identifier as the sender name.
     */
    private fun onTruthDetailClick(fragment: MessagingDetailFragment, view: View) {
        val intent = Intent(fragment.activity as AppCompatActivity, TruthActivity::class.java)
        intent.putExtra("isSending", false)
        intent.putExtra("truthRating", fragment.truthRating)
        intent.putExtra("truthJustifications", fragment.truthJustifications)
        intent.putExtra(
            "senderNameOrAccountIdentifier",
            if (fragment.noop == "") fragment.other_account_identifier else fragment.noop
        )
        intent.putExtra("isPlatonic", fragment.isPlatonic)
        intent.putExtra(
            "sender_identifier",
            if (fragment.currentUserIsTruthCreator) fragment.account_identifier else fragment.other_account_identifier
        )
        intent.putExtra(
            "receiver_identifier",
            if (fragment.currentUserIsTruthCreator) fragment.other_account_identifier else fragment.account_identifier
        )
        fragment.startActivity(intent)
    }

    /**
     * Previewing sessions only get the preview message. Otherwise a non-cancelable dialog asks for
     * confirmation. On Leave it checks connectivity, blocks touches, shows a progress dialog and
     * calls leaveConversationLetOtherPersonKnow with the truth, both accounts and selfSending.
     */
    private fun onLeaveButtonClick(fragment: MessagingDetailFragment, view: View) {
        // to prevent previewing from going forward.
        if (LoginSingleton.getInstance(fragment.activity as Activity).isAppPreviewing()) {
            LoginSingleton.getInstance(fragment.activity as Activity)
                .showIsPreviewingMessage((fragment.activity as Activity))
            return
        }

        val activity = fragment.activity as AppCompatActivity
        val builder = AlertDialog.Builder(activity)
        val sectionCensorButtonDialog: AlertDialog

        builder.setTitle("Confirm leaving")

        builder.setMessage(
            if (!fragment.isPlainChat) {
                "Would you like to leave this conversation? You will not be able to come back and see this Truth again."
            } else {
                "Would you like to leave this conversation? You will not be able to come back and see this plain chat again."
            }
        )

        builder.setPositiveButton("Leave") { _, _ ->
            if (!InternetStatus.isConnected(activity)) {
                val noInternetBuilder = AlertDialog.Builder(activity)
                noInternetBuilder.setTitle("No Internet")
                noInternetBuilder.setMessage("You need the internet connection to leave conversations.")
                noInternetBuilder.setNegativeButton("OK") { _, _ -> null }

                val dialog = noInternetBuilder.create()
                dialog.apply {
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    show()
                }
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(activity, R.color.tintColor)
                )
            } else {
                val data = hashMapOf(
                    "truth_identifier" to fragment.truth_identifier,
                    "account_identifier" to fragment.account_identifier,
                    "receiver_identifier" to fragment.other_account_identifier,
                    "selfSending" to fragment.selfSending
                )
                // Touches stay blocked until the callable finishes, whether it succeeds or fails.
                // continueWith clears the flag as its first step.
                activity.window.setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                // Each span covers the whole text: 17 dp size, bold and black.
                val loadingMessage = SpannableString("Loading. . .")
                loadingMessage.setSpan(
                    AbsoluteSizeSpan(17, true),
                    0,
                    "Loading. . .".length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                loadingMessage.setSpan(StyleSpan(Typeface.BOLD), 0, "Loading. . .".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                loadingMessage.setSpan(ForegroundColorSpan(Color.BLACK), 0, "Loading. . .".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                val dialog: ProgressDialog? = ProgressDialog.show(activity, "", loadingMessage, true)
                // continueWith without an executor runs on the main thread, which the dialog
                // updates and the Handler below rely on.
                SendMessageSingleton.getInstance(activity).functions
                    .getHttpsCallable("leaveConversationLetOtherPersonKnow").call(data)
                    .continueWith { task ->
                        activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        if (!task.isSuccessful) {
                            dialog?.dismiss()
                            val e = task.exception
                            // For function errors, the details are shown as the message when the
                            // exception has a message. In every other case the exception's text is
                            // shown.
                            if (e is FirebaseFunctionsException) {
                                val code = e.code
                                val details = e.details as String?
                                if (e.message != null) {
                                    fragment.showErrorTitleMessage("Error", details ?: "", null)
                                } else {
                                    fragment.showErrorTitleMessage("Error", e.toString(), null)
                                }
                            } else {
                                fragment.showErrorTitleMessage("Error", e.toString(), null)
                            }
                        } else {
                            // On success the progress dialog switches to "Success" with a 140 px
                            // check mark in place of the spinner.
                            val successMessage = SpannableString("Success")
                            successMessage.setSpan(AbsoluteSizeSpan(17, true), 0, "Success".length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            successMessage.setSpan(StyleSpan(Typeface.BOLD), 0, "Success".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            successMessage.setSpan(ForegroundColorSpan(Color.BLACK), 0, "Success".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            dialog?.setMessage(successMessage)
                            val customLoader =
                                ContextCompat.getDrawable(activity, R.drawable.ic_checkpx)
                            customLoader!!.bounds = Rect(0, 0, 140, 140)
                            dialog?.setIndeterminateDrawable(customLoader)
                            // After one second the dialog closes, the app navigates to the message
                            // list, and the owner references for this layer are cleared in both
                            // singletons.
                            Handler().postDelayed({
                                dialog?.dismiss()
                                val action = MessagingDetailFragmentDirections.actionGlobalMessageListFragment()
                                // Gone already when the left conversation's removal returned to the list
                                fragment.fragmentManager?.findFragmentById(R.id.nav_host_fragment)?.let { NavHostFragment.findNavController(it).navigate(action) }


                                if (!fragment.isSecondLayerMessageDetail) {
                                    SendMessageSingleton.getInstance(activity).messagingFragment =
                                        null
                                    RealTimeDatabaseSingleton.getInstance(activity).messagingFragment =
                                        null
                                } else {
                                    SendMessageSingleton.getInstance(activity).secondLayerMessagingFragment =
                                        null
                                    RealTimeDatabaseSingleton.getInstance(activity).secondLayerMessagingFragment =
                                        null
                                }
                            }, 1000)
                        }
                    }
            }
        }
        // Cancel only closes the dialog.
        builder.setNegativeButton("Cancel") { _, _ -> null }

        sectionCensorButtonDialog = builder.create()
        sectionCensorButtonDialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }

        // The buttons are coloured after show(), once the dialog has created them.
        sectionCensorButtonDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(fragment.activity as AppCompatActivity, R.color.tintColor)
        )
        sectionCensorButtonDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor(fragment.activity as AppCompatActivity, R.color.tintColor)
        )
    }

    /**
     * Same sheet as the other contact rows, but wired to the third-row options listener.
     */
    private fun onThirdContactClick(isShowingBottomSheet: AtomicReference<Boolean?>, fragment: MessagingDetailFragment, view: View) {
        if (isShowingBottomSheet.get() != true) {
            isShowingBottomSheet.set(true)
            val modalBottomSheet = ModalBottomSheet3Options()
            val matches = Patterns.EMAIL_ADDRESS.matcher(fragment.other_account_identifier).matches()
            modalBottomSheet.firstOptionTitle = if (matches) "Copy Email" else "Copy Phone Number"
            modalBottomSheet.thirdOptionTitle = "See All Conversations"
            modalBottomSheet.hideSecondOption = true
            modalBottomSheet.bottomSheetOnClickListener =
                MessagingDetailFragmentThirdContactOptionsListener(modalBottomSheet, isShowingBottomSheet, fragment, matches)

            modalBottomSheet.show(
                (fragment.activity as AppCompatActivity).supportFragmentManager,
                "ModalBottomSheet"
            )
        }
    }

    /**
     * Builds the same intent as onTruthDetailClick.
     */
    private fun onSecondTruthDetailClick(fragment: MessagingDetailFragment, view: View) {
        val intent = Intent(fragment.activity as AppCompatActivity, TruthActivity::class.java)
        intent.putExtra("isSending", false)
        intent.putExtra("truthRating", fragment.truthRating)
        intent.putExtra("truthJustifications", fragment.truthJustifications)
        intent.putExtra(
            "senderNameOrAccountIdentifier",
            if (fragment.noop == "") fragment.other_account_identifier else fragment.noop
        )
        intent.putExtra("isPlatonic", fragment.isPlatonic)
        intent.putExtra(
            "sender_identifier",
            if (fragment.currentUserIsTruthCreator) fragment.account_identifier else fragment.other_account_identifier
        )
        intent.putExtra(
            "receiver_identifier",
            if (fragment.currentUserIsTruthCreator) fragment.other_account_identifier else fragment.account_identifier
        )
        fragment.startActivity(intent)
    }

    /**
     * Same confirmation dialog as onLeaveButtonClick. The Leave button delegates to
     * leaveConversation.
     */
    private fun onSecondLeaveButtonClick(fragment: MessagingDetailFragment, view: View) {
        // to prevent previewing from going forward.
        if (LoginSingleton.getInstance(fragment.activity as Activity).isAppPreviewing()) {
            LoginSingleton.getInstance(fragment.activity as Activity)
                .showIsPreviewingMessage((fragment.activity as Activity))
            return
        }

        val activity = fragment.activity as AppCompatActivity
        val builder = AlertDialog.Builder(activity)
        val sectionCensorButtonDialog: AlertDialog

        builder.setTitle("Confirm leaving")

        builder.setMessage(
            if (!fragment.isPlainChat) {
                "Would you like to leave this conversation? You will not be able to come back and see this Truth again."
            } else {
                "Would you like to leave this conversation? You will not be able to come back and see this plain chat again."
            }
        )

        builder.setPositiveButton("Leave") { dialogInterface, which ->
            leaveConversation(activity, fragment, dialogInterface, which)
        }
        builder.setNegativeButton("Cancel") { _, _ -> null }

        sectionCensorButtonDialog = builder.create()
        sectionCensorButtonDialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }

        sectionCensorButtonDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(fragment.activity as AppCompatActivity, R.color.tintColor)
        )
        sectionCensorButtonDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor(fragment.activity as AppCompatActivity, R.color.tintColor)
        )
    }
    // Click and switch handlers for leaving a conversation, blocking an account,
    // changing notifications, and requesting close ties, plus their dialog logic.

    private fun leaveConversation(activity: AppCompatActivity, fragment: MessagingDetailFragment, di: DialogInterface, id:Int){

        // Same flow as the inline Leave handler. Without a connection, only an OK dialog appears
        // and nothing is sent.
        if (!InternetStatus.isConnected(activity)){
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.setTitle("No Internet")
            dialogBuilder.setMessage("You need the internet connection to leave conversations.")
            dialogBuilder.setNegativeButton("OK"){di, id -> fragment.noOpDialogClick1(di, id)}
            val alertDialog = dialogBuilder.create()
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
            val button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            button.setTextColor(ContextCompat.getColor(activity, R.color.tintColor))

            return
        }

        val data = hashMapOf(
            "truth_identifier" to fragment.truth_identifier,
            "account_identifier" to fragment.account_identifier,
            "receiver_identifier" to fragment.other_account_identifier,
            "selfSending" to fragment.selfSending
        )

        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        val loading = SpannableString("Loading. . .")
        // 12 is the length of "Loading. . .", so every span covers the whole text.
        loading.setSpan(AbsoluteSizeSpan(17, true), 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        loading.setSpan(StyleSpan(Typeface.BOLD), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        loading.setSpan(ForegroundColorSpan(Color.BLACK), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val dialog = ProgressDialog.show(activity, "", loading, true)

        SendMessageSingleton.getInstance(activity).functions
            .getHttpsCallable("leaveConversationLetOtherPersonKnow")
            .call(data)
            .continueWith { task ->

                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                val errString = "Error"

                // On failure the progress dialog is dismissed and an error alert shown. Touches
                // were already unblocked above.
                if (!task.isSuccessful) {

                    dialog?.dismiss()

                    val e = task.exception
                    if (e is FirebaseFunctionsException) {
                        val message = e.details as String?

                        if (e.message != null)
                            fragment.showErrorTitleMessage(errString, message ?: "", null)
                        else
                            fragment.showErrorTitleMessage(errString, e.toString(), null)
                    } else {
                        fragment.showErrorTitleMessage(errString, e.toString(), null)
                    }
                } else {

                    val success = SpannableString("Success")
                    // 7 is the length of "Success".
                    success.setSpan(AbsoluteSizeSpan(17, true), 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    success.setSpan(StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    success.setSpan(ForegroundColorSpan(Color.BLACK), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    dialog?.setMessage(success)

                    val checkMark = ContextCompat.getDrawable(activity, R.drawable.ic_checkpx)!!
                    checkMark.bounds = Rect(0, 0, 140, 140)
                    dialog?.setIndeterminateDrawable(checkMark)

                    // One second later the dialog closes, the app navigates to the message list,
                    // and the owner references for this layer are cleared in both singletons.
                    Handler().postDelayed(Runnable {
                        dialog?.dismiss()
                        val action = MessagingDetailFragmentDirections.actionGlobalMessageListFragment()
                        // Gone already when the left conversation's removal returned to the list
                        fragment.fragmentManager?.findFragmentById(R.id.nav_host_fragment)?.let { NavHostFragment.findNavController(it).navigate(action) }

                        if (fragment.isSecondLayerMessageDetail){
                            SendMessageSingleton.getInstance(activity).secondLayerMessagingFragment = null
                            RealTimeDatabaseSingleton.getInstance(activity).secondLayerMessagingFragment = null

                        }
                        else{
                            SendMessageSingleton.getInstance(activity).messagingFragment = null
                            RealTimeDatabaseSingleton.getInstance(activity).messagingFragment = null
                        }


                    }, 1000)
                }
            }

    }


    /**
     * Previewing sessions get the preview message. Otherwise blockAccount receives the other
     * account, noop as the name, and the completion object.
     */
    private fun onBlockAccountClicked(fragment: MessagingDetailFragment, v: View) {
        if (LoginSingleton.getInstance(fragment.activity as Activity).isAppPreviewing) {
            LoginSingleton.getInstance(fragment.activity as Activity).showIsPreviewingMessage(fragment.activity as Activity)
            return
        }

        LoginSingleton.getInstance(fragment.activity as AppCompatActivity)
            .blockAccount(fragment.other_account_identifier, fragment.noop, fragment.activity as AppCompatActivity, MessagingDetailFragmentBlockAccountCompletion)
    }

    /**
     * The switch has already flipped when this runs. A true flag means the change came from code
     * reverting the switch, so it is consumed and nothing else happens. Without internet, or on
     * Cancel, the flag is set and the switch flipped back, so that revert opens no second dialog.
     */
    private fun onNotificationsSwitchChanged(
        ignoreSwitchOnce: AtomicReference<Boolean?>,
        fragment: MessagingDetailFragment, buttonView: CompoundButton, isChecked: Boolean
    ) {

        if (ignoreSwitchOnce.get() == true) {
            ignoreSwitchOnce.set(false)
        } else {
            if (!InternetStatus.isConnected(fragment.activity as AppCompatActivity)) {
                val dialogBuilder = AlertDialog.Builder(fragment.activity as AppCompatActivity)
                dialogBuilder.setTitle("No internet!")
                dialogBuilder.setMessage("Please connect to the internet before making the request to leave the conversation.")
                dialogBuilder.setNegativeButton("OK") { di, id -> fragment.noOpDialogClick2(di, id) }
                val alertDialog = dialogBuilder.create()
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
                val button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                button.setTextColor(ContextCompat.getColor(fragment.activity as AppCompatActivity,R.color.tintColor))

                ignoreSwitchOnce.set(true)
                fragment.notificationsSwitch.isChecked = !isChecked

                return
            }

            val activity = fragment.activity as AppCompatActivity
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.setTitle("Confirm Turning Notifications " +  (if (isChecked) "ON" else "OFF"))
            dialogBuilder.setMessage("")
            dialogBuilder.setPositiveButton("Confirm") { dialog, id ->
                val userMap = LoginSingleton.getInstance(activity).userDocSnapshot!!.data!!

                // The user document's "accounts" map is scanned for the entry whose
                // account_identifier matches. Its map key, not the identifier, names the database
                // node, and only the first match is written.
                val accountsArray =  userMap["accounts"] as Map<String,Map<String,Any?>>
                for ((accountKey, value) in accountsArray) {
                    if (value["account_identifier"] == fragment.account_identifier){
                        RealTimeDatabaseSingleton.getInstance(activity).ref.child(accountKey).child("t")
                            .child(fragment.truth_identifier!!).child("n_e").setValue(isChecked)
                        break
                    }
                }
            }
            dialogBuilder.setNegativeButton("Cancel"){ dialog, id ->
                //pressed cancel, so switch the switch back
                ignoreSwitchOnce.set(true)
                fragment.notificationsSwitch.isChecked = !isChecked
            }
            val alertDialog = dialogBuilder.create()
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
            var button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            button.setTextColor(ContextCompat.getColor(fragment.activity as AppCompatActivity,R.color.tintColor))

            button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setTextColor(ContextCompat.getColor(fragment.activity as AppCompatActivity,R.color.tintColor))
        }
    }

    /**
     * Returns early while a request is pending or when offline. Otherwise it blocks touches, marks
     * the request pending and calls sendMessage. The call carries becomeCloseTies, the sender's
     * name from the user document, both accounts and the truth.
     */
    private fun requestCloseTies(
        isBecomingCloseTies: AtomicReference<Boolean?>,
        fragment: MessagingDetailFragment,
        v: View
    ) {
            if (isBecomingCloseTies.get() == true){
                return
            }

            if (!InternetStatus.isConnected(fragment.activity as AppCompatActivity)){
                fragment.showErrorTitleMessage("Error","No internet connection.", null)
                return
            }

            (fragment.activity as AppCompatActivity).window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

            isBecomingCloseTies.set(true)


            val loading = SpannableString("Sending. . .")
            // 12 is the length of "Sending. . .".
            loading.setSpan(AbsoluteSizeSpan(17, true), 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            loading.setSpan(StyleSpan(Typeface.BOLD), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            loading.setSpan(ForegroundColorSpan(Color.BLACK), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val dialog = ProgressDialog.show(fragment.activity as AppCompatActivity, "", loading, true)

            // Create the arguments to the callable function.
            val data = hashMapOf(
                "becomeCloseTies" to !fragment.currentUserRequestedToBecomeCloseTies,
                "sender_name" to LoginSingleton.getInstance(fragment.activity as AppCompatActivity).userDocSnapshot!!.data!!["name"] as String,
                "sender_account_identifier" to fragment.account_identifier,
                "receiver_account_identifier" to fragment.other_account_identifier,
                "truth_identifier" to fragment.truth_identifier!!
            )

            // When the receiver is also one of the user's accounts, the request gets selfSending =
            // true.
            if (fragment.isReceiverAlsoOneOfYourAccounts)
                data["selfSending"] = true

            SendMessageSingleton.getInstance(fragment.activity as AppCompatActivity).functions
                .getHttpsCallable("sendMessage")
                .call(data)
                .continueWith{ task -> fragment.onBecomeCloseTiesRequestComplete(task, isBecomingCloseTies, dialog)}
    }







    /**
     * Always unblocks touches and clears the pending flag first, so a new request is possible
     * after any outcome. On success, if the other user had already asked, the pair becomes close
     * ties locally: the request cell hides and areCloseTies is set, which redraws the header. The
     * analytics event name differs between the two cases.
     */
    private fun onBecomeCloseTiesRequestComplete(task: Task<*>, isBecomingCloseTies: AtomicReference<Boolean?>, progressDialog: ProgressDialog?): Any {
        val activity = (getActivity() as AppCompatActivity)

        //allow the user to interact with the screen again
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        isBecomingCloseTies.set(false)

        if (!task.isSuccessful) {
            progressDialog?.dismiss()
            val e = task.exception

            if (e is FirebaseFunctionsException) {
                // Function error code, will be INTERNAL if the failure
                // was not handled properly in the function call.
                val code = e.code

                // Arbitrary error details passed back from the function,
                // usually a Map<String, Any>.
                val details = e.details

                // Use the message for error string in your UI or logic if available.
                if (e.message != null) {
                    // details is cast to a nullable String and shown, with an empty text when it
                    // is null.
                    showErrorTitleMessage("Error", details as String? ?: "", null)
                } else {
                    showErrorTitleMessage("Error", e.toString(), null)
                }
            } else {
                showErrorTitleMessage("Error", e.toString(), null)
            }
            return Unit
        } else {
            val successMessage = SpannableString("Success")
            successMessage.setSpan(AbsoluteSizeSpan(17, true), 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            successMessage.setSpan(StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            successMessage.setSpan(ForegroundColorSpan(Color.BLACK), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            progressDialog?.setMessage(successMessage)
            val checkMark = ContextCompat.getDrawable(activity, R.drawable.ic_checkpx)!!
            checkMark.bounds = Rect(0, 0, 140, 140)
            progressDialog?.setIndeterminateDrawable(checkMark)

            if(theOtherUserRequestedToBecomeCloseTies){
                //analytics
                val bundle = Bundle()
                // sentToSelf is true only when both identifiers are equal.
                bundle.putBoolean("sentToSelf",account_identifier == other_account_identifier)
                FirebaseAnalytics.getInstance(activity).logEvent("become_close_ties", bundle)
                becomeCloseTiesCell.visibility = View.GONE
                SettingsSingleton.getInstance(requireActivity()).becameTrueCloseTiesTrueThisSession = true
                areCloseTies = true
            }else {
                //analytics
                val bundle = Bundle()
                bundle.putBoolean("sentToSelf",account_identifier == other_account_identifier)
                FirebaseAnalytics.getInstance(activity)
                    .logEvent("requested_to_become_close_ties", bundle)
            }
            // The success dialog stays up for one second. The Boolean returned by postDelayed
            // becomes the continuation's result.
            return Handler().postDelayed({progressDialog?.dismiss()}, 1000)
        }
    }

    /**
     * Uses the row id as the attachment index. openFullScreenAttachmentAtPosition reverses it
     * against file_urls.
     */
    private fun onAttachmentItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        openFullScreenAttachmentAtPosition(id.toInt(), true)
    }

    /**
     * Positions both bars by their right margin: margin = max − max × condition. With max 878 and
     * condition 0.25 the margin is 658.5, rounded to 659 px, leaving a quarter of the track
     * filled. Below −0.1 only the first pair is hidden. The second pair's visibility is left to
     * updateTodaysConditionVisibility.
     */
    fun updateTodaysConditionActually(){
        if(todaysCondition < -0.1) {
            thumbImageView.visibility=View.GONE
            progressBar.visibility=View.GONE
        }else{
            thumbImageView.visibility=View.VISIBLE
            progressBar.visibility=View.VISIBLE
            //progress used to indicate todaysCondition in options layout
            var progressBarLayoutParams: ConstraintLayout.LayoutParams = (progressBar.layoutParams as ConstraintLayout.LayoutParams)
            progressBarLayoutParams.setMargins(
                0,
                0,
                (maximumProgressConstraintConstant - maximumProgressConstraintConstant * todaysCondition).roundToInt(),
                0
            )
            progressBar.requestLayout()
            var thumbImageViewLayoutParams: ConstraintLayout.LayoutParams = (thumbImageView.layoutParams as ConstraintLayout.LayoutParams)
            thumbImageViewLayoutParams.setMargins(
                0,
                0,
                (maximumProgressConstraintConstant - maximumProgressConstraintConstant * todaysCondition).roundToInt(),
                0
            )
            thumbImageView.requestLayout()

            //do the same again for the other options layout
            thumbImageView2.visibility=View.VISIBLE
            progressBar2.visibility=View.VISIBLE
            progressBarLayoutParams = (progressBar2.layoutParams as ConstraintLayout.LayoutParams)
            progressBarLayoutParams.setMargins(
                0,
                0,
                (maximumProgressConstraintConstant - maximumProgressConstraintConstant * todaysCondition).roundToInt(),
                0
            )
            progressBar2.requestLayout()
            thumbImageViewLayoutParams = (thumbImageView2.layoutParams as ConstraintLayout.LayoutParams)
            thumbImageViewLayoutParams.setMargins(
                0,
                0,
                (maximumProgressConstraintConstant - maximumProgressConstraintConstant * todaysCondition).roundToInt(),
                0
            )
            thumbImageView2.requestLayout()
        }
    }

    /**
     * Shows or hides the unread dot and moves the label's left margin to fit it: 38 dp with the
     * dot and 16.8 dp without. At density 3 that is 114 px and 50 px, since 50.4 is truncated.
     */
    fun updateStatusUpdateUnreadDot(){
        if(hasUnreadStatusUpdate) {
            unreadDotView.visibility=View.VISIBLE
            val statusUpdateLabelLayoutParams = (statusUpdateLabel?.layoutParams as ConstraintLayout.LayoutParams)
            val leftSpanDP = 38f
            //convert DP to pixels
            val leftSpanPixels: Int = (leftSpanDP * (statusUpdateLabel?.context!!.resources.displayMetrics.density)).toInt()
            if (statusUpdateLabelLayoutParams.leftMargin != leftSpanPixels) {
                statusUpdateLabelLayoutParams.setMargins(
                    leftSpanPixels,
                    statusUpdateLabelLayoutParams.topMargin,
                    statusUpdateLabelLayoutParams.rightMargin,
                    statusUpdateLabelLayoutParams.bottomMargin
                )
                statusUpdateLabel?.requestLayout()
            }
        }else{
            unreadDotView.visibility=View.GONE
            val statusUpdateLabelLayoutParams = (statusUpdateLabel?.layoutParams as ConstraintLayout.LayoutParams)
            val leftSpanDP = 16.8f
            //convert DP to pixels
            val leftSpanPixels: Int = (leftSpanDP * (statusUpdateLabel?.context!!.resources.displayMetrics.density)).toInt()
            if (statusUpdateLabelLayoutParams.leftMargin != leftSpanPixels) {
                statusUpdateLabelLayoutParams.setMargins(
                    leftSpanPixels,
                    statusUpdateLabelLayoutParams.topMargin,
                    statusUpdateLabelLayoutParams.rightMargin,
                    statusUpdateLabelLayoutParams.bottomMargin
                )
                statusUpdateLabel?.requestLayout()
            }
        }
    }

    /**
     * Sizes the horizontal strip to fit three cells across the screen, or three and a half when
     * there are more than three images. At 1080 px wide that is (1080 − 2) / 3 = 359 px, or 1078 /
     * 3.5 = 308 px. The adapter is only created or notified when the height actually changes.
     */
    fun updateStatusImagesCellHeight(){
        //adjust horizontal gridview items size
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        (activity as AppCompatActivity).windowManager
            .defaultDisplay.getMetrics(displayMetrics)

        val two_margins = 2f //2 px
        val numCellsShownFully = if (status_urls.size>3) 3.5f else 3f
        val horizontalGridViewCellSize_TT = ((displayMetrics.widthPixels - two_margins) / numCellsShownFully).toInt()

        var statusImagesGridViewLayoutParams: ConstraintLayout.LayoutParams = (
                statusImagesGridView.layoutParams as ConstraintLayout.LayoutParams)
        var height_Changed = false
        if (statusImagesGridViewLayoutParams.height != horizontalGridViewCellSize_TT) {
            height_Changed=true
            statusImagesGridViewLayoutParams.height = horizontalGridViewCellSize_TT
            statusImagesGridView.requestLayout()
        }


        //adapter
        if (height_Changed) {
            if (this::statusImagesGridViewAdapter.isInitialized) {
                statusImagesGridViewAdapter.horizontalGridViewHeight = horizontalGridViewCellSize_TT
                statusImagesGridViewAdapter.notifyDataSetChanged()
            } else {
                statusImagesGridViewAdapter = HorizontalGridViewAdaptor(horizontalGridViewCellSize_TT, WeakReference(this))
                statusImagesGridView.adapter = statusImagesGridViewAdapter

                val gridLayoutManager = GridLayoutManager(headerView.context, 1, GridLayoutManager.HORIZONTAL, false)
                statusImagesGridView.layoutManager = gridLayoutManager
            }
        }
    }

    /**
     * Turns both months into a month count (year × 12 + month) and shows one arrow per month of
     * distance. A month in the past puts '>' in forwardReminder, a month in the future puts '<' in
     * backReminder, and the current month clears both. Three months back gives ">>>".
     */
    fun setUpForwardBackReminders(yearMonth: YearMonth){
        val monthsModifier = YearMonth.now()
        val currentMonthIndex = monthsModifier.year * 12 + monthsModifier.monthValue
        val reminderMonthIndex = yearMonth.year * 12 + yearMonth.monthValue

        var reminderString = ""
        if(currentMonthIndex > reminderMonthIndex){
            backReminder.text=""
            for(i in 0 until currentMonthIndex - reminderMonthIndex){
                reminderString+=">"
            }
            forwardReminder.text=reminderString
        }else if (currentMonthIndex < reminderMonthIndex){
            forwardReminder.text=""
            for(i in 0 until reminderMonthIndex-currentMonthIndex){
                reminderString+="<"
            }
            backReminder.text=reminderString
        }else{
            forwardReminder.text=""
            backReminder.text=""
        }
    }



    /**
     * No zero padding is applied, so the seventh of the third month gives year/3/7. The result
     * must match the keys in conditionRecords.
     */
    fun stringRepresentationOfLocalDate (localDate: LocalDate): String {
        return  localDate.year.toString() + "/" + localDate.monthValue.toString() + "/" + localDate.dayOfMonth.toString()
    }


    /**
     * Returns early when the same date is chosen again while its month is the first visible one.
     * Inside the loaded range it rebinds the old date, including its copies in neighbouring-month
     * cells, and the new date, then scrolls if asked. Outside the range it rebuilds the range 10
     * months around the new month and scrolls to the date.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun newDateSelected(localDate: LocalDate, scrollToSelectedDate: Boolean) {
        if (this.selectedDate != null && this.selectedDate == localDate && YearMonth.of(calendarView.findFirstVisibleMonth()!!.year, calendarView.findFirstVisibleMonth()!!.month) == YearMonth.of(this.selectedDate!!.year, this.selectedDate!!.monthValue)) {
            return
        }
        val oldDate = this.selectedDate
        this.selectedDate = localDate
        this.selectedYearMonth = YearMonth.of(this.selectedDate!!.year, this.selectedDate!!.monthValue)

        // The comparison is strict, so a date in startMonth or endMonth itself takes the rebuild
        // path.
        if (startMonth < selectedYearMonth!!  && selectedYearMonth!! < endMonth) {
            if (oldDate != null)  {
                calendarView.notifyDateChanged(oldDate)
                calendarView.notifyDayChanged(CalendarDay(oldDate, DayOwner.PREVIOUS_MONTH))
                calendarView.notifyDayChanged(CalendarDay(oldDate, DayOwner.NEXT_MONTH))
            }
            calendarView.notifyDateChanged(this.selectedDate!!)
            if (scrollToSelectedDate) {
                val newMonth = YearMonth.of(this.selectedDate!!.year, this.selectedDate!!.monthValue)
                calendarView.scrollToMonth( newMonth)

                if (oldDate != null) {
                    calendarView.notifyDayChanged(CalendarDay(oldDate, DayOwner.PREVIOUS_MONTH))
                    calendarView.notifyDayChanged(CalendarDay(oldDate, DayOwner.NEXT_MONTH))
                }
            }
        } else {
            // Selected month lies outside the loaded range: rebuild the range around it
            daysOfWeekFromLocale()
            startMonth = selectedYearMonth!!.minusMonths(10)
            endMonth = selectedYearMonth!!.plusMonths (10)
            calendarView.updateMonthRange(startMonth, endMonth)
            calendarView.scrollToDate(this.selectedDate!!)
            calendarView.notifyCalendarChanged()
            setUpForwardBackReminders(selectedYearMonth!!)
        }
    }

    /**
     * Hides the cell whatever the request flags are. Both request setters call it when their value
     * changes.
     */
    fun updateBecomeCloseTiesAppearence() {
        becomeCloseTiesCell.visibility = View.GONE
    }

    /**
     * Weekday labels get the verdana font and the month title verdana_bold. Sizes come from the
     * settings maps keyed by the current font name, and a missing entry throws on !!.
     */
    fun updateFonts() {
        monthYearLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana_bold)
        sundayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
        mondayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
        tuesdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
        wednesdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
        thursdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
        fridayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
        saturdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
        sundayLabel.textSize =   SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFontSizeForAbbreviatedWeekDay[SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFont]!!
        mondayLabel.textSize =  SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFontSizeForAbbreviatedWeekDay[SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFont]!!
        tuesdayLabel.textSize =  SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFontSizeForAbbreviatedWeekDay[SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFont]!!
        wednesdayLabel.textSize =  SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFontSizeForAbbreviatedWeekDay[SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFont]!!
        thursdayLabel.textSize =  SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFontSizeForAbbreviatedWeekDay[SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFont]!!
        fridayLabel.textSize =  SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFontSizeForAbbreviatedWeekDay[SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFont]!!
        saturdayLabel.textSize =  SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFontSizeForAbbreviatedWeekDay[SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFont]!!
        monthYearLabel.textSize = SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFontSizeForBoldedMonth[SettingsSingleton.getInstance((activity as AppCompatActivity)).calendarSettingsFont]!!
    }


    /**
     * Returns areCloseTies: the dimmed overlay is hidden exactly when the accounts are close ties.
     */
    fun shouldHideNotCloseTiesOverlay(): Boolean {
        if (areCloseTies) {
            return true
        }
        return false
    }



    /**
     * Three states are possible. With no condition (below −0.1), both pairs hide and the
     * placeholder shows. Otherwise the first pair shows for close ties and the second pair for
     * others. The labels are then reset, and the sent date is appended when it is earlier than
     * today.
     */
    fun updateTodaysConditionVisibility() {
        if (todaysCondition < -0.1) {
            truthRatingViewWrapper.visibility = View.GONE
            todaysConditionHeaderView.visibility = View.GONE
            truthRatingViewWrapper2.visibility = View.GONE
            todaysConditionHeaderView2.visibility = View.GONE
            emptyPlaceholderCell.visibility = View.VISIBLE
        } else {
            emptyPlaceholderCell.visibility = View.GONE
            if (areCloseTies) {
                truthRatingViewWrapper.visibility = View.VISIBLE
                todaysConditionHeaderView.visibility = View.VISIBLE
                truthRatingViewWrapper2.visibility = View.GONE
                todaysConditionHeaderView2.visibility = View.GONE
            } else {
                truthRatingViewWrapper.visibility = View.GONE
                todaysConditionHeaderView.visibility = View.GONE
                truthRatingViewWrapper2.visibility = View.VISIBLE
                todaysConditionHeaderView2.visibility = View.VISIBLE
            }
        }
        todaysConditionHeaderViewLabel.text = "TODAY'S CONDITION"
        todaysConditionHeaderViewLabel2.text = "TODAY'S CONDITION"
        // The sent date is stored as "year=month=day"
        todaysConditionSentDate?.let {
            val currentDate = LocalDate.now()
            val savedDateComponents = it.split("=")
            // Strings without exactly three parts keep the plain label. toInt and LocalDate.of
            // throw on non-numeric or invalid parts.
            if (savedDateComponents.count() == 3) {
                val year = savedDateComponents[0].toInt()
                val month = savedDateComponents[1].toInt()
                val day = savedDateComponents[2].toInt()
                val savedDate = LocalDate.of(year, month, day)
                // A sent date before today makes the label "TODAY'S CONDITION - ON " followed by
                // the stored string exactly as saved.
                if (savedDate < currentDate) {
                    todaysConditionHeaderViewLabel.text = "TODAY'S CONDITION - ON $it"
                    todaysConditionHeaderViewLabel2.text = "TODAY'S CONDITION - ON $it"
                }
            }
        }
    }

    /**
     * Reads the cached truth entry. If its "s_u" value has "r" false or 0, it is marked read in
     * the database. When the receiver is also the user's account, both account nodes get a
     * transaction. Otherwise one inline transaction first checks that the stored text and image
     * count match what this screen shows.
     */
    fun markStatusUpdateAsReadIfNeeded() {
        val activity = this.activity as AppCompatActivity
        val truthsDictionary =
            RealTimeDatabaseSingleton.getInstance(activity).truthsDictionary
        val truthDict =
            truthsDictionary[truth_identifier] as Map<String, Any>? ?: return // gone once the conversation is left
        val statusUpdateDict = truthDict.get("s_u") as Map<String, Any>?

        val statusUpdateIsUnread = if (statusUpdateDict != null) {
            statusUpdateDict["r"] is Boolean && statusUpdateDict["r"] == false || statusUpdateDict["r"] is Long && statusUpdateDict["r"] == 0L
        } else {
            false
        }
        if (statusUpdateIsUnread == false) {
            return
        }

        // Database keys use "^" in place of "."
        if (isReceiverAlsoOneOfYourAccounts) {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).ref.child(other_account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("s_u").runTransaction(MessagingDetailFragmentMarkOtherAccountStatusUpdateAsReadTransaction())
            RealTimeDatabaseSingleton.getInstance(activity).ref.child(account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("s_u").runTransaction(MessagingDetailFragmentMarkStatusUpdateAsReadTransaction())
        } else {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).ref.child(account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("s_u")
                .runTransaction(object : Transaction.Handler {
                    // Firebase may call this more than once, first with locally cached data that
                    // can be null. Returning success unchanged then leaves the node as it is.
                    override fun doTransaction(currentData: MutableData): Transaction.Result {
                        if (currentData.value == null) {
                            return Transaction.success(currentData)
                        }

                        val map =
                            (currentData.value as Map<String, Any>).toMutableMap()
                        if (map.isNullOrEmpty() || map.get("r") == null) {
                            return Transaction.success(currentData)
                        }

                        // "r" may arrive as a Boolean or as a Long, so false and 0 are both
                        // treated as unread.
                        if (map.get("r") is Boolean && map.get("r") == false || map.get("r") is Long && map.get("r") == 0L) {
                            val statusText = map.get("t") as String
                            if (statusText == status_texts) {
                                val localPhotoUrls =
                                    if (map["us"] == null) emptyList<String>() else map["us"] as List<String>
                                if (localPhotoUrls.count() == status_urls.count()) {
                                    map.put("r", true)
                                    currentData.value = map
                                }
                            }
                        }

                        return Transaction.success(currentData)
                    }

                    // The commit result is not used, so a failed transaction leaves the update
                    // unread with no message.
                    override fun onComplete(
                        error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?
                    ) {

                    }
                })
        }
    }

    /**
     * Unread requires "r" false or 0 and an "e" later than the current time in seconds. "e" must
     * be present and numeric, or the cast throws. The marking then follows the same two-account
     * rule as the status update.
     */
    fun markTodayConditionAsReadIfNeeded() {
        val activity = this.activity as AppCompatActivity
        val truthsDictionary =
            RealTimeDatabaseSingleton.getInstance(activity).truthsDictionary
        val truthDict =
            truthsDictionary[truth_identifier] as Map<String, Any>? ?: return // gone once the conversation is left
        val todaysConditionDict = truthDict.get("c") as Map<String, Any>?
        // Unread and not yet expired ("e" is in epoch seconds)
        val todaysConditionIsUnread = if (todaysConditionDict == null) {
            false
        } else {
            (todaysConditionDict["r"] is Boolean && todaysConditionDict["r"] == false || todaysConditionDict["r"] is Long && todaysConditionDict["r"] == 0L) && ((todaysConditionDict["e"] as Number).toLong() > (System.currentTimeMillis() / 1000))
        }

        if (todaysConditionIsUnread == false) {
            return
        }

        if (isReceiverAlsoOneOfYourAccounts) {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).ref.child(account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("c").runTransaction(MessagingDetailFragmentMarkTodayConditionAsReadTransaction())

            RealTimeDatabaseSingleton.getInstance(activity).ref.child(other_account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("c").runTransaction(MessagingDetailFragmentMarkOtherAccountTodayConditionAsReadTransaction())
        } else {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).ref.child(account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("c")
                .runTransaction(object : Transaction.Handler {
                    override fun doTransaction(currentData: MutableData): Transaction.Result {
                        if (currentData.value == null) {
                            return Transaction.success(currentData)
                        }

                        val map =
                            (currentData.value as Map<String, Any>).toMutableMap()
                        if (map.isNullOrEmpty() || map.get("r") == null) {
                            return Transaction.success(currentData)
                        }

                        val conditionIsUnread = map.get("r") is Boolean && map.get("r") == false || map.get("r") is Long && map.get("r") == 0L
                        // Both values are compared rounded to two decimals
                        val todaysConditionStored = ((map.get("c") as Number).toDouble() * 100 + 0.5).toInt() / 100.0
                        val todaysConditionRounded = (todaysCondition * 100 + 0.5).toInt() / 100.0
                        if ((conditionIsUnread) && (todaysConditionStored == todaysConditionRounded)) {
                            map.put("r", true)
                            currentData.value = map
                        }

                        return Transaction.success(currentData)
                    }

                    override fun onComplete(
                        error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?
                    ) {

                    }
                })
        }
    }

    /**
     * Clears the activity title each time the fragment starts.
     */
    override fun onStart() {
        super.onStart()

        val activity = activity as MainActivity
        activity.titleView.text = ""
    }

    /**
     * Leaving the screen marks again, covering a condition or status update that arrived while it
     * was open.
     */
    override fun onStop() {
        super.onStop()

        markTodayConditionAsReadIfNeeded()
        markStatusUpdateAsReadIfNeeded()
    }

    /**
     * Removes the layout listener and unregisters from the owner for this layer. rootView is
     * force-unwrapped, so it must have been set.
     */
    override fun onDestroy() {
        super.onDestroy()

        rootView!!.viewTreeObserver.removeOnGlobalLayoutListener(
            globalLayoutListener
        )

        if (isSecondLayerMessageDetail == false) {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).messagingFragment
                    ?.messagingDetailFragment = null
        } else {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).secondLayerMessagingFragment
                    ?.messagingDetailFragment = null
        }
    }

    /**
     * When the storage permission asked for by the audio branch is granted while the viewer is
     * open, the viewer reloads the same list so the audio page binds again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val viewer = viewer
        if (requestCode == MessagingFragment.REQUEST_DOWNLOADS_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && viewer != null && downloadedPhotos.size > 0) {
            viewer.updateImages(downloadedPhotos);
        }
    }
    /**
     * Rebuilt on every open. The viewer, the overlay and the permission callback all read it.
     */
    var downloadedPhotos: MutableList<Attachment> = ArrayList()


    /**
     * Builds the list from file_urls or status_urls and opens the viewer at the chosen index. Sent
     * files are reversed, so with 5 files position 1 opens index 3.
     */
    fun openFullScreenAttachmentAtPosition(position:Int, isViewingAttachments: Boolean) {
        var actualPosition = position

        if (isViewingAttachments)
            actualPosition = (file_urls.size - 1) - position

        downloadedPhotos.clear()
        if (isViewingAttachments) {
            for ((index, str) in file_urls.withIndex()) {
                // A GIF gets an empty url and its address stored separately. The binder checks
                // isGif first, so these items skip the image and audio branches.
                if (str.contains(".gif", true)) {
                    val photoAttachment = Attachment("")
                    photoAttachment.setPhotoIndex(index)
                    photoAttachment.setGif(true)
                    photoAttachment.setGifUrlString(str)
                    downloadedPhotos.add(photoAttachment)
                    continue
                }
                val photoAttachment = Attachment(str)
                photoAttachment.setPhotoIndex(index)
                downloadedPhotos.add(photoAttachment)
            }
        } else {
            for ((index, str) in status_urls.withIndex()) {
                if (str.contains(".gif", true)) {
                    val photoAttachment = Attachment("")
                    photoAttachment.setPhotoIndex(index)
                    photoAttachment.setGif(true)
                    photoAttachment.setGifUrlString(str)
                    downloadedPhotos.add(photoAttachment)
                    continue
                }
                val photoAttachment = Attachment(str)
                photoAttachment.setPhotoIndex(index)
                downloadedPhotos.add(photoAttachment)
            }
        }
        // Called for each page. It clears the player and shows the spinner, then loads a GIF, an
        // image (jpeg, jpg or png), or an m4a sound. Any other url leaves the spinner showing.
        val builder = StfalconImageViewer.Builder(context, downloadedPhotos) { view, attachment ->
            if (view == null) {
                return@Builder
            }

            view.player = null
            view.spinner.visibility = View.VISIBLE

            /// Calculate soft button bar
            if (view.softButtonsHeight == -1) {
                // The fragment caches the measured height, so each page reuses one value.
                view.softButtonsHeight = getSoftButtonsBarHeight()
            }

            if (attachment.isGif()) {
                val urlGIFFile = attachment.getGifUrlString()!!
                Glide.with((activity as AppCompatActivity)).asGif()
                    .load(urlGIFFile)
                    .diskCacheStrategy(
                        DiskCacheStrategy.DATA
                    )
                    .into(view.imageView)
                view.spinner.visibility = View.GONE
            } else if (attachment.getUrl() != ""
                && (attachment.getUrl().contains(".jpeg", true)
                        || attachment.getUrl().contains(".jpg", true)
                        || attachment.getUrl().contains(".png", true))
            ) {
                // Sent files resolve their url within the truth's folder. Status images use the
                // one-argument form.
                val imageDownloadURL = if (isViewingAttachments)
                    SendMessageSingleton.getInstance(activity as AppCompatActivity)
                        .fullUrlGivenSubURL(attachment.getUrl(), truth_identifier)
                    else SendMessageSingleton.getInstance(activity as AppCompatActivity).fullUrlGivenSubURL(attachment.getUrl())

                val photoLocalTempPathString = SendMessageSingleton.getInstance(activity as AppCompatActivity).imageFileLocalPathGivenDownloadURL(imageDownloadURL, (activity as AppCompatActivity))
                val file = File(photoLocalTempPathString)

                // A copy already in local storage is loaded from disk, skipping the download.
                if (file.exists()) {
                    view.spinner.visibility = View.GONE
                    Glide.with((activity as AppCompatActivity))
                        .load(File(file.absolutePath))
                        .diskCacheStrategy(
                            DiskCacheStrategy.DATA
                        )
                        .into(
                            view.imageView
                        )
                } else {
                    Glide.with((activity as AppCompatActivity))
                        .load(imageDownloadURL)
                        .diskCacheStrategy(
                            DiskCacheStrategy.DATA
                        )
                        .listener(object : RequestListener<Drawable?> {
                            // Returning false lets Glide handle the failure as usual. The spinner
                            // stays visible.
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                                target: Target<Drawable?>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any,
                                target: Target<Drawable?>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                view.spinner.visibility = View.GONE
                                return false
                            }
                        })
                        .into(
                            view.imageView
                        )
                }
            } else if (attachment.getUrl() != ""
                && attachment.getUrl().contains(".m4a", true)
            ) {
                // Audio always resolves within the truth's folder, so this branch assumes a sent
                // file.
                val audioDownloadURL = SendMessageSingleton.getInstance(activity as AppCompatActivity)
                    .fullUrlGivenSubURL(attachment.getUrl(), truth_identifier)

                val soundLocalPathString = SendMessageSingleton.getInstance(activity as AppCompatActivity)
                    .soundFileLocalPathGivenDownloadURL(audioDownloadURL, (activity as AppCompatActivity))
                val file = File(soundLocalPathString)

                // A sound already on disk gets one prepared MediaPlayer per path, reused on later
                // binds.
                if (file.exists()) {
                    var player = audioPlayers[soundLocalPathString]
                    if (player == null) {
                        player = MediaPlayer()
                        try {
                            file.inputStream().use { input -> player.setDataSource(input.fd) }
                            player.prepare()
                            audioPlayers[soundLocalPathString] = player
                        } catch (e: IOException) {
                            player.release()
                            Log.e("attachment", "prepare() failed")
                        }
                    }
                    if (audioPlayers[soundLocalPathString] != null) {
                        view.imageView.setImageDrawable(
                            ContextCompat.getDrawable((activity as AppCompatActivity), R.drawable.audio_file_image))
                        view!!.spinner.visibility = View.GONE
                        attachment.setSoundLocalUrl(soundLocalPathString)
                        player = audioPlayers[soundLocalPathString]!!
                        view.player = player
                    }
                } else {
                    // Without write permission the binder asks for it and leaves the page empty.
                    // onRequestPermissionsResult reloads the viewer once it is granted.
                    if (ContextCompat.checkSelfPermission((activity as AppCompatActivity),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(activity as AppCompatActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            MessagingFragment.REQUEST_DOWNLOADS_PERMISSION
                        )

                        view.imageView.setImageDrawable(null)

                        return@Builder
                    }

                    // The download targets the same local path that the exists check uses. Its id
                    // is stored on the attachment.
                    val uri: Uri = Uri.parse(audioDownloadURL)

                    val request = DownloadManager.Request(uri)
                        .setTitle("Dummy File") // Title of the Download Notification
                        .setDescription("Downloading") // Description of the Download Notification

                        .setDestinationUri(Uri.fromFile(file)) // Uri of the destination file
                        .setAllowedOverMetered(true) // Set if download is allowed on Mobile network
                        .setAllowedOverRoaming(true)

                    val downloadManager =
                        (activity as AppCompatActivity).getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val downloadID = downloadManager.enqueue(request) // enqueue puts the download request in the queue
                    attachment.setSoundDownloadID(downloadID)

                    view.imageView.setImageDrawable(null)
                }
            }
        }
            .withDismissListener {
                // Dismissing releases the viewer reference and every audio player.
                viewer = null
                stopAllPlayers()
            }
            .withStartPosition(actualPosition)
            .withImageChangeListener { i ->
                overlayView?.let { it.update(downloadedPhotos[i], downloadedPhotos.size) }
            }

        builder.withHiddenStatusBar(false)
        // Must run before withOverlayView, because it creates overlayView.
        setupOverlayView(downloadedPhotos, actualPosition)
        builder.withOverlayView(overlayView)
        // 16.8 dp between images. At density 3 that is 50.4, which Math.round makes 50 px.
        builder.withImagesMargin(
            Math.round(
                dpToPx(
                    (activity as AppCompatActivity),
                    16.8f
                )
            )
        )
        viewer = builder.show()
    }



    /**
     * The height is the real display height minus the usable height. With 2340 real and 2214
     * usable it is 126 px. A difference of zero or less gives 0.
     */
    private fun getSoftButtonsBarHeight(): Int {
        if (softButtonsHeight != -1)
            return softButtonsHeight
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealMetrics is only available with API 17 and +
            val metrics = DisplayMetrics()
            (activity as AppCompatActivity).windowManager.defaultDisplay.getMetrics(metrics)
            val usableHeight = metrics.heightPixels
            (activity as AppCompatActivity).windowManager.defaultDisplay.getRealMetrics(metrics)
            val realHeight = metrics.heightPixels
            softButtonsHeight = if (realHeight > usableHeight) realHeight - usableHeight else 0
        } else {
            softButtonsHeight = 0
        }

        return softButtonsHeight
    }

    /**
     * Multiplies by density. For example, 16.8 dp at density 3 is 50.4 px, returned unrounded.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        val displayMetrics = context.resources.displayMetrics
        return dp * displayMetrics.density
    }

    /**
     * A member extension, usable only inside this fragment. It copies this file's bytes into the
     * target, closing both streams.
     */
    fun File.copyTo(file: File) {
        inputStream().use { input ->
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Creates a fresh overlay for the start attachment and the total count. Its share action opens
     * a sheet whose second option saves the image. For audio attachments, those with a local sound
     * url, that option is hidden.
     */
    private fun setupOverlayView(attachments: List<Attachment>, startPosition: Int) {
        overlayView = AttachmentOverlayView((activity as AppCompatActivity))
        overlayView!!.update(attachments[startPosition], downloadedPhotos.size)
        overlayView!!.onShareClick = {
            var bottomOptions = ModalBottomSheet3Options()
            bottomOptions.firstOptionTitle =
                "Copy"
            bottomOptions.secondOptionTitle =
                if (it.getSoundLocalUrl() != null)
                    "Save to Files"
                else
                    "Save to Photos"
            bottomOptions.thirdOptionTitle = "Share"
            if (it.getSoundLocalUrl() != null)
                bottomOptions.hideSecondOption = true

            bottomOptions.bottomSheetOnClickListener = (
                ShareOptionsClickListener(bottomOptions, this, it)
            )

            bottomOptions.show(
                (activity as AppCompatActivity).supportFragmentManager,
                "ModalBottomSheet")

        }
        // Closes the open viewer, if there is one.
        overlayView!!.onCloseClick = {
            viewer?.close()
        }
    }

    /**
     * Every player is stopped if playing, then released and removed. The next audio bind creates
     * new players.
     */
    fun stopAllPlayers() {
        for ((key, value) in audioPlayers) {
            if (value.isPlaying) {
                value.stop()
            }
            value.release()
        }
        audioPlayers.clear()
    }

    /**
     * A non-cancelable alert with one button labelled cancelBtnText, or OK when that is null. It
     * needs an AppCompatActivity host.
     */
    fun showErrorTitleMessage(titleString: String, messageString: String, cancelBtnText: String?){

        val builder = AlertDialog.Builder((activity as AppCompatActivity))
        //set title for alert dialog
        builder.setTitle(titleString)
        //set message for alert dialog
        builder.setMessage(messageString)

        /// Add Cancel button
        builder.setNegativeButton(
            cancelBtnText ?: "OK",
            DialogInterface.OnClickListener(::noOpDialogClick4))

        /// create dialog box
        val alertDialog = builder.create()
        //set cancelable to false so that it does not close if touched outside
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)

        /// set button colors
        alertDialog.show()
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor((activity as AppCompatActivity), R.color.tintColor))
    }

    private fun noOpDialogClick1(di: DialogInterface, i: Int) {
        /// Click needs no extra handling
    }

    private fun noOpDialogClick2(di: DialogInterface, i: Int) {
        /// Click needs no extra handling
    }

    private fun noOpDialogClick3(di: DialogInterface, i: Int) {
        /// Click needs no extra handling
    }

    private fun noOpDialogClick4(di: DialogInterface, i: Int) {
        /// Click needs no extra handling
    }

    private fun noOpDialogClick5(di: DialogInterface, i: Int) {
        /// Click needs no extra handling
    }
}
