/*
 * Lays out a list of segments as a row of bars in a RecyclerView, one bar per segment. Each bar's
 * width is the segment length divided by seconds per pixel. Unavailable segments keep their width
 * but are hidden, so the bars after them stay in place.
 */
package com.ralleto.platform.android.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralleto.platform.android.R;
import com.ralleto.util.Density;

import java.util.List;

public class ColorBarAdapter extends RecyclerView.Adapter<ColorBarAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;

        public ViewHolder(View v) {
            super(v);
            // Width and visibility are later set on this inner bar view, not on the row root.
            view = v.findViewById(R.id.bar);
        }

        public View getView() {
            return view;
        }
    }

    /**
     * The caller's list is used directly, not copied.
     */
    private List<Segment> mSegmentList;

    public ColorBarAdapter(List<Segment> segmentList) {
        mSegmentList = segmentList;
    }

    @Override
    public ColorBarAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_color_bar, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorBarAdapter.ViewHolder holder, int position) {
        View view = holder.getView();
        Segment segment = mSegmentList.get(position);
        if(segment.available) {
            // The width is the length divided by seconds per pixel, truncated by the cast. For
            // example, 30 divided by 0.5 gives 60 pixels.
            view.getLayoutParams().width = (int) (segment.length() / Density.getSecondPerPixel());
            view.setVisibility(View.VISIBLE);
        } else {
            view.getLayoutParams().width = (int) (segment.length() / Density.getSecondPerPixel());
            // INVISIBLE keeps the bar's space in the layout, which GONE would drop.
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mSegmentList.size();
    }

}
