/*
 * Names public holidays and a few clock-change days for a Gregorian date, using one of several
 * country rule sets. holidayNameForDateWithYear passes the date to the country method chosen by
 * holidays. Each country method matches fixed dates, nth-weekday rules worked out from day and
 * dayOfWeek, or movable dates read from per-year caches. Movable dates are Easter with its Friday
 * and Monday, lunar dates from ICU's ChineseCalendar, and a day fifteen days after the March
 * equinox. A helper computes them on first use and stores a {"month", "day"} map under the year
 * string; the caller checks only the first cache the helper fills, then also reads the sibling
 * caches. setHolidaysRegion must run before lookups, since holidays starts as NoHoliday and
 * lookups then return null.
 */
package com.evdato.singletons

import android.content.Context
import android.icu.util.ChineseCalendar
import android.telephony.TelephonyManager
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * The constructor takes a Context but never reads it; the region is set only by setHolidaysRegion
 * or by assigning holidays.
 */
class HolidaysSingleton internal constructor(context: Context) {
    /**
     * Selects which country method holidayNameForDateWithYear calls; NoHoliday makes it return
     * null.
     */
    enum class Holidays {
        NoHoliday, USA, UK, Australian, Korean, Chinese
    }

    /**
     * Each cache maps a year, as its decimal string, to a Map with Int entries "month" (1–12) and
     * "day". Values are typed Any, so readers cast them back. Casting a missing entry to Map
     * throws, which is why each lookup fills the cache before reading it.
     */
    var chineseAprilEightCache = mutableMapOf<String, Any>()
    var chineseNewYearCache = mutableMapOf<String, Any>()
    /**
     * The day-before, day-after and fifteen-days-after caches are filled only by
     * newYearLunarCalendarForYear, together with chineseNewYearCache. That is why readers test
     * only chineseNewYearCache before reading all four.
     */
    var chineseNewYearDayBeforeCache: MutableMap<String, Any> = mutableMapOf()
    var chineseNewYearDayAfterCache: MutableMap<String, Any> = mutableMapOf()
    var chineseNewYearFifteenDaysAfterCache: MutableMap<String, Any> = mutableMapOf()
    /**
     * Filled only by vernalEquinoxFifteenDaysAfterForYear, and only when an April date is looked
     * up in the China rules.
     */
    var chineseFifteenDaysAfterSpringEquinoxCache: MutableMap<String, Any> = mutableMapOf()
    var chineseMayFifthCache: MutableMap<String, Any> = mutableMapOf()
    /**
     * These three caches are filled together by augustFifteenthLunarDateForYear, so a null check
     * on chineseAugustFifteenthCache guards all three.
     */
    var chineseAugustFifteenthDayBeforeCache: MutableMap<String, Any> = mutableMapOf()
    var chineseAugustFifteenthCache: MutableMap<String, Any> = mutableMapOf()
    var chineseAugustFifteenthDayAfterCache: MutableMap<String, Any> = mutableMapOf()
    /**
     * The Friday, Sunday and Monday caches are filled together by easterMonthAndDayForYear;
     * callers test only easterDayCache before reading the other two.
     */
    var easterFridayCache: MutableMap<String, Any> = mutableMapOf()
    var easterDayCache: MutableMap<String, Any> = mutableMapOf()
    var easterMondayCache: MutableMap<String, Any> = mutableMapOf()

