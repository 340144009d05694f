/*
 * A date with its owner; equal only when both match.
 */
package com.evdato.calendar.model

import java.time.LocalDate

data class CalendarDay(val date: LocalDate, val owner: DayOwner) {
    val day: Int get() = date.dayOfMonth
}
