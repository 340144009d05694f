/*
 * Lays out a flat list with three rows per account: a titled header, then two switch rows.
 * onCreateViewHolder picks the layout from getItemViewType. onBindViewHolder divides each position
 * by three to find the account, then either sets the header title or fills the switch row's
 * caption and holder fields. A switch shows on when the stored unsubscribe flag is false. When the
 * user presses a switch, the change goes to UnsubscribeSettingsFragment, whose callback flips the
 * switch back if it reports false.
 */
package com.evdato

import android.content.Context
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

/**
 * Each map in accountsArray is expected to hold account_identifier, account_identifierWithoutDot
 * and an unsubscribe_settings map. onBindViewHolder casts these, so a missing key or a wrong type
 * throws.
 */
class UnsubscribeAdapter(val accountsArray: List<Map<String, Any>>, val context: WeakReference<Context>, val unsubscribeFragment: WeakReference<Fragment>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 is returned only for positions 0, 3, 6 and so on, so header layouts and
        // switch layouts are never mixed up at bind time.
        if (viewType == 0) {
            val sectionHeaderView = LayoutInflater.from(parent.context).inflate(R.layout.fragment_extras_section_header_cell_titled, parent, false)
            val sectionHeaderTextView = sectionHeaderView.findViewById<AppCompatTextView>(R.id.sectionHeaderTextView)
            return SectionHeaderTitledViewHolder(sectionHeaderView, sectionHeaderTextView)
        } else {
            val rootView = LayoutInflater.from(parent.context).inflate(R.layout.fragment_unsubscribe_settings_cell, parent, false)
            val unsubscribeTextView = rootView.findViewById<AppCompatTextView>(R.id.unsubscribeTextView)
            val unsubscribeSwitch = rootView.findViewById<SwitchCompat>(R.id.unsubscribeSwitch)
            return UnsubscribeViewHolder(rootView, unsubscribeTextView, unsubscribeSwitch)
        }
    }

    // Each account occupies three rows: a header followed by two switch rows
    override fun getItemViewType(position: Int): Int {
        return if (position % 3 == 0) 0 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // For example, position 5 gives index 1 and item_pos 2, which is the Truth Requests row of
        // the second account.
        val item_pos = position % 3
        val account_identifier: String
        val index = position / 3

        account_identifier = accountsArray[index]["account_identifier"] as String

        val account_identifierWithoutDot = accountsArray[index]["account_identifierWithoutDot"] as String

        if (item_pos == 0) {
            holder as SectionHeaderTitledViewHolder

            holder.textView.text = account_identifier
        } else {
            holder as UnsubscribeViewHolder
            holder.account_identifier = account_identifier
            holder.account_identifierWithoutDot = account_identifierWithoutDot

            val caption: String
            // Identifiers that match the email pattern get Email wording. Anything else, including
            // a malformed email, is treated as SMS.
            if (Patterns.EMAIL_ADDRESS.matcher(account_identifier).matches()) {
                caption = "Email"
                holder.method = "Emails"
            } else {
                caption = "SMS"
                holder.method = "SMSs"
            }

            val unsubscribeSettings = accountsArray[index]["unsubscribe_settings"] as Map<String, Any>

            if (item_pos == 1) {
                holder.what = "Truths"
                holder.unsubscribeTextView.text = caption + " for each Truth"

                // The stored flag may be a Boolean or a Long where 1L means unsubscribed. The
                // switch shows the inverse, so Long 1L leaves it unchecked and false checks it.
                holder.unsubscribeSwitch.isChecked = !(if (unsubscribeSettings["unsubscribe_truth_sends"] is Boolean)
                    unsubscribeSettings["unsubscribe_truth_sends"] as Boolean
                else
                    (unsubscribeSettings["unsubscribe_truth_sends"] as Long) == 1L)

                holder.isTruthRequests = false
            } else {
                holder.what = "Truth Requests"
                holder.unsubscribeTextView.text = caption + " for each Truth Request"

                holder.unsubscribeSwitch.isChecked = !(if (unsubscribeSettings["unsubscribe_truth_requests"] is Boolean)
                    unsubscribeSettings["unsubscribe_truth_requests"] as Boolean
                else
                    (unsubscribeSettings["unsubscribe_truth_requests"] as Long) == 1L)

                holder.isTruthRequests = true
            }

            // The listener is replaced on every bind so it reads this holder's current fields. The
            // isPressed check means the programmatic isChecked assignments above do not reach the
            // fragment.
            holder.unsubscribeSwitch.setOnCheckedChangeListener(null)
            holder.unsubscribeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    val unsubscribeSettingsFragment = unsubscribeFragment.get() as UnsubscribeSettingsFragment

                    unsubscribeSettingsFragment.swtichValueChangedNotificationTurnedOnOff(
                            isChecked,
                            holder.account_identifierWithoutDot,
                            holder.isTruthRequests,
                            holder.method,
                            holder.what,
                            holder.account_identifier
                            ) {switchValue ->
                                // Revert the switch when the change was not applied
                                if (switchValue == false) {
                                    // Flips the switch back to the state it had before the user's
                                    // toggle.
                                    holder.unsubscribeSwitch.isChecked = !holder.unsubscribeSwitch.isChecked
                                }
                            }
                }
            }


        }
    }

    /**
     * Three rows per account, so an empty accountsArray yields no rows.
     */
    override fun getItemCount(): Int = accountsArray.size * 3

    override fun getItemId(position: Int): Long {
        // Item ids equal adapter positions; UnsubscribeItemKeyProvider uses them as selection
        // keys.
        return position.toLong()
    }

    class UnsubscribeViewHolder(val rootView: View, val unsubscribeTextView: AppCompatTextView, val unsubscribeSwitch: SwitchCompat) : RecyclerView.ViewHolder(rootView) {

        var isTruthRequests: Boolean = false

        var account_identifierWithoutDot = ""

        var account_identifier = ""
        var method = ""
        var what = ""

        /**
         * Sets the row view's activated state, which is false unless a value is passed.
         */
        fun bind(isActivated: Boolean = false) {
            rootView.isActivated = isActivated
        }

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
                object : ItemDetailsLookup.ItemDetails<Long>() {
                    // Both the position and the selection key come from adapterPosition, which
                    // matches getItemId. Because inSelectionHotspot returns true, a touch anywhere
                    // on the row counts.
                    override fun getPosition(): Int = adapterPosition
                    override fun getSelectionKey(): Long? = adapterPosition.toLong()
                    override fun inSelectionHotspot(e: MotionEvent): Boolean = true
                }
    }

    class SectionHeaderTitledViewHolder(val rootView: View, val textView: TextView) : RecyclerView.ViewHolder(rootView) {
    }

    class SectionHeaderEmptyViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
    }
}