    /**
     * Reads the SIM's country code and falls back to the network's when the SIM gives null or an
     * empty string. Upper-casing makes the match case-insensitive. If there is no telephony
     * service or the code is unknown, the region becomes NoHoliday. Example: a SIM reporting "pr"
     * becomes "PR" and selects the USA rules.
     */
    fun setHolidaysRegion(context: Context) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        var cc: String? = telephonyManager?.simCountryIso?.uppercase(Locale.getDefault())
        if (cc == null || cc == "") {
            cc = telephonyManager?.networkCountryIso?.uppercase(Locale.getDefault())
        }
        // Several codes share one rule set: US, PR and VI map to USA, and GB and VG map to UK.
        holidays = when (cc) {
            "AU" -> Holidays.Australian
            "KR" -> Holidays.Korean
            "US", "PR", "VI" -> Holidays.USA
            "GB", "VG" -> Holidays.UK
            "CN" -> Holidays.Chinese
            else -> Holidays.NoHoliday
        }
    }

    /**
     * Stays NoHoliday until setHolidaysRegion or a direct assignment changes it, and every lookup
     * returns null while it does.
     */
    var holidays: Holidays = Holidays.NoHoliday

    /**
     * Expects month 1–12, the day of the month, and dayOfWeek as a java.util.Calendar constant
     * such as Calendar.MONDAY. Returns the holiday name or null. The country methods fill caches
     * as a side effect, so the first call for a year does more work than later ones.
     */
    fun holidayNameForDateWithYear(year: Int, month: Int, day: Int, dayOfWeek: Int): String? {
        return when {
            holidays === Holidays.USA -> {
                USAHolidayNameForDateWithYear(year, month, day, dayOfWeek)
            }
            holidays === Holidays.UK -> {
                UnitedKingdomHolidayNameForDateWithYear(year, month, day, dayOfWeek)
            }
            holidays === Holidays.Korean -> {
                KoreaHolidayNameForDateWithYear(year, month, day, dayOfWeek)
            }
            holidays === Holidays.Australian -> {
                AustraliaHolidayNameForDateWithYear(year, month, day, dayOfWeek)
            }
            holidays === Holidays.Chinese -> {
                ChinaHolidayNameForDateWithYear(year, month, day, dayOfWeek)
            }
            else -> {
                null
            }
        }
    }

    /**
     * Movable rules use only the day number. In a 31-day month, day + 7 > 31 means no later day
     * with that weekday exists, so the date is the month's last such weekday. day - 7 <= 0 means
     * it is the first. Any date not matched returns null.
     */
    fun UnitedKingdomHolidayNameForDateWithYear(year: Int, month: Int, day: Int, dayOfWeek: Int): String? {
        when (month) {
            1 -> {
                if (day == 1) {
                    return "New Year's Day"
                } else if (day == 2 && dayOfWeek == Calendar.MONDAY) {
                    return "New Year's Day"
                } else if (day == 3 && dayOfWeek == Calendar.MONDAY) {
                    return "New Year's Day"
                }
            }
            3,4 -> {
                // This last-Sunday-of-March test runs before the Easter tests, so an Easter Sunday
                // on that date gets the summer-time name.
                if (month == 3 && dayOfWeek == Calendar.SUNDAY && (day + 7) > 31) {
                    return "British Summer Time begins"
                }
                // One call fills all three Easter caches for this year. The Monday and Friday
                // reads below depend on it.
                if (easterDayCache[year.toString()] == null) {
                    easterMonthAndDayForYear(year)
                }
                // The weekday guard picks which cache to compare, so each comparison runs only on
                // a day that could match.
                if (dayOfWeek == Calendar.SUNDAY) {
                    if (month == (easterDayCache[year.toString()] as Map<String, Int>).get("month") && day == (easterDayCache[year.toString()] as Map<String, Int>).get("day")) {
                        return "Easter Sunday"
                    }
                } else if (dayOfWeek == Calendar.MONDAY) {
                    if (month == (easterMondayCache[year.toString()] as Map<String, Int>).get("month") && day == (easterMondayCache[year.toString()] as Map<String, Int>).get("day")) {
                        return "Easter Monday"
                    }
                } else if (dayOfWeek == Calendar.FRIDAY) {
                    if (month == (easterFridayCache[year.toString()] as Map<String, Int>).get("month") && day == (easterFridayCache[year.toString()] as Map<String, Int>).get("day")) {
                        return "Easter Friday"
                    }
                }
            }
            5 -> {
                // The first Monday of May falls on day 1–7 and the last on day 25–31, which day +
                // 7 > 31 selects because May has 31 days.
                if (dayOfWeek == Calendar.MONDAY && (day - 7) <= 0) {
                    return "Early May Bank Holiday"
                } else if (dayOfWeek == Calendar.MONDAY && (day + 7) > 31) {
                    return "Spring Bank Holiday"
                }
            }
            8 -> {
                // Last Monday of August: day 25–31, since August has 31 days.
                if (dayOfWeek == Calendar.MONDAY && (day + 7) > 31) {
                    return "Summer Bank Holiday"
                }
            }
            10 -> {
                // Last Sunday of October: day 25–31.
                if (dayOfWeek == Calendar.SUNDAY && (day + 7) > 31) {
                    return "British Summer Time ends"
                }
            }
            12 -> {
                if (day == 25) {
                    return "Christmas Day"
                } else if (day == 26) {
                    return "Boxing Day"
                } else if (day == 27) {
                    if (dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.TUESDAY) {
                        return "Christmas Day"
                    }
                } else if (day == 28) {
                    if (dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.TUESDAY) {
                        return "Boxing Day"
                    }
                }
            }
        }
        return null
    }

    /**
     * dayOfWeek is not used. Within each month, fixed dates are tested first, then lunar dates are
     * compared with their cached Gregorian equivalents. The New Year group is checked under
     * January and February, the fourth-month eighth day under April to June, and the eighth-month
     * fifteenth group under August to October.
     */
    fun KoreaHolidayNameForDateWithYear(year: Int, month: Int, day: Int, dayOfWeek: Int): String? {
        when (month) {
            1 -> {
                if (day == 1) {
                    return "새해"
                }
                // Filling chineseNewYearCache also fills the day-before and day-after caches read
                // below.
                if (chineseNewYearCache[year.toString()] == null) newYearLunarCalendarForYear(year)
                if (month == (chineseNewYearCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "설날 음력"
                }
                // The day before and the day after are checked in both January and February
                // because they can cross the month boundary. Example: a lunar New Year on 1
                // February puts the day before on 31 January.
                if (month == (chineseNewYearDayBeforeCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearDayBeforeCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "설날 연휴"
                }
                if (month == (chineseNewYearDayAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearDayAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "설날 연휴"
                }
            }
            2 -> {
                if (chineseNewYearCache[year.toString()] == null) newYearLunarCalendarForYear(year)
                if (month == (chineseNewYearCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "설날 음력"
                }
                if (month == (chineseNewYearDayBeforeCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearDayBeforeCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "설날 연휴"
                }
                if (month == (chineseNewYearDayAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearDayAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "설날 연휴"
                }
            }
            3 -> {
                if (day == 1) {
                    return "삼일절"
                }
            }
            4 -> {
                // aprilEightLunarDateForYear converts the eighth day of the fourth lunar month.
                // The same check repeats under May and June.
                if (chineseAprilEightCache[year.toString()] == null) aprilEightLunarDateForYear(year)
                if (month == (chineseAprilEightCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAprilEightCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "석가탄신일"
                }
            }
            5 -> {
                // The fixed 5 May name is returned before the lunar test, so it wins if both fall
                // on the same day.
                if (day == 5) {
                    return "어린이날"
                }
                if (chineseAprilEightCache[year.toString()] == null) aprilEightLunarDateForYear(year)
                if (month == (chineseAprilEightCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAprilEightCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "석가탄신일"
                }
            }
            6 -> {
                // Likewise the fixed 6 June name takes precedence over the lunar date.
                if (day == 6) {
                    return "현충일"
                }
                if (chineseAprilEightCache[year.toString()] == null) aprilEightLunarDateForYear(year)
                if (month == (chineseAprilEightCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAprilEightCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "석가탄신일"
                }
            }
            8 -> {
                if (day == 15) {
                    return "광복절"
                }
                // augustFifteenthLunarDateForYear fills this cache and its day-before and
                // day-after caches in one call.
                if (chineseAugustFifteenthCache[year.toString()] == null) augustFifteenthLunarDateForYear(year)
                if (month == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "추석"
                }
                if (month == (chineseAugustFifteenthDayBeforeCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthDayBeforeCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "추석 연휴"
                }
                if (month == (chineseAugustFifteenthDayAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthDayAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "추석 연후"
                }
            }
            9 -> {
                if (chineseAugustFifteenthCache[year.toString()] == null) augustFifteenthLunarDateForYear(year)
                if (month == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "추석"
                }
                if (month == (chineseAugustFifteenthDayBeforeCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthDayBeforeCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "추석 연휴"
                }
                if (month == (chineseAugustFifteenthDayAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthDayAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "추석 연후"
                }
            }
            10 -> {
                // The two fixed October dates are tested before the lunar group, so they win if a
                // lunar date coincides.
                if (day == 3) {
                    return "개천절"
                }
                if (day == 9) {
                    return "한글날"
                }
                if (chineseAugustFifteenthCache[year.toString()] == null) augustFifteenthLunarDateForYear(year)
                if (month == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "추석"
                }
                if (month == (chineseAugustFifteenthDayBeforeCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthDayBeforeCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "추석 연휴"
                }
                if (month == (chineseAugustFifteenthDayAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthDayAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "추석 연후"
                }
            }
            12 -> {
                if (day == 25) {
                    return "크리스마스"
                }
            }
        }
        return null
    }

    /**
     * dayOfWeek is not used. Besides the lunar New Year group, this method matches the fifth day
     * of the fifth lunar month, the eighth-month fifteenth day, and the date fifteen days after
     * the March equinox. Each comes from a cache filled on demand.
     */
    fun ChinaHolidayNameForDateWithYear(year: Int, month: Int, day: Int, dayOfWeek: Int): String? {
        when (month) {
            1 -> {
                // Unlike the Korean rules, the cache is filled before the day == 1 test, so even 1
                // January computes the year's lunar New Year dates.
                if (chineseNewYearCache[year.toString()] == null) newYearLunarCalendarForYear(year)
                if (day == 1) return "元旦"
                if (month == (chineseNewYearCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "春节"
                }
                if (month == (chineseNewYearDayBeforeCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearDayBeforeCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "除夕"
                }
                if (month == (chineseNewYearDayAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearDayAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "正月初二"
                }
                // The fifteenth lunar day can reach February or March, which is why the whole
                // group is repeated under March.
                if (month == (chineseNewYearFifteenDaysAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearFifteenDaysAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "元宵节"
                }
            }
            2 -> {
                if (chineseNewYearCache[year.toString()] == null) newYearLunarCalendarForYear(year)
                if (month == (chineseNewYearCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "春节"
                }
                if (month == (chineseNewYearDayBeforeCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearDayBeforeCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "除夕"
                }
                if (month == (chineseNewYearDayAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearDayAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "正月初二"
                }
                if (month == (chineseNewYearFifteenDaysAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearFifteenDaysAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "元宵节"
                }
            }
            3 -> {
                if (chineseNewYearCache[year.toString()] == null) newYearLunarCalendarForYear(year)
                if (month == (chineseNewYearCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "春节"
                }
                if (month == (chineseNewYearDayBeforeCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearDayBeforeCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "除夕"
                }
                if (month == (chineseNewYearDayAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearDayAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "正月初二"
                }
                if (month == (chineseNewYearFifteenDaysAfterCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseNewYearFifteenDaysAfterCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "元宵节"
                }
            }
            4 -> {
                // The equinox-based date is computed only when an April date is queried, and it is
                // keyed by the Gregorian year.
                if (chineseFifteenDaysAfterSpringEquinoxCache[year.toString()] == null) vernalEquinoxFifteenDaysAfterForYear(year)
                if (month == (chineseFifteenDaysAfterSpringEquinoxCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseFifteenDaysAfterSpringEquinoxCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "清明节"
                }
            }
            5 -> {
                // May and June test their fixed first-of-month names first, then the fifth-month
                // fifth-day cache.
                if (day == 1) return "劳动节"
                if (chineseMayFifthCache[year.toString()] == null) mayFifthLunarDateForYear(year)
                if (month == (chineseMayFifthCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseMayFifthCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "端午节"
                }
            }
            6 -> {
                if (day == 1) return "儿童节"
                if (chineseMayFifthCache[year.toString()] == null) mayFifthLunarDateForYear(year)
                if (month == (chineseMayFifthCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseMayFifthCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "端午节"
                }
            }
            7 -> {
                if (day == 1) return "建党节"
            }
            8 -> {
                if (day == 1) return "建军节"
                if (chineseAugustFifteenthCache[year.toString()] == null) augustFifteenthLunarDateForYear(year)
                if (month == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "中秋节"
                }
            }
            9 -> {
                if (chineseAugustFifteenthCache[year.toString()] == null) augustFifteenthLunarDateForYear(year)
                if (month == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "中秋节"
                }
            }
            10 -> {
                // October tests the lunar date before the fixed 1 October name, so the lunar
                // festival name is returned if the two coincide.
                if (chineseAugustFifteenthCache[year.toString()] == null) augustFifteenthLunarDateForYear(year)
                if (month == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("month") &&
                    day == (chineseAugustFifteenthCache[year.toString()] as Map<String, Int>).get("day")) {
                    return "中秋节"
                }
                if (day == 1) return "国庆节"
            }
            12 -> {
                if (day == 25) return "圣诞节"
            }
        }
        return null
    }

    /**
     * Uses the same structure as the UK rules. January 27 or 28 on a Monday stands in for an
     * Australia Day (26th) that fell on a Sunday or Saturday. Dates not matched return null.
     */
    fun AustraliaHolidayNameForDateWithYear(year: Int, month: Int, day: Int, dayOfWeek: Int): String? {
        when (month) {
            1 -> {
                if (day == 1) {
                    return "New Year's Day"
                } else if (day == 26) {
                    return "Australia Day"
                } else if (day == 27 && dayOfWeek == Calendar.MONDAY) {
                    return "Australia Day"
                } else if (day == 28 && dayOfWeek == Calendar.MONDAY) {
                    return "Australia Day"
                }
            }
            3,4 -> {
                // Anzac Day is tested before Easter, so an Easter date on 25 April gets the Anzac
                // name.
                if (month == 4 && day == 25) {
                    return "Anzac Day"
                }
                // One call fills the Friday, Sunday and Monday caches read below.
                if (easterDayCache[year.toString()] == null) easterMonthAndDayForYear(year)
                if (dayOfWeek == Calendar.SUNDAY) {
                    if (month == (easterDayCache[year.toString()] as Map<String, Int>).get("month") &&
                            day == (easterDayCache[year.toString()] as Map<String, Int>).get("day")) {
                        return "Easter Sunday"
                    }
                } else if (dayOfWeek == Calendar.MONDAY) {
                    if (month == (easterMondayCache[year.toString()] as Map<String, Int>).get("month") &&
                            day == (easterMondayCache[year.toString()] as Map<String, Int>).get("day")) {
                        return "Easter Monday"
                    }
                } else if (dayOfWeek == Calendar.FRIDAY) {
                    if (month == (easterFridayCache[year.toString()] as Map<String, Int>).get("month") &&
                            day == (easterFridayCache[year.toString()] as Map<String, Int>).get("day")) {
                        return "Easter Friday"
                    }
                }
            }
            12 -> {
                if (day == 25) {
                    return "Christmas Day"
                } else if (day == 26) {
                    return "Boxing Day"
                } else if (day == 27) {
                    if (dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.TUESDAY) {
                        return "Christmas Day"
                    }
                } else if (day == 28) {
                    if (dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.TUESDAY) {
                        return "Boxing Day (day in lieu)"
                    }
                }
            }
        }
        return null
    }

    /**
     * Computes Easter Sunday from the year with integer steps and caches it along with the Monday
     * after and the Friday before. For non-negative values, Math.floor followed by roundToInt
     * equals integer division, so b, d, f, g and i are truncated quotients.
     */
    fun easterMonthAndDayForYear(year: Int) {
        // Gregorian Easter Sunday, then the Monday after and the Friday before it
        var a = year % 19;
        var b = Math.floor(year.toDouble()/100).roundToInt()
        var c = year % 100;
        var d = Math.floor(b.toDouble()/4).roundToInt()
        var e = b % 4;
        var f = Math.floor(Math.floor(((b + 8).toDouble()) /25)).roundToInt()
        var g = Math.floor(((b - f + 1).toDouble()) /3).roundToInt()
        var h = ((((19 * a) + b - d - g) + 15) % 30)
        var i = Math.floor((c.toDouble()) /4).roundToInt()
        var k = ((c % 4))
        var l = (((32 + (2 * e) + (2 * i) - h - k) + 7) % 7)
        // Example for 2024: a=10, b=20, c=24, d=5, e=0, f=1, g=6, h=4, i=6, k=0, l=5, m=0. That
        // gives n = 123 / 31 = 3 and p = 123 % 31 = 30, so Easter is 31 March.
        var m = ((a + (11 * h) + (22 * l)))/451;
        // (h + l - 7m + 114) / 31 is already an Int division, so floor and rounding leave it
        // unchanged.
        var n = Math.floor(((h + l - (7 * m) + 114)/31).toDouble()).roundToInt()
        var p = ((h + l - (7 * m) + 114)%31)
        // getInstance keeps the current time of day. Only year, month (0-based, hence n - 1) and
        // day are replaced, and reading the fields back normalizes the date.
        val present = GregorianCalendar.getInstance()
        present.set(year, n - 1, p + 1) // Calendar 0-11
        val endDateMonth = present[Calendar.MONTH] + 1  // Calendar 0-11
        val endDateDay = present[Calendar.DAY_OF_MONTH]
        easterDayCache[year.toString()] = mapOf("month" to endDateMonth, "day" to endDateDay)
        var easterMondayMonth =  endDateMonth
        // Monday is Sunday + 1. Only a Sunday on 31 March overflows, rolling to 1 April, as in the
        // 2024 example.
        var easterMondayDay = endDateDay + 1
        if (easterMondayDay > 31) {
            easterMondayMonth = endDateMonth + 1
            easterMondayDay = 1
        }
        easterMondayCache[year.toString()] = mapOf("month" to easterMondayMonth, "day" to easterMondayDay)
        var easterFridayMonth =  endDateMonth
        // Friday is Sunday - 2. A result of 0 or below borrows 31 days from the month before; for
        // example, a Sunday on 1 April gives -1 + 31 = 30 March. In 2024 the Friday is 29 March
        // with no borrowing.
        var easterFridayDay = endDateDay - 2
        if (easterFridayDay <= 0) {
            easterFridayMonth = easterMondayMonth - 1
            easterFridayDay = easterFridayDay + 31
        }
        easterFridayCache[year.toString()] = mapOf("month" to easterFridayMonth, "day" to easterFridayDay)
    }

    /**
     * Sets a Gregorian calendar to 15 June (month index 5), converts that instant to ICU's
     * ChineseCalendar, and keeps the lunar year in progress then. It then moves to the fifth day
     * of the fifth lunar month (index 4) and converts back. IS_LEAP_MONTH = 0 picks the regular
     * month over a leap month of the same number.
     */
    fun mayFifthLunarDateForYear(year: Int) {
        val present = GregorianCalendar.getInstance()
        present.set(year, 5, 15) // Calendar 0-11
        val chinese = ChineseCalendar(present.time)
        chinese.set(Calendar.MONTH, 4) // Chinese 0-11
        chinese.set(ChineseCalendar.IS_LEAP_MONTH, 0)
        chinese.set(Calendar.DAY_OF_MONTH, 5)
        present.time = chinese.time
        val month = present[Calendar.MONTH] + 1  // Calendar 0-11
        val day = present[Calendar.DAY_OF_MONTH]
        chineseMayFifthCache[year.toString()] = mapOf("month" to month, "day" to day)
    }

    /**
     * Estimates the March equinox as a Julian ephemeris day and converts it to epoch milliseconds.
     * It then adds fifteen days and eight hours and caches the resulting month and day.
     */
    fun vernalEquinoxFifteenDaysAfterForYear(year: Int) {
        // March equinox as a Julian ephemeris day, corrected by the periodic terms below

        var jde0: Double
        var y0: Int
        // Years before 1000 use y0 = year; later years use y0 = year - 2000. Both polynomials are
        // evaluated by Horner's rule in y0 / 1000, starting from the last coefficient. For 2000,
        // y0 = 0, so jde0 is just 2451623.80984.
        if (year < 1000) {
            val  c0 = listOf(1721139.29189, 365242.1374, 0.06134, 0.00111, -0.00071)
            y0 = year
            val i = c0.size - 1
            jde0 = c0[i]
            for (ii in i - 1 downTo 0) {
                jde0 = jde0 * y0 * 1e-3 + c0[ii]
            }
        } else {

            val  c0 = listOf(2451623.80984, 365242.37404, 0.05169, -0.00411, -0.00057)
            y0 = (year - 2000) ;
            val i = c0.size - 1
            jde0 = c0[i]
            for (ii in i - 1 downTo 0) {
                jde0 = jde0 * y0 * 1e-3 + c0[ii]
            }
        }

        // t counts Julian centuries of 36525 days from JD 2451545.0. id = 1 + 0.0334 cos w +
        // 0.0007 cos 2w always lies within 1 ± 0.0341 and serves as the divisor of the periodic
        // correction.
        var t = (jde0 - 2451545.0)/36525
        // (35999.373 * t - 2.47) degrees, in radians
        var w = 628.3075875035486 * t - 0.04310963252425994
        var id = 1 + 0.0334 * cos(w) + 0.0007 * cos((2.0 * w))

        // Each row is read as an amplitude, a phase in degrees, and a rate in degrees per century.
        // The loop adds a0 · cos(b0 + w0 · t), converting the angle to radians first.
        val tab = arrayOf(
            listOf(485.0, 324.96, 1934.136),
            listOf(203.0, 337.23, 32964.467),
            listOf(199.0, 342.08, 20.186),
            listOf(182.0, 27.85, 445267.112),
            listOf(156.0, 73.14, 45036.886),
            listOf(136.0, 171.52, 22518.443),
            listOf(77.0, 222.54, 65928.934),
            listOf(74.0, 296.72, 3034.906),
            listOf(70.0, 243.58, 9037.513),
            listOf(58.0, 119.81, 33718.147),
            listOf(52.0, 297.17, 150.678),
            listOf(50.0, 21.02, 2281.226),
            listOf(45.0, 247.54, 29929.562),
            listOf(44.0, 325.15, 31555.956),
            listOf(29.0, 60.93, 4443.417),
            listOf(18.0, 155.12, 67555.328),
            listOf(17.0, 288.79, 4562.452),
            listOf(16.0, 198.04, 62894.029),
            listOf(14.0, 199.76, 31436.921),
            listOf(12.0, 95.39, 14577.848),
            listOf(12.0, 287.11, 31931.756),
            listOf(12.0, 320.81, 34777.259),
            listOf(9.0, 227.73, 1222.114),
            listOf(8.0, 15.45, 16859.074)
        )
        var w0: Double
        var a0: Double
        var b0: Double
        var s = 0.0
        for (i in tab.size - 1 downTo 0) {
            a0 = tab[i][0]
            b0 = tab[i][1]
            w0 = tab[i][2]
            s += a0 * cos((b0 + w0 * t) * Math.PI / 180.0)
        }
        // The summed terms are scaled by 0.00001 and divided by id, giving a shift in days. For
        // example, s = 1000 with id = 1 moves jde by 0.01 day, about 14.4 minutes.
        val jde = jde0 + 0.00001 * s / id
        // Subtracting 2440587.5, the Julian day of the Unix epoch, and multiplying by 86,400,000
        // gives epoch milliseconds. toLong truncates toward zero.
        val spring: Long = ((jde - 2440587.5) * 86400.0 * 1000.0).toLong()

        val fifteenDaysAfterEquinox = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        fifteenDaysAfterEquinox.timeInMillis = spring
        // Adding 15 to DAY_OF_MONTH relies on the lenient Calendar normalizing past the month end.
        // For example, an equinox on 20 March becomes 4 April.
        fifteenDaysAfterEquinox.set(Calendar.DAY_OF_MONTH, fifteenDaysAfterEquinox[Calendar.DAY_OF_MONTH] + 15)
        // Shift to UTC+8
        fifteenDaysAfterEquinox.add(Calendar.SECOND, 28800)
        // The fields are read in the UTC calendar after the eight-hour shift, so they give the
        // date in UTC+8. An equinox at 18:00 UTC therefore counts as the next day.
        val day = fifteenDaysAfterEquinox[Calendar.DAY_OF_MONTH]
        val month = fifteenDaysAfterEquinox[Calendar.MONTH] + 1
        chineseFifteenDaysAfterSpringEquinoxCache[year.toString()] = mapOf("month" to month, "day" to day)
    }

    /**
     * Uses the same mid-June anchor as the other lunar helpers and targets day 1 of the first
     * lunar month. It then walks the same Calendar to the neighbouring dates: +1 day for the day
     * after, -2 for the day before, and +15 for the fifteenth lunar day. Each step starts from the
     * previous position, so the order must stay as written.
     */
    fun newYearLunarCalendarForYear(year: Int) {
        val present: Calendar = GregorianCalendar.getInstance()
        present.set(year, 5, 15) // Calendar 0-11
        val chinese = ChineseCalendar(present.time)
        chinese[Calendar.MONTH] = 0 // Chinese 0-11
        chinese[ChineseCalendar.IS_LEAP_MONTH] = 0
        chinese[Calendar.DAY_OF_MONTH] = 1
        present.time = chinese.time
        var day = present[Calendar.DAY_OF_MONTH]
        var month = present[Calendar.MONTH] + 1  // Calendar 0-11
        chineseNewYearCache[year.toString()] = mapOf("month" to month, "day" to day)
        var dayAdd = 1
        present.add(Calendar.DAY_OF_MONTH, dayAdd)
        day =  present[Calendar.DAY_OF_MONTH]
        month = present[Calendar.MONTH] + 1  // Calendar 0-11
        chineseNewYearDayAfterCache[year.toString()] =  mapOf("month" to month, "day" to day)

        // Going back two days from the day after lands on the day before New Year. The lenient
        // Calendar turns a DAY_OF_MONTH of 0 or below into a date in the previous month.
        present[Calendar.DAY_OF_MONTH] += -1 - 1
        day =  present[Calendar.DAY_OF_MONTH]
        month =  present[Calendar.MONTH] + 1  // Calendar 0-11
        chineseNewYearDayBeforeCache[year.toString()] =  mapOf("month" to month, "day" to day)
        // Fifteenth day + Starting day of the month
        present[Calendar.DAY_OF_MONTH] += (14 + 1)
        // From the day before, +15 reaches New Year + 14, the fifteenth day of the first lunar
        // month. Example: a New Year on 10 February gives 11 February after, 9 February before,
        // and 24 February for the fifteenth.
        day =  present[Calendar.DAY_OF_MONTH]
        month =  present[Calendar.MONTH] + 1  // Calendar 0-11
        chineseNewYearFifteenDaysAfterCache[year.toString()] =  mapOf("month" to month, "day" to day)
    }

    /**
     * Converts the eighth day of the fourth lunar month (index 3) to a Gregorian month and day,
     * using the same 15 June anchor and regular-month choice as mayFifthLunarDateForYear.
     */
    fun aprilEightLunarDateForYear(year: Int) {
        val present = GregorianCalendar.getInstance()
        present.set(year, 5, 15) // Calendar 0-11
        val chinese = ChineseCalendar(present.time)
        chinese.set(Calendar.MONTH, 3) // Chinese 0-11
        chinese.set(ChineseCalendar.IS_LEAP_MONTH, 0)
        chinese.set(Calendar.DAY_OF_MONTH, 8 )
        present.time = chinese.time
        val day = present[Calendar.DAY_OF_MONTH]
        val month = present[Calendar.MONTH] + 1  // Calendar 0-11
        chineseAprilEightCache[year.toString()] = mapOf("month" to month, "day" to day)
    }

    /**
     * Converts the fifteenth day of the eighth lunar month (index 7). It then steps +1 day and
     * then -2 days on the same Calendar to cache the day after and the day before. The second step
     * starts from the day after, so the order matters.
     */
    fun augustFifteenthLunarDateForYear(year: Int) {
        val present = GregorianCalendar.getInstance()
        present.set(year, 5, 15) // Calendar 0-11
        val chinese = ChineseCalendar(present.time)
        chinese.set(Calendar.MONTH, 7) // Chinese 0-11
        chinese.set(ChineseCalendar.IS_LEAP_MONTH, 0)
        chinese.set(Calendar.DAY_OF_MONTH, 15)
        present.time = chinese.time
        var day = present[Calendar.DAY_OF_MONTH]
        var month = present[Calendar.MONTH] + 1  // Calendar 0-11
        chineseAugustFifteenthCache[year.toString()] = mapOf("month" to month, "day" to day)
        var dayAdd = 1
        present.add(Calendar.DAY_OF_MONTH, dayAdd)
        day =  present[Calendar.DAY_OF_MONTH]
        month = present[Calendar.MONTH] + 1  // Calendar 0-11
        chineseAugustFifteenthDayAfterCache[year.toString()] =  mapOf("month" to month, "day" to day)
        present[Calendar.DAY_OF_MONTH] += -1 - dayAdd
        day =  present[Calendar.DAY_OF_MONTH]
        month =  present[Calendar.MONTH] + 1  // Calendar 0-11
        chineseAugustFifteenthDayBeforeCache[year.toString()] =  mapOf("month" to month, "day" to day)
    }

    /**
     * Nth-weekday rules are written as day ranges. day - 14 in 1..7 is day 15–21, the third such
     * weekday; day - 7 in 1..7 is day 8–14, the second; day - 21 in 1..7 is day 22–28, the fourth.
     * day - 7 <= 0 is the first, and day + 7 > 31 is the last in a 31-day month. year is not used.
     */
    fun USAHolidayNameForDateWithYear(year: Int, month: Int, day: Int, dayOfWeek: Int): String? {
        when (month) {
            1 ->   if (day == 1) {
                return  "New Year's Day"
            } else if (dayOfWeek == Calendar.MONDAY) {
                // In January, day 1 returns first; otherwise a Monday on day 15–21 is the third
                // Monday.
                val i = day - 14;
                if (i > 0 && i <= 7) {
                    return "Martin Luther King, Jr. Day"
                }
            }

            2 ->   if (dayOfWeek == Calendar.MONDAY) {
                val i = day - 14;
                if (i > 0 && i <= 7) {
                    return "President's Day"
                }
            }

            // The second Sunday of March falls on day 8–14.
            3 -> if (dayOfWeek == Calendar.SUNDAY && (day - 7) > 0 && (day - 7) <= 7) {
                return "Daylight Saving Time"
            }
            // Last Monday of May: day 25–31.
            5 -> if (dayOfWeek == Calendar.MONDAY && (day + 7) > 31) {
                return "Memorial Day"
            }
            7 -> if (day == 4) {
                return "Independence Day"
            }
            // First Monday of September: day 1–7.
            9 -> if (dayOfWeek == Calendar.MONDAY && (day - 7) <= 0)  {
                return "Labor Day"
            }
            // Second Monday of October: day 8–14.
            10 -> if (dayOfWeek == Calendar.MONDAY && (day - 7) > 0 && (day - 7) <= 7) {
                return "Columbus Day"
            }
            // 12 November on a Monday stands in for an 11th that fell on a Sunday. Other November
            // days go on to the Thursday rule (day 22–28) and the Sunday rule (day 1–7).
            11 -> if (day == 11) {
                return "Veterans Day"
            } else if (day == 12 && dayOfWeek == Calendar.MONDAY) {
                return "Veterans Day"
            } else if (dayOfWeek == Calendar.THURSDAY && (day - 21) > 0 && (day - 21) <= 7) {
                return "Thanksgiving"
            } else if (dayOfWeek == Calendar.SUNDAY && (day - 7) <= 0) {
                return "Daylight Saving Time End"
            }
            12 ->   if (day == 25) {
                return "Christmas Day"
            }
        }
        return null
    }

    /**
     * The companion object extends SingletonHolder, typed with this class and Context, and passes
     * it the constructor reference.
     */
    companion object: SingletonHolder<HolidaysSingleton, Context>(::HolidaysSingleton)
}
