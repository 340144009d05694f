/*
 * Checks how CalendarMonth pads a month with neighbouring days to make whole weeks, depending on
 * which weekday starts the week. The dates helper flattens the weeks, keeps the days of one owner
 * and writes each as month/day for comparison.
 */
package com.evdato.calendar

import com.evdato.calendar.model.CalendarMonth
import com.evdato.calendar.model.DayOwner
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

class CalendarMonthTest {

    private fun dates(yearMonth: YearMonth, firstDayOfWeek: DayOfWeek, owner: DayOwner) =
        CalendarMonth(yearMonth, firstDayOfWeek).weekDays.flatten().filter { it.owner == owner }
            .map { "${it.date.monthValue}/${it.date.dayOfMonth}" }

    @Test
    fun monthShowsNeighbourDaysToFillWholeWeeks() {
        // January 2021 runs from Friday the 1st to Sunday the 31st
        val january = YearMonth.of(2021, 1)
        // With Sunday first, Friday the 1st needs the five days from Sunday to Thursday before it,
        // and Sunday the 31st needs Monday to Saturday after it. With Monday first, the 31st
        // closes its week, so nothing follows.
        assertEquals(listOf("12/27", "12/28", "12/29", "12/30", "12/31"), dates(january, DayOfWeek.SUNDAY, DayOwner.PREVIOUS_MONTH))
        assertEquals(listOf("2/1", "2/2", "2/3", "2/4", "2/5", "2/6"), dates(january, DayOfWeek.SUNDAY, DayOwner.NEXT_MONTH))
        assertEquals(31, dates(january, DayOfWeek.SUNDAY, DayOwner.THIS_MONTH).size)
        assertEquals(listOf("12/28", "12/29", "12/30", "12/31"), dates(january, DayOfWeek.MONDAY, DayOwner.PREVIOUS_MONTH))
        assertEquals(emptyList<String>(), dates(january, DayOfWeek.MONDAY, DayOwner.NEXT_MONTH))

        // February 2021 starts on the first day of a Monday-first week: four whole weeks, no neighbours
        val february = CalendarMonth(YearMonth.of(2021, 2), DayOfWeek.MONDAY)
        assertEquals(4, february.weekDays.size)
        assertEquals(LocalDate.of(2021, 2, 1), february.weekDays.first().first().date)
        assertEquals(LocalDate.of(2021, 2, 28), february.weekDays.last().last().date)
        assertEquals(listOf(DayOwner.THIS_MONTH), february.weekDays.flatten().map { it.owner }.distinct())
    }
}
