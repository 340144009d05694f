package com.evdato

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.leanback.widget.HorizontalGridView
import com.evdato.singletons.RealTimeDatabaseSingleton

class MessagingDetailFragment : Fragment() {

    lateinit var headerGridView: HeaderGridView

    lateinit var headerGridViewAdapter: MessageDetailListAdapter
    lateinit var statusImagesGridView: HorizontalGridView

    lateinit var notificationsSwitch: SwitchCompat

    lateinit var statusUpdateHeaderView: ConstraintLayout
    lateinit var statusUpdateLabel: AppCompatTextView
    lateinit var unreadDotView: View
    lateinit var conditionUnreadDotView: View
    lateinit var conditionUnreadDotView2: View

    lateinit var statusUpdateFooterCell: ConstraintLayout
    lateinit var statusUpdateFooterCell2: ConstraintLayout
    lateinit var statusUpdateFooterCell3: ConstraintLayout

    lateinit var theOtherPersonNameTextView: AppCompatTextView
    lateinit var theOtherPersonAccountTextView: AppCompatTextView

    lateinit var theOtherPersonNameTextView2: AppCompatTextView
    lateinit var theOtherPersonAccountTextView2: AppCompatTextView

    lateinit var theOtherPersonNameTextView3: AppCompatTextView
    lateinit var theOtherPersonAccountTextView3: AppCompatTextView

    lateinit var statusUpdateTextsCell: ConstraintLayout
    lateinit var notCloseTiesLabel: AppCompatTextView

    lateinit var leavingConversationCell: ConstraintLayout
    lateinit var blockCell: ConstraintLayout
    lateinit var blockTextView: AppCompatTextView

    var dpToPxDensity: Float = 0F

    private var isSecondLayerMessageDetail = false

    private var hasUnreadTodaysCondition = false

    // Asks the owning messaging fragment to reload file urls when today's condition is still unread.
    fun refreshTodaysCondition() {
        if (!hasUnreadTodaysCondition) {
            return
        }

        if (isSecondLayerMessageDetail) {
            RealTimeDatabaseSingleton.getInstance(activity as AppCompatActivity).secondLayerMessagingFragment!!.updateMessageDetailViewControllerFileUrlsIfNeeded()
        } else {
            RealTimeDatabaseSingleton.getInstance(activity as AppCompatActivity).messagingFragment!!.updateMessageDetailViewControllerFileUrlsIfNeeded()
        }
    }
}
