/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager from the Android support library
 * (recyclerview-v7), which no registry here serves: items in one row or column. The layout itself
 * is done by the stand-in RecyclerView; see there. Reverse layout is not supported (the project
 * never asks for it).
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(checkOrientation(orientation));
        if (reverseLayout) {
            throw new UnsupportedOperationException("reverse layout is not supported by this stand-in");
        }
    }

    private static int checkOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation: " + orientation);
        }
        return orientation;
    }

    /** The adapter position of the last item that is at least partly visible, or -1. */
    public int findLastVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.lastShownPosition();
    }

    /**
     * At the next layout, puts the start edge of item {@code position} {@code offset} px after the
     * list's padding start (then, as always, no gap is left after the last or before the first
     * item).
     */
    public void scrollToPositionWithOffset(int position, int offset) {
        anchorPosition = position;
        anchorOffset = offset;
        pendingScroll = true;
        if (recyclerView != null) {
            recyclerView.onScrollToPositionRequested();
        }
    }
}
