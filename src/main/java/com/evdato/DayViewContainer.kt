package com.evdato

import android.view.View
import android.widget.TextView
import com.evdato.calendar.model.CalendarDay
import com.evdato.calendar.model.DayOwner
import com.evdato.calendar.ui.ViewContainer
import java.time.LocalDate

// A day cell of the calendar; tapping it selects its date in the host (scrolling to it if it lies in another month).
class DayViewContainer private constructor(view: View, onDateSelected: (LocalDate, Boolean) -> Unit) : ViewContainer(view) {
    constructor(activity: CalendarActivity, view: View) : this(view, activity::newDateSelected)
    constructor(fragment: MessagingDetailFragment, view: View) : this(view, fragment::newDateSelected)

    lateinit var day: CalendarDay
    val dayLabel = view.findViewById<TextView>(R.id.dayLabel)!!
    val dayLayout = view.findViewById<View>(R.id.dayLayout)!!
    val holidayDot = view.findViewById<TextView>(R.id.holidayDot)!!
    val noteHighlightBackground = view.findViewById<View>(R.id.noteHighlightBackground)!!

    init {
        view.setOnClickListener { onDateSelected(day.date, day.owner != DayOwner.THIS_MONTH) }
    }
}
