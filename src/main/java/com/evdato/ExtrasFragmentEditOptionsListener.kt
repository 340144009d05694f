/*
 * Handles the four buttons of a three-option bottom sheet shown from the extras fragment. Every
 * handler dismisses the sheet and sets the shared isShowingBottomSheet reference to false, so
 * whoever holds that reference can see the sheet is gone. The first two buttons open TruthActivity
 * in sending mode, carrying the fragment's status lists or today's condition as extras. The third
 * button toggles the fragment's table editing.
 */
package com.evdato

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.evdato.singletons.LoginSingleton
import java.util.concurrent.atomic.AtomicReference

class ExtrasFragmentEditOptionsListener internal constructor(
    private val modalBottomSheet: ModalBottomSheet3Options,
    private val isShowingBottomSheet: AtomicReference<Boolean?>,
    private val extrasFragment: ExtrasFragment
) : ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {

    override fun firstBtnPressed() {
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()
        val intent = Intent(extrasFragment.activity, TruthActivity::class.java)
        intent.putExtra("isStatusUpdating", true)
        intent.putExtra("isSending", true)
        // status_urls is converted to an array for the extra, while status_texts is passed as the
        // fragment holds it.
        intent.putExtra("status_urls", extrasFragment.status_urls.toTypedArray())
        intent.putExtra("status_texts", extrasFragment.status_texts)
        extrasFragment.startActivity(intent)
    }


    override fun secondBtnPressed() {
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()
        val intent = Intent(extrasFragment.activity, TruthActivity::class.java)
        intent.putExtra("isUpdatingTodaysCondition", true)
        intent.putExtra("isSending", true)
        intent.putExtra("todayConditionDateString", extrasFragment.todayConditionDateString)
        // A negative condition means none has been set today yet
        intent.putExtra("conditionInitialValue",
            if (extrasFragment.todaysCondition < 0) 0.5 else extrasFragment.todaysCondition
        )
        // True exactly when the fallback above was not used: a condition of -1 sends 0.5 and
        // false, while 0.3 sends 0.3 and true.
        intent.putExtra("didPreviouslySetCondition",
            extrasFragment.todaysCondition >= 0
        )
        extrasFragment.startActivity(intent)
    }

    override fun thirdBtnPressed() {
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()
        // In preview mode only the previewing message is shown, and the editing state stays as it
        // was.
        if (LoginSingleton.getInstance(extrasFragment.activity as AppCompatActivity)
                .isAppPreviewing) {

            LoginSingleton.getInstance(extrasFragment.activity as AppCompatActivity)
                .showIsPreviewingMessage(extrasFragment.activity as AppCompatActivity)
        }
        else {
            extrasFragment.updateEditingTableView(!extrasFragment.isEditingTableView)
        }
    }


    override fun cancelBtnPressed() {
        modalBottomSheet.dismiss()
        isShowingBottomSheet.set(false)
    }

}
