package com.evdato.singletons

import android.app.Application
import java.util.Calendar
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
        holidays.holidays = HolidaysSingleton.Holidays.USA
        assertEquals("Thanksgiving", holidays.holidayNameForDateWithYear(2026, 11, 26, Calendar.THURSDAY))
        assertNull(holidays.holidayNameForDateWithYear(2026, 11, 19, Calendar.THURSDAY))
        holidays.holidays = HolidaysSingleton.Holidays.NoHoliday
        assertNull(holidays.holidayNameForDateWithYear(2026, 12, 25, Calendar.FRIDAY))
    }

    @Test
    fun findsEasterAcrossTheMonthEnd() {
        holidays.holidays = HolidaysSingleton.Holidays.UK
        assertEquals("Easter Sunday", holidays.holidayNameForDateWithYear(2025, 4, 20, Calendar.SUNDAY))
        assertEquals("Easter Monday", holidays.holidayNameForDateWithYear(2024, 4, 1, Calendar.MONDAY))
        assertEquals("Easter Friday", holidays.holidayNameForDateWithYear(2024, 3, 29, Calendar.FRIDAY))
        assertNull(holidays.holidayNameForDateWithYear(2025, 3, 31, Calendar.MONDAY))
    }
}
