/*
 * Keeps the app's user settings as mutable properties on one shared object. Each persisted
 * property's setter first updates its backing field, then writes the same value to the private
 * "settings" preferences file and commits it before returning. The calendar font-size maps, the
 * session flag and the seen-condition map live only in memory. The constructor is private, so
 * callers reach the object through the companion, which is built from the constructor reference
 * with a Context argument.
 */
package com.selredex.hwang.dailynotesplanner.singletons

import android.content.Context
import android.content.SharedPreferences
import com.evdato.singletons.SingletonHolder

class SettingsSingleton private constructor(context: Context) {

    var context = context

    /**
     * Opened once per instance with MODE_PRIVATE, so only this app can read the file, and every
     * setter below edits through this same handle.
     */
    var sharedPreference: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // This keeps the last date on which the app synced notes.
    var lastSyncedDateInSeconds: Int = 0
        set(value) {
            // The field is set before the write, so getters see the new value even if the commit
            // fails, since commit's boolean result is ignored.
            field = value

            val editor: SharedPreferences.Editor =
                sharedPreference.edit()
            editor.putInt("lastSyncedDateInSeconds", value)
            // commit writes to disk synchronously on the calling thread, and it runs on every
            // assignment, even when the value is unchanged.
            editor.commit()
        }

    // This indicates any changes to notes occurred since the last sync.
    // True -> occurred
    // False -> not occurred
    var changesToNotes: Boolean = false
        set(value) {
            field = value

            val editor: SharedPreferences.Editor =
                sharedPreference.edit()
            editor.putBoolean("changesToNotes", value)
            editor.commit()
        }

    // True: automatically sync when data changes
    // False: Sync manually
    var automaticallySyncToACloud: Boolean = false
        set(value) {
            field = value

            val editor: SharedPreferences.Editor =
                sharedPreference.edit()
            editor.putBoolean("automaticallySyncToACloud", value)
            editor.commit()
        }

    // True: has shown the rating app alert view
    // False: hasn't shown yet
    var hasShownRatingAppAlertView: Boolean = false
        set(value) {
            field = value

            val editor: SharedPreferences.Editor =
                sharedPreference.edit()
            editor.putBoolean("hasShownRatingAppAlertView", value)
            editor.commit()
        }



    var paid: Boolean = false
        set(value) {
            field = value

            val editor: SharedPreferences.Editor =
                sharedPreference.edit()
            editor.putBoolean("gregorian", value)
            editor.commit()
        }

    var autoCorrectionOnOff: Boolean = false
        set(value) {
            field = value

            val editor: SharedPreferences.Editor =
                sharedPreference.edit()
            editor.putBoolean("autoCorrectionOnOff", value)
            editor.commit()
        }

    enum class DateFormat {

        MonthDayYear,
        DayMonthYear,
        YearMonthDay,
    }

    var dateFormat: DateFormat = DateFormat.MonthDayYear
        set(value) {
            field = value

            val editor: SharedPreferences.Editor =
                sharedPreference.edit()
            // Stores the enum as a small int: MonthDayYear is 0, DayMonthYear is 1 and anything
            // else falls to 2, so a new constant added to DateFormat would also be saved as 2
            // unless a branch is added here.
            if (value == DateFormat.MonthDayYear) {
                editor.putInt("dateFormat", 0)
            } else if (value == DateFormat.DayMonthYear) {
                editor.putInt("dateFormat", 1)
            } else {
                editor.putInt("dateFormat", 2)
            }

            editor.commit()
        }

    /**
     * Saved as the raw string, so any value is accepted, not only the three names in the trailing
     * note.
     */
    var notesFont: String = "verdana" // georgia / verdana / helvetica_neue
        set(value) {
            field = value

            val editor: SharedPreferences.Editor =
                sharedPreference.edit()
            editor.putString("notesFont", value)
            editor.commit()
        }

    // for the font size of notes
    var notesFontSize: Float = 16f
        set(value) {
            field = value

            val editor: SharedPreferences.Editor =
                sharedPreference.edit()
            editor.putFloat("notesFontSize", value)
            editor.commit()
        }


