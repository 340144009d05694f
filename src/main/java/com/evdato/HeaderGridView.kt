/*
 * Shows header views above a grid by wrapping any adapter that is set. Each header fills one row:
 * it sits in the row's first cell, invisible cells as tall as the header fill the rest, and item
 * positions are shifted past those cells. The number of header cells is headers times columns, so
 * the column count seen in onMeasure is tracked and the adapter is refreshed whenever it changes.
 * Once itemWidthHeight is non-zero, scroll extent, range and offset are computed from the public
 * size fields instead of the grid's own children.
 */
package com.evdato

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ListAdapter
import kotlin.math.ceil
import kotlin.math.max

// A GridView whose header views span every column, above the cells of its adapter
class HeaderGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.gridViewStyle) :
    GridView(context, attrs, defStyleAttr) {
    /**
     * Item count for the scroll range, used in place of the adapter's count; countOfFilesSent
     * returns it.
     */
    var numberOfAttachments = 0
    val countOfFilesSent: Int
        get() = numberOfAttachments
    var recyclerViewFrameHeight = 0
    var itemWidthHeight = 0
    /**
     * Total height of the header rows, counted before the item rows in the scroll metrics.
     */
    var headerViewHeight = 0
    private val headerContainers = ArrayList<FullWidthContainer>()
    /**
     * Starts at 1 and follows numColumns only when the grid reports a positive count.
     */
    private var columns = 1

    fun addHeaderView(view: View) {
        // The tag holds the header's index. The refresh lets an adapter that is already set count
        // the new header row.
        headerContainers.add(FullWidthContainer(view, headerContainers.size))
        (adapter as? HeaderAdapter)?.notifyDataSetChanged()
    }

    override fun setAdapter(adapter: ListAdapter?) {
        // Null clears the adapter; any other adapter reaches the grid only through HeaderAdapter.
        super.setAdapter(adapter?.let { HeaderAdapter(it) })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (numColumns > 0 && numColumns != columns) {
            columns = numColumns
            (adapter as? HeaderAdapter)?.notifyDataSetChanged()
        }
    }

    // Item clicks report the position in the adapter that was set, without the header cells
    override fun performItemClick(view: View, position: Int, id: Long): Boolean =
        super.performItemClick(view, position - headerContainers.size * columns, id)

    override fun computeVerticalScrollExtent(): Int =
        if (itemWidthHeight == 0) super.computeVerticalScrollExtent() else recyclerViewFrameHeight

    /**
     * Example: headers 200 px tall, 7 items, 3 columns and rows 100 px tall give ceil(7/3) = 3
     * rows, so the range is 500 unless the frame is taller.
     */
    override fun computeVerticalScrollRange(): Int =
        if (itemWidthHeight == 0) super.computeVerticalScrollRange()
        else max(recyclerViewFrameHeight, headerViewHeight + ceil(numberOfAttachments / columns.toDouble()).toInt() * itemWidthHeight)

    override fun computeVerticalScrollOffset(): Int {
        val firstChild = getChildAt(0)
        if (itemWidthHeight == 0 || firstChild == null) return super.computeVerticalScrollOffset()
        // Example: one header and 3 columns make cells 0 to 2 the header row; firstVisiblePosition
        // 6 is row 2, item row 1, so with a 200 px header and 100 px rows the offset is 300 minus
        // the first child's top.
        val itemRow = firstVisiblePosition / columns - headerContainers.size
        return (if (itemRow < 0) 0 else headerViewHeight + itemRow * itemWidthHeight) - firstChild.top
    }

    private inner class FullWidthContainer(header: View, index: Int) : FrameLayout(context) {
        init {
            addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            tag = index
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Forces the container to the grid's inner width, so the header placed in the first
            // cell spans every column.
            val width = this@HeaderGridView.measuredWidth - this@HeaderGridView.paddingLeft - this@HeaderGridView.paddingRight
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec)
        }
    }

    private inner class HeaderAdapter(private val wrapped: ListAdapter) : BaseAdapter() {
        private val headerCells: Int
            get() = headerContainers.size * columns

        override fun getCount(): Int = headerCells + wrapped.count

        override fun getItem(position: Int): Any? = if (position < headerCells) null else wrapped.getItem(position - headerCells)

        override fun getItemId(position: Int): Long = if (position < headerCells) -1 else wrapped.getItemId(position - headerCells)

        override fun hasStableIds(): Boolean = wrapped.hasStableIds()

        // The grid also follows the changes of the adapter that was set
        override fun registerDataSetObserver(observer: DataSetObserver) {
            // Registering on both adapters lets a change reported by the wrapped adapter reach the
            // grid as well.
            super.registerDataSetObserver(observer)
            wrapped.registerDataSetObserver(observer)
        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            super.unregisterDataSetObserver(observer)
            wrapped.unregisterDataSetObserver(observer)
        }

        override fun isEnabled(position: Int): Boolean = position >= headerCells && wrapped.isEnabled(position - headerCells)

        override fun areAllItemsEnabled(): Boolean = headerContainers.isEmpty() && wrapped.areAllItemsEnabled()

        override fun getViewTypeCount(): Int = wrapped.viewTypeCount

        /**
         * Header cells get the negative header-or-footer type, which the grid keeps out of its
         * recycled views.
         */
        override fun getItemViewType(position: Int): Int =
            if (position < headerCells) AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER else wrapped.getItemViewType(position - headerCells)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            if (position >= headerCells) return wrapped.getView(position - headerCells, convertView, parent)
            // Example: with 3 columns, position 4 belongs to header 1; 4 % 3 is 1, so it gets a
            // filler rather than the header.
            val header = headerContainers[position / columns]
            if (position % columns == 0) return header
            // The other cells of a header row are invisible, as tall as the header
            return object : View(context) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.measuredHeight)
            }.apply { visibility = INVISIBLE }
        }
    }
}
