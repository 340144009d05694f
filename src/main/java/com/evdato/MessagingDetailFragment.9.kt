package com.evdato

import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.evdato.imageviewer.StfalconImageViewer
import com.evdato.imageviewer.common.model.Attachment
import com.evdato.singletons.RealTimeDatabaseSingleton
import java.time.LocalDate

class MessagingDetailFragment : Fragment() {

    private var rootView: View? = null
    var account_identifier: String? = null
    var other_account_identifier: String? = null
    private var isReceiverAlsoOneOfYourAccounts = false
    private var isSecondLayerMessageDetail = false
    private var areCloseTies = false
    var todaysCondition: Double = 0.0
    private var todaysConditionSentDate: String? = null
    private lateinit var emptyPlaceholderCell: ConstraintLayout
    private lateinit var todaysConditionHeaderViewLabel: AppCompatTextView
    private lateinit var todaysConditionHeaderViewLabel2: AppCompatTextView
    private var viewer: StfalconImageViewer<Attachment>? = null
    private var downloadedPhotos: MutableList<Attachment> = mutableListOf()


    fun updateTodaysConditionVisibility() {
        if (todaysCondition < -0.1) {
            truthRatingViewWrapper.visibility = View.GONE
            todaysConditionHeaderView.visibility = View.GONE
            truthRatingViewWrapper2.visibility = View.GONE
            todaysConditionHeaderView2.visibility = View.GONE
            emptyPlaceholderCell.visibility = View.VISIBLE
        } else {
            emptyPlaceholderCell.visibility = View.GONE
            if (areCloseTies) {
                truthRatingViewWrapper.visibility = View.VISIBLE
                todaysConditionHeaderView.visibility = View.VISIBLE
                truthRatingViewWrapper2.visibility = View.GONE
                todaysConditionHeaderView2.visibility = View.GONE
            } else {
                truthRatingViewWrapper.visibility = View.GONE
                todaysConditionHeaderView.visibility = View.GONE
                truthRatingViewWrapper2.visibility = View.VISIBLE
                todaysConditionHeaderView2.visibility = View.VISIBLE
            }
        }
        todaysConditionHeaderViewLabel.text = "TODAY'S CONDITION"
        todaysConditionHeaderViewLabel2.text = "TODAY'S CONDITION"
        // The sent date is stored as "year=month=day"
        todaysConditionSentDate?.let {
            val currentDate = LocalDate.now()
            val savedDateComponents = it.split("=")
            if (savedDateComponents.count() == 3) {
                val year = savedDateComponents[0].toInt()
                val month = savedDateComponents[1].toInt()
                val day = savedDateComponents[2].toInt()
                val savedDate = LocalDate.of(year, month, day)
                if (savedDate < currentDate) {
                    todaysConditionHeaderViewLabel.text = "TODAY'S CONDITION - ON $it"
                    todaysConditionHeaderViewLabel2.text = "TODAY'S CONDITION - ON $it"
                }
            }
        }
    }

    fun markStatusUpdateAsReadIfNeeded() {
        val activity = this.activity as AppCompatActivity
        val truthsDictionary =
            RealTimeDatabaseSingleton.getInstance(activity).getTruthsDictionary()
        val truthDict =
            truthsDictionary[truth_identifier]!! as Map<String, Any>
        val statusUpdateDict = truthDict.get("s_u") as Map<String, Any>?

        val statusUpdateIsUnread = if (statusUpdateDict != null) {
            statusUpdateDict["r"] is Boolean && statusUpdateDict["r"] == false || statusUpdateDict["r"] is Long && statusUpdateDict["r"] == 0L
        } else {
            false
        }
        if (statusUpdateIsUnread == false) {
            return
        }

        // Database keys use "^" in place of "."
        if (isReceiverAlsoOneOfYourAccounts) {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).getRef().child(other_account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("s_u").runTransaction(MessagingDetailFragmentMarkStatusUpdateAsReadIfNeededClosure())
            val activity2 = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity2).getRef().child(account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("s_u").runTransaction(MessagingDetailFragmentMarkStatusUpdateAsReadIfNeededClosure2())
        } else {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).getRef().child(account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("s_u")
                .runTransaction(object : Transaction.Handler {
                    override fun doTransaction(currentData: MutableData): Transaction.Result {
                        if (currentData.value == null) {
                            return Transaction.success(currentData)
                        }

                        val map =
                            (currentData.value as Map<String, Any>).toMutableMap()
                        if (map.isNullOrEmpty() || map.get("r") == null) {
                            return Transaction.success(currentData)
                        }

                        if (map.get("r") is Boolean && map.get("r") == false || map.get("r") is Long && map.get("r") == 0L) {
                            val statusText = map.get("t") as String
                            if (statusText == status_texts) {
                                val localPhotoUrls =
                                    if (map["us"] == null) emptyList<String>() else map["us"] as List<String>
                                if (localPhotoUrls.count() == status_urls.count()) {
                                    map.put("r", true)
                                    currentData.value = map
                                }
                            }
                        }

                        return Transaction.success(currentData)
                    }

                    override fun onComplete(
                        error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?
                    ) {

                    }
                })
        }
    }

