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

class MessagingDetailFragment : Fragment() {

    lateinit var account_identifier : String
    lateinit var other_account_identifier : String
    lateinit var truth_identifier : String

    lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener


    lateinit var notificationsSwitch : SwitchCompat
    lateinit var blockTextView : AppCompatTextView

    lateinit var gson: Gson

    lateinit var blockCell : ConstraintLayout


    lateinit var becomeCloseTiesButton : AppCompatButton
    lateinit var notCloseTiesLabel : AppCompatTextView


    lateinit var headerView : View
    lateinit var headerGridView: HeaderGridView
    lateinit var headerGridViewAdapter: MessageDetailListAdapter

    private lateinit var statusImagesGridViewAdapter: HorizontalGridViewAdaptor
    lateinit var statusImagesGridView: HorizontalGridView

    var overlayView: AttachmentOverlayView? = null
    var viewer: StfalconImageViewer<Attachment>? = null


    lateinit var statusUpdateHeaderView: ConstraintLayout
    lateinit var todaysConditionHeaderView: ConstraintLayout
    private lateinit var todaysConditionHeaderViewLabel: AppCompatTextView
    lateinit var statusUpdateFooterCell: ConstraintLayout
    lateinit var statusUpdateFooterCell2: ConstraintLayout
    lateinit var statusUpdateLabel: AppCompatTextView

    lateinit var statusUpdateTextsCell: ConstraintLayout
    lateinit var statusUpdateImagesCell: ConstraintLayout


    lateinit var todaysConditionHeaderView2: ConstraintLayout
    private lateinit var todaysConditionHeaderViewLabel2: AppCompatTextView
    lateinit var statusUpdateFooterCell3: ConstraintLayout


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

    lateinit var progressBar : View
    lateinit var progressBar2 : View

    lateinit var theOtherPersonNameTextView3 : AppCompatTextView
    lateinit var theOtherPersonAccountTextView3 : AppCompatTextView

    lateinit var conditionUnreadDotView : View
    lateinit var conditionUnreadDotView2 : View
    lateinit var unreadDotView : View

    lateinit var leavingConversationCell : ConstraintLayout

    var file_urls : List<String> = ArrayList()
    lateinit var truth_texts : String
    lateinit var truthJustifications : String
    var currentUserIsTruthCreator : Boolean = true
    var truthRating : Double = 0.5
    private var expirationTimeStamp : Double = 0.0
    var truthCreatedTime : Double = 0.0
    var isPlatonic : Boolean = true
    var isPlainChat : Boolean = true
    private var dpToPxDensity : Float = 0F
    var downloadedPhotos: List<Attachment> = ArrayList()
    val audioPlayers: MutableMap<String, MediaPlayer> = mutableMapOf()
    var softButtonsHeight: Int = -1;
    var areCloseTies = false
    private var currentUserRequestedToBecomeCloseTies = false
    private var theOtherUserRequestedToBecomeCloseTies = false
    var isSecondLayerMessageDetail = false
    private var isFragmentInitialized = false
    private var viewPager: ViewPager2? = null

    var isReceiverAlsoOneOfYourAccounts = false
    private var viewDidLoadCalledOnce = false
    private var selfSending = false
    private var seguingIntoDetail = false


    lateinit var calendarView: CalendarView
    private var calendarCell: ConstraintLayout? = null
    private var darkOverlayView1: View? = null
    private var darkOverlayView2: View? = null
    private var darkOverlayView3: View? = null
    private var calendarViewConstraintLayout: ConstraintLayout? = null
    private var forwardReminder: AppCompatTextView? = null
    private var backReminder: AppCompatTextView? = null
    private var emptyPlaceholderCell: ConstraintLayout? = null
    private var monthHeader: ConstraintLayout? = null
    private var monthYearLabel: AppCompatTextView? = null
    private var weekdayHeader: ConstraintLayout? = null
    private var sundayLabel: AppCompatTextView? = null
    private var mondayLabel: AppCompatTextView? = null
    private var tuesdayLabel: AppCompatTextView? = null
    private var wednesdayLabel: AppCompatTextView? = null
    private var thursdayLabel: AppCompatTextView? = null
    private var fridayLabel: AppCompatTextView? = null
    private var saturdayLabel: AppCompatTextView? = null


    private var maximumProgressConstraintConstant: Int = 0
    var hasUnreadTodaysCondition = false
    var hasUnreadStatusUpdate = false
    private var todaysConditionSentDate: String? = null


    var selectedDate: LocalDate = LocalDate.now()
    private val monthTitleFormatter = DateTimeFormatter.ofPattern("MMMM")
    var pagesOfViewPager: MutableList<PageOfViewPagerFragment> = ArrayList()
    lateinit var startMonth: YearMonth
    lateinit var endMonth: YearMonth
    var selectedYearMonth = YearMonth.now()
    var cellWidthAndHeightValue = 120
    lateinit var noop: String

    var status_urls: MutableList<String> = ArrayList()
    var status_texts : String = ""
    var todaysCondition : Double = -1.0


    fun file_urlsChanged() {

        val headerGridView = view!!.findViewById<HeaderGridView>(R.id.gridView)
        headerGridView.numberOfAttachments = file_urls.size

        headerGridViewAdapter = MessageDetailListAdapter(file_urls, truth_identifier, WeakReference(this))
        this.headerGridView.adapter = headerGridViewAdapter
    }

    fun status_urlsChanged() {
        statusImagesGridViewAdapter.notifyDataSetChanged()
    }

}
