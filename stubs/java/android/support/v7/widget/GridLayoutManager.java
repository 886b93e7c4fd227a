/*
 * Stand-in for android.support.v7.widget.GridLayoutManager from the Android support library
 * (recyclerview-v7), which no registry here serves. The project only names this type (an
 * overloaded constructor and an instanceof branch in EndlessRecyclerViewScrollListener) and never
 * creates one, so the stand-in has the members those use and no public constructor: it does not
 * lay out a grid.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    GridLayoutManager(Context context, int spanCount) {
        super(context, VERTICAL, false);
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
