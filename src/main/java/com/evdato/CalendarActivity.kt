/*
 * Shows a scrollable month calendar of daily condition records, with a rating bar and note field
 * for the selected date and a swipeable pager of tip texts. onCreate finds the views and builds
 * the tip pages. It then sets up the calendar from twenty months back to the current month and
 * installs a day binder that colours each cell from LoginSingleton's conditionRecords,
 * HolidaysSingleton and SettingsSingleton. Scrolling updates the month title and the arrow
 * reminders, and may extend the range backwards by ten months; newDateSelected moves the selection
 * and refreshes the affected cells. Tapping the note field or rating bar opens a Delete/Edit sheet
 * for an existing rating, or starts TruthActivity to enter one, and onResume redraws everything
 * from the singletons.
 */
package com.evdato

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.selredex.hwang.dailynotesplanner.singletons.SettingsSingleton
import com.evdato.calendar.CalendarView
import com.evdato.calendar.model.CalendarDay
import com.evdato.calendar.model.CalendarMonth
import com.evdato.calendar.model.DayOwner
import com.evdato.calendar.ui.DayBinder
import com.evdato.calendar.ui.MonthHeaderFooterBinder
import com.evdato.singletons.HolidaysSingleton
import com.evdato.singletons.LoginSingleton
import java.io.Serializable
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * selectedDate is the one selection shared by the day binder, the rating bar and both tap
 * handlers; startMonth and endMonth mirror the range last passed to calendarView, so any change to
 * them must be followed by updateMonthRange.
 */
class CalendarActivity:AppCompatActivity() {
    lateinit var calendarView: CalendarView
    /**
     * Defaults to today; every binding compares cells against it, and setCurrentTruthRating and
     * the tap handlers turn it into the record key.
     */
    var selectedDate: LocalDate = LocalDate.now()
    /**
     * Full month name only; the scroll listener appends the year itself.
     */
    private val monthTitleFormatter = DateTimeFormatter.ofPattern("MMMM")
    lateinit var nav_toolbar: Toolbar
    private lateinit var monthYearLabel:AppCompatTextView
    lateinit var titleView:AppCompatTextView
    /**
     * Lower bound of the calendar range; onCreate sets it twenty months before the current month,
     * and the scroll listener and newDateSelected reassign it, each time followed by
     * updateMonthRange.
     */
    lateinit var startMonth:YearMonth
    /**
     * Upper bound, assigned once in onCreate to the month the activity was created in.
     */
    lateinit var endMonth:YearMonth
    private lateinit var todaysConditionEditText: AppCompatEditText
    private lateinit var calendarViewConstraintLayout: ConstraintLayout
    /**
     * Backing list for ScreenSlidePagerAdapter; pages are added in onCreate before the adapter is
     * attached.
     */
    var pagesOfViewPager:MutableList<PageOfViewPagerFragment> = ArrayList()
    /**
     * Written by the scroll listener and by newDateSelected whenever the visible or selected month
     * changes.
     */
    var selectedYearMonth: YearMonth? = YearMonth.now()
    private lateinit var viewPager: ViewPager2
    private lateinit var forwardReminder:AppCompatTextView
    private lateinit var backReminder: AppCompatTextView
    private lateinit var monthHeader:ConstraintLayout
    private lateinit var weekdayHeader:ConstraintLayout
    private lateinit var sundayLabel:AppCompatTextView
    private lateinit var mondayLabel:AppCompatTextView
    private lateinit var tuesdayLabel:AppCompatTextView
    private lateinit var wednesdayLabel:AppCompatTextView
    private lateinit var thursdayLabel:AppCompatTextView
    private lateinit var fridayLabel:AppCompatTextView
    private lateinit var saturdayLabel:AppCompatTextView
    /**
     * Stops a second tap from opening another bottom sheet; both tap handlers set it to true just
     * before showing a sheet.
     */
    var isShowingBottomSheet = false

