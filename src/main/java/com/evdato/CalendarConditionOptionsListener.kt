/*
 * Reacts to the three-option sheet for a saved day condition in CalendarActivity. Cancel and both
 * actions clear the activity's isShowingBottomSheet flag and dismiss the sheet, and the second
 * button does nothing. Delete writes the user's whole conditionRecords map back without that
 * date's key, then refreshes the activity's rating and calendar. Edit hands the existing value,
 * text and date to TruthActivity as extras.
 */
package com.evdato

import android.content.Intent
import androidx.constraintlayout.widget.ConstraintLayout
import com.evdato.singletons.LoginSingleton

// The calendar's condition sheet (text field): Delete removes the day's record, Edit opens TruthActivity on it
open class CalendarConditionOptionsListener(private val modalBottomSheet: ModalBottomSheet3Options, isShowingBottomSheet: Boolean, private val truthRatingViewWrapper: ConstraintLayout,
                                     private val todayConditionDateString: String, private val calendarActivity: CalendarActivity, private val conditionValue: Number?,
                                     private val conditionInitialTextValue: String) : ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {
    override fun cancelBtnPressed() {
        modalBottomSheet.dismiss()
        calendarActivity.isShowingBottomSheet = false
    }

    override fun firstBtnPressed() {
        calendarActivity.isShowingBottomSheet = false
        modalBottomSheet.dismiss()
        // toMutableMap makes a copy, so the singleton's own conditionRecords map still holds the
        // date.
        val recordsMap = LoginSingleton.getInstance(truthRatingViewWrapper.context).conditionRecords.toMutableMap()
        recordsMap.remove(todayConditionDateString)
        val accountSettingsDocument = hashMapOf("conditionRecords" to recordsMap)
        // update replaces the whole conditionRecords field with the copy. userRef!! throws when no
        // user reference is set, and the listener refreshes on failure as well as on success.
        LoginSingleton.getInstance(truthRatingViewWrapper.context).userRef!!.update(accountSettingsDocument as Map<String, Any>).addOnCompleteListener {
            calendarActivity.setCurrentTruthRating()
            calendarActivity.calendarView.notifyCalendarChanged()
        }
    }

    override fun secondBtnPressed() {
        // hidden in this sheet
    }

    override fun thirdBtnPressed() {
        calendarActivity.isShowingBottomSheet = false
        modalBottomSheet.dismiss()
        val intent = Intent(calendarActivity, TruthActivity::class.java)
        intent.putExtra("isToday", false)
        intent.putExtra("isUpdatingTodaysCondition", true)
        intent.putExtra("isSending", true)
        intent.putExtra("todayConditionDateString", todayConditionDateString)
        // Throws when conditionValue is null.
        intent.putExtra("conditionInitialValue", conditionValue!!.toDouble())
        intent.putExtra("conditionInitialTextValue", conditionInitialTextValue)
        intent.putExtra("didPreviouslySetCondition", true)
        calendarActivity.startActivity(intent)
    }
}