    var calendarSettingsFont: String = "verdana" // georgia / verdana / helvetica_neue
        set(value) {
            field = value

            val editor: SharedPreferences.Editor =
                sharedPreference.edit()
            editor.putString("calendarSettingsFont", value)
            editor.commit()
        }


    /**
     * These maps are keyed by the same font names as calendarSettingsFont. A lookup with a name
     * other than georgia, verdana or helvetica_neue gives null, so callers must handle that. For
     * example, with calendarSettingsFont set to "verdana", calendar dates use 17.5.
     */
    var calendarSettingsFontSizeForCalendarDates: Map<String, Float> = mapOf("georgia" to 20f, "verdana" to 17.5f, "helvetica_neue" to 19f)
    var calendarSettingsFontSizeForAbbreviatedWeekDay: Map<String, Float> = mapOf("georgia" to 14f, "verdana" to 12.5f, "helvetica_neue" to 13.5f)
    var calendarSettingsFontSizeForBoldedMonth: Map<String, Float> = mapOf("georgia" to 18f, "verdana" to 16.5f, "helvetica_neue" to 17.5f)
    var calendarSettingsFontSizeGeorgia16: Map<String, Float> = mapOf("georgia" to 17f, "verdana" to 15.5f, "helvetica_neue" to 16.5f)
    var calendarSettingsFontSizeGeorgia18: Map<String, Float> = mapOf("georgia" to 19f, "verdana" to 17.5f, "helvetica_neue" to 18.5f)
    var calendarSettingsFontSizeGeorgia17: Map<String, Float> = mapOf("georgia" to 18f, "verdana" to 16.5f, "helvetica_neue" to 17.5f)
    var calendarSettingsFontSizeGeorgia20: Map<String, Float> = mapOf("georgia" to 21f, "verdana" to 19.5f, "helvetica_neue" to 20.5f)
    var calendarSettingsFontSizeGeorgia14: Map<String, Float> = mapOf("georgia" to 15f, "verdana" to 13.5f, "helvetica_neue" to 15.5f)
    var calendarSettingsFontSizeGeorgia15: Map<String, Float> = mapOf("georgia" to 16f, "verdana" to 14.5f, "helvetica_neue" to 15.5f)
    var calendarSettingsFontSizeForSettingsTexts: Map<String, Float> = mapOf("georgia" to 17.5f, "verdana" to 16f, "helvetica_neue" to 17f)
    var calendarSettingsFontSizeForSettingsDescriptionTexts: Map<String, Float> = mapOf("georgia" to 17f, "verdana" to 15.5f, "helvetica_neue" to 16.5f)
    var calendarSettingsFontSizeForPremiumDescriptions: Map<String, Float> = mapOf("georgia" to 17f, "verdana" to 15.5f, "helvetica_neue" to 16.5f)
    var calendarSettingsFontSizeForPremiumButtons: Map<String, Float> = mapOf("georgia" to 19.5f, "verdana" to 18f, "helvetica_neue" to 19f)

    /**
     * Not written to preferences, so it starts as false whenever a new instance is created.
     */
    var becameTrueCloseTiesTrueThisSession: Boolean = false
    // Conversations whose today's condition the user has dismissed
    val seenTodaysConditionHashmap = HashMap<String, Boolean>()
    /**
     * Marks an identifier as seen. Calling it again with the same identifier just stores true
     * again, and nothing here saves the map across instances.
     */
    fun setSeenTodaysCondition(truthIdentifier: String) { seenTodaysConditionHashmap[truthIdentifier] = true }
    /**
     * Removing an identifier that was never marked does nothing.
     */
    fun removeFromSeenHashmapTodaysCondition(truthIdentifier: String) { seenTodaysConditionHashmap.remove(truthIdentifier) }

    /**
     * Passing ::SettingsSingleton lets the holder call the private constructor, which code outside
     * the class cannot do.
     */
    companion object: SingletonHolder<SettingsSingleton, Context>(::SettingsSingleton)

}
