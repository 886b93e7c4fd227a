/*
 * Stand-in for android.support.v7.widget.StaggeredGridLayoutManager from the Android support
 * library (recyclerview-v7), which no registry here serves. The project only names this type (an
 * overloaded constructor and an instanceof branch in EndlessRecyclerViewScrollListener) and never
 * creates one, so the stand-in has the members those use and no public constructor: it does not
 * lay out a staggered grid.
 */
package android.support.v7.widget;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

    private final int spanCount;

    StaggeredGridLayoutManager(int spanCount, int orientation) {
        super(orientation);
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }

    /**
     * The last visible position of each span; {@code into} may be null, then an array of
     * getSpanCount() entries is made. (Items are in one line here, so every span reports the same
     * position.)
     */
    public int[] findLastVisibleItemPositions(int[] into) {
        if (into == null) {
            into = new int[spanCount];
        } else if (into.length < spanCount) {
            throw new IllegalArgumentException("Provided int[]'s size must be more than or equal to span count. Expected:"
                    + spanCount + ", array size:" + into.length);
        }
        int last = recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.lastShownPosition();
        for (int i = 0; i < spanCount; i++) {
            into[i] = last;
        }
        return into;
    }
}
