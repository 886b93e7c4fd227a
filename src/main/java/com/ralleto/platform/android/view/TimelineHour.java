/*
 * Pairs an hour number with its segment list; toString gives the row label, so 9 becomes "9:00"
 * with no zero padding. The one-argument constructor leaves the list null.
 */
package com.ralleto.platform.android.view;

import java.util.List;

public class TimelineHour {

    private int hour;
    private List<Segment> segmentList;

    public TimelineHour(int hour) {
        this.hour = hour;
    }

    public TimelineHour(int hour, List<Segment> segments) {
        this.hour = hour;
        this.segmentList = segments;
    }

    @Override
    public String toString() {
        return hour + ":00";
    }

    public List<Segment> getSegmentList() {
        return segmentList;
    }

}
