/*
 * Feeds a RecyclerView with fixed blocking options followed by blocked account identifiers, using
 * three row kinds chosen purely by position. Positions 0 and 4 are empty headers, 1 to 3 are
 * option rows with fixed text, and 5 onward map to blockedAccounts[position - 5]. With no
 * accounts, the list stops at position 3. getItemViewType picks the row kind, onCreateViewHolder
 * inflates the matching holder and onBindViewHolder fills it, so all three must agree on the same
 * position table. Account rows read the editing flag from the owning BlockedAccountsActivity,
 * which decides whether the remove button shows and whether presses on it are handled.
 */
package com.evdato

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

/**
 * blockedAccounts is indexed by position offset. The weakly held context must resolve to a
 * BlockedAccountsActivity whenever an account row is bound.
 */
class BlockedAccountsAdapter(
    val blockedAccounts: List<String>,
    private val context: WeakReference<Context>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType comes from getItemViewType: 0 inflates an empty header, 1 an option row, and any
     * other value an account row with its label and remove button.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                //blocked accounts header view holder
                val cellRoot = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.fragment_extras_section_header_cell_empty,
                        parent,
                        false
                    )

                EmptyPlaceholderViewHolder(
                    cellRoot
                )
            }
            1 -> {
                //block account option view holder
                val cellRoot = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.activity_blocked_accounts_options_cell,
                        parent,
                        false
                    )

                val blockOptionTextView =
                    cellRoot.findViewById<AppCompatTextView>(R.id.blockOptionTextView)

                BlockAccountOptionViewHolder(
                    cellRoot,
                    blockOptionTextView
                )
            }
            else -> {
                //blocked account view holder
                val cellRoot = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.activity_blocked_accounts_blocked_account_cell,
                        parent,
                        false
                    )

                val blockedAccountTextView =
                    cellRoot.findViewById<AppCompatTextView>(R.id.blockedAccountTextView)

                val removeBtn =
                    cellRoot.findViewById<AppCompatTextView>(R.id.removeBtn)

                BlockedAccountViewHolder(
                    cellRoot,
                    blockedAccountTextView,
                    removeBtn
                )
            }
        }
    }

    /**
     * Holder for the empty header rows at positions 0 and 4; it keeps only the inflated root view.
     */
    class EmptyPlaceholderViewHolder :
        RecyclerView.ViewHolder {

        //properties from created viewholder
        val rootView: View

        //initializer
        constructor(rootView: View) : super(rootView) {
            this.rootView = rootView
        }

        /**
         * The selection key is the adapter position, the same value getItemId returns.
         * inSelectionHotspot is true, so a tap anywhere on the row counts toward selection.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = adapterPosition.toLong()
                override fun inSelectionHotspot(e: MotionEvent): Boolean = true
            }
    }

    class BlockAccountOptionViewHolder :
        RecyclerView.ViewHolder {

        //properties from created viewholder
        val rootView: View
        val blockOptionTextView: AppCompatTextView

        //initializer
        constructor(rootView: View, blockOptionTextView: AppCompatTextView) : super(rootView) {
            this.rootView = rootView
            this.blockOptionTextView = blockOptionTextView
        }

        /**
         * Same position-keyed details as the header holder. BlockedAccountsDetailsLookup returns
         * these, so option rows take part in selection.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = adapterPosition.toLong()
                override fun inSelectionHotspot(e: MotionEvent): Boolean = true
            }
    }

    class BlockedAccountViewHolder : RecyclerView.ViewHolder {

        //properties from created viewholder
        val rootView: View
        val blockedAccountTextView: AppCompatTextView
        val removeBtn: AppCompatTextView

        //initializer
        constructor(rootView: View, blockedAccountTextView: AppCompatTextView, removeBtn: AppCompatTextView) : super(rootView) {
            this.rootView = rootView
            this.blockedAccountTextView = blockedAccountTextView
            this.removeBtn = removeBtn
        }

        /**
         * Built like the other holders' details, but BlockedAccountsDetailsLookup never returns
         * these, so account rows stay unselectable.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = adapterPosition.toLong()
                override fun inSelectionHotspot(e: MotionEvent): Boolean = true
            }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Branches on the raw position, and each cast relies on getItemViewType having produced
        // the matching holder kind for that position.
        when (position) {
            0 -> {
                //blocked account options header
                //do nothing (because the header is empty)
            }
            1 -> {
                //blocked account options choice: "Choose an account from a list to block"
                val blockAccountOptionHolder = (holder as BlockAccountOptionViewHolder)
                blockAccountOptionHolder.blockOptionTextView.text =
                    "Choose an account from a list to block"
            }
            2 -> {
                //blocked account options choice: "Enter a phone number to block"
                val blockAccountOptionHolder = (holder as BlockAccountOptionViewHolder)
                blockAccountOptionHolder.blockOptionTextView.text = "Enter a phone number to block"
            }
            3 -> {
                //blocked account options choice: "Enter an Email address to block"
                val blockAccountOptionHolder = (holder as BlockAccountOptionViewHolder)
                blockAccountOptionHolder.blockOptionTextView.text =
                    "Enter an Email address to block"
            }
            // Position 4 is the blocked accounts header. It exists only when blockedAccounts is
            // non-empty, as getItemCount shows.
            4 -> {
                //do nothing (because the blocked accounts header is empty)
            }
            else -> {
                //blocked accounts
                val blockedAccountViewHolder = (holder as BlockedAccountViewHolder)

                //get blocked account
                val blockedAccount =
                    blockedAccounts[position - 5] //the first 5 rows are headers and options

                //set account text view
                blockedAccountViewHolder.blockedAccountTextView.setText(blockedAccount)

                //set remove btn
                val editingTableView = (context.get() as BlockedAccountsActivity).isEditingTableView

                //set remove btn hidden/shown based on the circumstances
                blockedAccountViewHolder.removeBtn.visibility = if (editingTableView) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                //remove any existing touch event listener
                blockedAccountViewHolder.rootView.setOnTouchListener(null)

                //screen density (for measuring the remove button area)
                val density = (context.get() as Context).resources.displayMetrics.density

                //only handle touches on the remove button while editing
                if (editingTableView) {

                    // These flags are captured by this binding's listener and persist across the
                    // events of one gesture. touchDowned records a down inside the remove area;
                    // deleteAboutToBePressed records whether the finger has stayed there.
                    var deleteAboutToBePressed = false

                    //to hold whether touched down
                    var touchDowned = false

                    // Holders are recycled and each listener captures one blockedAccount, so the
                    // old listener is cleared above before a new one is installed, and only in
                    // editing mode.
                    blockedAccountViewHolder.rootView.setOnTouchListener(object :
                        View.OnTouchListener {
                        @SuppressLint("ClickableViewAccessibility")
                        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                            // The remove area is the row's top-left rectangle, 0 to 75dp wide and
                            // 0 to 45dp tall in row coordinates; at density 2.0 that is x 0 to
                            // 150px and y 0 to 90px. A down inside it also stops the RecyclerView
                            // from intercepting, so a scroll does not take the press.
                            if (event!!.action == MotionEvent.ACTION_DOWN) {
                                //check if touched down on the remove button
                                if (event.x < 0 || event.x > 75 * density ||
                                    event.y < 0 || event.y > 45 * density
                                ) {
                                    //not in range of remove button
                                    deleteAboutToBePressed = false
                                    // A down outside still returns true below, so the row keeps
                                    // the gesture, and its ending falls into the exit-editing
                                    // branch.
                                    touchDowned = false
                                } else {
                                    (context.get() as BlockedAccountsActivity).recyclerView.requestDisallowInterceptTouchEvent(
                                        true
                                    )

                                    //touched down on remove button
                                    deleteAboutToBePressed = true
                                    touchDowned = true
                                }
                            } else if (event.action == MotionEvent.ACTION_MOVE) {
                                //check if finger is still in constraints
                                if ((touchDowned) && (event.x < 0 || event.x > 75 * density ||
                                            event.y < 0 || event.y > 45 * density)
                                ) {
                                    //finger out of constraints
                                    deleteAboutToBePressed = false

                                    (context.get() as BlockedAccountsActivity).updateEditingTableView(
                                        false
                                    ) //exit editing mode

                                    // Dragging out of the area after pressing inside cancels the
                                    // removal by leaving editing mode, and the move is returned
                                    // unconsumed.
                                    return false
                                }
                            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                                // The account is unblocked only when all of these hold: the
                                // gesture began inside the area, it never left, it ended with
                                // ACTION_UP rather than CANCEL, and the up point is still inside.
                                if ((touchDowned) && (deleteAboutToBePressed) && event.action == MotionEvent.ACTION_UP && (event.x >= 0 && event.x <= 75 * density &&
                                            event.y >= 0 && event.y <= 45 * density)
                                ) {
                                    //remove account
                                    (context.get() as BlockedAccountsActivity).unblockAccountIdentifier(
                                        blockedAccount
                                    )

                                    touchDowned = false
                                } else {
                                    (context.get() as BlockedAccountsActivity).updateEditingTableView(
                                        false
                                    ) //exit editing mode

                                    // Every other ending leaves editing mode: a cancel, an up
                                    // outside the area, or a gesture that began outside. So a tap
                                    // anywhere else on the row ends editing.
                                    touchDowned = false

                                    return false
                                }
                            }

                            // Consuming the down and the in-area moves keeps this row receiving
                            // the rest of the gesture.
                            return true
                        }
                    })
                }

                //requires constraints updated
                val blockedAccountTextViewLp =
                    blockedAccountViewHolder.blockedAccountTextView.layoutParams as ConstraintLayout.LayoutParams
                // The label's start margin makes room for the remove button: 83dp while editing,
                // 21dp otherwise. At density 2.0 that gives 166px or 42px after toInt truncation.
                val intendedMarginStart = ((if (editingTableView) {
                    83
                } else {
                    21
                }) * density).toInt()
                // The params are changed and a layout requested only when the margin actually
                // differs, so rebinding in the same mode costs no extra layout pass.
                if (blockedAccountTextViewLp.leftMargin != intendedMarginStart) {
                    blockedAccountTextViewLp.setMargins(
                        intendedMarginStart,
                        blockedAccountTextViewLp.topMargin,
                        blockedAccountTextViewLp.rightMargin,
                        blockedAccountTextViewLp.bottomMargin
                    )

                    blockedAccountViewHolder.blockedAccountTextView.requestLayout()
                }
            }
        }
    }

    /**
     * This must mirror the position table in onBindViewHolder. The number returned is the viewType
     * that onCreateViewHolder switches on.
     */
    override fun getItemViewType(position: Int): Int =
        when (position) {
            0, 4 -> 0 //two headers should display empty views
            1, 2, 3 -> 1 //3 blocking options
            else -> 2 //actual data
        }

    /**
     * IDs equal positions, and BlockedAccountsItemKeyProvider and the holders' selection keys rely
     * on this. An ID therefore names a slot in the list, not a particular account.
     */
    override fun getItemId(position: Int): Long {
        //position is used as item ID
        return position.toLong()
    }

    /**
     * Example: 3 accounts give 3 + 5 = 8 rows, and position 7 shows blockedAccounts[2]. An empty
     * list gives 4 rows, positions 0 to 3, with no header at 4.
     */
    override fun getItemCount(): Int = if (blockedAccounts.size > 0) {
        blockedAccounts.size + 5
    } else {
        4 //no blocked accounts section header
    }
}
