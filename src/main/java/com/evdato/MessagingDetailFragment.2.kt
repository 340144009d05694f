package com.evdato

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson

class MessagingDetailFragment : Fragment() {

    override fun onResume() {
        super.onResume()
        refreshTodaysCondition()
        updateFonts()
        calendarView.notifyCalendarChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gson = Gson()
        // Double values arrive as their raw long bits
        arguments?.let {
            truth_identifier = it.getString("truth_identifier")!!
            other_account_identifier = it.getString("other_account_identifier")!!
            account_identifier = it.getString("account_identifier")!!
            currentUserIsTruthCreator = it.getBoolean("currentUserIsTruthCreator")
            truthCreatedTime = Double.fromBits(it.getLong("truthCreatedTime"))
            truthRating = Double.fromBits(it.getLong("truthRating"))
            truthJustifications = it.getString("truthJustifications")!!
            noop = it.getString("noop")!!
            file_urls.addAll(it.getStringArray("file_urls")!!)
            isSecondLayerMessageDetail = it.getBoolean("isSecondLayerMessageDetail")
            truth_texts = it.getString("truth_texts")!!
            isPlatonic = it.getBoolean("isPlatonic")
            isPlainChat = it.getBoolean("isPlainChat")
            isReceiverAlsoOneOfYourAccounts = it.getBoolean("isReceiverAlsoOneOfYourAccounts")
            status_urls.addAll(it.getStringArray("status_urls")!!)
            status_texts = it.getString("status_texts")!!
            hasUnreadStatusUpdate = it.getBoolean("hasUnreadStatusUpdate")
            todaysCondition = Double.fromBits(it.getLong("todaysCondition"))
            expirationTimeStamp = Double.fromBits(it.getLong("expirationTimeStamp"))
            hasUnreadTodaysCondition = it.getBoolean("hasUnreadTodaysCondition")
            todaysConditionSentDate = it.getString("todaysConditionSentDate")
            areCloseTies = it.getBoolean("areCloseTies")
            selfSending = it.getBoolean("selfSending")
            currentUserRequestedToBecomeCloseTies = it.getBoolean("currentUserRequestedToBecomeCloseTies")
            theOtherUserRequestedToBecomeCloseTies = it.getBoolean("theOtherUserRequestedToBecomeCloseTies")
        }
    }

