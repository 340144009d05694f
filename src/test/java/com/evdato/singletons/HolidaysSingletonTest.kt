/*
 * Asks HolidaysSingleton to name holidays by year, 1-based month, day and weekday after choosing a
 * region, covering fixed, Easter-based, lunar and solar-term dates. A plain Application is
 * configured, so the singleton is built on it rather than on the app's own.
 */
package com.evdato.singletons

import android.app.Application
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HolidaysSingletonTest {
    private val holidays = HolidaysSingleton(RuntimeEnvironment.getApplication())

    @Test
    fun namesHolidaysOfTheRegion() {
        // Thanksgiving 2026 is the fourth Thursday, the 26th, and the Thursday before has no name.
        // NoHoliday names nothing, not even December 25.
        holidays.holidays = HolidaysSingleton.Holidays.USA
        assertEquals("Thanksgiving", holidays.holidayNameForDateWithYear(2026, 11, 26, Calendar.THURSDAY))
        assertNull(holidays.holidayNameForDateWithYear(2026, 11, 19, Calendar.THURSDAY))
        holidays.holidays = HolidaysSingleton.Holidays.NoHoliday
        assertNull(holidays.holidayNameForDateWithYear(2026, 12, 25, Calendar.FRIDAY))
    }

    @Test
    fun findsEasterAcrossTheMonthEnd() {
        holidays.holidays = HolidaysSingleton.Holidays.UK
        // Easter 2024 was March 31, so its Friday and Monday fall on either side of the month end.
        // March 31 2025 is an ordinary Monday.
        assertEquals("Easter Sunday", holidays.holidayNameForDateWithYear(2025, 4, 20, Calendar.SUNDAY))
        assertEquals("Easter Monday", holidays.holidayNameForDateWithYear(2024, 4, 1, Calendar.MONDAY))
        assertEquals("Easter Friday", holidays.holidayNameForDateWithYear(2024, 3, 29, Calendar.FRIDAY))
        assertNull(holidays.holidayNameForDateWithYear(2025, 3, 31, Calendar.MONDAY))
    }

    @Test
    fun placesLunarHolidaysInAYearWithALeapMonthAroundMidJune() {
        // 2020 has a leap fourth lunar month from May 23 to June 20
        holidays.holidays = HolidaysSingleton.Holidays.Chinese
        // Lunar new year 2020 fell on January 25. The Korean holiday checked next, on April 30, is
        // the eighth day of the ordinary fourth month, before the leap month begins.
        assertEquals("春节", holidays.holidayNameForDateWithYear(2020, 1, 25, Calendar.SATURDAY))
        holidays.holidays = HolidaysSingleton.Holidays.Korean
        assertEquals("석가탄신일", holidays.holidayNameForDateWithYear(2020, 4, 30, Calendar.THURSDAY))
    }

    @Test
    fun placesQingmingOnAChinaTimeDevice() {
        // The 2021 March equinox fell at 17:37 Beijing time
        val zone = TimeZone.getDefault()
        // The default zone is switched to China time and restored in finally, so the date is
        // worked out as a device there would, and other tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            holidays.holidays = HolidaysSingleton.Holidays.Chinese
            assertEquals("清明节", holidays.holidayNameForDateWithYear(2021, 4, 4, Calendar.SUNDAY))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
