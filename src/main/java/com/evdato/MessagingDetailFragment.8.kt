package com.evdato

import android.os.Build
import android.view.View
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.selredex.hwang.dailynotesplanner.singletons.SettingsSingleton
import com.evdato.calendar.CalendarView
import com.evdato.calendar.model.CalendarDay
import com.evdato.calendar.model.DayOwner
import java.time.LocalDate
import java.time.YearMonth

class MessagingDetailFragment : Fragment() {
    private var areCloseTies: Boolean = false

    lateinit var calendarView: CalendarView
    private lateinit var monthYearLabel: AppCompatTextView
    private lateinit var sundayLabel: AppCompatTextView
    private lateinit var mondayLabel: AppCompatTextView
    private lateinit var tuesdayLabel: AppCompatTextView
    private lateinit var wednesdayLabel: AppCompatTextView
    private lateinit var thursdayLabel: AppCompatTextView
    private lateinit var fridayLabel: AppCompatTextView
    private lateinit var saturdayLabel: AppCompatTextView

    fun stringRepresentationOfLocalDate (localDate: LocalDate): String {
        return  localDate.year.toString() + "/" + localDate.monthValue.toString() + "/" + localDate.dayOfMonth.toString()
    }


    @RequiresApi(Build.VERSION_CODES.O)
    fun newDateSelected(localDate: LocalDate, scrollToSelectedDate: Boolean) {
        if (this.selectedDate != null && this.selectedDate == localDate && YearMonth.of(calendarView.findFirstVisibleMonth()!!.year, calendarView.findFirstVisibleMonth()!!.month) == YearMonth.of(this.selectedDate!!.year, this.selectedDate!!.monthValue)) {
            return
        }
        val oldDate = this.selectedDate
        this.selectedDate = localDate
        this.selectedYearMonth = YearMonth.of(this.selectedDate!!.year, this.selectedDate!!.monthValue)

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

    fun updateBecomeCloseTiesAppearence() {
        becomeCloseTiesCell.visibility = View.GONE
    }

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

    private var selectedDate: LocalDate? = null
    private var selectedYearMonth: YearMonth? = null

    fun shouldHideNotCloseTiesOverlay(): Boolean {
        if (areCloseTies) {
            return true
        }
        return false
    }
}
