/*
 * Creates a day cell's container once, then binds each day to it.
 */
package com.evdato.calendar.ui

import android.view.View
import com.evdato.calendar.model.CalendarDay

interface DayBinder<T : ViewContainer> {
    fun create(view: View): T
    fun bind(container: T, day: CalendarDay)
}