    lateinit var truthInfoCell: ConstraintLayout
    lateinit var statusUpdateImagesCell: ConstraintLayout
    private lateinit var calendarCell: ConstraintLayout
    lateinit var statusUpdateLabel: AppCompatTextView
    lateinit var conditionUnreadDotView: View
    lateinit var becomeCloseTiesCell: ConstraintLayout
    private lateinit var emptyPlaceholderCell: ConstraintLayout
    private lateinit var darkOverlayView1: View
    private lateinit var darkOverlayView2: View
    private lateinit var darkOverlayView3: View
    lateinit var truthInfoTextView: AppCompatTextView
    lateinit var notCloseTiesLabel: AppCompatTextView
    var todaysConditionSentDate: String? = null
    var todaysCondition: Double = 0.0
        set(value) {
            if (field != value) {
                field = value
                if (this::thumbImageView.isInitialized) {
                    updateTodaysConditionActually()
                    updateTodaysConditionVisibility()
                }
            }
        }
    lateinit var thumbImageView: AppCompatImageView
    var maximumProgressConstraintConstant = 0
    var expirationTimeStamp: Double = 0.0
    var hasUnreadStatusUpdate = false
        set(value) {
            if (!field && value) {
                field = value
                if (this::statusUpdateLabel.isInitialized) {
                    updateStatusUpdateUnreadDot()
                }
            }
        }
    var hasUnreadTodaysCondition = false
        set(value) {
            if (!field && value) {
                field = value
                if (this::conditionUnreadDotView.isInitialized) {
                    conditionUnreadDotView.visibility = View.VISIBLE
                    conditionUnreadDotView2.visibility = View.VISIBLE
                }
            }
        }
    var areCloseTies = false
        set(value) {
            field = value
            if (this::notCloseTiesLabel.isInitialized && this::calendarCell.isInitialized) {
                val hideNotCloseTies = shouldHideNotCloseTiesOverlay()
                if (hideNotCloseTies) {
                    darkOverlayView1.visibility = View.GONE
                    darkOverlayView2.visibility = View.GONE
                    darkOverlayView3.visibility = View.GONE
                    notCloseTiesLabel.visibility = View.GONE
                    statusUpdateFooterCell2.visibility = View.VISIBLE
                    statusUpdateFooterCell.visibility = View.GONE
                    statusUpdateFooterCell3.visibility = View.GONE
                    emptyPlaceholderCell.visibility = View.VISIBLE
                    val params = emptyPlaceholderCell.layoutParams as ConstraintLayout.LayoutParams
                    val scale = emptyPlaceholderCell.context.resources.displayMetrics.density
                    val cellWidthAndHeightValue = (39.5 * scale).toInt()
                    if (params.height != cellWidthAndHeightValue) {
                        params.height = cellWidthAndHeightValue
                        emptyPlaceholderCell.requestLayout()
                    }
                    calendarCell.setBackgroundResource(R.drawable.recycler_view_very_light_gray_with_bottom_line)
                    statusUpdateHeaderView.visibility = View.VISIBLE
                    statusUpdateTextsCell.visibility = View.VISIBLE
                    calendarCell.visibility = View.VISIBLE
                } else {
                    darkOverlayView1.visibility = View.VISIBLE
                    darkOverlayView2.visibility = View.VISIBLE
                    darkOverlayView3.visibility = View.VISIBLE
                    notCloseTiesLabel.visibility = View.VISIBLE
                    statusUpdateFooterCell2.visibility = View.GONE
                    statusUpdateFooterCell.visibility = View.GONE
                    statusUpdateFooterCell3.visibility = View.VISIBLE
                    if (todaysCondition < -0.1) {
                        emptyPlaceholderCell.visibility = View.VISIBLE
                    } else {
                        emptyPlaceholderCell.visibility = View.GONE
                    }
                    val params = emptyPlaceholderCell.layoutParams as ConstraintLayout.LayoutParams
                    val scale = emptyPlaceholderCell.context.resources.displayMetrics.density
                    val cellWidthAndHeightValue = (18.9 * scale).toInt()
                    if (params.height != cellWidthAndHeightValue) {
                        params.height = cellWidthAndHeightValue
                        emptyPlaceholderCell.requestLayout()
                    }
                    calendarCell.background = null
                    calendarCell.setBackgroundColor(ContextCompat.getColor(calendarCell.context, R.color.veryLightGray))
                    statusUpdateHeaderView.visibility = View.GONE
                    statusUpdateTextsCell.visibility = View.GONE
                    calendarCell.visibility = View.GONE
                }
            }
        }
    var selfSending = false
    var currentUserRequestedToBecomeCloseTies = false
        set(value) {
            if (field != value) {
                field = value
                if (this::becomeCloseTiesCell.isInitialized) {
                    updateBecomeCloseTiesAppearence()
                }
            }
        }
    var theOtherUserRequestedToBecomeCloseTies = false
        set(value) {
            if (field != value) {
                field = value
                if (this::becomeCloseTiesCell.isInitialized) {
                    updateBecomeCloseTiesAppearence()
                }
            }
        }

    var isFragmentInitialized = false
    var cellWidthAndHeightValue: Int = 0
    var status_urls: MutableList<String> = mutableListOf()
        set(value) {
            if (field.size == value.size) {
                for (i in field.indices) {
                    if (field[i] != value[i]) {
                        field = value
                        if (this::statusImagesGridViewAdapter.isInitialized) {
                            statusImagesGridViewAdapter.notifyDataSetChanged()
                        }
                        break
                    }
                }
            } else {
                field = value
                if (this::statusImagesGridViewAdapter.isInitialized) {
                    statusImagesGridViewAdapter.notifyDataSetChanged()
                }
            }

            if (this::statusUpdateImagesCell.isInitialized) {
                if (field.isEmpty()) {
                    statusUpdateImagesCell.visibility = View.GONE
                } else {
                    updateStatusImagesCellHeight()
                    statusUpdateImagesCell.visibility = View.VISIBLE
                }
            }
        }
    var status_texts: String = ""
        set(value) {
            if (field != value) {
                field = value
                if (this::statusUpdateLabel.isInitialized) {
                    statusUpdateLabel.text = "\"${value}\""
                }
            }
        }
    var rootView: View? = null
    var viewDidLoadCalledOnce: Boolean = false
    var seguingIntoDetail: Boolean = false
    private lateinit var statusImagesGridViewAdapter: HorizontalGridViewAdaptor
    var file_urls: MutableList<String> = mutableListOf<String>()

}
