/*
 * Container for a month header view; the owner argument is ignored.
 */
package com.evdato

import android.view.View
import com.evdato.calendar.ui.ViewContainer

class MonthViewContainer(@Suppress("UNUSED_PARAMETER") owner: Any, view: View) : ViewContainer(view)
