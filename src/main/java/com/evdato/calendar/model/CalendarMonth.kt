package com.evdato.calendar.model

import java.time.DayOfWeek
import java.time.YearMonth

class CalendarMonth(val yearMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
    val year: Int get() = yearMonth.year
    val month: Int get() = yearMonth.monthValue

    // Whole weeks: the month's days, led by the previous month's days back to firstDayOfWeek
    // and followed by the next month's days up to the end of the last week.
    val weekDays: List<List<CalendarDay>> = run {
        val firstDay = yearMonth.atDay(1)
        val lastDay = yearMonth.atEndOfMonth()
        val start = firstDay.minusDays(((firstDay.dayOfWeek.value - firstDayOfWeek.value + 7) % 7).toLong())
        val end = lastDay.plusDays(((firstDayOfWeek.value + 6 - lastDay.dayOfWeek.value) % 7).toLong())
        generateSequence(start) { it.plusDays(1) }.takeWhile { it <= end }.map {
            CalendarDay(it, when {
                it < firstDay -> DayOwner.PREVIOUS_MONTH
                it > lastDay -> DayOwner.NEXT_MONTH
                else -> DayOwner.THIS_MONTH
            })
        }.toList().chunked(7)
    }
}
