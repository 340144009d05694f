/*
 * Shows one pager page. The label text lives in the fragment's arguments and is copied into the
 * layout's TextView when the view is created.
 */
package com.evdato

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

// A page of the tips pager that shows its label text
class PageOfViewPagerFragment : Fragment() {
    /**
     * Kept in the arguments bundle rather than a field so it survives fragment recreation; reading
     * it before any set gives an empty string.
     */
    var labelString: String
        get() = arguments?.getString(ARG_PARAM1) ?: ""
        set(value) {
            // Replaces the whole arguments bundle, dropping any other entry it held.
            arguments = bundleOf(ARG_PARAM1 to value)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached to container, because the fragment manager attaches the returned view
        // itself.
        val view = inflater.inflate(R.layout.fragment_page_of_view_pager, container, false)
        view.findViewById<TextView>(R.id.label)!!.text = labelString
        return view
    }
}