    /**
     * Order matters: the views, thumbImageView, progressBar and maximumProgressConstraintConstant
     * are all assigned here, and onResume, which runs after onCreate, reads them through
     * setCurrentTruthRating and updateFonts.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        nav_toolbar = findViewById(R.id.nav_toolbar)
        titleView = findViewById(R.id.nav_title)
        titleView.text = "Today"
        sundayLabel = findViewById(R.id.sundayLabel)
        mondayLabel = findViewById(R.id.mondayLabel)
        tuesdayLabel = findViewById(R.id.tuesdayLabel)
        wednesdayLabel = findViewById(R.id.wednesdayLabel)
        thursdayLabel = findViewById(R.id.thursdayLabel)
        fridayLabel = findViewById(R.id.fridayLabel)
        saturdayLabel = findViewById(R.id.saturdayLabel)
        todaysConditionEditText = findViewById(R.id.todaysConditionEditText)
        monthYearLabel = findViewById(R.id.monthYearLabel)
        calendarView = findViewById(R.id.calendarView)
        monthHeader = findViewById(R.id.monthHeader)
        calendarViewConstraintLayout = findViewById(R.id.calendarViewConstraintLayout)
        weekdayHeader = findViewById(R.id.weekdayHeader)
        // Only the first element is used, as the first day of each week row passed to setup.
        val weeks = daysOfWeekFromLocale()
        // Captured once, so the highlighting of today and of the current month reflects the moment
        // the activity was created.
        val month = YearMonth.now()
        val currentDate = LocalDate.now()

        viewPager = findViewById(R.id.pager)

        // Five tip pages, each a PageOfViewPagerFragment whose labelString is set before it
        // reaches the pager.
        val f1 = PageOfViewPagerFragment()
        f1.labelString = "You can feel whether or not you have peak productivity, measured by the quality of decisions you can make."
        pagesOfViewPager.add(f1)

        val f2 = PageOfViewPagerFragment()
        f2.labelString = "Sleep everyday for 8 hours in a quiet, very clean environment. Going to bed at 10pm no matter what can really help to achieve this. #MathewWalker"
        pagesOfViewPager.add(f2)

        val f3 = PageOfViewPagerFragment()
        f3.labelString = "Food has overwhelming influence on your health, mood, and performance and also at maintaining your peak productivity. Eat whole, organic, unprocessed, natural foods divided equally into fruits (strawberries, blueberries), whole grains (basmati brown rice, black rice), beans (black beans, kidney beans), and vegetables (baby arugula, Roma tomatoes, red onions, bell peppers). No oil (water sauté), no animal products, no sugars, no nuts and seeds or other fatty foods like avocado, coconut. About 2-2.3g of salt per day, 140 microgram of Iodine per day (4 sheets of Nori, also provides unique, beneficial fatty acids), and 2.4 microgram of Vitamin B12 per day (Nori or fortified nutritional yeast). #NealBarnard"
        pagesOfViewPager.add(f3)

        val f4 = PageOfViewPagerFragment()
        f4.labelString = "Do 16:8 time restrictive feeding by eating the biggest meal for breakfast and no dinner. #DavidSinclair"
        pagesOfViewPager.add(f4)

        val f5 = PageOfViewPagerFragment()
        f5.labelString = "Exercise everyday like jogging for 20 minutes nonstop or 3 miles, 2 minutes prank, 17 push ups and lunges. Do it outside to get direct sunlight on your skin for your body to produce vitamin D."
        pagesOfViewPager.add(f5)

        val pagerAdapter = ScreenSlidePagerAdapter(this)
        viewPager.adapter = pagerAdapter
        val layout: TabLayout = findViewById(R.id.tabDots)
        // The tab dots only mirror the pager position; making each tab view non-clickable leaves
        // swiping as the only way to change page.
        val tabLayoutMediator = TabLayoutMediator(layout, viewPager) { tab, position ->
            tab.view.isClickable = false
        }
        tabLayoutMediator.attach()

        forwardReminder = findViewById(R.id.forwardReminder)
        backReminder = findViewById(R.id.backReminder)


        // Initial range runs twenty months back through the current month, so no month after the
        // current one can be reached.
        startMonth = month.minusMonths(20)
        endMonth = month

        // Sets the region that holidayNameForDateWithYear uses when the day binder looks up
        // holidays.
        HolidaysSingleton.getInstance(this).setHolidaysRegion(this)
        calendarView.setup(startMonth, endMonth, weeks.first())
        calendarView.scrollToMonth(month)

        // Close icon; tapping it finishes the activity.
        nav_toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_close_24px_orange)

        nav_toolbar.setNavigationOnClickListener(View.OnClickListener{
            finish()
        })

        // Starts orange because the calendar opens on the current month; the scroll listener later
        // switches it between orange and aqua.
        monthYearLabel.setTextColor(resources.getColor(R.color.orangeColor))
        // Cells are recycled, so each bind sets the background, colours, note highlight, holiday
        // dot and label margin on every path; no state from a previously bound day survives.
        calendarView.dayBinder = object : DayBinder<DayViewContainer> {
            override fun create(view: View) = DayViewContainer(this@CalendarActivity, view)
            override fun bind(container: DayViewContainer, day: CalendarDay) {
                val date = day.date
                container.day = day
                container.dayLabel.text = date.dayOfMonth.toString()
                // Any font setting other than georgia falls back to verdana for the date labels.
                container.dayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, if (SettingsSingleton.getInstance(calendarView.context).calendarSettingsFont == "georgia") R.font.georgia else R.font.verdana)
                // Size comes from a map keyed by the font name; the !! makes a missing entry throw
                // instead of leaving the label at its old size.
                val dateLabelSettingsFontSize = SettingsSingleton.getInstance(calendarView.context)
                    .calendarSettingsFontSizeForCalendarDates[SettingsSingleton.getInstance(calendarView.context).calendarSettingsFont]!!.toFloat()
                container.dayLabel.textSize = dateLabelSettingsFontSize
                // Records are keyed by the unpadded year/month/day string, so the lookup uses the
                // same helper as setCurrentTruthRating and the tap handlers.
                val convertedDate = stringRepresentationOfLocalDate(date)
                // True for any record on that date, whether or not it holds a rating.
                val hasNote = LoginSingleton.getInstance(calendarView.context).conditionRecords[convertedDate] != null
                // Selection is compared by date alone, so a selected date that also appears as a
                // leading or trailing day of a neighbouring month gets the background there too.
                if (selectedDate == day.date) {
                    // If this is the selected date, show the selected background.
                    container.dayLayout.setBackgroundResource(R.drawable.day_selected_background)
                } else {
                    // If this is NOT the selected date, remove the background.
                    container.dayLayout.setBackgroundResource(0)
                }
                // The last argument converts java.time's Monday=1..Sunday=7 to
                // Sunday=1..Saturday=7: Sunday gives 7 % 7 + 1 = 1, Monday 1 % 7 + 1 = 2, Saturday
                // 6 % 7 + 1 = 7.
                val holidayString = HolidaysSingleton.getInstance(calendarView.context).holidayNameForDateWithYear(date.year, date.monthValue, date.dayOfMonth, date.dayOfWeek.value % 7 + 1)
                // Days of the shown month use full colours; the else branch repeats the same steps
                // with half-transparent variants for days owned by the previous or next month.
                if (day.owner == DayOwner.THIS_MONTH) {
                    // Today's colour overrides the Sunday colour; other Sundays are red and the
                    // remaining days aqua.
                    if (date == currentDate) {
                        container.dayLabel.setTextColorRes(R.color.orangeColor)
                    }
                    else{
                        if (date.dayOfWeek.equals(DayOfWeek.SUNDAY)) {
                            // Sunday
                            container.dayLabel.setTextColorRes(R.color.redColor)
                        }
                        else {
                            container.dayLabel.setTextColorRes(R.color.aquaColor)
                        }
                    }
                    // highlight backgrounds for dates
                    container.noteHighlightBackground.setBackgroundColor(
                        ContextCompat.getColor(
                            container.dayLabel.context, if(hasNote) {
                                R.color.noteColorCalendar
                            } else {
                                R.color.white
                            }
                        )
                    )

                    // showing the holiday dot
                    if (holidayString != null){
                        // The dot stays red for every holiday, independent of the weekday colour
                        // of the label.
                        container.holidayDot.visibility = View.VISIBLE
                        container.holidayDot.setTextColor(ContextCompat.getColor(calendarView.context, R.color.redColor))
                        // raise the date label to make room for the holiday dot
                        val params = container.dayLabel.layoutParams as ConstraintLayout.LayoutParams
                        // 6.5 dp in pixels, truncated: at density 3.0 this is 19.5, giving 19 px.
                        val desiredBottomMargin = (container.dayLabel.context.getResources().displayMetrics.density * 6.5).toInt()
                        // Checking first avoids a requestLayout on every rebind when the margin is
                        // already right.
                        if (params.bottomMargin != desiredBottomMargin) {
                            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, desiredBottomMargin)
                            container.dayLabel.requestLayout()
                        }
                    }
                    else {
                        container.holidayDot.visibility = View.GONE
                        val params = container.dayLabel.layoutParams as ConstraintLayout.LayoutParams
                        // Always 0 whatever the density, which returns the label to its resting
                        // position.
                        val desiredBottomMargin = (0f * container.dayLabel.context.getResources().displayMetrics.density).toInt()
                        if (params.bottomMargin != desiredBottomMargin) {
                            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, desiredBottomMargin)
                            container.dayLabel.requestLayout()
                        }
                    }
                }
                else {
                    // Same colour rules as above, but half-transparent so days from neighbouring
                    // months read as secondary.
                    if (date == currentDate) {
                        container.dayLabel.setTextColorRes(R.color.orangeColorHalfTransparent)
                    }
                    else{
                        if (date.dayOfWeek.equals(DayOfWeek.SUNDAY)) {
                            // Sunday
                            container.dayLabel.setTextColorRes(R.color.redColorHalfTransparent)
                        }
                        else {
                            container.dayLabel.setTextColorRes(R.color.aquaColorHalfTransparent)
                        }
                    }
                    // highlight backgrounds for dates
                    container.noteHighlightBackground.setBackgroundColor(
                        ContextCompat.getColor(
                            calendarView.context, if(hasNote) {
                                R.color.noteColorCalendarHalfTransparent
                            } else {
                                R.color.white
                            }
                        )
                    )

                    // showing the holiday dot
                    if (holidayString != null){
                        container.holidayDot.visibility = View.VISIBLE
                        container.holidayDot.setTextColor(ContextCompat.getColor(calendarView.context, R.color.redColorHalfTransparent))
                        // raise the date label to make room for the holiday dot
                        val params = container.dayLabel.layoutParams as ConstraintLayout.LayoutParams
                        val desiredBottomMargin = (container.dayLabel.context.getResources().displayMetrics.density * 6.5).toInt()
                        if (params.bottomMargin != desiredBottomMargin) {
                            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, desiredBottomMargin)
                            container.dayLabel.requestLayout()
                        }
                    }
                    else {
                        container.holidayDot.visibility = View.GONE
                        val params = container.dayLabel.layoutParams as ConstraintLayout.LayoutParams
                        val desiredBottomMargin = (0f * container.dayLabel.context.getResources().displayMetrics.density).toInt()
                        if (params.bottomMargin != desiredBottomMargin) {
                            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, desiredBottomMargin)
                            container.dayLabel.requestLayout()
                        }
                    }
                }
            }
        }
        // bind leaves the header untouched; the month title is written by monthScrollListener
        // instead.
        calendarView.monthHeaderBinder = object :
            MonthHeaderFooterBinder<MonthViewContainer> {
            override fun create(view: View) = MonthViewContainer(this@CalendarActivity, view)
            override fun bind(container: MonthViewContainer, month: CalendarMonth) {
            }
        }
        // Runs when the visible month changes; it writes the title as the month name followed by
        // the year and keeps the range and the arrow reminders in step.
        calendarView.monthScrollListener = { calendarMonth: CalendarMonth ->
            val titleString =
                "${monthTitleFormatter.format(calendarMonth.yearMonth)} ${calendarMonth.yearMonth.year}"
            monthYearLabel.text = titleString
            if (month == calendarMonth.yearMonth) {
                monthYearLabel.setTextColor(resources.getColor(R.color.orangeColor))
            } else {
                monthYearLabel.setTextColor(resources.getColor(R.color.aquaColor))
            }
            val currentMonth = YearMonth.of(calendarMonth.year, calendarMonth.month)
            val previousMonth = currentMonth.minusMonths(1)
            val previousPreviousMonth = currentMonth.minusMonths(2)
            val nextMonth = currentMonth.plusMonths(1)
            val nextNextMonth = currentMonth.plusMonths(2)

            selectedYearMonth = currentMonth
            if (startMonth == currentMonth || endMonth == previousMonth || endMonth == previousPreviousMonth){
                startMonth = startMonth.minusMonths(10)
                calendarView.updateMonthRange(startMonth, endMonth)
            }

            setUpForwardBackReminders(currentMonth)
        }

        // The screen width in pixels sets the rating bar's maximum travel below.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        thumbImageView = findViewById<AppCompatImageView>(R.id.thumbImageView)
        val progressBarCardViewBackground = findViewById<CardView>(R.id.progressBarCardViewBackground)
        progressBar = findViewById<View>(R.id.progressBarHighlight)
        val truthRatingViewWrapper= findViewById<ConstraintLayout>(R.id.truthRatingViewWrapper)
        val screenWidth = displayMetrics.widthPixels
        // Bar travel is the screen width minus 33.5 dp on each side: at 1080 px and density 3.0,
        // 33.5 × 3 = 100.5 rounds to 101, so 1080 − 202 = 878 px.
        maximumProgressConstraintConstant = displayMetrics.widthPixels - 2*((displayMetrics.density*33.5f).roundToInt())

        // Opens a Delete/Edit sheet if the selected date already has a rating, otherwise starts
        // TruthActivity to enter one.
        todaysConditionEditText.setOnClickListener{
            // Ignores taps while a sheet from either handler is showing.
            if (isShowingBottomSheet) {
                return@setOnClickListener
            }

            val todayConditionDateString = stringRepresentationOfLocalDate(selectedDate)

            var conditionInitialTextValue = ""
            var conditionValue: Number? = null
            // A record is either a bare Number, taken as the rating, or a map with the rating
            // under r and the note text under t; either key may be absent.
            if (LoginSingleton.getInstance(this).conditionRecords[todayConditionDateString] != null) {
                val conditionRecord = LoginSingleton.getInstance(this).conditionRecords[todayConditionDateString]!!
                if(conditionRecord is Number){
                    conditionValue = conditionRecord.toDouble()
                }
                else {
                    val conditionDictionary = conditionRecord as Map<String, Any?>
                    conditionValue = conditionDictionary["r"] as Number?
                    val conditionText:String? = conditionDictionary["t"] as String?
                    if (conditionText != null) {
                        conditionInitialTextValue = conditionText
                    }
                }
            }

            // A map with text but no r counts as not set, so it goes to TruthActivity with its
            // text prefilled.
            val didPreviouslySetCondition = conditionValue != null
            if (didPreviouslySetCondition) {
                isShowingBottomSheet = true
                val modalBottomSheet = ModalBottomSheet3Options()

                modalBottomSheet.firstOptionTitle = "Delete"
                modalBottomSheet.thirdOptionTitle = "Edit"
                modalBottomSheet.hideSecondOption = true
                // The sheet's clicks go to CalendarConditionOptionsListener, which receives the
                // date key, the current rating and text, and the rating bar wrapper.
                modalBottomSheet.bottomSheetOnClickListener = CalendarConditionOptionsListener(modalBottomSheet, isShowingBottomSheet, truthRatingViewWrapper, todayConditionDateString, this, conditionValue, conditionInitialTextValue)
                modalBottomSheet.show(supportFragmentManager, "ModalBottomSheet")
                return@setOnClickListener
            }
            val intent = Intent(this, TruthActivity::class.java)
            intent.putExtra("isToday", false)
            intent.putExtra("isUpdatingTodaysCondition", true)
            intent.putExtra("isSending", true)
            intent.putExtra("todayConditionDateString", todayConditionDateString)
            // 0.5 is the starting rating when none is recorded; the cast selects the putExtra
            // overload for Serializable, since putExtra has none for Number.
            intent.putExtra("conditionInitialValue", (conditionValue ?: 0.5) as Serializable)
            intent.putExtra("conditionInitialTextValue", conditionInitialTextValue)
            intent.putExtra("didPreviouslySetCondition", didPreviouslySetCondition)

            startActivity(intent)
        }
        // Same flow as the note field's handler, except that the sheet's clicks go to
        // CalendarRatingBarConditionOptionsListener.
        truthRatingViewWrapper.setOnClickListener{
            if (isShowingBottomSheet) {
                return@setOnClickListener
            }
            val todayConditionDateString = stringRepresentationOfLocalDate(selectedDate)

            var conditionInitialTextValue = ""
            var conditionValue: Number? = null
            if (LoginSingleton.getInstance(this).conditionRecords[todayConditionDateString] != null) {
                val conditionRecord = LoginSingleton.getInstance(this).conditionRecords[todayConditionDateString]!!
                if(conditionRecord is Number){
                    conditionValue = conditionRecord.toDouble()
                }
                else {
                    val conditionDictionary = conditionRecord as Map<String, Any?>
                    conditionValue = conditionDictionary["r"] as Number?
                    val conditionText:String? = conditionDictionary["t"] as String?
                    if (conditionText != null) {
                        conditionInitialTextValue = conditionText
                    }
                }
            }

            val didPreviouslySetCondition = conditionValue != null
            if (didPreviouslySetCondition) {
                isShowingBottomSheet = true
                val modalBottomSheet = ModalBottomSheet3Options()

                modalBottomSheet.firstOptionTitle = "Delete"
                modalBottomSheet.thirdOptionTitle = "Edit"
                modalBottomSheet.hideSecondOption = true
                modalBottomSheet.bottomSheetOnClickListener = CalendarRatingBarConditionOptionsListener(modalBottomSheet, isShowingBottomSheet, truthRatingViewWrapper, todayConditionDateString, this, conditionValue, conditionInitialTextValue)
                modalBottomSheet.show(supportFragmentManager, "ModalBottomSheet")
                return@setOnClickListener
            }
            val intent = Intent(this, TruthActivity::class.java)
            intent.putExtra("isToday", false)
            intent.putExtra("isUpdatingTodaysCondition", true)
            intent.putExtra("isSending", true)
            intent.putExtra("todayConditionDateString", todayConditionDateString)
            intent.putExtra("conditionInitialValue", (conditionValue ?: 0.5) as Serializable)
            intent.putExtra("conditionInitialTextValue", conditionInitialTextValue)
            intent.putExtra("didPreviouslySetCondition", didPreviouslySetCondition)

            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the rating bar, note text and fonts and rebinds every day, so changes made
        // while another screen was in front show on return.
        setCurrentTruthRating()
        updateFonts()

        calendarView.notifyCalendarChanged()
    }

    /**
     * Assigned in onCreate together with maximumProgressConstraintConstant; setCurrentTruthRating
     * depends on all three being set.
     */
    lateinit var thumbImageView:AppCompatImageView
    lateinit var progressBar: View
    var maximumProgressConstraintConstant = 0
    /**
     * Fills the note field and positions the rating bar for selectedDate; -1.0 stands for no
     * rating, which hides both the bar and the thumb.
     */
    fun setCurrentTruthRating(){
        val todayConditionDateString = stringRepresentationOfLocalDate(selectedDate)
        var conditionInitialTextValue = ""
        var conditionInitialValue: Double = -1.0
        var conditionValue: Number? = null
        if (LoginSingleton.getInstance(this).conditionRecords[todayConditionDateString] != null) {
            val conditionRecord = LoginSingleton.getInstance(this).conditionRecords[todayConditionDateString]!!
            if(conditionRecord is Number){
                conditionValue = conditionRecord
                // A bare Number is used as it is, without rounding.
                conditionInitialValue = conditionValue.toDouble()
            }
            else {
                val conditionDictionary = conditionRecord as Map<String, Any?>
                conditionValue = conditionDictionary["r"] as Number?
                val conditionText:String? = conditionDictionary["t"] as String?
                if (conditionValue != null) {
                    // Map ratings are rounded to two decimals: 0.456 × 100 + 0.5 = 46.1, truncated
                    // to 46, giving 0.46.
                    conditionInitialValue = (conditionValue.toFloat() * 100 + 0.5).toInt() / 100.0
                }
                if (conditionText != null) {
                    conditionInitialTextValue = conditionText
                }
            }
        }
        // Sets an empty string when there is no text, so text from a previously selected date does
        // not linger.
        todaysConditionEditText.setText(conditionInitialTextValue)
        // check to see if value has been previously set
        if (conditionInitialValue < 0.0) {
            thumbImageView.visibility = View.GONE
            progressBar.visibility = View.GONE
        } else {
            thumbImageView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            val p = progressBar.layoutParams as ConstraintLayout.LayoutParams
            // The right margin shrinks as the rating grows: with 878 px of travel and a rating of
            // 0.46, 878 − 403.88 = 474.12 rounds to 474 px; a rating of 1.0 gives 0 and 0.0 gives
            // the full 878.
            p.setMargins(0, 0, (maximumProgressConstraintConstant -(maximumProgressConstraintConstant*conditionInitialValue)).roundToInt(), 0)
            progressBar.requestLayout()

            // The thumb gets the same right margin, so it sits at the end of the bar.
            val ip = thumbImageView.layoutParams as ConstraintLayout.LayoutParams
            ip.setMargins(0,0,(maximumProgressConstraintConstant-(maximumProgressConstraintConstant*conditionInitialValue)).roundToInt(),0)
            thumbImageView.requestLayout()
        }
    }

