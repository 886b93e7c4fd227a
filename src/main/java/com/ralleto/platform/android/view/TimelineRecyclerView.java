/*
 * Shows the recordings of one camera as a horizontally scrolling strip of hour items, and turns
 * the user's scrolling into playback seeks. init sets up the layout and fills the adapter with 24
 * placeholder hours. It then centres the time parsed from the date text view and starts a load for
 * that day. Each load runs on its own thread under this view's lock and fetches the day's record
 * logs from one of two server managers. The logs are clipped to the day, near-adjacent ones are
 * joined into records, and on the UI thread the records are split into recorded and silent
 * segments per hour. That page is appended to or prepended to the adapter's list. Scrolls that the
 * timer and timeline setters have not flagged move calendar_, rewrite the date text and seek the
 * playback player.
 */
package com.ralleto.platform.android.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.sdk.NpDateTime;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpPlayerState;
import com.ralleto.sdk.NpRecordLogExt;
import com.ralleto.sdk.PlaybackPlayer;
import com.ralleto.util.Density;
import com.ralleto.util.Toolkit;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TimelineRecyclerView extends RecyclerView {
    private static final int DP_PER_HOUR = 180;
    private static final int SECONDS_PER_HOUR = 60 * 60;
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int VELOCITY_COEFFICIENT = 5;

    private NuApplication app_;

    private Activity activity_;

    private DateFormat date_format_;
    /**
     * Time under the centre of the strip; user scrolls move it by whole seconds, and seekPlayer
     * and backward loads read it.
     */
    private Calendar calendar_;

    private LinearLayoutManager linear_layout_manager_;

    /**
     * Its server type picks which manager answers the record query, and it supplies the playback
     * player used for seeks.
     */
    private RemoteServer server_;
    private NpIDExt np_id_ext_;

    private NpPlayerState.NpPlayerStateType playbackState_;

    private TextView date_time_;

    private TimelineAdapter time_line_adapter_;

    /**
     * The 24 hours built most recently; createTimelinePage replaces it with a new list each time
     * rather than clearing it.
     */
    private List<TimelineHour> time_line_page_ = new ArrayList<>();
    /**
     * Every loaded hour in display order, shared with the adapter; forward loads append a day and
     * backward loads insert one at the front.
     */
    private ArrayList<TimelineHour> time_line_list_ = new ArrayList<>();

    private int display_width_;
    /**
     * True while time_line_list_ holds only the placeholder hours from createEmptyTimelinePage, so
     * the first real page replaces them instead of sitting beside them.
     */
    private boolean is_empty_;

    /**
     * Each flag swallows exactly one onScrolled call, so a programmatic scroll neither moves
     * calendar_ nor seeks the player; the timer flag is checked first.
     */
    private boolean scroll_by_timer_;
    private boolean scroll_by_timeline_;

    /**
     * Index of the per-camera log list kept from the playback server manager's answer; the other
     * server path ignores it.
     */
    private int record_index_ = 0;

    /**
     * Fling speeds are divided by VELOCITY_COEFFICIENT with integer division, so a 5000 px/s fling
     * is passed on as 1000 px/s.
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling(velocityX / VELOCITY_COEFFICIENT, velocityY / VELOCITY_COEFFICIENT);
    }

    public TimelineRecyclerView(Context context) {
        super(context);
    }

    public TimelineRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(
            Activity activity,
            TextView date_time,
            NpIDExt np_id_ext,
            RemoteServer server,
            NuApplication app) {
        activity_ = activity;
        date_time_ = date_time;
        // The date text view must hold text in this pattern, because the load callbacks and the
        // centring below parse it back.
        date_format_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        np_id_ext_ = np_id_ext;
        server_ = server;
        app_ = app;

        calendar_ = Calendar.getInstance();
        linear_layout_manager_ = new LinearLayoutManager(activity_, LinearLayoutManager.HORIZONTAL, false);

        setLayoutManager(linear_layout_manager_);

        // Removes listeners added by an earlier init, so repeated calls do not stack scroll
        // handlers.
        clearOnScrollListeners();

        addOnScrollListener(new EndlessRecyclerViewScrollListener(linear_layout_manager_) {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                if(scroll_by_timer_){
                    scroll_by_timer_ = false;
                }else if(scroll_by_timeline_){
                    scroll_by_timeline_ = false;
                }else{
                    // dx is this scroll's horizontal pixel change; setDateTime turns it into
                    // seconds and seeks.
                    setDateTime(dx);
                }
            }

            @Override
            public void onLoadForward(int page, RecyclerView view) {
                // The day to load comes from the displayed date text rather than from calendar_;
                // one day is added, and that day's page is appended.
                Date date = null;
                try {
                    date = date_format_.parse(date_time_.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, 1);

                queryRecords(view, calendar, true);
            }

            @Override
            public void onLoadBackward(int page, RecyclerView view) {
                // Same as a forward load but one day earlier; the page is inserted before the
                // loaded hours, and createTimelinePage then scrolls 24 items on to keep the view
                // still.
                Date date = null;
                try {
                    date = date_format_.parse(date_time_.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, -1);

                queryRecords(view, calendar, false);
            }
        });

        // The list is reset to the 24 placeholder hours, which the first finished load replaces.
        time_line_list_.clear();
        time_line_page_.clear();
        createEmptyTimelinePage();
        time_line_list_.addAll(time_line_page_);
        time_line_adapter_ = new TimelineAdapter(activity_, time_line_list_);
        setAdapter(time_line_adapter_);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Screen width in pixels; the pixel offsets below are reduced modulo this width.
        display_width_ = metrics.widthPixels;

        try {
            calendar_.setTime(date_format_.parse(date_time_.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only minutes and seconds count here, because the hour is chosen by item position; the
        // hour item is shifted left by the pixels those seconds span. With, say, 2 seconds per
        // pixel, 12:30:00 gives 1800 / 2 = 900 px, so item 12 starts at display_width_ / 2 - 1 -
        // 900 and 12:30 lands near the centre.
        int seconds = calendar_.get(Calendar.MINUTE) * SECONDS_PER_MINUTE + calendar_.get(Calendar.SECOND);
        double seconds_of_day = seconds;
        double seconds_of_pixel = Density.getSecondPerPixel();
        int offset = (int) (seconds_of_day / seconds_of_pixel) % display_width_;

        // Item position equals the hour of day, because the list starts with exactly one day of 24
        // items.
        linear_layout_manager_.scrollToPositionWithOffset(calendar_.get(Calendar.HOUR_OF_DAY), display_width_ / 2 - 1 - offset);
        // Loads the displayed day as a forward load; because is_empty_ is set, its page replaces
        // the placeholders.
        queryRecords(this, calendar_, true);
    }

    public Calendar getCalendar() {
        return calendar_;
    }

    /**
     * Replaces the calendar object itself, so later scrolls move, and seeks read, the object
     * passed in.
     */
    public void setCalendar(Calendar calendar) {
        calendar_ = calendar;
    }

    public void setScrollByTimer(boolean scroll_by_timer) {
        scroll_by_timer_ = scroll_by_timer;
    }

    public void setScrollByTimeline(boolean scroll_by_timeline) {
        scroll_by_timeline_ = scroll_by_timeline;
    }

    public void setPlaybackState(NpPlayerState.NpPlayerStateType playbackState) {
        playbackState_ = playbackState;
    }

    /**
     * Changing the index throws away the loaded logs and days and reloads the current day. The
     * same index does nothing. The logs are cleared under the lock of the loads, and the adapter
     * is told at once that its days are gone.
     */
    public void setRecordIndex(int index) {
        if (record_index_ != index) {
            synchronized (this) {
                Toolkit.cameraRecordLogExt.clear();
            }
            time_line_list_.clear();
            time_line_adapter_.notifyDataSetChanged();
            record_index_ = index;
            // Reloads calendar_'s day into the emptied list as a forward load, so only the new
            // camera's records appear.
            queryRecords(this, calendar_, true);
        }
    }

    /**
     * Starts a new thread per call; is_forward_up decides whether the built page is appended or
     * prepended.
     */
    private void queryRecords(RecyclerView view, Calendar calendar, boolean is_forward_up) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the view makes loads run one at a time, since each one clears and
                // refills the shared Toolkit.cameraRecordLogExt list.
                synchronized (TimelineRecyclerView.this) {
                    Toolkit.cameraRecordLogExt.clear();

                    NpIDExt[] camera_list = {np_id_ext_};
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DATE);

                    // The query window covers the calendar's day from 00:00 to 23:59.
                    NpDateTime start_time = new NpDateTime(year, month, day, 0, 0, 0, 0);
                    NpDateTime end_time = new NpDateTime(year, month, day, 23, 59, 0, 0);
                    List<NpRecordLogExt> logs = new ArrayList<>();
                    int result;

                    // main console, mini and solo servers are queried through the playback server manager
                    if (server_.getServerType() != ServerInfo.ServerTypeIsMainConsole
                            && server_.getServerType() != ServerInfo.ServerTypeIsMini
                            && server_.getServerType() != ServerInfo.ServerTypeIsSolo) {
                        result = app_.serverManager.queryRecordLogsExt(camera_list, start_time, end_time, logs);
                    } else {

                        // This path returns one log list per camera for the day; only the list at
                        // record_index_ is kept, and from it only logs whose device localID
                        // matches np_id_ext_.
                        List<List<NpRecordLogExt>> allCameraLogs = new ArrayList<>();
                        result = app_.playbackServerManager.getRecordLogsListExt(start_time, allCameraLogs);

                        for (int cameraIndex = 0; cameraIndex < allCameraLogs.size(); cameraIndex++) {
                            List<NpRecordLogExt> cameraLog = allCameraLogs.get(cameraIndex);
                            for (int logIndex = 0; logIndex < cameraLog.size(); logIndex++) {
                                NpRecordLogExt log = cameraLog.get(logIndex);
                                if ((log.getDeviceID().localID == np_id_ext_.localID)
                                     && (cameraIndex == record_index_)) {
                                    logs.add(log);
                                }
                            }
                        }
                    }

                    // result is only logged; the logs are filtered whatever its value.
                    Log.e("timeline", "result: " + result + ", size: " + logs.size());

                    // Clips the logs to this day's bounds and writes them into the shared list
                    // cleared above.
                    filter(year, month, day, logs, Toolkit.cameraRecordLogExt);

                    // The records are merged from Toolkit.cameraRecordLogExt, which filter() has
                    // just filled, and not from the raw logs list. The page is built and put into
                    // the adapter's list on the UI thread, in the order the loads end.
                    final List<Record> records = mergeRecords(Toolkit.cameraRecordLogExt);
                    activity_.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createTimelinePage(view, records, is_forward_up);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * A merged span of recording. getStart and getEnd give seconds since midnight in the default
     * time zone, so 01:02:03 is 3723; a span clipped by filter to 23:59:59.999 ends at 86399.
     */
    private class Record {
        public Date start;
        public Date end;

        public Record(Date s, Date e) {
            start = s;
            end = e;
        }

        public int getStart() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            return calendar.get(Calendar.HOUR_OF_DAY) * SECONDS_PER_HOUR +
                   calendar.get(Calendar.MINUTE) * SECONDS_PER_MINUTE +
                   calendar.get(Calendar.SECOND);
        }

        public int getEnd() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(end);
            return calendar.get(Calendar.HOUR_OF_DAY) * SECONDS_PER_HOUR +
                   calendar.get(Calendar.MINUTE) * SECONDS_PER_MINUTE +
                   calendar.get(Calendar.SECOND);
        }
    }

    /**
     * Joins logs in list order. A log starting less than one second after the running end extends
     * the span; otherwise the span is closed and a new one begins. Logs 10:00:00–10:05:00 and
     * 10:05:00.500–10:10:00 give one record, 10:00–10:10, while a 2-second gap gives two. An
     * overlapping log also extends the span, and the end becomes that log's end. Empty input gives
     * an empty list.
     */
    private List<Record> mergeRecords(final List<NpRecordLogExt> logs) {
        List<Record> records = new ArrayList<>();
        Date start, end;
        if (logs.size() > 0) {
            start = logs.get(0).getStartTime();
            end = logs.get(0).getEndTime();
            for (int i = 1; i < logs.size(); i++) {
                NpRecordLogExt item = logs.get(i);
                long sub_mill_second = item.getStartTime().getTime() - end.getTime();
                if (sub_mill_second < 1000) {
                    end = item.getEndTime();
                } else {
                    records.add(new Record(start, end));
                    start = item.getStartTime();
                    end = item.getEndTime();
                }
            }
            // add last to record list
            records.add(new Record(start, end));
        }
        return records;
    }

    /**
     * Copies logs into dst_log_list, clipped to 00:00:00.000 through 23:59:59.999 of the given day
     * in the default time zone. It skips logs whose start is after their end, logs ending before
     * the day, and logs starting at or after its last millisecond. A log from 23:30 the day before
     * to 00:20 becomes 00:00–00:20. Logs wholly inside the day are added as they are; clipped ones
     * are added as new objects.
     */
    private void filter(
            int year,
            int month,
            int day,
            List<NpRecordLogExt> src_log_list,
            List<NpRecordLogExt> dst_log_list) {
        Calendar start = Calendar.getInstance();
        start.set(year, month, day, 0, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        long start_mill_time = start.getTimeInMillis();
        Calendar end = Calendar.getInstance();
        end.set(year, month, day, 23, 59, 59);
        end.set(Calendar.MILLISECOND, 999);
        long end_mill_time = end.getTimeInMillis();

        for (Iterator<NpRecordLogExt> item = src_log_list.listIterator(); item.hasNext(); ) {
            NpRecordLogExt log = item.next();
            if (log.getStartTime().getTime() > log.getEndTime().getTime()) {
                continue;
            } else if (log.getStartTime().getTime() < start_mill_time) {
                if (log.getEndTime().getTime() < start_mill_time) {
                    continue;
                } else if (log.getEndTime().getTime() <= end_mill_time) {
                    dst_log_list.add(new NpRecordLogExt(log.getDeviceID(), start.getTime(), log.getEndTime()));
                } else {
                    dst_log_list.add(new NpRecordLogExt(log.getDeviceID(), start.getTime(), end.getTime()));
                }
            } else if (log.getStartTime().getTime() < end_mill_time) {
                if (log.getEndTime().getTime() <= end_mill_time) {
                    dst_log_list.add(log);
                } else {
                    dst_log_list.add(new NpRecordLogExt(log.getDeviceID(), log.getStartTime(), end.getTime()));
                }
            }
        }
    }

    /**
     * Fills time_line_page_ with 24 hours, each holding one silent segment a full hour long, and
     * marks the list as placeholders only.
     */
    private void createEmptyTimelinePage() {
        is_empty_ = true;
        for (int h = 0; h < 24; h++) {
            List<Segment> recording_list = new ArrayList<>();
            recording_list.add(new Segment(0, SECONDS_PER_HOUR, false));
            time_line_page_.add(new TimelineHour(h, recording_list));
        }
    }

    /**
     * Builds 24 hours from records given in seconds of day. Each hour's segments are added in time
     * order: recorded ones are clipped to the hour, silent ones fill the gaps, and left_seconds
     * counts what is still uncovered. For hour 10 (36000–39600) with one record 36600–37200, the
     * result is silence 36000–36600 and then the record. left_seconds is left at 2400, and the
     * tail adds silence 37200–39600.
     */
    private void createTimelinePage(
            final RecyclerView view,
            final List<Record> record_segment_list,
            final boolean is_forward_up) {
        time_line_page_ = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            int left_seconds;
            List<Segment> recording_list = new ArrayList<>();
            int hour_start = h * SECONDS_PER_HOUR,
                    hour_end = (h + 1) * SECONDS_PER_HOUR;
            left_seconds = SECONDS_PER_HOUR;
            for (int i = 0; i < record_segment_list.size(); i++) {
                Record record_segment = record_segment_list.get(i);

                // A record ending exactly at hour_end falls to the second branch, which yields the
                // same full-hour segment.
                if (record_segment.getStart() <= hour_start) {
                    // record covers the whole hour
                    if (record_segment.getEnd() > hour_end) {
                        Segment recording = new Segment(hour_start, hour_end, true);
                        recording_list.add(recording);
                        left_seconds -= recording.length();
                    }
                    // record started before this hour and ends within it
                    else if (record_segment.getEnd() > hour_start) {
                        // current hour
                        Segment cur_rec = new Segment(hour_start, record_segment.getEnd(), true);
                        recording_list.add(cur_rec);
                        left_seconds -= cur_rec.length();

                        //not last
                        if (i != record_segment_list.size() - 1) {
                            // gap up to the next record
                            Record record_next = record_segment_list.get(i + 1);
                            // The gap runs from this record's end to the next record's start,
                            // capped at the end of the hour.
                            int mute_end = record_next.getStart() > hour_end ?
                                    hour_end : record_next.getStart();
                            Segment mute = new Segment(record_segment.getEnd(), mute_end, false);
                            recording_list.add(mute);
                            left_seconds -= mute.length();
                        }
                    }
                } else if (record_segment.getStart() < hour_end) {
                    // first
                    if (i == 0) {
                        Segment mute = new Segment(hour_start, record_segment.getStart(), false);
                        recording_list.add(mute);
                        left_seconds -= mute.length();
                    }
                    // has pre
                    else {
                        // A leading gap is needed only if the previous record ended before this
                        // hour; otherwise that gap was already added when the previous record was
                        // handled as not last.
                        Record record_pre = record_segment_list.get(i - 1);

                        // pre record is in current hour or is cross hour record
                        if (record_pre.getEnd() >= hour_start) {

                        }
                        // add
                        else {
                            Segment mute = new Segment(hour_start, record_segment.getStart(), false);
                            recording_list.add(mute);
                            left_seconds -= mute.length();
                        }
                    }

                    // add record segment
                    Segment cur_rec = new Segment(record_segment.getStart(),
                            (record_segment.getEnd() < hour_end ? record_segment.getEnd() : hour_end),
                            true);
                    recording_list.add(cur_rec);
                    left_seconds -= cur_rec.length();

                    //not last
                    if (i != record_segment_list.size() - 1) {
                        // gap up to the next record
                        Record record_next = record_segment_list.get(i + 1);

                        // start of next record, capped at the end of this hour
                        int mute_end = record_next.getStart() > hour_end
                                ? hour_end : record_next.getStart();

                        // Skips the gap when the next record starts at or before this record's
                        // end, so no zero-length or negative silence is added.
                        if (record_segment.getEnd() < mute_end) {
                            Segment mute = new Segment(record_segment.getEnd(), mute_end, false);
                            recording_list.add(mute);
                            left_seconds -= mute.length();
                        }
                    }
                }
            }

            // Remaining seconds become silence at the end of the hour; an hour with no records
            // gets one silent segment from hour_start to hour_end.
            if (left_seconds != 0) {
                int mute_start = hour_end - left_seconds;
                if (mute_start < hour_end) {
                    Segment mute = new Segment(mute_start, hour_end, false);
                    recording_list.add(mute);
                }
            }

            time_line_page_.add(new TimelineHour(h, recording_list));
        }

        // The first real page replaces the placeholder hours.
        if (is_empty_) {
            time_line_list_.clear();
            is_empty_ = false;
        }

        if (is_forward_up) {
            // This list is also held by the adapter; it is changed here on the UI thread, and the
            // adapter is told about the change at the end of this method.
            time_line_list_.addAll(time_line_page_);
        } else {
            // Prepending shifts every loaded item by 24 positions, so the view is scrolled to hour
            // + 24, with scroll_by_timeline_ set so this scroll does not move calendar_.
            time_line_list_.addAll(0, time_line_page_);

            activity_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setScrollByTimeline(true);

                    int hour = calendar_.get(Calendar.HOUR_OF_DAY);
                    int seconds = calendar_.get(Calendar.MINUTE) * SECONDS_PER_MINUTE + calendar_.get(Calendar.SECOND);
                    double seconds_of_day = seconds;
                    double seconds_of_pixel = Density.getSecondPerPixel();
                    int offset = (int) (seconds_of_day / seconds_of_pixel) % display_width_;

                    linear_layout_manager_.scrollToPositionWithOffset(hour + 24, display_width_ / 2 - offset);
                }
            });
        }
        notifyDataSetChanged(view);
    }

    /**
     * A scroll of dx pixels moves calendar_ by dx times the seconds per pixel, truncated to whole
     * seconds; at 2 seconds per pixel, dx = -15 moves back 30 seconds. The new time is shown in
     * the date text and sent to the player.
     */
    private void setDateTime(int scrollDistance) {
        calendar_.add(Calendar.SECOND, (int) (scrollDistance * Density.getSecondPerPixel()));
        String new_datetime = date_format_.format(calendar_.getTime());
        date_time_.setText(new_datetime);

        seekPlayer();
    }

    /**
     * Seeks to calendar_ at whole-second precision. If the state was RUNNING, it records PASUE,
     * swaps the play button image and pauses. Nothing happens when the server has no playback
     * player.
     */
    private void seekPlayer(){
        int year = calendar_.get(Calendar.YEAR);
        int month = calendar_.get(Calendar.MONTH);
        int date = calendar_.get(Calendar.DATE);
        int hour = calendar_.get(Calendar.HOUR_OF_DAY);
        int minute = calendar_.get(Calendar.MINUTE);
        int second = calendar_.get(Calendar.SECOND);
        NpDateTime datetime = new NpDateTime(year, month, date, hour, minute, second, 0);
        PlaybackPlayer playback_player = server_.getPlaybackPlayer();
        if (playback_player != null) {
            playback_player.seek(datetime);
            if (playbackState_ == NpPlayerState.NpPlayerStateType.RUNNING) {
                ImageButton play_playback_btn = (ImageButton)activity_.findViewById(R.id.play_playback_btn);
                playbackState_ = NpPlayerState.NpPlayerStateType.PASUE;
                play_playback_btn.setBackgroundResource(R.drawable.playback_start_button);
                playback_player.pause();
            }
        }
    }

    private void notifyDataSetChanged(final RecyclerView view) {
        // Called on the UI thread right after the list has changed, so no layout sees the new
        // list before the adapter is told.
        time_line_adapter_.notifyDataSetChanged();
    }
}
