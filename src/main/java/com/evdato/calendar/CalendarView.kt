/*
 * Pages months sideways in a RecyclerView. setup turns a month range into CalendarMonth items and
 * installs the adapter, so nothing shows before it runs. Each page holder inflates its header once
 * and adds week rows of seven day cells as needed. It passes every cell to dayBinder, creating the
 * cell's container on the first bind and reusing it afterwards. When the list comes to rest on a
 * different first visible month, monthScrollListener is told once.
 */
package com.evdato.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.evdato.R
import com.evdato.calendar.model.CalendarDay
import com.evdato.calendar.model.CalendarMonth
import com.evdato.calendar.model.DayOwner
import com.evdato.calendar.ui.DayBinder
import com.evdato.calendar.ui.MonthHeaderFooterBinder
import com.evdato.calendar.ui.ViewContainer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

// A horizontally paged month calendar: one page per month, laid out in whole weeks.
class CalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val dayViewResource: Int
    /**
     * This is 0 when the attribute is absent; pages then get no header and monthHeaderBinder is
     * never used.
     */
    private val monthHeaderResource: Int

    var dayBinder: DayBinder<*>? = null
        set(value) {
            field = value
            // Rebinds all pages so the new binder applies; before setup there is no adapter and
            // nothing happens.
            notifyCalendarChanged()
        }
    var monthHeaderBinder: MonthHeaderFooterBinder<*>? = null
        set(value) {
            field = value
            notifyCalendarChanged()
        }
    var monthScrollListener: ((CalendarMonth) -> Unit)? = null

    private var months: List<CalendarMonth> = emptyList()
    private var firstDayOfWeek = DayOfWeek.SUNDAY
    /**
     * Last month reported to monthScrollListener; it starts as null, so the first settled month is
     * reported.
     */
    private var visibleMonth: YearMonth? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView, defStyleAttr, 0)
        dayViewResource = a.getResourceId(R.styleable.CalendarView_cv_dayViewResource, 0)
        monthHeaderResource = a.getResourceId(R.styleable.CalendarView_cv_monthHeaderResource, 0)
        a.recycle()
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(this)
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) notifyMonthScrollListenerIfNeeded()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // also called after a layout that changed the shown month (setup, scrollToMonth, range updates)
                if (scrollState == SCROLL_STATE_IDLE) post { notifyMonthScrollListenerIfNeeded() }
            }
        })
    }

    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek
        // Set before monthsBetween, which reads the field; changing the week start needs another
        // setup call.
        months = monthsBetween(startMonth, endMonth)
        adapter = MonthAdapter()
    }

    fun updateMonthRange(startMonth: YearMonth, endMonth: YearMonth) {
        // Taken before the range changes so the same month stays in view; if it left the range,
        // scrollToMonth finds no position and nothing scrolls.
        val shownMonth = findFirstVisibleMonth()?.yearMonth
        months = monthsBetween(startMonth, endMonth)
        notifyCalendarChanged()
        shownMonth?.let { scrollToMonth(it) }
    }

    fun scrollToMonth(month: YearMonth) {
        // For example, in a range starting January 2024, March 2024 is position 2; a month outside
        // the range gives -1 and no scroll.
        val position = months.indexOfFirst { it.yearMonth == month }
        if (position != -1) scrollToPosition(position)
    }

    fun scrollToDate(date: LocalDate) = scrollToMonth(YearMonth.from(date))

    fun notifyCalendarChanged() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * As a THIS_MONTH day it matches only the page of the date's own month, not neighbouring pages
     * that show the date as overflow.
     */
    fun notifyDateChanged(date: LocalDate) = notifyDayChanged(CalendarDay(date, DayOwner.THIS_MONTH))

    /**
     * CalendarDay equality compares date and owner. For example, 1 April 2024 as NEXT_MONTH
     * refreshes only a March page whose last week reaches into April.
     */
    fun notifyDayChanged(day: CalendarDay) {
        months.forEachIndexed { position, month ->
            if (month.weekDays.any { day in it }) adapter?.notifyItemChanged(position)
        }
    }

    fun findFirstVisibleMonth(): CalendarMonth? =
        months.getOrNull((layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

    /**
     * Both ends are inclusive: November 2024 to January 2025 gives three months, and an end before
     * the start gives none.
     */
    private fun monthsBetween(startMonth: YearMonth, endMonth: YearMonth) =
        generateSequence(startMonth) { it.plusMonths(1) }.takeWhile { it <= endMonth }
            .map { CalendarMonth(it, firstDayOfWeek) }.toList()

    private fun notifyMonthScrollListenerIfNeeded() {
        val month = findFirstVisibleMonth() ?: return
        if (month.yearMonth != visibleMonth) {
            visibleMonth = month.yearMonth
            monthScrollListener?.invoke(month)
        }
    }

    private inner class MonthAdapter : RecyclerView.Adapter<MonthViewHolder>() {
        override fun getItemCount() = months.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MonthViewHolder(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

        override fun onBindViewHolder(holder: MonthViewHolder, position: Int) = holder.bind(months[position])
    }

    private class DayCell(val view: View) {
        var container: ViewContainer? = null
    }

    @Suppress("UNCHECKED_CAST")
    private inner class MonthViewHolder(private val root: LinearLayout) : RecyclerView.ViewHolder(root) {
        private val inflater = LayoutInflater.from(context)
        private val headerView = if (monthHeaderResource == 0) null
            else inflater.inflate(monthHeaderResource, root, false).also { root.addView(it) }
        private var headerContainer: ViewContainer? = null
        private val cells = ArrayList<DayCell>()

        fun bind(month: CalendarMonth) {
            val headerBinder = monthHeaderBinder as MonthHeaderFooterBinder<ViewContainer>?
            if (headerView != null && headerBinder != null) {
                // The header container is created on the first bind and reused for every later
                // month this holder shows.
                headerBinder.bind(headerContainer ?: headerBinder.create(headerView).also { headerContainer = it }, month)
            }
            val days = month.weekDays.flatten()
            // A month spans 4 to 6 weeks, so rows are added only when needed and never removed.
            // For example, a holder built for a 5-week month gains a sixth row when it is rebound
            // to a 6-week month.
            while (cells.size < days.size) {
                val row = LinearLayout(context)
                root.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                repeat(7) {
                    val view = inflater.inflate(dayViewResource, row, false)
                    // Zero width with weight 1 gives seven equal columns; the height comes from
                    // the inflated layout's own params.
                    row.addView(view, LinearLayout.LayoutParams(0, view.layoutParams.height, 1f))
                    cells.add(DayCell(view))
                }
            }
            val binder = dayBinder as DayBinder<ViewContainer>?
            cells.forEachIndexed { i, cell ->
                (cell.view.parent as View).visibility = if (i < days.size) View.VISIBLE else View.GONE
                if (i < days.size && binder != null) {
                    binder.bind(cell.container ?: binder.create(cell.view).also { cell.container = it }, days[i])
                }
            }
        }
    }
}
