/*
 * Whether a grid day falls before, within or after the page's month.
 */
package com.evdato.calendar.model

enum class DayOwner { PREVIOUS_MONTH, THIS_MONTH, NEXT_MONTH }
