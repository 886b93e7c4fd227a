/*
 * Stand-in for android.support.v7.widget.RecyclerView (with its nested Adapter, ViewHolder,
 * LayoutManager and OnScrollListener) from the Android support library (recyclerview-v7), which
 * no registry here serves. It has only the members the project calls or overrides, and a small
 * layout engine of its own:
 *
 *  - Items are laid out one after another along the layout manager's orientation (horizontal or
 *    vertical; LinearLayoutManager). A view holder is created and bound lazily for each adapter
 *    position that is laid out; holders of positions that leave the viewport are reused for
 *    other positions.
 *  - The scroll state is an anchor: an adapter position and the pixel offset of that item's start
 *    from the padding start. Every layout starts from the anchor and fills the viewport in both
 *    directions, and never leaves a gap after the last item or before the first one. After each
 *    layout the anchor becomes the first visible item.
 *  - Items are measured from their LayoutParams (margins count). Along the orientation a fixed size
 *    is used as is, MATCH_PARENT means the viewport size and WRAP_CONTENT is unbounded; across it
 *    the usual ViewGroup rules apply. With WRAP_CONTENT along its orientation the RecyclerView
 *    measures all items and takes their total size.
 *  - It scrolls by scrollBy, by dragging (touch) and by fling, and it tells the OnScrollListeners
 *    onScrolled(dx, dy) with the distance actually scrolled; a positive dx means the content moved
 *    left, towards later items. A layout that changes the range of visible positions (the first
 *    layout, one after scrollToPositionWithOffset or notifyDataSetChanged) reports onScrolled(0, 0)
 *    once, as the real library does.
 *  - A drag is only taken over when the content can scroll in that direction, so a nested list
 *    whose items all fit does not keep drags from its parent.
 *
 * Not supported: item view types, item animations, partial change notifications, stable ids,
 * saved scroll state, reverse layout, grid layouts.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecyclerView extends ViewGroup {

    /**
     * This is package-private here, whereas the library's NO_POSITION is public.
     */
    static final int NO_POSITION = -1;

    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();

    /** Holders bound to an adapter position, by position: the ones laid out by the last fill. */
    private SparseArray<ViewHolder> bound = new SparseArray<>();
    /** Holders bound to no position, ready for reuse. */
    private final List<ViewHolder> spare = new ArrayList<>();
    /** The holders whose views are children (the visible items), in position order. */
    private final List<ViewHolder> shown = new ArrayList<>();
    /** The adapter's data changed since the last layout. */
    private boolean dataChanged;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float lastMotion;
    private boolean dragging;

    private final OverScroller scroller;
    private boolean flinging;
    private int flingLast;
    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (!flinging) {
                return;
            }
            if (!scroller.computeScrollOffset()) {
                flinging = false;
                return;
            }
            int current = isHorizontal() ? scroller.getCurrX() : scroller.getCurrY();
            int delta = current - flingLast;
            flingLast = current;
            if (delta != 0 && scrollAndDispatch(delta) != delta) {
                stopFling(); // reached an end
                return;
            }
            if (scroller.isFinished()) {
                flinging = false;
            } else {
                postOnAnimation(this);
            }
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layout == layoutManager) {
            return;
        }
        stopFling();
        if (layout != null && layout.recyclerView != null) {
            throw new IllegalArgumentException("LayoutManager " + layout
                    + " is already attached to a RecyclerView");
        }
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
        requestLayout();
    }

    /** Replaces the adapter; the list starts over at its first item unless a scroll is pending. */
    public void setAdapter(Adapter<?> newAdapter) {
        stopFling();
        if (adapter != null) {
            adapter.observers.remove(this);
        }
        removeAllViews();
        bound = new SparseArray<>();
        spare.clear();
        shown.clear();
        dataChanged = false;
        adapter = newAdapter;
        if (adapter != null) {
            adapter.observers.add(this);
        }
        if (layoutManager != null && !layoutManager.pendingScroll) {
            layoutManager.anchorPosition = 0;
            layoutManager.anchorOffset = 0;
        }
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void clearOnScrollListeners() {
        scrollListeners.clear();
    }

    /**
     * Starts a fling with the given velocity in px/s along the orientation (positive = towards
     * later items). Returns false if the velocity is too small or there is no layout manager.
     */
    public boolean fling(int velocityX, int velocityY) {
        if (layoutManager == null) {
            return false;
        }
        int velocity = isHorizontal() ? velocityX : velocityY;
        if (Math.abs(velocity) < minFlingVelocity) {
            return false;
        }
        velocity = Math.max(-maxFlingVelocity, Math.min(velocity, maxFlingVelocity));
        stopFling();
        scroller.fling(0, 0, isHorizontal() ? velocity : 0, isHorizontal() ? 0 : velocity,
                Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        flingLast = 0;
        flinging = true;
        postOnAnimation(flingStep);
        return true;
    }

    /**
     * Scrolls the content by the given distance along the orientation (the other one is ignored)
     * and then tells the scroll listeners once, with the distance actually scrolled. Unlike the
     * real library it also tells them when nothing could be scrolled (at an end, or before the
     * first layout), with 0.
     */
    @Override
    public void scrollBy(int x, int y) {
        if (layoutManager == null) {
            return;
        }
        boolean horizontal = isHorizontal();
        int delta = horizontal ? x : y;
        if (delta == 0) {
            return;
        }
        int consumed = scrollByInternal(delta);
        dispatchOnScrolled(horizontal ? consumed : 0, horizontal ? 0 : consumed);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return layoutManager != null && isHorizontal() && canScrollAlong(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return layoutManager != null && !isHorizontal() && canScrollAlong(direction);
    }

    // ---------------------------------------------------------------------------------------
    // Measure and layout

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (layoutManager == null || adapter == null) {
            setMeasuredDimension(
                    chooseSize(widthSpec, getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()),
                    chooseSize(heightSpec, getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()));
            return;
        }
        boolean horizontal = isHorizontal();
        int mainSpec = horizontal ? widthSpec : heightSpec;
        int crossSpec = horizontal ? heightSpec : widthSpec;
        int mainPadding = horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int crossPadding = horizontal ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int mainMin = horizontal ? getSuggestedMinimumWidth() : getSuggestedMinimumHeight();
        int crossMin = horizontal ? getSuggestedMinimumHeight() : getSuggestedMinimumWidth();
        boolean crossExact = MeasureSpec.getMode(crossSpec) == MeasureSpec.EXACTLY;
        int count = itemCount();

        int mainSize;
        int maxCross = 0;
        if (MeasureSpec.getMode(mainSpec) == MeasureSpec.EXACTLY) {
            mainSize = MeasureSpec.getSize(mainSpec);
            if (!crossExact) {
                // Measure the items that will be visible, to find the cross size.
                int available = mainSize - mainPadding;
                int used = Math.min(layoutManager.anchorOffset, 0);
                for (int p = clamp(layoutManager.anchorPosition, count); p < count && used < available; p++) {
                    ViewHolder holder = obtain(p);
                    used += measureItem(holder, available, crossSpec);
                    maxCross = Math.max(maxCross, crossSizeOf(holder));
                }
            }
        } else {
            // Wrap the content: measure every item.
            int total = 0;
            for (int p = 0; p < count; p++) {
                ViewHolder holder = obtain(p);
                total += measureItem(holder, -1, crossSpec);
                maxCross = Math.max(maxCross, crossSizeOf(holder));
            }
            mainSize = chooseSize(mainSpec, total + mainPadding, mainMin);
        }
        int crossSize = crossExact ? MeasureSpec.getSize(crossSpec) : chooseSize(crossSpec, maxCross + crossPadding, crossMin);
        if (horizontal) {
            setMeasuredDimension(mainSize, crossSize);
        } else {
            setMeasuredDimension(crossSize, mainSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutPass();
    }

    /**
     * Lays the items out from the layout manager's anchor, and reports onScrolled(0, 0) if the
     * range of visible positions changed.
     */
    private void layoutPass() {
        int oldFirst = firstShownPosition();
        int oldLast = lastShownPosition();
        if (layoutManager == null || adapter == null) {
            clearShown();
        } else {
            layoutManager.pendingScroll = false;
            fill(layoutManager.anchorPosition, layoutManager.anchorOffset);
        }
        dataChanged = false;
        if (oldFirst != firstShownPosition() || oldLast != lastShownPosition()) {
            dispatchOnScrolled(0, 0);
        }
    }

    /**
     * Lays the items out along the orientation so that item {@code anchor} starts
     * {@code anchorStart} px after the padding start, then moves them so there is no gap after
     * the last item or before the first one. Returns where the anchor item finally starts.
     */
    private int fill(int anchor, int anchorStart) {
        int count = itemCount();
        if (layoutManager == null || count == 0) {
            clearShown();
            return anchorStart;
        }
        boolean horizontal = isHorizontal();
        int main = mainSpace();
        int crossSpec = MeasureSpec.makeMeasureSpec(Math.max(0, horizontal ? getHeight() : getWidth()),
                MeasureSpec.EXACTLY);
        anchor = clamp(anchor, count);

        List<ViewHolder> items = new ArrayList<>();
        ViewHolder anchorHolder = obtain(anchor);
        anchorHolder.size = measureItem(anchorHolder, main, crossSpec);
        items.add(anchorHolder);
        int first = anchor;
        int last = anchor;
        int head = anchorStart;
        int tail = anchorStart + anchorHolder.size;

        while (tail < main && last + 1 < count) {
            ViewHolder holder = obtain(++last);
            holder.size = measureItem(holder, main, crossSpec);
            items.add(holder);
            tail += holder.size;
        }
        while (head > 0 && first > 0) {
            ViewHolder holder = obtain(--first);
            holder.size = measureItem(holder, main, crossSpec);
            items.add(0, holder);
            head -= holder.size;
        }
        if (last == count - 1 && tail < main) {
            // No gap after the last item.
            head += main - tail;
            tail = main;
            while (head > 0 && first > 0) {
                ViewHolder holder = obtain(--first);
                holder.size = measureItem(holder, main, crossSpec);
                items.add(0, holder);
                head -= holder.size;
            }
        }
        if (first == 0 && head > 0) {
            // No gap before the first item (the content is shorter than the viewport).
            tail -= head;
            head = 0;
            while (tail < main && last + 1 < count) {
                ViewHolder holder = obtain(++last);
                holder.size = measureItem(holder, main, crossSpec);
                items.add(holder);
                tail += holder.size;
            }
        }
        int start = head;
        for (ViewHolder holder : items) {
            holder.start = start;
            start += holder.size;
        }

        // Holders that were not laid out become spare.
        SparseArray<ViewHolder> keep = new SparseArray<>();
        for (ViewHolder holder : items) {
            keep.put(holder.position, holder);
        }
        for (int i = 0; i < bound.size(); i++) {
            ViewHolder holder = bound.valueAt(i);
            if (keep.get(holder.position) != holder) {
                holder.position = NO_POSITION;
                holder.stale = false;
                spare.add(holder);
            }
        }
        bound = keep;

        // The visible ones become the children.
        List<ViewHolder> visible = new ArrayList<>();
        Set<View> visibleViews = new HashSet<>();
        for (ViewHolder holder : items) {
            if (holder.start < main && holder.start + holder.size > 0) {
                visible.add(holder);
                visibleViews.add(holder.itemView);
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (!visibleViews.contains(child)) {
                removeViewInLayout(child);
            }
        }
        for (ViewHolder holder : visible) {
            boolean added = holder.itemView.getParent() != this;
            if (added) {
                addViewInLayout(holder.itemView, -1, holder.itemView.getLayoutParams(), true);
            }
            layoutItem(holder, horizontal, added);
        }
        shown.clear();
        shown.addAll(visible);

        if (!shown.isEmpty()) {
            layoutManager.anchorPosition = shown.get(0).position;
            layoutManager.anchorOffset = shown.get(0).start;
        } else {
            layoutManager.anchorPosition = anchor;
            layoutManager.anchorOffset = anchorHolder.start;
        }
        invalidate();
        return anchorHolder.start;
    }

    /** The holder for a position, created or reused and bound if needed. */
    private ViewHolder obtain(int position) {
        ViewHolder holder = bound.get(position);
        if (holder != null && !holder.stale) {
            return holder;
        }
        if (holder == null) {
            if (spare.isEmpty()) {
                // The view type is always 0 here, whereas the library passes
                // getItemViewType(position).
                holder = adapter.onCreateViewHolder(this, 0);
                View view = holder.itemView;
                if (view.getLayoutParams() == null) {
                    view.setLayoutParams(generateDefaultLayoutParams());
                }
            } else {
                holder = spare.remove(spare.size() - 1);
            }
            bound.put(position, holder);
        }
        holder.position = position;
        holder.stale = false;
        bind(holder, position);
        return holder;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void bind(ViewHolder holder, int position) {
        ((Adapter) adapter).onBindViewHolder(holder, position);
    }

    /**
     * Measures an item; {@code mainAvailable} is the viewport size along the orientation, or -1
     * if unknown. Returns the item's size along the orientation, margins included.
     */
    private int measureItem(ViewHolder holder, int mainAvailable, int crossSpec) {
        View view = holder.itemView;
        LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            view.setLayoutParams(lp);
        }
        boolean horizontal = isHorizontal();
        int[] m = margins(lp);
        int mainMargins = horizontal ? m[0] + m[2] : m[1] + m[3];
        int crossMargins = horizontal ? m[1] + m[3] : m[0] + m[2];
        int crossPadding = horizontal ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int mainDimension = horizontal ? lp.width : lp.height;
        int crossDimension = horizontal ? lp.height : lp.width;

        int mainChildSpec;
        if (mainDimension >= 0) {
            mainChildSpec = MeasureSpec.makeMeasureSpec(mainDimension, MeasureSpec.EXACTLY);
        } else if (mainDimension == LayoutParams.MATCH_PARENT && mainAvailable >= 0) {
            mainChildSpec = MeasureSpec.makeMeasureSpec(Math.max(0, mainAvailable - mainMargins), MeasureSpec.EXACTLY);
        } else {
            mainChildSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int crossChildSpec = getChildMeasureSpec(crossSpec, crossPadding + crossMargins, crossDimension);
        if (horizontal) {
            view.measure(mainChildSpec, crossChildSpec);
            return view.getMeasuredWidth() + mainMargins;
        } else {
            view.measure(crossChildSpec, mainChildSpec);
            return view.getMeasuredHeight() + mainMargins;
        }
    }

    private int crossSizeOf(ViewHolder holder) {
        View view = holder.itemView;
        int[] m = margins(view.getLayoutParams());
        return isHorizontal() ? view.getMeasuredHeight() + m[1] + m[3] : view.getMeasuredWidth() + m[0] + m[2];
    }

    private void layoutItem(ViewHolder holder, boolean horizontal, boolean added) {
        View view = holder.itemView;
        int[] m = margins(view.getLayoutParams());
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        int left;
        int top;
        if (horizontal) {
            left = getPaddingLeft() + holder.start + m[0];
            top = getPaddingTop() + m[1];
        } else {
            left = getPaddingLeft() + m[0];
            top = getPaddingTop() + holder.start + m[1];
        }
        if (!added && !view.isLayoutRequested() && view.getWidth() == width && view.getHeight() == height) {
            // Only moved: shift it instead of laying it out again.
            view.offsetLeftAndRight(left - view.getLeft());
            view.offsetTopAndBottom(top - view.getTop());
        } else {
            view.layout(left, top, left + width, top + height);
        }
    }

    /** Left, top, right, bottom margins. */
    private static int[] margins(LayoutParams lp) {
        if (lp instanceof MarginLayoutParams) {
            MarginLayoutParams m = (MarginLayoutParams) lp;
            return new int[] {m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin};
        }
        return new int[4];
    }

    private void clearShown() {
        removeAllViewsInLayout();
        shown.clear();
        for (int i = 0; i < bound.size(); i++) {
            ViewHolder holder = bound.valueAt(i);
            holder.position = NO_POSITION;
            holder.stale = false;
            spare.add(holder);
        }
        bound = new SparseArray<>();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // This is a plain MarginLayoutParams, whereas the library uses its own
        // RecyclerView.LayoutParams from the layout manager.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    // ---------------------------------------------------------------------------------------
    // Scrolling

    /**
     * Scrolls by {@code delta} px along the orientation (positive = towards later items) without
     * telling the listeners; returns the distance actually scrolled.
     */
    private int scrollByInternal(int delta) {
        if (layoutManager == null || adapter == null || delta == 0 || !isLaidOut()) {
            return 0;
        }
        if (layoutManager.pendingScroll || dataChanged) {
            layoutPass();
        }
        if (shown.isEmpty()) {
            return 0;
        }
        ViewHolder first = shown.get(0);
        int before = first.start;
        int after = fill(first.position, before - delta);
        return before - after;
    }

    /** Scrolls and tells the listeners if anything moved; returns the distance scrolled. */
    private int scrollAndDispatch(int delta) {
        int consumed = scrollByInternal(delta);
        if (consumed != 0) {
            boolean horizontal = isHorizontal();
            dispatchOnScrolled(horizontal ? consumed : 0, horizontal ? 0 : consumed);
        }
        return consumed;
    }

    /**
     * Only onScrolled is sent. The library also calls onScrollStateChanged (idle, dragging,
     * settling), and this stub keeps no such state.
     */
    private void dispatchOnScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    /** Whether the content can move towards later (direction >= 0) or earlier items. */
    private boolean canScrollAlong(int direction) {
        if (adapter == null || shown.isEmpty()) {
            return false;
        }
        if (direction < 0) {
            ViewHolder first = shown.get(0);
            return first.position > 0 || first.start < 0;
        }
        ViewHolder last = shown.get(shown.size() - 1);
        return last.position < itemCount() - 1 || last.start + last.size > mainSpace();
    }

    private void stopFling() {
        if (flinging) {
            flinging = false;
            scroller.forceFinished(true);
            removeCallbacks(flingStep);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopFling();
        super.onDetachedFromWindow();
    }

    // ---------------------------------------------------------------------------------------
    // Touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (layoutManager == null || adapter == null) {
            return false;
        }
        trackVelocity(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = e.getPointerId(0);
                lastMotion = coordinate(e, 0);
                if (flinging) {
                    // Catch the running fling.
                    stopFling();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = e.getActionIndex();
                activePointerId = e.getPointerId(index);
                lastMotion = coordinate(e, index);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float current = coordinate(e, index);
                float distance = lastMotion - current;
                // The library checks only the orientation here, not whether the content can move.
                if (!dragging && Math.abs(distance) > touchSlop && canScrollAlong(distance > 0 ? 1 : -1)) {
                    startDrag();
                    lastMotion = current;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (layoutManager == null || adapter == null) {
            return false;
        }
        trackVelocity(e);
        switch (e.getActionMasked()) {
            // The library returns true for every event once it has a layout manager. Here a down
            // on a list that cannot scroll gives false.
            case MotionEvent.ACTION_DOWN:
                activePointerId = e.getPointerId(0);
                lastMotion = coordinate(e, 0);
                if (flinging) {
                    stopFling();
                    startDrag();
                }
                // A list that cannot scroll leaves the gesture to its parent.
                return dragging || canScrollAlong(1) || canScrollAlong(-1);
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = e.getActionIndex();
                activePointerId = e.getPointerId(index);
                lastMotion = coordinate(e, index);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(activePointerId);
                if (index < 0) {
                    return true;
                }
                float current = coordinate(e, index);
                if (!dragging) {
                    float distance = lastMotion - current;
                    if (Math.abs(distance) <= touchSlop) {
                        return true;
                    }
                    startDrag();
                    lastMotion += distance > 0 ? -touchSlop : touchSlop;
                }
                int delta = (int) (lastMotion - current);
                lastMotion -= delta;
                if (delta != 0) {
                    scrollAndDispatch(delta);
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(e);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging && velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int vx = (int) -velocityTracker.getXVelocity(activePointerId);
                    int vy = (int) -velocityTracker.getYVelocity(activePointerId);
                    // The virtual fling, so that subclasses can adjust the velocity.
                    fling(isHorizontal() ? vx : 0, isHorizontal() ? 0 : vy);
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private float coordinate(MotionEvent e, int index) {
        return isHorizontal() ? e.getX(index) : e.getY(index);
    }

    private void trackVelocity(MotionEvent e) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(e);
    }

    private void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endTouch() {
        dragging = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
    }

    private void onSecondaryPointerUp(MotionEvent e) {
        int index = e.getActionIndex();
        if (e.getPointerId(index) == activePointerId) {
            int newIndex = index == 0 ? 1 : 0;
            activePointerId = e.getPointerId(newIndex);
            lastMotion = coordinate(e, newIndex);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers used by the layout managers and the adapter

    boolean isHorizontal() {
        return layoutManager != null && layoutManager.orientation == LinearLayoutManager.HORIZONTAL;
    }

    int itemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    int firstShownPosition() {
        return shown.isEmpty() ? NO_POSITION : shown.get(0).position;
    }

    int lastShownPosition() {
        return shown.isEmpty() ? NO_POSITION : shown.get(shown.size() - 1).position;
    }

    /** Called by LayoutManager.scrollToPositionWithOffset once it has set the anchor. */
    void onScrollToPositionRequested() {
        stopFling();
        requestLayout();
    }

    /** Called by Adapter.notifyDataSetChanged: every bound holder is bound again at the next layout. */
    void onDataSetChanged() {
        for (int i = 0; i < bound.size(); i++) {
            bound.valueAt(i).stale = true;
        }
        dataChanged = true;
        requestLayout();
    }

    private int mainSpace() {
        return isHorizontal()
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private static int clamp(int position, int count) {
        return Math.max(0, Math.min(position, count - 1));
    }

    private static int chooseSize(int spec, int desired, int minimum) {
        int size = MeasureSpec.getSize(spec);
        switch (MeasureSpec.getMode(spec)) {
            case MeasureSpec.EXACTLY:
                return size;
            case MeasureSpec.AT_MOST:
                return Math.min(size, Math.max(desired, minimum));
            default:
                return Math.max(desired, minimum);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Nested types

    /** Supplies the items: creates and binds their view holders. */
    public abstract static class Adapter<VH extends ViewHolder> {

        final List<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** The data changed: the RecyclerViews showing it bind their items again. UI thread only. */
        public final void notifyDataSetChanged() {
            for (RecyclerView recyclerView : new ArrayList<>(observers)) {
                recyclerView.onDataSetChanged();
            }
        }
    }

    /** One item's view and its adapter position. */
    public abstract static class ViewHolder {

        public final View itemView;

        int position = NO_POSITION;
        boolean stale;
        int start;
        int size;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The adapter position this holder is bound to, or -1 (also while its data changed). */
        public final int getAdapterPosition() {
            return stale ? NO_POSITION : position;
        }
    }

    /**
     * Decides the orientation and keeps the scroll anchor (see the file comment). The layout work
     * itself is done by the RecyclerView.
     */
    public abstract static class LayoutManager {

        final int orientation;
        RecyclerView recyclerView;
        int anchorPosition;
        int anchorOffset;
        boolean pendingScroll;

        LayoutManager(int orientation) {
            this.orientation = orientation;
        }

        /** The number of items in the adapter of the RecyclerView this manager is attached to. */
        public int getItemCount() {
            return recyclerView == null ? 0 : recyclerView.itemCount();
        }
    }

    /** Told when the list scrolls. */
    public abstract static class OnScrollListener {

        /**
         * Called after the list scrolled by dx/dy px (positive = content moved towards later
         * items), and with 0, 0 after a layout that changed which items are visible.
         */
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
