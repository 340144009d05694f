package com.evdato

import androidx.constraintlayout.widget.ConstraintLayout

// The calendar's condition sheet opened from the rating bar: the same Delete and Edit
class CalendarRatingBarConditionOptionsListener(modalBottomSheet: ModalBottomSheet3Options, isShowingBottomSheet: Boolean, truthRatingViewWrapper: ConstraintLayout,
                                todayConditionDateString: String, calendarActivity: CalendarActivity, conditionValue: Number?, conditionInitialTextValue: String) :
    CalendarConditionOptionsListener(modalBottomSheet, isShowingBottomSheet, truthRatingViewWrapper, todayConditionDateString, calendarActivity, conditionValue, conditionInitialTextValue)
