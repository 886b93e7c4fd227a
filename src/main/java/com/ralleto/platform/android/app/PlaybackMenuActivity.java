/*
 * Lets the user pick a date, a time and one of two record profiles for playing back a camera, then
 * hands these to PlaybackStartActivity. onCreate reads the server and camera indexes and any
 * earlier chosen date and time from the intent extras, and fills each missing time field from the
 * current clock. It then resolves the RemoteServer either through Toolkit or from the
 * application's server list. The date and time buttons open MyAlertDialogFragment, whose pickers
 * write back into the activity's my* fields through the two listeners and relabel the buttons. The
 * play button packs those fields and the indexes into a new intent and finishes this screen.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.util.Toolkit;

import java.util.Calendar;
import java.util.Locale;

public class PlaybackMenuActivity extends Activity {

    private RemoteServer server;
    private int serverIndex;
    private int cameraIndex;
    /**
     * Stays -1 when the intent has no extras. It is passed on unchanged to the next screen, and it
     * is used to look up the server when Toolkit.loginFromMyView is set.
     */
    private int myViewServerIndex = -1;
    private Button datePickerButton;
    private Button timePickerButton;
    private Button playbackButton;

    /**
     * The date and time fields follow Calendar conventions: myMonth is zero-based (0 to 11) and
     * myHour runs from 0 to 23. They stay 0 when the intent carries no extras, and myMilliSecond
     * is only ever set to 0 in this class.
     */
    private int myYear = 0;
    private int myMonth = 0;
    private int myDay = 0;
    private int myHour = 0;
    private int myMinute = 0;
    private int mySecond = 0;
    private int myMilliSecond = 0;

    /**
     * Labels for the profile spinner; the chosen position, 0 or 1, becomes selectedProfileIndex
     * and travels on as "ProfileIndex".
     */
    static final String[] mProfileList = new String[]
            {"Record File 1", "Record File 2"};

    private int selectedProfileIndex = 0;

    private Spinner profileSpinner;

    private NuApplication app;

    /**
     * Handed to MyAlertDialogFragment through its arguments to choose between the date picker and
     * the time picker.
     */
    static final int ID_DATEPICKER = 0;
    static final int ID_TIMEPICKER = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Forces the US locale on both the JVM default and the base context's resources before the
        // layout is inflated, so strings and number formatting come from the US configuration.
        Locale.setDefault(Locale.US);
        Configuration config = new Configuration();
        config.locale = Locale.US;
        getBaseContext()
                .getResources()
                .updateConfiguration(
                        config,
                        getBaseContext().getResources()
                                .getDisplayMetrics());

        // When the system auto-rotate setting is off, or unreadable and so defaulting to 0, the
        // screen is locked to portrait. onPause releases this lock and onConfigurationChanged
        // applies it again.
        if (android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION,
                0) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This call must come before setContentView, because Android rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_playback_menu);

        app = (NuApplication) getApplication();

        Toolkit.currentActivity = this;

        Toolkit.showConfirmAlert(PlaybackMenuActivity.this);

        datePickerButton = (Button) findViewById(R.id.datepickerbutton);
        timePickerButton = (Button) findViewById(R.id.timepickerbutton);
        datePickerButton.setOnClickListener(datePickerButtonOnClickListener);
        timePickerButton.setOnClickListener(timePickerButtonOnClickListener);

        // Without extras every index keeps its default, so serverIndex is 0 and the server list
        // lookup below uses its first entry.
        Bundle extras = getIntent().getExtras();

        if(extras != null)
        {
            serverIndex = extras.getInt("ServerIndex");
            cameraIndex = extras.getInt("CameraIndex");
            myViewServerIndex = extras.getInt("MyViewSeverIndex");
            selectedProfileIndex = extras.getInt("ProfileIndex");
            Calendar calendar = Calendar.getInstance();
            // Each time part takes the passed value when its key exists and otherwise the current
            // clock. For example, extras carrying only Year give that year together with today's
            // month, day, hour, minute and second.
            myYear = extras.containsKey("Year")?extras.getInt("Year"):calendar.get(Calendar.YEAR);
            myMonth = extras.containsKey("Month")?extras.getInt("Month"):calendar.get(Calendar.MONTH);
            myDay = extras.containsKey("Day")?extras.getInt("Day"):calendar.get(Calendar.DAY_OF_MONTH);
            myHour = extras.containsKey("Hour")?extras.getInt("Hour"):calendar.get(Calendar.HOUR_OF_DAY);
            myMinute = extras.containsKey("Minute")?extras.getInt("Minute"):calendar.get(Calendar.MINUTE);
            mySecond = extras.containsKey("Second")?extras.getInt("Second"):calendar.get(Calendar.SECOND);
            myMilliSecond = 0;
        }

        // With loginFromMyView set, getMyViewServerAndCamera is called first so that
        // Toolkit.server holds the server for myViewServerIndex and cameraIndex. Otherwise
        // serverIndex must be a valid position in the application's serverList.
        if(Toolkit.loginFromMyView)
        {
            Toolkit.getMyViewServerAndCamera(app, myViewServerIndex, cameraIndex);
            server = Toolkit.server;
        }
        else
        {
            server  = ((NuApplication)getApplication()).serverList.get(serverIndex);
        }

        TextView settingText = (TextView) findViewById(R.id.playback_menu_setting);
        settingText.setText(R.string.playback_menu_setting);

        TextView dateText = (TextView) findViewById(R.id.playback_menu_date);
        dateText.setText(R.string.playback_menu_date);

        TextView timeText = (TextView) findViewById(R.id.playback_menu_time);
        timeText.setText(R.string.playback_menu_time);

        TextView profileText = (TextView) findViewById(R.id.playback_menu_profile);
        profileText.setText(R.string.playback_menu_profile);

        // Only server types 1, 3 and 4 support choosing a record profile
        if(server.getServerType() != ServerInfo.ServerTypeIsMainConsole)
        {
            // The label is hidden only when the server type matches none of the three compared
            // types; the spinner is disabled under the same condition further down.
            if(server.getServerType() != ServerInfo.ServerTypeIsMini)
            {
                if(server.getServerType() != ServerInfo.ServerTypeIsSolo)
                    profileText.setVisibility(View.GONE);
            }
        }

        playbackButton = (Button) findViewById(R.id.playback_menu_play);
        playbackButton.setText(R.string.playback_menu_play);

        // For this one package type, the layout gets a light grey background and the four labels
        // get black text.
        if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.playback_menu_layout);
            layout.setBackgroundColor(Color.parseColor("#EEEEEE"));
            TextView setting = (TextView) findViewById(R.id.playback_menu_setting);
            setting.setTextColor(Color.parseColor("#000000"));
            TextView date = (TextView) findViewById(R.id.playback_menu_date);
            date.setTextColor(Color.parseColor("#000000"));
            TextView time = (TextView) findViewById(R.id.playback_menu_time);
            time.setTextColor(Color.parseColor("#000000"));
            TextView profile = (TextView) findViewById(R.id.playback_menu_profile);
            profile.setTextColor(Color.parseColor("#000000"));
        }

        String timeString;

        // The minute is padded to two digits but the hour is not, so hour 9 with minute 5 shows
        // "9:05" and hour 14 with minute 30 shows "14:30".
        if(myMinute < 10)
            timeString = myHour + ":" + "0" + myMinute;
        else
            timeString = myHour + ":" + myMinute;

        // Shown as year/month/day with myMonth + 1, so a stored month of 0 appears as 1 and 11
        // appears as 12.
        datePickerButton.setText(String.valueOf(myYear) + "/" + String.valueOf(myMonth+1) + "/" + String.valueOf(myDay));
        timePickerButton.setText(timeString);

        profileSpinner = (Spinner) findViewById(R.id.profileSpinnner);

        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mProfileList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        profileSpinner.setAdapter(mAdapter);

        if(server.getServerType() != ServerInfo.ServerTypeIsMainConsole && server.getServerType() != ServerInfo.ServerTypeIsMini && server.getServerType() != ServerInfo.ServerTypeIsSolo)
            profileSpinner.setEnabled(false);

        datePickerButton = (Button) findViewById(R.id.datepickerbutton);
        timePickerButton = (Button) findViewById(R.id.timepickerbutton);
        datePickerButton.setOnClickListener(datePickerButtonOnClickListener);

        // Maps spinner position 0 or 1 straight onto selectedProfileIndex; any other position
        // leaves the index as it was.
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                switch (position) {
                    case 0: {
                        selectedProfileIndex = 0;
                        break;
                    }
                    case 1: {
                        selectedProfileIndex = 1;
                        break;
                    }
                }
                parent.setVisibility(View.VISIBLE);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the profile passed in through "ProfileIndex", or 0 when none was passed, after
        // the listener is attached.
        profileSpinner.setSelection(selectedProfileIndex);

        // The keys written here use the same spelling as the ones read in onCreate, including
        // "MyViewSeverIndex". FLAG_ACTIVITY_CLEAR_TOP reuses a PlaybackStartActivity already in
        // the task and removes the activities above it. finish() then drops this menu, so Back
        // does not return to it.
        playbackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                Intent startPlaybackIntent = new Intent(PlaybackMenuActivity.this, PlaybackStartActivity.class);

                bundle.putInt("Year", myYear);
                bundle.putInt("Month", myMonth);
                bundle.putInt("Day", myDay);
                bundle.putInt("Hour", myHour);
                bundle.putInt("Minute", myMinute);
                bundle.putInt("Second", mySecond);
                bundle.putInt("MilliSecond", myMilliSecond);
                bundle.putInt("ProfileIndex", selectedProfileIndex);

                bundle.putInt("ServerIndex", serverIndex);
                bundle.putInt("CameraIndex", cameraIndex);
                bundle.putInt("MyViewSeverIndex", myViewServerIndex);
                startPlaybackIntent.putExtras(bundle);
                startPlaybackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startPlaybackIntent);
                finish();
            }
        });
    }

    /**
     * Both button listeners show a MyAlertDialogFragment under the same "dialog" tag and differ
     * only in the id they pass.
     */
    private View.OnClickListener datePickerButtonOnClickListener
            = new View.OnClickListener() {

        @SuppressWarnings("deprecation")
        public void onClick(View v) {
            MyAlertDialogFragment myAlert =
                    MyAlertDialogFragment.newInstance(ID_DATEPICKER, PlaybackMenuActivity.this);
            myAlert.show(getFragmentManager(), "dialog");
        }
    };

    private View.OnClickListener timePickerButtonOnClickListener
            = new View.OnClickListener() {

        @SuppressWarnings("deprecation")
        public void onClick(View v) {

            MyAlertDialogFragment myAlert =
                    MyAlertDialogFragment.newInstance(ID_TIMEPICKER, PlaybackMenuActivity.this);
            myAlert.show(getFragmentManager(), "dialog");
        }
    };

    /**
     * DatePicker reports the month zero-based; it is stored as is and only the label adds one,
     * which keeps it in step with Calendar and with the "Month" extra.
     */
    private DatePickerDialog.OnDateSetListener myDateSetListener
            = new DatePickerDialog.OnDateSetListener(){

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            myYear = year;
            myMonth = month;
            myDay = dayOfMonth;
            String mydate = String.valueOf(year) + "/"
                    + String.valueOf(month + 1) + "/"
                    + String.valueOf(dayOfMonth);
            datePickerButton.setText(mydate);
        }
    };

    /**
     * Uses the same two-digit minute padding as onCreate, so the label looks the same either way.
     * mySecond is left alone, so it keeps the value from the extras or the clock.
     */
    private TimePickerDialog.OnTimeSetListener myTimeSetListener
            = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            myHour = hourOfDay;
            myMinute = minute;
            String minuteString;

            if(minute < 10)
                minuteString = "0" + String.valueOf(minute);
            else
                minuteString = String.valueOf(minute);

            String myTime = String.valueOf(hourOfDay) + ":" + minuteString;

            timePickerButton.setText(myTime);
        }
    };

    /**
     * Builds the picker from the activity's current field values, and the "id" argument chooses
     * which picker to build.
     */
    public static class MyAlertDialogFragment extends DialogFragment {

        private PlaybackMenuActivity mPlaybackMenuActivity;

        /**
         * The id goes into the arguments bundle, which the system keeps when it recreates the
         * fragment; the activity field is set only here.
         */
        public static MyAlertDialogFragment newInstance(
                int id, PlaybackMenuActivity mPlaybackMenuActivity) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            frag.mPlaybackMenuActivity = mPlaybackMenuActivity;

            Bundle args = new Bundle();
            args.putInt("id", id);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int id = getArguments().getInt("id");
            // A fragment the system recreates has no activity field, so it is taken from its host.
            mPlaybackMenuActivity = (PlaybackMenuActivity) getActivity();

            // Both pickers open at the activity's current values, and the time picker uses 12-hour
            // display because its last argument is false. Any id other than the two constants
            // yields no dialog.
            switch(id){
                case ID_DATEPICKER:

                    CustomerDatePickerDialog datePickerDialog = new CustomerDatePickerDialog(
                            mPlaybackMenuActivity,
                            mPlaybackMenuActivity.myDateSetListener,
                            mPlaybackMenuActivity.myYear,
                            mPlaybackMenuActivity.myMonth,
                            mPlaybackMenuActivity.myDay);


                    datePickerDialog.setTitle("Set Date");

                    return datePickerDialog;

                case ID_TIMEPICKER:
                    return new TimePickerDialog(mPlaybackMenuActivity,
                            mPlaybackMenuActivity.myTimeSetListener,
                            mPlaybackMenuActivity.myHour,
                            mPlaybackMenuActivity.myMinute,
                            false);
                default:
                    return null;
            }
        }
    }

    /**
     * Sets the title back to "Set Date" after every change the user makes in the picker, replacing
     * whatever title the base onDateChanged sets.
     */
    static class CustomerDatePickerDialog extends DatePickerDialog{

        public CustomerDatePickerDialog(Context context,
                                        OnDateSetListener callBack, int year, int monthOfYear,
                                        int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        public void onDateChanged(DatePicker view, int year,
                                  int month, int day) {
            super.onDateChanged(view, year, month, day);
            setTitle("Set Date");
        }

    }

    /**
     * Clears the application's record of this activity, which onResume set through
     * setCurrentActivity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        app.resetCurrentActivity(PlaybackMenuActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        NuApplication.setCurrentActivity(PlaybackMenuActivity.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the portrait lock that onCreate may have applied, before clearing the
        // current-activity record.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        app.resetCurrentActivity(PlaybackMenuActivity.this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION,
                0) == 0) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
