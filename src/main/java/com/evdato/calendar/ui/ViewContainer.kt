/*
 * Base holder for a view that the calendar binders create and bind.
 */
package com.evdato.calendar.ui

import android.view.View

open class ViewContainer(val view: View)
