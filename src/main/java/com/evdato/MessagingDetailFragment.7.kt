package com.evdato

import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.functions.FirebaseFunctionsException
import java.lang.ref.WeakReference
import java.time.YearMonth
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class MessagingDetailFragment : Fragment() {

    private lateinit var forwardReminder: AppCompatTextView
    private lateinit var backReminder: AppCompatTextView
    private var todaysCondition: Double = 0.0
    private var hasUnreadStatusUpdate: Boolean = false

    private var maximumProgressConstraintConstant: Int = 0

    private var theOtherUserRequestedToBecomeCloseTies: Boolean = false

    private lateinit var status_urls: List<String>

    lateinit var statusImagesGridView: HorizontalGridView

    private lateinit var statusImagesGridViewAdapter: HorizontalGridViewAdaptor

    private fun onBecomeCloseTiesRequestComplete(task: Task<Any?>, isBecomingCloseTies: Ref.BooleanRef, progressDialog: ProgressDialog?): Any {
        val activity = (getActivity() as AppCompatActivity)

        //allow the user to interact with the screen again
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        isBecomingCloseTies.element=false

        if (!task.isSuccessful) {
            progressDialog?.dismiss()
            val e = task.exception

            if (e is FirebaseFunctionsException) {
                // Function error code, will be INTERNAL if the failure
                // was not handled properly in the function call.
                val code = e.code

                // Arbitrary error details passed back from the function,
                // usually a Map<String, Any>.
                val details = e.details

                // Use the message for error string in your UI or logic if available.
                if (e.message != null) {
                    showErrorTitleMessage("Error", details as String? ?: "", null)
                } else {
                    showErrorTitleMessage("Error", e.toString(), null)
                }
            } else {
                showErrorTitleMessage("Error", e.toString(), null)
            }
            return Unit
        } else {
            val ss1 = SpannableString("Success")
            ss1.setSpan(AbsoluteSizeSpan(17, true), 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            ss1.setSpan(StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss1.setSpan(ForegroundColorSpan(Color.BLACK), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            progressDialog?.setMessage(ss1)
            val checkMark = ContextCompat.getDrawable(activity, R.drawable.ic_checkpx)!!
            checkMark.bounds = Rect(0, 0, 140, 140)
            progressDialog?.setIndeterminateDrawable(checkMark)

            if(theOtherUserRequestedToBecomeCloseTies){
                //analytics
                val bundle = Bundle()
                bundle.putBoolean("sentToSelf",account_identifier == other_account_identifier)
                FirebaseAnalytics.getInstance(activity).logEvent("become_close_ties", bundle)
            }else {
                //analytics
                val bundle = Bundle()
                bundle.putBoolean("sentToSelf",account_identifier == other_account_identifier)
                FirebaseAnalytics.getInstance(activity)
                    .logEvent("requested_to_become_close_ties", bundle)
            }
            return Handler().postDelayed({progressDialog?.dismiss()}, 1000)
        }
    }

    private fun onAttachmentItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        openFullScreenAttachmentAtPosition(id.toInt(), true)
    }

    fun updateTodaysConditionActually(){
        if(todaysCondition < -0.1) {
            thumbImageView.visibility=View.GONE
            progressBar.visibility=View.GONE
        }else{
            thumbImageView.visibility=View.VISIBLE
            progressBar.visibility=View.VISIBLE
            //progress used to indicate todaysCondition in options layout
            var progressBarLayoutParams: ConstraintLayout.LayoutParams = (progressBar.layoutParams as ConstraintLayout.LayoutParams)
            progressBarLayoutParams.setMargins(
                0,
                0,
                (maximumProgressConstraintConstant - maximumProgressConstraintConstant * todaysCondition).roundToInt(),
                0
            )
            progressBar.requestLayout()
            var thumbImageViewLayoutParams: ConstraintLayout.LayoutParams = (thumbImageView.layoutParams as ConstraintLayout.LayoutParams)
            thumbImageViewLayoutParams.setMargins(
                0,
                0,
                (maximumProgressConstraintConstant - maximumProgressConstraintConstant * todaysCondition).roundToInt(),
                0
            )
            thumbImageView.requestLayout()

            //do the same again for the other options layout
            thumbImageView2.visibility=View.VISIBLE
            progressBar2.visibility=View.VISIBLE
            progressBarLayoutParams = (progressBar2.layoutParams as ConstraintLayout.LayoutParams)
            progressBarLayoutParams.setMargins(
                0,
                0,
                (maximumProgressConstraintConstant - maximumProgressConstraintConstant * todaysCondition).roundToInt(),
                0
            )
            progressBar2.requestLayout()
            thumbImageViewLayoutParams = (thumbImageView2.layoutParams as ConstraintLayout.LayoutParams)
            thumbImageViewLayoutParams.setMargins(
                0,
                0,
                (maximumProgressConstraintConstant - maximumProgressConstraintConstant * todaysCondition).roundToInt(),
                0
            )
            thumbImageView2.requestLayout()
        }
    }

    fun updateStatusUpdateUnreadDot(){
        if(hasUnreadStatusUpdate) {
            unreadDotView.visibility=View.VISIBLE
            val statusUpdateLabelLayoutParams = (statusUpdateLabel?.layoutParams as ConstraintLayout.LayoutParams)
            val leftSpanDP = 38f
            //convert DP to pixels
            val leftSpanPixels: Int = (leftSpanDP * (statusUpdateLabel?.context!!.resources.displayMetrics.density)).toInt()
            if (statusUpdateLabelLayoutParams.leftMargin != leftSpanPixels) {
                statusUpdateLabelLayoutParams.setMargins(
                    leftSpanPixels,
                    statusUpdateLabelLayoutParams.topMargin,
                    statusUpdateLabelLayoutParams.rightMargin,
                    statusUpdateLabelLayoutParams.bottomMargin
                )
                statusUpdateLabel?.requestLayout()
            }
        }else{
            unreadDotView.visibility=View.GONE
            val statusUpdateLabelLayoutParams = (statusUpdateLabel?.layoutParams as ConstraintLayout.LayoutParams)
            val leftSpanDP = 16.8f
            //convert DP to pixels
            val leftSpanPixels: Int = (leftSpanDP * (statusUpdateLabel?.context!!.resources.displayMetrics.density)).toInt()
            if (statusUpdateLabelLayoutParams.leftMargin != leftSpanPixels) {
                statusUpdateLabelLayoutParams.setMargins(
                    leftSpanPixels,
                    statusUpdateLabelLayoutParams.topMargin,
                    statusUpdateLabelLayoutParams.rightMargin,
                    statusUpdateLabelLayoutParams.bottomMargin
                )
                statusUpdateLabel?.requestLayout()
            }
        }
    }

    fun updateStatusImagesCellHeight(){
        //adjust horizontal gridview items size
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        (activity as AppCompatActivity).windowManager
            .defaultDisplay.getMetrics(displayMetrics)

        val two_margins = 2f //2 px
        val numCellsShownFully = if (status_urls.size>3) 3.5f else 3f
        val horizontalGridViewCellSize_TT = ((displayMetrics.widthPixels - two_margins) / numCellsShownFully).toInt()

        var statusImagesGridViewLayoutParams: ConstraintLayout.LayoutParams = (
                statusImagesGridView.layoutParams as ConstraintLayout.LayoutParams)
        var height_Changed = false
        if (statusImagesGridViewLayoutParams.height != horizontalGridViewCellSize_TT) {
            height_Changed=true
            statusImagesGridViewLayoutParams.height = horizontalGridViewCellSize_TT
            statusImagesGridView.requestLayout()
        }


        //adapter
        if (height_Changed) {
            if (this::statusImagesGridViewAdapter.isInitialized) {
                statusImagesGridViewAdapter.setHorizontalGridViewHeight(horizontalGridViewCellSize_TT)
                statusImagesGridViewAdapter.notifyDataSetChanged()
            } else {
                statusImagesGridViewAdapter = HorizontalGridViewAdaptor(horizontalGridViewCellSize_TT, WeakReference(this))
                statusImagesGridView.adapter = statusImagesGridViewAdapter

                val gridLayoutManager = GridLayoutManager(headerView.context, 1, GridLayoutManager.HORIZONTAL, false)
                statusImagesGridView.layoutManager = gridLayoutManager
            }
        }
    }

    fun setUpForwardBackReminders(yearMonth: YearMonth){
        val monthsModifier = YearMonth.now()
        val currentMonthIndex = monthsModifier.year * 12 + monthsModifier.monthValue
        val reminderMonthIndex = yearMonth.year * 12 + yearMonth.monthValue

        var reminderString = ""
        if(currentMonthIndex > reminderMonthIndex){
            backReminder.text=""
            for(i in 0 until currentMonthIndex - reminderMonthIndex){
                reminderString+=">"
            }
            forwardReminder.text=reminderString
        }else if (currentMonthIndex < reminderMonthIndex){
            forwardReminder.text=""
            for(i in 0 until reminderMonthIndex-currentMonthIndex){
                reminderString+="<"
            }
            backReminder.text=reminderString
        }else{
            forwardReminder.text=""
            backReminder.text=""
        }
    }

}
