/*
 * Feeds a RecyclerView with one row per TimelineHour. onCreateViewHolder inflates the row layout
 * and ViewHolder caches its hour label and its nested horizontal RecyclerView. onBindViewHolder
 * writes the hour label and gives the nested list a ColorBarAdapter built from that hour's
 * segments. It also records the last bound position, which getPosition() returns.
 */
package com.ralleto.platform.android.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralleto.platform.android.R;

import java.util.List;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ViewHolder> {

    private Context mContext;
    private List<TimelineHour> mTimeline;
    /**
     * Adapter position of the row bound most recently; binding follows scrolling, so this is the
     * last bind rather than a selection.
     */
    private int mPosition;

    public TimelineAdapter(Context context, List<TimelineHour> timeline) {
        mContext = context;
        mTimeline = timeline;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;
        private final RecyclerView recyclerView;

        public ViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.hour);
            recyclerView = (RecyclerView) v.findViewById(R.id.color_bar);
        }

        public TextView getTextView() {
            return textView;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.timeline_hour, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // The label reads like "9:00", taken from TimelineHour.toString().
        viewHolder.getTextView().setText(mTimeline.get(position).toString());

        RecyclerView rv = viewHolder.getRecyclerView();
        // A new horizontal layout manager and adapter are set on every bind, so a recycled row
        // never keeps the previous hour's segments.
        rv.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(new ColorBarAdapter(mTimeline.get(position).getSegmentList()));

        mPosition = viewHolder.getAdapterPosition();
    }

    @Override
    public int getItemCount() {
        return mTimeline.size();
    }

    public int getPosition() {
        return mPosition;
    }

}