    /**
     * Shows one > for each month the shown month lies before today's month, or one < for each
     * month it lies after, clearing the other label; equal months clear both.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun setUpForwardBackReminders(yearMonth:YearMonth){
        val today = YearMonth.now()
        // Counting months as year × 12 + month makes differences across a year boundary work: with
        // today in February and the previous December shown, the counts differ by 2 and the label
        // reads >>.
        val todaysCount = today.year * 12 + today.monthValue
        val currentMonthCount = yearMonth.year*12 + yearMonth.monthValue
        if (todaysCount > currentMonthCount){
            backReminder.text = ""
            var forwardReminderString = ""
            for (i in 0 until todaysCount-currentMonthCount) {
                forwardReminderString += ">"
            }
            forwardReminder.text = forwardReminderString
        }
        else if (todaysCount < currentMonthCount){
            forwardReminder.text = ""
            var backReminderString = ""
            for (i in 0 until currentMonthCount-todaysCount) {
                backReminderString += "<"
            }
            backReminder.text = backReminderString
        }
        else{
            forwardReminder.text = ""
            backReminder.text = ""
        }
    }

    /**
     * Moves the selection to localDate and redraws the cells showing the old and new date,
     * scrolling to its month when asked; if the month lies outside the range, the range is rebuilt
     * first.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun newDateSelected(localDate: LocalDate, scrollToSelectedDate: Boolean){
        // nothing to do if the date is unchanged and its month is already the visible one
        if (selectedDate == localDate && YearMonth.of(calendarView.findFirstVisibleMonth()!!.year, calendarView.findFirstVisibleMonth()!!.month) == YearMonth.of(selectedDate.year, selectedDate.monthValue)) {
            return
        }
        val oldDate = selectedDate
        selectedDate = localDate
        val currentMonth = YearMonth.of(selectedDate.year, selectedDate.monthValue)
        selectedYearMonth = currentMonth

        // The lower bound is strict: a date in startMonth itself takes the else branch and extends
        // the range.
        if (startMonth < currentMonth && currentMonth <= endMonth) {
            // The old date is redrawn in its own month and, through the PREVIOUS_MONTH and
            // NEXT_MONTH owners, wherever it appears as a leading or trailing day of a
            // neighbouring month, so no stale selection background remains.
            calendarView.notifyDateChanged(oldDate)
            calendarView.notifyDayChanged(CalendarDay(oldDate, DayOwner.PREVIOUS_MONTH))
            calendarView.notifyDayChanged(CalendarDay(oldDate, DayOwner.NEXT_MONTH))
            calendarView.notifyDateChanged(selectedDate)
            if (scrollToSelectedDate){
                calendarView.scrollToMonth(YearMonth.of(selectedDate.year, selectedDate.monthValue))
                calendarView.notifyDayChanged(CalendarDay(oldDate, DayOwner.PREVIOUS_MONTH))
                calendarView.notifyDayChanged(CalendarDay(oldDate, DayOwner.NEXT_MONTH))
            }
        }
        else{
            val weeks = daysOfWeekFromLocale()
            // The range restarts ten months before the selected month and still ends at endMonth;
            // the whole calendar is rebound afterwards because the range changed.
            startMonth = currentMonth.minusMonths(10)
            calendarView.updateMonthRange(startMonth, endMonth )
            calendarView.scrollToDate(selectedDate)
            calendarView.notifyCalendarChanged()
            // Called directly because the new range is set here rather than by a scroll.
            setUpForwardBackReminders(currentMonth)
        }
    }
    /**
     * Builds the record key with no zero padding, so day 5 of month 3 becomes year/3/5; every
     * record lookup in this class uses this exact form.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun stringRepresentationOfLocalDate(localDate: LocalDate): String {
        return "${localDate.year}/${localDate.monthValue}/${localDate.dayOfMonth}"
    }

    /**
     * Tries the store app through the market scheme and, if no activity can handle it, opens the
     * same listing on the web.
     */
    fun dailyNotesBtnPressed(view: View) {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.dailynotesplanner")
                )
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.dailynotesplanner")
                )
            )
        }
    }

    /**
     * Hands out the fragment instances already in pagesOfViewPager, so the page count and order
     * follow that list.
     */
    private inner class ScreenSlidePagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        override fun getItemCount(): Int = pagesOfViewPager.size

        override fun createFragment(position: Int): Fragment = pagesOfViewPager[position]
    }
    /**
     * Applies the font setting to the month title, in its bold variant, and to the seven weekday
     * labels, then sets their sizes; helvetica_neue leaves the typefaces as they are, and any
     * other value falls back to verdana.
     */
    fun updateFonts(){
        // apply the calendar font
        if (SettingsSingleton.getInstance(this).calendarSettingsFont == "georgia"){

            monthYearLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.georgia_bold)

            sundayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.georgia)
            mondayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.georgia)
            tuesdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.georgia)
            wednesdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.georgia)
            thursdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.georgia)
            fridayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.georgia)
            saturdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.georgia)
        }
        else if (SettingsSingleton.getInstance(this).calendarSettingsFont == "helvetica_neue"){

        }
        else{
            // for verdana
            monthYearLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana_bold)

            sundayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
            mondayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
            tuesdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
            wednesdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
            thursdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
            fridayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
            saturdayLabel.typeface = ResourcesCompat.getFont(monthYearLabel.context, R.font.verdana)
        }

        // set weekday text size
        val weekDayFontSizeSize = SettingsSingleton.getInstance(this).calendarSettingsFontSizeForAbbreviatedWeekDay[SettingsSingleton.getInstance(this).calendarSettingsFont]!!.toFloat()
        sundayLabel.textSize = weekDayFontSizeSize
        mondayLabel.textSize = weekDayFontSizeSize
        tuesdayLabel.textSize = weekDayFontSizeSize
        wednesdayLabel.textSize = weekDayFontSizeSize
        thursdayLabel.textSize = weekDayFontSizeSize
        fridayLabel.textSize = weekDayFontSizeSize
        saturdayLabel.textSize = weekDayFontSizeSize

        // set month label text size
        val monthLabelTextSize = SettingsSingleton.getInstance(this).calendarSettingsFontSizeForBoldedMonth[SettingsSingleton.getInstance(this).calendarSettingsFont]!!.toFloat()

        monthYearLabel.textSize = monthLabelTextSize
    }
}