    fun markTodayConditionAsReadIfNeeded() {
        val activity = this.activity as AppCompatActivity
        val truthsDictionary =
            RealTimeDatabaseSingleton.getInstance(activity).getTruthsDictionary()
        val truthDict =
            truthsDictionary[truth_identifier]!! as Map<String, Any>
        val todaysConditionDict = truthDict.get("c") as Map<String, Any>?
        // Unread and not yet expired ("e" is in epoch seconds)
        val todaysConditionIsUnread = if (todaysConditionDict == null) {
            false
        } else {
            (todaysConditionDict["r"] is Boolean && todaysConditionDict["r"] == false || todaysConditionDict["r"] is Long && todaysConditionDict["r"] == 0L) && ((todaysConditionDict["e"] as Number).toLong() > (System.currentTimeMillis() / 1000))
        }

        if (todaysConditionIsUnread == false) {
            return
        }

        if (isReceiverAlsoOneOfYourAccounts) {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).getRef().child(account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("c").runTransaction(MessagingDetailFragmentMarkTodayConditionAsReadIfNeededClosure())

            val activity2 = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity2).getRef().child(other_account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("c").runTransaction(MessagingDetailFragmentMarkTodayConditionAsReadIfNeededClosure2())
        } else {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).getRef().child(account_identifier!!.replace(".", "^")).child("t").child(truth_identifier).child("c")
                .runTransaction(object : Transaction.Handler {
                    override fun doTransaction(currentData: MutableData): Transaction.Result {
                        if (currentData.value == null) {
                            return Transaction.success(currentData)
                        }

                        val map =
                            (currentData.value as Map<String, Any>).toMutableMap()
                        if (map.isNullOrEmpty() || map.get("r") == null) {
                            return Transaction.success(currentData)
                        }

                        val conditionIsUnread = map.get("r") is Boolean && map.get("r") == false || map.get("r") is Long && map.get("r") == 0L
                        // Both values are compared rounded to two decimals
                        val todaysConditionStored = ((map.get("c") as Number).toDouble() * 100 + 0.5).toInt() / 100.0
                        val todaysConditionRounded = (todaysCondition * 100 + 0.5).toInt() / 100.0
                        if ((conditionIsUnread) && (todaysConditionStored == todaysConditionRounded)) {
                            map.put("r", true)
                            currentData.value = map
                        }

                        return Transaction.success(currentData)
                    }

                    override fun onComplete(
                        error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?
                    ) {

                    }
                })
        }
    }

    override fun onStart() {
        super.onStart()

        val activity = activity as MainActivity
        activity.titleView.text = ""
    }

    override fun onStop() {
        super.onStop()

        markTodayConditionAsReadIfNeeded()
        markStatusUpdateAsReadIfNeeded()
    }

    override fun onDestroy() {
        super.onDestroy()

        rootView!!.viewTreeObserver.removeOnGlobalLayoutListener(
            globalLayoutListener
        )

        if (isSecondLayerMessageDetail == false) {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).getMessagingFragment()
                    ?.messagingDetailFragment = null
        } else {
            val activity = this.activity as AppCompatActivity
            RealTimeDatabaseSingleton.getInstance(activity).getSecondLayerMessagingFragment()
                    ?.messagingDetailFragment = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val viewer = viewer
        if (requestCode == MessagingFragment.REQUEST_DOWNLOADS_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && viewer != null && downloadedPhotos.size > 0) {
            viewer.updateImages(downloadedPhotos);
        }
    }
}
