/*
 * Gives a LinearLayoutManager vertical scrollbar values taken from a stored frame height and a
 * list of cumulative item heights, not from the default calculation. All three compute methods
 * return the default result until recyclerViewFrameHeight is nonzero and the cumulative list is
 * non-empty, so callers must set both first. Extent is the frame height, range is the total
 * content height, and offset is derived from the first visible item's position and top edge.
 */
package com.evdato.chatkit;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ScrollBarLinearLayoutManager extends LinearLayoutManager {
    /**
     * Zero means unset, and the scrollbar methods then use the default calculation.
     */
    public int recyclerViewFrameHeight;
    public ArrayList<Number> cellHeightsAtPosition;
    /**
     * Entry i is read as the summed height of items 0 through i, so the last entry is the full
     * content height.
     */
    public ArrayList<Number> culmulativeCellHeightsAtPosition;

    ScrollBarLinearLayoutManager(Context context) {
        super(context);
        setSmoothScrollbarEnabled(false);
    }

    public ScrollBarLinearLayoutManager(Context context, ArrayList<Number> cellHeightsAtPosition, ArrayList<Number> culmulativeCellHeightsAtPosition) {
        super(context);
        this.cellHeightsAtPosition = cellHeightsAtPosition;
        this.culmulativeCellHeightsAtPosition = culmulativeCellHeightsAtPosition;
        setSmoothScrollbarEnabled(false);
    }

    public int computeVerticalScrollExtent(RecyclerView.State state) {
        // The visible part of the scrollbar track is the frame height.
        if (recyclerViewFrameHeight == 0 | culmulativeCellHeightsAtPosition.size() == 0) return super.computeVerticalScrollExtent(state);
        return Math.round(recyclerViewFrameHeight);
    }

    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (recyclerViewFrameHeight == 0 | culmulativeCellHeightsAtPosition.size() == 0) return super.computeVerticalScrollRange(state);
        // Never smaller than the frame: with frame 800 and content 500 the range is 800.
        return Math.max(recyclerViewFrameHeight, culmulativeCellHeightsAtPosition.get(culmulativeCellHeightsAtPosition.size() - 1).intValue());
    }

    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (recyclerViewFrameHeight == 0 | culmulativeCellHeightsAtPosition.size() == 0 ) return super.computeVerticalScrollOffset(state);
        int firstVisiblePosition = findFirstVisibleItemPosition();
        // No visible item, as in an empty list, falls back to the default offset.
        if (firstVisiblePosition == -1) return super.computeVerticalScrollOffset(state);
        View firstVisibleView = findViewByPosition(firstVisiblePosition);
        if (firstVisibleView == null) return super.computeVerticalScrollOffset(state);
        // When the item is scrolled partly out of view, top is negative: at position 3 with top
        // -30 and entry 2 equal to 300, the offset is 330.
        int offset = firstVisibleView.getTop();
        // Nothing sits above position 0, so the offset is only how far it is scrolled past.
        if (firstVisiblePosition == 0) return -offset;
        // height of all cells above the first visible one, plus how far that one is scrolled out of view
        return culmulativeCellHeightsAtPosition.get(firstVisiblePosition-1).intValue() - offset;
    }
}
