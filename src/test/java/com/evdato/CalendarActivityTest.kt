/*
 * Robolectric tests of the calendar screen with native graphics. One checks that a saved condition
 * record fills today's text box and that a UK SIM puts a holiday dot on the last October Sunday.
 * The other drives the condition bottom sheets. Each test signs in, writes conditionRecords into
 * the preview account's document and idles before building CalendarActivity, so the screen reads
 * the record when it is created. Record keys are year/month/day without zero padding, e.g.
 * 2025/3/7.
 */
package com.evdato

import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.evdato.calendar.CalendarView
import com.evdato.singletons.LoginSingleton
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * Flattens a view tree depth first, with each parent placed before its children in child order, so
 * a month page's labels and dots come out in matching sequences.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.toList()?.flatMap { it.all() } ?: emptyList())

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarActivityTest {
    @Test
    fun showsConditionRecordAndSundayHoliday() {
        signIn()
        val today = LocalDate.now()
        FirebaseFirestore.getInstance().collection("users").document(ACCOUNT).update(mapOf("conditionRecords" to
            mapOf("${today.year}/${today.monthValue}/${today.dayOfMonth}" to mapOf("r" to 0.8, "t" to "Slept well"))))
        idle()
        val controller = Robolectric.buildActivity(CalendarActivity::class.java)
        // The SIM country is set on the built but not yet created activity, so it is already in
        // place when setup starts the screen.
        shadowOf(controller.get().getSystemService(TelephonyManager::class.java)).setSimCountryIso("gb")
        val activity = controller.setup().get()
        idle()
        assertEquals("Slept well", activity.findViewById<EditText>(R.id.todaysConditionEditText).text.toString())

        // In the UK, British Summer Time ends on the last Sunday of October
        val october = YearMonth.of(if (today.monthValue >= 10) today.year else today.year - 1, 10)
        // Finds the month's last Sunday by stepping back from the 31st to the nearest Sunday. For
        // example, October 2024 ends on a Thursday, which gives the 27th.
        val sunday = october.atEndOfMonth().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
        val calendar = activity.findViewById<CalendarView>(R.id.calendarView)
        calendar.scrollToMonth(october)
        // Laying out at its own bounds after the scroll lets the month's page be bound before it
        // is looked up.
        calendar.layout(calendar.left, calendar.top, calendar.right, calendar.bottom)
        idle()
        // The page position is the number of months from 20 months before now to that October. In
        // March 2025 that count starts at July 2023 and gives 15.
        val views = calendar.findViewHolderForAdapterPosition(ChronoUnit.MONTHS.between(YearMonth.now().minusMonths(20), october).toInt())!!.itemView.all()
        val dots = views.filter { it.id == R.id.holidayDot }
        // Takes the last label showing the Sunday's number, passing over any earlier label with
        // the same text. Its index is reused for the dot list, so dots and labels must line up
        // index for index.
        val i = views.filter { it.id == R.id.dayLabel }.indexOfLast { (it as TextView).text.toString() == "${sunday.dayOfMonth}" }
        assertEquals(View.VISIBLE, dots[i].visibility)
        // Seven places back is the Sunday a week earlier, which must show no dot.
        assertEquals(View.GONE, dots[i - 7].visibility)
    }

    @Test
    fun conditionSheetEditsAndDeletes() {
        signIn()
        val today = LocalDate.now()
        val date = "${today.year}/${today.monthValue}/${today.dayOfMonth}"
        FirebaseFirestore.getInstance().collection("users").document(ACCOUNT).update(mapOf("conditionRecords" to mapOf(date to mapOf("r" to 0.8, "t" to "Slept well"))))
        idle()
        val activity = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        idle()
        // Opens a bottom sheet from a view on the screen, then presses a button in the newest
        // dialog.
        fun pressInSheet(opener: Int, button: Int) {
            activity.findViewById<View>(opener).performClick()
            idle()
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            idle()
        }
        pressInSheet(R.id.truthRatingViewWrapper, R.id.thirdBtn)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TruthActivity::class.java.name, intent.component!!.className)
        // Extras are read by key in this order. The date, 0.8 and "Slept well" come from the
        // record written above, and isToday is false.
        assertEquals(listOf(false, true, true, date, 0.8, "Slept well", true), listOf("isToday", "isUpdatingTodaysCondition", "isSending",
            "todayConditionDateString", "conditionInitialValue", "conditionInitialTextValue", "didPreviouslySetCondition").map { intent.extras!!.get(it) })

        pressInSheet(R.id.todaysConditionEditText, R.id.firstBtn)
        // Deleting leaves an empty map, not a missing field, in both the document and
        // LoginSingleton, and it clears the text box.
        assertEquals(emptyMap<String, Any>(), userDocument()["conditionRecords"])
        assertEquals(emptyMap<String, Any>(), LoginSingleton.getInstance(activity).conditionRecords)
        assertEquals("", activity.findViewById<EditText>(R.id.todaysConditionEditText).text.toString())
    }
}
