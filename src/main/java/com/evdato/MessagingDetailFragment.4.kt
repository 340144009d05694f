package com.evdato

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.dynamicanimation.animation.SpringForce
import androidx.fragment.app.Fragment
import androidx.leanback.widget.HorizontalGridView
import com.selredex.hwang.dailynotesplanner.singletons.SettingsSingleton
import com.evdato.calendar.CalendarView
import com.evdato.calendar.model.CalendarDay
import com.evdato.calendar.model.CalendarMonth
import com.evdato.calendar.model.DayOwner
import com.evdato.calendar.ui.DayBinder
import com.evdato.calendar.ui.MonthHeaderFooterBinder
import com.evdato.singletons.FragmentContainerSingleton
import com.evdato.singletons.HolidaysSingleton
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import java.lang.ref.WeakReference
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

class MessagingDetailFragment : Fragment() {
    lateinit var calendarView: CalendarView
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
    private val monthTitleFormatter: DateTimeFormatter
    private lateinit var forwardReminder: AppCompatTextView
    private lateinit var backReminder: AppCompatTextView
    lateinit var becomeCloseTiesCell: ConstraintLayout
    lateinit var becomeCloseTiesButton: AppCompatButton
    lateinit var statusUpdateHeaderView: ConstraintLayout
    lateinit var statusUpdateLabel: AppCompatTextView
    lateinit var unreadDotView: View
    lateinit var statusImagesGridView: HorizontalGridView
    lateinit var statusUpdateTextsCell: ConstraintLayout
    lateinit var statusUpdateImagesCell: ConstraintLayout
    lateinit var statusUpdateFooterCell: ConstraintLayout
    lateinit var statusUpdateFooterCell2: ConstraintLayout
    lateinit var statusUpdateFooterCell3: ConstraintLayout
    lateinit var truthInfoTextView: AppCompatTextView
    lateinit var theOtherPersonNameTextView: AppCompatTextView
    lateinit var theOtherPersonNameTextView2: AppCompatTextView
    lateinit var theOtherPersonNameTextView3: AppCompatTextView
    lateinit var blockCell: ConstraintLayout
    lateinit var blockTextView: AppCompatTextView
    lateinit var truthRatingViewWrapper: ConstraintLayout
    lateinit var truthRatingViewWrapper2: ConstraintLayout
    lateinit var todaysConditionHeaderView: ConstraintLayout
    lateinit var todaysConditionHeaderView2: ConstraintLayout
    private lateinit var todaysConditionHeaderViewLabel: AppCompatTextView
    private lateinit var todaysConditionHeaderViewLabel2: AppCompatTextView
    lateinit var thumbImageView: AppCompatImageView
    var maximumProgressConstraintConstant = 0
    private lateinit var darkOverlayView1: View
    private lateinit var darkOverlayView2: View
    private lateinit var darkOverlayView3: View
    lateinit var notCloseTiesLabel: AppCompatTextView
    private var areCloseTies = false
    private var rootView: View? = null
    private var isFragmentInitialized = false
    private var file_urls: MutableList<String> = ArrayList()
    private var isPlainChat = true
    private var status_texts: String? = null
    private var hasUnreadTodaysCondition = false
    private lateinit var status_urls: List<String>
    var dpToPxDensity = 0f
    private lateinit var emptyPlaceholderCell: ConstraintLayout
    private lateinit var calendarCell: ConstraintLayout
    private var viewDidLoadCalledOnce = false
    var isSecondLayerMessageDetail = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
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
        headerGridView = rootView!!.findViewById<HeaderGridView>(R.id.gridView)
        headerGridView.setNumColumns(3)
        // Initialize header view
        headerView = LayoutInflater.from(activity as AppCompatActivity)
            .inflate(R.layout.fragment_messaging_detail_header, null)
        truthInfoCell = headerView.findViewById<ConstraintLayout>(R.id.truthsInfoCell)
        truthInfoTextView = truthInfoCell.findViewById<AppCompatTextView>(R.id.truthInfoTextView)
        statusUpdateHeaderView =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateHeaderView)
        statusUpdateTextsCell =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateTextsCell)
        becomeCloseTiesCell =
            headerView.findViewById<ConstraintLayout>(R.id.becomeCloseTiesCell)
        becomeCloseTiesButton =
            headerView.findViewById<AppCompatButton>(R.id.becomeCloseTiesButton)
        updateBecomeCloseTiesAppearence()
        statusUpdateLabel =
            headerView.findViewById<AppCompatTextView>(R.id.statusUpdateLabel)
        unreadDotView = headerView.findViewById<View>(R.id.unreadDotView)
        conditionUnreadDotView = headerView.findViewById<View>(R.id.conditionsUnreadDotView)
        conditionUnreadDotView2 = headerView.findViewById<View>(R.id.conditionsUnreadDotView2)
        statusImagesGridView =
            headerView.findViewById<HorizontalGridView>(R.id.statusImagesGridView)
        statusUpdateFooterCell =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateFooterCell)
        theOtherPersonNameTextView =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonNameLabel)
        theOtherPersonAccountTextView =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonAccountLabel)
        todaysConditionHeaderViewLabel =
            headerView.findViewById<AppCompatTextView>(R.id.todaysConditionHeaderViewLabel)
        todaysConditionHeaderViewLabel2 =
            headerView.findViewById<AppCompatTextView>(R.id.todaysConditionHeaderViewLabel2)
        statusUpdateFooterCell2 =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateFooterCell2)
        theOtherPersonNameTextView2 =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonNameLabel2)
        theOtherPersonAccountTextView2 =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonAccountLabel2)
        statusUpdateFooterCell3 =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateFooterCell3)
        theOtherPersonNameTextView3 =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonNameLabel3)
        theOtherPersonAccountTextView3 =
            headerView.findViewById<AppCompatTextView>(R.id.otherPersonAccountLabel3)
        notificationsSwitch = headerView.findViewById(R.id.notificationSwitch)
        leavingConversationCell =
            headerView.findViewById<ConstraintLayout>(R.id.leaveConversationCell)
        blockCell = headerView.findViewById<ConstraintLayout>(R.id.blockCell)
        blockTextView = headerView.findViewById<AppCompatTextView>(R.id.blockTextView)
        statusUpdateImagesCell =
            headerView.findViewById<ConstraintLayout>(R.id.statusUpdateImagesCell)
        darkOverlayView1 = headerView.findViewById<View>(R.id.darkOverlayView1)
        darkOverlayView2 = headerView.findViewById<View>(R.id.darkOverlayView2)
        darkOverlayView3 = headerView.findViewById<View>(R.id.darkOverlayView3)
        notCloseTiesLabel = headerView.findViewById<AppCompatTextView>(R.id.notCloseTiesLabel)
        calendarCell = headerView.findViewById<ConstraintLayout>(R.id.calendarCell)
        emptyPlaceholderCell =
            headerView.findViewById<ConstraintLayout>(R.id.emptyPlaceHolderCell)
        setAreCloseTies(areCloseTies)
        sundayLabel = headerView.findViewById<AppCompatTextView>(R.id.sundayLabel)
        mondayLabel = headerView.findViewById<AppCompatTextView>(R.id.mondayLabel)
        tuesdayLabel = headerView.findViewById<AppCompatTextView>(R.id.tuesdayLabel)
        wednesdayLabel = headerView.findViewById<AppCompatTextView>(R.id.wednesdayLabel)
        thursdayLabel = headerView.findViewById<AppCompatTextView>(R.id.thursdayLabel)
        fridayLabel = headerView.findViewById<AppCompatTextView>(R.id.fridayLabel)
        saturdayLabel = headerView.findViewById<AppCompatTextView>(R.id.saturdayLabel)
        monthYearLabel = headerView.findViewById<AppCompatTextView>(R.id.monthYearLabel)
        calendarView = headerView.findViewById<CalendarView>(R.id.calendarView)
        monthHeader = headerView.findViewById<ConstraintLayout>(R.id.monthHeader)
        calendarViewConstraintLayout =
            headerView.findViewById<ConstraintLayout>(R.id.calendarViewConstraintLayout)
        weekdayHeader = headerView.findViewById<ConstraintLayout>(R.id.weekdayHeader)
        val daysOfWeek = daysOfWeekFromLocale()
        val currentMonth = YearMonth.now()
        val today = LocalDate.now()
        forwardReminder = headerView.findViewById<AppCompatTextView>(R.id.forwardReminder)
        backReminder = headerView.findViewById<AppCompatTextView>(R.id.backReminder)
        startMonth = currentMonth.minusMonths(10)
        endMonth = currentMonth.plusMonths(10)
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
                val date = day.date
                container.day = day
                val textView = container.dayLabel
                val dayLayout = container.dayLayout
                textView.text = date.dayOfMonth.toString()
                container.dayLabel.typeface = ResourcesCompat.getFont(
                    monthYearLabel.context, R.font.verdana
                )
                container.dayLabel.textSize =
                    SettingsSingleton.getInstance(calendarView.context).calendarSettingsFontSizeForCalendarDates.get(
                        SettingsSingleton.getInstance(
                            calendarView.context
                        ).calendarSettingsFont
                    )!!.toFloat()
                val stringForLocalDateIntegers = stringRepresentationOfLocalDate(date)
                var hasData = false
                val conditionRecord = LoginSingleton.getInstance(
                    calendarView.context
                )
                    .conditionRecords[stringForLocalDateIntegers]
                if (conditionRecord != null) {
                    hasData = true
                }
                dayLayout.setBackgroundResource(
                    if (selectedDate == day.date) R.drawable.day_selected_background else 0
                )
                val holidayName = HolidaysSingleton.getInstance(
                    calendarView.context
                ).holidayNameForDateWithYear(
                    date.year, date.monthValue, date.dayOfMonth,
                    date.dayOfWeek.value + 1
                )
                if (day.owner == DayOwner.THIS_MONTH) {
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

            override fun bind(container: MonthViewContainer, month: CalendarMonth) {
            }
        }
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
                endMonth = endMonth.plusMonths(10)
                calendarView.updateMonthRange(startMonth, endMonth)
            }
            if (startMonth == currentCenterMonth || startMonth == minusOneMonth || startMonth == minusTwoMonth) {
                startMonth = startMonth.minusMonths(10)
                calendarView.updateMonthRange(startMonth, endMonth)
            }
            setUpForwardBackReminders(currentCenterMonth)
        }

        setAreCloseTies(areCloseTies)
        val thumbInfoDisclosureImageView =
            headerView.findViewById<AppCompatImageView>(R.id.truthInfoInfoDisclosureIndicator)
        val notificationsLabel =
            headerView.findViewById<AppCompatTextView>(R.id.notificationsLabel)

        notificationsSwitch.isChecked =
            (RealTimeDatabaseSingleton.getInstance(
                activity as AppCompatActivity
            ).truthsDictionary[truth_identifier]!!
                    as Map<String, Any?>)["n_e"] as Boolean
        truthRatingViewWrapper =
            headerView.findViewById<ConstraintLayout>(R.id.truthRatingViewWrapper)
        todaysConditionHeaderView =
            headerView.findViewById<ConstraintLayout>(R.id.todaysConditionHeaderView)
        truthRatingViewWrapper2 =
            headerView.findViewById<ConstraintLayout>(R.id.truthRatingViewWrapper2)
        todaysConditionHeaderView2 =
            headerView.findViewById<ConstraintLayout>(R.id.todaysConditionHeaderView2)

        thumbImageView = truthRatingViewWrapper.findViewById<AppCompatImageView>(R.id.thumbImageView)
        progressBar = truthRatingViewWrapper.findViewById<View>(R.id.progressBarHighlight)

        thumbImageView2 =
            truthRatingViewWrapper2.findViewById<AppCompatImageView>(R.id.thumbImageView)
        progressBar2 = truthRatingViewWrapper2.findViewById<View>(R.id.progressBarHighlight)


        truthInfoTextView.text = truth_texts
        theOtherPersonAccountTextView.text =
            if (LoginSingleton.getInstance(activity as AppCompatActivity)
                    .isAppPreviewing
            ) "12022243121" else other_account_identifier
        theOtherPersonAccountTextView2.text =
            if (LoginSingleton.getInstance(activity as AppCompatActivity)
                    .isAppPreviewing
            ) "12022243121" else other_account_identifier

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
        updateTodaysConditionVisibility()

        if (hasUnreadTodaysCondition) {
            conditionUnreadDotView.visibility = View.VISIBLE
            conditionUnreadDotView2.visibility = View.VISIBLE
        } else {
            conditionUnreadDotView.visibility = View.GONE
            conditionUnreadDotView2.visibility = View.GONE
        }


        statusUpdateLabel.text = "\"$status_texts\""
        if (status_urls.size == 0) {
            statusUpdateImagesCell.visibility = View.GONE
        } else {
            statusUpdateImagesCell.visibility = View.VISIBLE
        }

        val displayMetrics = DisplayMetrics()
        (activity as AppCompatActivity).windowManager.defaultDisplay.getMetrics(
            displayMetrics
        )
        maximumProgressConstraintConstant = displayMetrics.widthPixels - (displayMetrics.density * 33.5f).roundToInt() * 2


        updateStatusUpdateUnreadDot()
        updateTodaysConditionActually()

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
            FragmentContainerSingleton.getInstance(context).performAnimationOfWeightBetweenFirstAndSecondHorizontalSegments(andAnimateConstraintsToTheRight, titleView!!, thumbImageView, truthRatingViewWrapper, 1f, maximumProgressConstraintConstant + 2, 0f, damping, stiffness)
            todaysConditionRemovalIsUnderWay = true
        }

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
            truthInfoCell.setOnClickListener { view12 ->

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

                val fragmentToAnimateHide = requireFragmentManager().findFragmentById(
                    R.id.detailContainer
                )
                val fragmentToAnimateShow = TruthInfoFragment.newInstance(
                    noop,
                    caters_to_customers_statement!!,
                    truth_texts!!, truth_id
                )

                val detailViewContainer = requireActivity().findViewById<View>(
                    R.id.detailContainer
                )
                detailViewContainer.isHidden = true

                val outAnimationLeftRightCollapseIsTrueReverseIsFalse = true
                val damping = 0.7f
                val stiffness = SpringForce.STIFFNESS_LOW
                FragmentContainerSingleton.getInstance(requireContext()).addAndReplaceMatchingSecondLayerFragmentSpringTopAnimated(requireActivity() as AppCompatActivity, titleView!!, requireFragmentManager(), detailViewContainer, fragmentToAnimateHide, fragmentToAnimateShow, view12, outAnimationLeftRightCollapseIsTrueReverseIsFalse,
                    { isReplaced ->
                        if (isReplaced) {
                            detailViewContainer.isHidden = false
                        }
                    }, "Truth Info", damping, stiffness)
            }
        }

        leavingConversationCell.setOnClickListener { view1 ->
            // Shows LeaveForGoodFragment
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

            val supportFragmentManager = (requireActivity() as AppCompatActivity).supportFragmentManager
            val fragmentToAnimateHide =
                supportFragmentManager.findFragmentById(R.id.detailContainer)
            val fragmentToAnimateShow: Fragment
            var leaveForGoodWording = ""
            leaveForGoodWording = if (other_account_identifier == noop) {
                "your Plain Chat and Remove Notebook Note"
            } else {
                "your Truth"
            }
            fragmentToAnimateShow = LeaveForGoodFragment.newInstance(
                truth_id,
                noop, leaveForGoodWording
            )
            val detailViewContainer = requireActivity().findViewById<View>(
                R.id.detailContainer
            )
            detailViewContainer.isHidden = true
            val outAnimationLeftRightCollapseIsTrueReverseIsFalse = true

            val context = requireContext()
            val damping = 0.7f
            val stiffness = SpringForce.STIFFNESS_LOW

            FragmentContainerSingleton.getInstance(context).addAndReplaceFragmentSpringTopAnimated(requireActivity() as AppCompatActivity, titleView!!, supportFragmentManager, R.id.detailContainer, fragmentToAnimateHide, fragmentToAnimateShow, view1, outAnimationLeftRightCollapseIsTrueReverseIsFalse,
                { isReplaced, isTopLayer, nameOnNextStack ->
                    if (isReplaced) {
                        detailViewContainer.isHidden = false
                        if (isTopLayer) {
                            RealTimeDatabaseSingleton.getInstance(context as AppCompatActivity)
                                .messagingFragment!!.currentFragmentPushedOnTopOfIt =
                                LeaveForGoodFragment.newInstance(
                                    truth_id,
                                    noop, leaveForGoodWording
                                )
                        } else {
                            (requireContext() as MainActivity).messagingStackPositionsToTypesToTopFragmentAndDetail!![(requireContext() as MainActivity).messageDetailPagerPosition][nameOnNextStack]!!.currentFragmentPushedOnTopOfIt =
                                LeaveForGoodFragment.newInstance(
                                    truth_id,
                                    noop, leaveForGoodWording
                                )
                        }
                    }
                }, "Leave for Good", damping, stiffness)
        }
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
            truthInfoCell.setOnClickListener { view13 ->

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

                val fragmentToAnimateHide = requireFragmentManager().findFragmentById(
                    R.id.detailContainer
                )
                val fragmentToAnimateShow = TruthInfoFragment.newInstance(
                    requireNotNull(
                        noop
                    ),
                    requireNotNull(
                        caters_to_customers_statement
                    ), truth_texts!!, truth_id
                )
                val detailViewContainer = requireActivity().findViewById<View>(
                    R.id.detailContainer
                )
                detailViewContainer.isHidden = true
                FragmentContainerSingleton.getInstance(requireContext()).addAndReplaceMatchingSecondLayerFragmentSpringTopAnimated(requireActivity() as AppCompatActivity, titleView!!, requireFragmentManager(), detailViewContainer, fragmentToAnimateHide, fragmentToAnimateShow, view13, false,
                    { isReplaced ->
                        if (isReplaced) {
                            detailViewContainer.isHidden = false
                        }
                    }, "Accountability and Honesty Pledge", 0.7f, SpringForce.STIFFNESS_LOW
                )
            }
        }
        leavingConversationCell.setOnClickListener { view14 ->
            // Shows LeaveForGoodFragment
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
            val fragmentToAnimateHide = requireFragmentManager().findFragmentById(
                R.id.detailContainer
            )
            val fragmentToAnimateShow: Fragment
            var leaveForGoodWording = ""
            leaveForGoodWording = if (other_account_identifier == noop) {
                "your Plain Chat and Remove Notebook Note"
            } else {
                "your Truth"
            }
            fragmentToAnimateShow = LeaveForGoodFragment.newInstance(
                truth_id, requireNotNull(
                    noop
                ), leaveForGoodWording
            )
            val detailViewContainer = requireActivity().findViewById<View>(
                R.id.detailContainer
            )
            detailViewContainer.isHidden = true
            FragmentContainerSingleton.getInstance(requireContext()).addAndReplaceFragmentSpringTopAnimated(
                requireActivity() as AppCompatActivity, titleView!!,
                requireFragmentManager(),
                R.id.detailContainer,
                fragmentToAnimateHide,
                fragmentToAnimateShow, view14, true,
                { isReplaced, isTopLayer, newStackName ->
                    if (isReplaced) {
                        detailViewContainer.isHidden = false
                        if (isTopLayer) {
                            RealTimeDatabaseSingleton.getInstance(context as AppCompatActivity).messagingFragment!!.currentFragmentPushedOnTopOfIt =
                                LeaveForGoodFragment.newInstance(
                                    truth_id,
                                    noop, leaveForGoodWording
                                )
                        } else {
                            (requireContext() as MainActivity).messagingStackPositionsToTypesToTopFragmentAndDetail!![(requireContext() as MainActivity).messageDetailPagerPosition][newStackName]!!.currentFragmentPushedOnTopOfIt =
                                LeaveForGoodFragment.newInstance(
                                    truth_id,
                                    noop, leaveForGoodWording
                                )
                        }
                    }
                },
                    "Leave for Good", 0.7f, SpringForce.STIFFNESS_LOW
                )
        }
        blockCell.setOnClickListener { v ->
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

            val fragmentToAnimateShow = FriendsBlockFragment.newInstance(true, other_account_identifier, other_account_identifier!!, truth_identifier!!, truth_id)
            requireFragmentManager().beginTransaction().replace(
                R.id.detailContainer, fragmentToAnimateShow
            ).setReorderingAllowed(true).commit()
        }
        var notificationsSwitchingIsUnderWay = false
        notificationsSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (notificationsSwitchingIsUnderWay) {
                return@setOnCheckedChangeListener
            }
            notificationsSwitchingIsUnderWay = true
            RealTimeDatabaseSingleton.getInstance(context as AppCompatActivity).editTruthDictionary(
                truth_identifier,
                "n_e", isChecked
            ) { succeeded ->
                if (succeeded) {
                    compoundButton.isEnabled = true
                    notificationsSwitchingIsUnderWay = false
                } else {
                    compoundButton.isEnabled = true
                    notificationsSwitchingIsUnderWay = false
                    Toast.makeText(
                        requireActivity(), "A network error occured",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        headerGridView.addHeaderView(headerView)
        headerGridViewAdapter = MessageDetailListAdapter(
            file_urls, truth_identifier,
            WeakReference<MessagingDetailFragment>(
                this
            )
        )
        headerGridView.adapter = headerGridViewAdapter
        updateStatusImagesCellHeight()
        statusImagesGridView.onItemClick { recyclerView, position, v ->
            openFullScreenAttachmentAtPosition(position, false)
        }
        var becomeCloseTiesIsUnderWay = false
        becomeCloseTiesButton.setOnClickListener { v ->
            if (becomeCloseTiesIsUnderWay) {
                return@setOnClickListener
            }

            val currentDateString: String = localDateStringForDate(nowDate())
            val truthIdentifier = truth_identifier
            becomeCloseTiesIsUnderWay = true

            RealTimeDatabaseSingleton.getInstance(requireActivity() as AppCompatActivity)
                .addBecomeCloseTies(truthIdentifier, currentDateString, true, true)

            becomeCloseTiesCell.visibility = View.GONE
            unreadDotView.visibility = View.GONE
            statusUpdateLabel.setTextColor(
                ResourcesCompat.getColor(resources, R.color.aquaColorHalfTransparent, null)
            )
            SettingsSingleton.getInstance(requireActivity()).becameTrueCloseTiesTrueThisSession = true
            areCloseTies = true
            notCloseTiesLabel.visibility = View.GONE
            darkOverlayView1.visibility = View.GONE
            darkOverlayView2.visibility = View.GONE
            darkOverlayView3.visibility = View.GONE
            setAreCloseTies(areCloseTies)
            becomeCloseTiesCell.setBackgroundResource(0)
            leavingConversationCell.setBackgroundResource(0)
            notificationsSwitch.visibility = View.GONE
        }
        headerGridView.setOnItemClickListener { parent, view15, position, id ->
            if (position > headerGridView.countOfFilesSent) { // if position > than last sent photo (or video)
                return@setOnItemClickListener
            }
            openFullScreenAttachmentAtPosition(position, false)
        }
        dpToPxDensity = context!!.resources.displayMetrics.density
        if (!isSecondLayerMessageDetail) {
            val messagingFragment = RealTimeDatabaseSingleton.getInstance(
                activity as AppCompatActivity
            )
                .messagingFragment
            messagingFragment?.setMessagingDetailFragment(this)
        } else {
            val secondLayerMessagingFragment = RealTimeDatabaseSingleton.getInstance(
                activity as AppCompatActivity
            )
                .secondLayerMessagingFragment
            secondLayerMessagingFragment?.setMessagingDetailFragment(this)
        }
        globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (activity == null) {
                    return
                }
                headerGridView.recyclerViewFrameHeight = headerGridView.height
                // Column width for 3 columns, widened by half a dp
                headerGridView.itemWidthHeight =
                    (headerGridView.width - (dpToPxDensity * 1f).roundToInt()) / 3 + (dpToPxDensity * 0.5f).roundToInt()
                val headerView = headerGridView.findViewWithTag<View>(0)
                headerView?.also { headerGridView.headerViewHeight = headerView.height }
            }
        }
        headerGridView.numberOfAttachments = file_urls.size
        rootView!!.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        viewDidLoadCalledOnce = true
        markTodayConditionAsReadIfNeeded()
        markStatusUpdateAsReadIfNeeded()
        return rootView!!
    }
}
