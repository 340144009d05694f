/*
 * Handles the three option buttons and the cancel button of a bottom sheet shown for today's
 * condition in ExtrasAdapter. Each handler dismisses the sheet and sets the shared
 * isShowingBottomSheet flag back to false. The first option deletes today's entry from the user's
 * conditionRecords field. The second lets the user pick entities from
 * RealTimeDatabaseSingleton.truthsDictionary and sends todaysCondition to them through the
 * updateTodaysCondition callable function. The third opens TruthActivity to edit the value. Most
 * context is reached through adapter.extrasFragment, so the fragment must still be attached to an
 * activity when a button is pressed.
 */
package com.evdato

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.functions.FirebaseFunctionsException
import com.evdato.singletons.InAppPurchaseObject
import com.evdato.singletons.InternetStatus
import com.evdato.singletons.LoginSingleton
import com.evdato.singletons.RealTimeDatabaseSingleton
import com.evdato.singletons.SendMessageSingleton
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

/**
 * The constructor's todaysCondition is the value the share option sends, while the edit option
 * reads the fragment's current todaysCondition instead.
 */
class ExtrasAdapterConditionOptionsListener(val modalBottomSheet: ModalBottomSheet3Options, val isShowingBottomSheet: AtomicReference<Boolean?>,
                                              val statusUpdateViewHolder: ExtrasAdapter.StatusUpdateTodaysConditionViewHolder,
                                              val adapter: ExtrasAdapter, val todaysCondition: Double,
                                              val extrasFragmentInstance: ExtrasFragment) : ModalBottomSheet3Options.BottomSheet3OptionsOnClickListener {
    override fun cancelBtnPressed() {
        modalBottomSheet.dismiss()
        isShowingBottomSheet.set(false)
    }

    override fun firstBtnPressed() {
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()
        // Takes the cached user document's conditionRecords map, drops the key for today's date
        // string and writes the whole map back, so the update replaces the stored field; if today
        // has no entry, the same map is written back unchanged.
        val recordsMap = LoginSingleton.getInstance(statusUpdateViewHolder.truthRatingViewWrapper.context)
                .userDocSnapshot!!.data!!["conditionRecords"] as MutableMap<String, Double>
        recordsMap.remove((adapter.extrasFragment.get() as ExtrasFragment).todayConditionDateString)
        val accountSettingsDocument = hashMapOf("conditionRecords" to recordsMap)
        LoginSingleton.getInstance(statusUpdateViewHolder.truthRatingViewWrapper.context).userRef!!.update(accountSettingsDocument as Map<String, Any>)
    }

    override fun secondBtnPressed() {
        //user wants to share today's condition with the chosen entities
        val activity = (adapter.extrasFragment.get() as ExtrasFragment).activity as Activity
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()
        val customArray = ArrayList<Map<String, String>>()
        val entitiesMap: MutableMap<String, String> = mutableMapOf()

        // Entities are keyed by their o_a_i value, so two dictionary entries with the same o_a_i
        // collapse into one, keeping the noop of whichever entry is visited later.
        for ((key, value) in RealTimeDatabaseSingleton.getInstance(activity).truthsDictionary) {
            val entityInfoMap = RealTimeDatabaseSingleton.getInstance(activity).truthsDictionary[key] as Map<String, Any>
            val entityOurAssignedIdentifier = entityInfoMap["o_a_i"] as String
            val entityDisplayName = entityInfoMap["noop"] as String

            entitiesMap[entityOurAssignedIdentifier] = entityDisplayName
        }

        entitiesMap.forEach { (key, value) ->
            customArray.add(mapOf("sender_name" to value, "sender_identifier" to key))
        }

        if (customArray.size > 1) {

            // Sorting by display name sets the dialog order; customArray and entitiesArray must
            // keep the same order because checked rows are mapped back to customArray by index.
            customArray.sortBy { it["sender_name"] }

        }

        val entitiesArray = ArrayList<String>()
        for (i in 0 until customArray.size) {

            entitiesArray.add(customArray[i].get("sender_name") + " (" + customArray[i].get("sender_identifier") + ")")
        }


        val fragment = adapter.extrasFragment.get() as ExtrasFragment


        // Inserting this row shifts every entity down one place: with entities Ann (a1) and Bob
        // (b2), the rows are 0 Select ALL, 1 Ann (a1), 2 Bob (b2), and row n refers to
        // customArray[n - 1].
        entitiesArray.add(0, "Select ALL")


        val arraySize = entitiesArray.size

        // Starts all false and is handed to the dialog as its checked-items array, so the dialog
        // records clicks on entity rows in it; the listener only has to handle row 0.
        val boolCheckedArray = BooleanArray(arraySize)


        val builder = AlertDialog.Builder((adapter.extrasFragment.get() as ExtrasFragment).activity as Activity)

        builder.setTitle("Updating today's condition later would not automatically re-share it.")


        builder.setMultiChoiceItems(entitiesArray.toTypedArray<CharSequence>(), boolCheckedArray) { dialogInterface, i, isChecked ->

            if (i == 0) {
                if (isChecked) {


                    // Ticking rows with setItemChecked neither calls this listener again nor
                    // writes the array, so each entry is set by hand; the list's count equals
                    // entitiesArray.size.
                    val checkedItemCount = (dialogInterface as AlertDialog).listView.count


                    for (index in 1 until checkedItemCount) {


                        dialogInterface.listView.setItemChecked(index, true)


                        boolCheckedArray[index] = true

                    }


                    boolCheckedArray[i] = true

                } else {

                    val checkedItemCount = (dialogInterface as AlertDialog).listView.count

                    for (index in 1 until checkedItemCount) {
                        dialogInterface.listView.setItemChecked(index, false)
                        boolCheckedArray[index] = false
                    }

                    boolCheckedArray[i] = false

                }
            }
        }

        builder.setPositiveButton("Share") { dialog, _ ->


            if (!InternetStatus.isConnected((adapter.extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity)) {
                adapter.showErrorTitleMessage("Error", "No internet connection.", null)
            } else {
                ((adapter.extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity).getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)


                val loadingSpannableString = SpannableString("Sharing. . .")
                loadingSpannableString.setSpan(AbsoluteSizeSpan(17, true), 0, "Sharing. . .".length, Spannable.SPAN_INCLUSIVE_INCLUSIVE) // set size
                loadingSpannableString.setSpan(StyleSpan(Typeface.BOLD), 0, "Sharing. . .".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                loadingSpannableString.setSpan(ForegroundColorSpan(Color.BLACK), 0, "Sharing. . .".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


                val progressDialog = android.app.ProgressDialog.show((adapter.extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity, "", loadingSpannableString, true)

                //fill mutable map with chosen accounts the user wants
                val chosenCustomArrayItemsDict: MutableMap<String, Boolean> = mutableMapOf()
                // Skips row 0 and collects the identifiers of checked entity rows as keys mapped
                // to true; with nothing checked the map is empty and the call is still made.
                for (i in 1 until entitiesArray.size) {

                    if (boolCheckedArray[i] == true) {
                        //-1 because we added "Select ALL" to index 0 of entitiesArray
                        val entityLoginUsername = customArray[i - 1]["sender_identifier"]!!


                        chosenCustomArrayItemsDict[entityLoginUsername] = true

                    }
                }


                // seconds_from_utc is the device's current zone offset, including daylight saving,
                // converted from milliseconds: a zone two hours ahead gives 7200000 / 1000 = 7200.
                val data = mutableMapOf("accounts" to LoginSingleton.getInstance((adapter.extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity).userDocSnapshot!!.data!!["account_identifiers"]!! as List<*>, "todaysCondition" to todaysCondition, "sharedToAccounts" to chosenCustomArrayItemsDict,
                        "seconds_from_utc" to TimeZone.getDefault().getOffset(Date().time) / 1000, "haveMonthlySubscription" to InAppPurchaseObject.getInstance((adapter.extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity).hasMonthlySubscription)

                //call the cloud function
                SendMessageSingleton.getInstance((adapter.extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity).functions.getHttpsCallable("updateTodaysCondition").call(data).continueWith {


                    // Touch is restored first so the screen becomes usable again on every outcome,
                    // including the early return below.
                    activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // the fragment may have left its activity, or the activity been destroyed, before the call completed
                    if ((adapter.extrasFragment.get() as ExtrasFragment?)?.activity == null) {
                        // In that case only the progress dialog is closed, and only while the
                        // captured activity is still alive.
                        if (!activity.isDestroyed) progressDialog.dismiss()
                        return@continueWith
                    }

                    if (!it.isSuccessful) {
                        (progressDialog).dismiss()
                        val e = it.exception
                        // A FirebaseFunctionsException shows the function's details as the
                        // message, or an empty message if it has none; any other failure shows its
                        // toString. In both cases a lost connection is reported instead.
                        if (e is FirebaseFunctionsException) {
                            val details = e.details as String?
                            if (!InternetStatus.isConnected((adapter.extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity))
                                adapter.showErrorTitleMessage("Error", "No internet connection.", null)
                            else
                                adapter.showErrorTitleMessage("Error", details ?: "", null)
                        } else {
                            if (!InternetStatus.isConnected((adapter.extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity))
                                adapter.showErrorTitleMessage("Error", "No internet connection.", null)
                            else
                                adapter.showErrorTitleMessage("Error", e.toString(), null)
                        }
                    } else {


                        val sharedSpannableString = SpannableString("Shared.")
                        sharedSpannableString.setSpan(AbsoluteSizeSpan(17, true), 0, "Shared.".length, Spannable.SPAN_INCLUSIVE_INCLUSIVE) // set size
                        sharedSpannableString.setSpan(StyleSpan(Typeface.BOLD), 0, "Shared.".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        sharedSpannableString.setSpan(ForegroundColorSpan(Color.BLACK), 0, "Shared.".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        progressDialog.setMessage(sharedSpannableString)
                        val checkDrawable = ContextCompat.getDrawable((adapter.extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity, R.drawable.ic_checkpx)!!

                        //scale the check icon to 50.9dp
                        val checkSize = (((adapter.extrasFragment.get() as ExtrasFragment).activity as AppCompatActivity).resources.displayMetrics.density * 50.9f).roundToInt()
                        checkDrawable.bounds = Rect(0, 0, checkSize, checkSize)
                        progressDialog.setIndeterminateDrawable(checkDrawable)

                        // The check icon and "Shared." stay visible for one second before the
                        // dialog closes.
                        Handler().postDelayed({


                            progressDialog.dismiss()


                        }, 1000)

                    }


                }


            }

        }

        builder.setNegativeButton("Cancel") { _, _ -> }


        val alert = builder.create()


        // Back presses and outside touches cannot close the dialog, so it ends only through Share
        // or Cancel.
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        alert.show()

        // getButton returns the button only once the dialog has been shown, so the tint has to be
        // applied after show.
        val negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setTextColor(ContextCompat.getColor(fragment.activity as AppCompatActivity, R.color.tintColor))
    }

    override fun thirdBtnPressed() {
        //the user intends to edit today's condition
        //go to TruthActivity
        isShowingBottomSheet.set(false)
        modalBottomSheet.dismiss()
        val intent = Intent(extrasFragmentInstance.activity as Activity, TruthActivity::class.java)
        intent.putExtra("isToday", true)
        intent.putExtra("isUpdatingTodaysCondition", true)
        intent.putExtra("isSending", true)
        intent.putExtra("todayConditionDateString", extrasFragmentInstance.todayConditionDateString)
        // A negative todaysCondition means none is set yet: for -1.0 the editor opens at 0.5 with
        // didPreviouslySetCondition false, while 0.7 opens at 0.7 with the flag true.
        intent.putExtra("conditionInitialValue", if (extrasFragmentInstance.todaysCondition < 0.0) 0.5 else extrasFragmentInstance.todaysCondition)
        intent.putExtra("conditionInitialTextValue", extrasFragmentInstance.todaysConditionText)
        intent.putExtra("didPreviouslySetCondition", extrasFragmentInstance.todaysCondition >= 0.0)

        extrasFragmentInstance.startActivity(intent)
    }
}
