/*
 * Holds a span from start to end with an availability flag; length() is end minus start, which is
 * negative if end comes before start.
 */
package com.ralleto.platform.android.view;

public class Segment {
    public int start;
    public int end;
    public boolean available;

    public Segment(int start, int end, boolean available){
        this.start = start;
        this.end = end;
        this.available = available;
    }

    public int length() {
        return end - start;
    }

}
