/*
 * Creates a month header's container once, then binds each shown month to it.
 */
package com.evdato.calendar.ui

import android.view.View
import com.evdato.calendar.model.CalendarMonth

interface MonthHeaderFooterBinder<T : ViewContainer> {
    fun create(view: View): T
    fun bind(container: T, month: CalendarMonth)
}
