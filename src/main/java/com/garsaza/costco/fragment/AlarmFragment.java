/*
 * Shows today's weekday, date and a once-per-second clock above a list of stored alarms, and keeps
 * a Bluetooth device in step with those alarms. Taps, the add button and a long-press menu either
 * open screen 7 with a chosen alarm id stored in the App object, or change an alarm and resend its
 * data. setAlarms turns the enabled alarms into two 16-byte packets, one for repeating alarms and
 * one for one-shot alarms. It sends them through MainActivity, both on each resume, or only the
 * affected kind after a change. Views are bound in onCreateView, while mainActivity and the clock
 * runnable are set in onActivityCreated, before onResume uses them.
 */
package com.garsaza.costco.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsaza.costco.R;
import com.garsaza.costco.activity.MainActivity;
import com.garsaza.costco.alarm.Alarm;
import com.garsaza.costco.alarm.Alarms;
import com.garsaza.costco.alarm.DigitalClock;
import com.garsaza.costco.util.App;
import com.garsaza.costco.util.Constants;
import com.garsaza.costco.util.CustomToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmFragment extends Fragment{

    public static final String TAG = AlarmFragment.class.getSimpleName();
    /**
     * Built from the activity in onCreateView and reused for the list rows and the context-menu
     * header.
     */
    private LayoutInflater mFactory;
    /**
     * Opened in updateLayout and kept for the adapter's lifetime, so it stays open until
     * onDestroyView.
     */
    private Cursor mCursor;
    /**
     * Set only in onActivityCreated, so it is still null while onCreateView runs; the listeners
     * that use it fire only after user input.
     */
    private MainActivity mainActivity;
    private TextView labelTime, labelWeek, labelDate;
    private ListView alarmListView;
    private ImageButton btnAddAlarm;
    App globalVariables;
    /**
     * Reset and recounted by each setAlarms call: the enabled alarms with wakeToVibrate set that
     * fit into the weekly or one-shot packet.
     */
    public static int normalAlarmQty = 0, delayAlarmQty = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.alarm, container, false);
        labelWeek = rootView.findViewById(R.id.labelWeek);
        labelDate = rootView.findViewById(R.id.labelDate);
        labelTime = rootView.findViewById(R.id.labelTime);
        btnAddAlarm = rootView.findViewById(R.id.btnAddAlarm);
        alarmListView = rootView.findViewById(R.id.alarmListView);

        // Shared application object through which the list, the context menu and the add button
        // pass the chosen alarm id before switching screens.
        globalVariables = (App)this.getActivity().getApplication();
        mFactory = LayoutInflater.from(getActivity());

        // Both run each time the view is created, so the list is requeried and the ringer setting
        // rewritten whenever the fragment's view comes back.
        updateLayout();
        setSilentAlarm();
        return rootView;
    }

    public void setSilentAlarm() {
        int state = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
        // Clears only the bit at the alarm stream's index and leaves the other streams' bits as
        // read; when no value is stored, the default 0 is written back unchanged.
        state &= ~(1 << AudioManager.STREAM_ALARM);
        Settings.System.putInt(getActivity().getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, state);
    }

    private void updateLayout() {
        mCursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
        // CursorAdapter moves the cursor to each row itself, so this position matters only to
        // other code reading mCursor.
        mCursor.moveToFirst();

        AlarmTimeAdapter adapter = new AlarmTimeAdapter(getActivity(), mCursor);
        alarmListView.setAdapter(adapter);
        alarmListView.setVerticalScrollBarEnabled(true);
        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View c, int position, long id) {
                // The list's row id is narrowed to int and used as the alarm id; it is stored
                // before screen 7 is opened.
                globalVariables.setCurAlarmId((int) id);
                mainActivity.goToFragment(7);
                globalVariables.setViewSelection(Constants.LAYOUT_ALARM_SETTINGS);
            }
        });
        // A long-press on a row opens the menu built in onCreateContextMenu, and the choice is
        // handled in onContextItemSelected.
        alarmListView.setOnCreateContextMenuListener(this);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        final int id = (int)info.id;
        final Alarm selectedAlarm = Alarms.getAlarm(getActivity().getContentResolver(), id);

        if (id == -1) {
            return super.onContextItemSelected(item);
        } else if (selectedAlarm.wakeToVibrate && !MainActivity.autoConnectBT(mainActivity, globalVariables)){
            CustomToast.showToast(mainActivity,"bluetooth disconnect", 1000);
            return true;
        }
        switch (item.getItemId()) {
            case R.id.delete_alarm:
                // Deletion waits for the OK button; cancel closes the dialog and changes nothing.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.delete_alarm))
                        .setMessage(getString(R.string.delete_alarm_confirm))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Alarms.deleteAlarm(getActivity(), selectedAlarm.id);
                                Cursor cursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
                                // Only the packet of the deleted alarm's kind is resent: a
                                // non-zero day code means weekly (type 1), zero means one-shot
                                // (type 2). setAlarms runs on the dialog's thread here, including
                                // its 500 ms sleep.
                                if(selectedAlarm.daysOfWeek.getCoded() > 0){
                                    setAlarms(cursor, mainActivity, 1);
                                } else {
                                    setAlarms(cursor, mainActivity, 2);
                                }

                                cursor.close();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;

            case R.id.enable_alarm:
                // The enabled state is read from the list's own cursor row at the pressed position
                // and inverted, so one menu item both enables and disables.
                final Cursor c = (Cursor) alarmListView.getAdapter().getItem(info.position);
                final Alarm alarm = new Alarm(c);
                Alarms.enableAlarm(getActivity(), alarm.id, !alarm.enabled);
                // A freshly opened cursor starts before the first row, which setAlarms needs
                // because it advances with moveToNext.
                Cursor cursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
                if(selectedAlarm.daysOfWeek.getCoded() > 0){
                    setAlarms(cursor, mainActivity, 1);
                } else {
                    setAlarms(cursor, mainActivity, 2);
                }

                cursor.close();
                return true;

            case R.id.edit_alarm:
                globalVariables.setCurAlarmId(id);
                mainActivity.goToFragment(7);
                globalVariables.setViewSelection(Constants.LAYOUT_ALARM_SETTINGS);
                return true;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);

        // TODO: could do this more easily by making the listView
        // store the alarm in the view object
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row's alarm is rebuilt from the adapter cursor at the pressed position to fill the
        // menu header.
        final Cursor c = (Cursor) alarmListView.getAdapter().getItem(info.position);
        final Alarm alarm = new Alarm(c);

        // Use the time to make the context menu header.
        // TODO: use day/week if non-repeating
        Calendar c1 = Calendar.getInstance();
        // Only hour and minute replace the current date-time; the result is used just for
        // formatting the header.
        c1.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c1.set(Calendar.MINUTE, alarm.minutes);
        String time = Alarms.formatTime(getActivity(), c1);
        final View view = mFactory.inflate(R.layout.context_menu_header, null, false);

        ((TextView)view.findViewById(R.id.header_time)).setText(time);
        ((TextView)view.findViewById(R.id.header_label)).setText(alarm.label);
        menu.setHeaderView(view);

        // The relabeled item keeps its enable_alarm id, so onContextItemSelected toggles in either
        // case.
        if (alarm.enabled) {
            menu.findItem(R.id.enable_alarm).setTitle(R.string.disable_alarm);
        }
    }

    /**
     * Updates the row's indicator image and stores the new enabled state; it sends nothing to the
     * device itself.
     */
    private void updateIndicatorAndAlarm(boolean enabled, ImageView bar, Alarm alarm) {
        bar.setImageResource(enabled ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
        Alarms.enableAlarm(getActivity(), alarm.id, enabled);
    }

    @Override
    public void onResume() {
        super.onResume();

        Date date = new Date();
        int week = date.getDay();
        labelWeek.setText(switchWeek(week));
        // Uses the default locale: a short month name and the unpadded day number.
        SimpleDateFormat sdfDate = new SimpleDateFormat("MMM d");
        labelDate.setText(sdfDate.format(date));

        // Starts the clock loop built in onActivityCreated; onStop removes the pending post.
        handler.postDelayed(runnable, 0);
        // The full resync of both packets runs off the UI thread, so the 500 ms sleep between the
        // two sends does not block it.
        new Thread(new Runnable() {
            public void run() {
                Cursor cursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
                setAlarms(cursor, mainActivity, 0);
                cursor.close();
            }
        }).start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without this the runnable would keep reposting itself and updating the label after the
        // fragment stops.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor; the other queries close their own.
        mCursor.close();
    }

    /**
     * Drives the clock runnable; it is created with the fragment, before any view exists.
     */
    Handler handler = new Handler();
    Runnable runnable;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ButtonListener buttonListener = new ButtonListener();
        btnAddAlarm.setOnTouchListener(buttonListener);
        mainActivity = (MainActivity) getActivity();

        // 12-hour time with an AM/PM marker and no seconds, e.g. 02:05PM.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mma");

        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Date date = new Date();
                    labelTime.setText(timeFormat.format(date));
                    // Reposting from inside run keeps the label refreshing each second until
                    // removeCallbacks in onStop.
                    handler.postDelayed(this, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }



    /**
     * Returns true for every touch, so the view's own click handling never runs and the action
     * fires only on ACTION_UP.
     */
    class ButtonListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int id = view.getId();
            int action = motionEvent.getAction();

            if(id == R.id.btnAddAlarm && action==  MotionEvent.ACTION_UP) {
                // Stores -1 instead of a row id, unlike the edit paths, which store the selected
                // alarm's id.
                globalVariables.setCurAlarmId(-1);
                mainActivity.goToFragment(7);
                globalVariables.setViewSelection(Constants.LAYOUT_ALARM_SETTINGS);
            }

            return true;
        }

    }

    /**
     * Reads every row after the cursor's current position, so callers pass a freshly opened cursor
     * and close it themselves. Type 0 sends the weekly then the one-shot packet, 1 only the
     * weekly, 2 only the one-shot, each send followed by a 500 ms sleep on the calling thread; any
     * other type builds the packets and sends nothing.
     */
    public static void setAlarms(Cursor cursor, MainActivity mainActivity, int type) {
        try {
            // Each packet is 16 bytes: two fixed header bytes, a type byte (2 here, 3 for the
            // weekly packet), payload from index 3, and a checksum in byte 15. Each enabled alarm
            // takes 4 payload bytes, so slots 3-14 hold three alarms of one kind. Enabled alarms
            // of a kind past the third are left out, and the packet is still sent.
            byte[] delayAlarm = new byte[]{(byte) 0xed, (byte) 0x80, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[] weekAlarm = new byte[]{(byte) 0xed, (byte) 0x80, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            normalAlarmQty = 0;
            delayAlarmQty = 0;
            int indexDelayAlarm = 3, indexWeekAlarm = 3;

            while (cursor.moveToNext()) {
                Alarm a = new Alarm(cursor);
                if(a.daysOfWeek.getCoded() > 0){ // normal alarm
                    // The bound is checked once per alarm, before its four bytes are written:
                    // start slots 3, 7 and 11 pass, 15 fails.
                    if(a.enabled && indexWeekAlarm < 15){
                        /**** weekAlarm  ****/
                        weekAlarm[indexWeekAlarm++] = (byte) a.hour;
                        weekAlarm[indexWeekAlarm++] = (byte) a.minutes;
                        boolean[] arrDay = a.daysOfWeek.getBooleanArray();
                        // Builds an 8-bit day mask as a binary string: bit 7 is always 1, bits 6
                        // to 1 hold arrDay[5] down to arrDay[0], and bit 0 holds arrDay[6]. With
                        // only arrDay[0] and arrDay[6] set this gives 10000011, which is 131 and
                        // stored as 0x83.
                        StringBuilder sb = new StringBuilder();
                        sb.append('1');
                        for (int i = 5; i >= 0; i--) {
                            if (arrDay[i]) {
                                sb.append('1');
                            } else {
                                sb.append('0');
                            }
                        }
                        if (arrDay[6]) {
                            sb.append('1');
                        } else {
                            sb.append('0');
                        }

                        // The leading 1 keeps the parsed value between 128 and 255; the cast keeps
                        // the low eight bits, so the Java byte is negative.
                        weekAlarm[indexWeekAlarm++] = (byte) Integer.parseInt(sb.toString(), 2);

                        // The fourth byte is 0x10 only for wakeToVibrate alarms, which are also
                        // the only ones counted.
                        if(a.wakeToVibrate) {
                            weekAlarm[indexWeekAlarm++] = 0x10;
                            normalAlarmQty++;
                        }
                        else
                            weekAlarm[indexWeekAlarm++] = 0x00;

                    }
                } else { // delay alarm
                    if(a.enabled && indexDelayAlarm < 15){
                        /**** delayAlarm  ****/
                        Calendar rightNow = Calendar.getInstance();
                        int year = rightNow.get(Calendar.YEAR);
                        int month = rightNow.get(Calendar.MONTH) + 1;
                        int day = rightNow.get(Calendar.DATE);
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The delay is taken from now to today's date at the alarm's hour and
                            // minute, or tomorrow's when that time has passed. It is split into
                            // whole hours, minutes and seconds. For example, alarm 14:30 at
                            // 12:15:20 gives a diff of 8080000 ms, which becomes 2, 14, 40.
                            Date alarmTime = sdf.parse(year + "-" + month + "-" + day + " " + a.hour + ":" + a.minutes + ":00");
                            Date now = new Date();
                            long diff = alarmTime.getTime() - now.getTime();
                            // A day is added when the time has already passed today, so diff stays
                            // below 24 hours and hours fits in a byte.
                            if (diff < 0) diff += 24 * 60 * 60 * 1000;
                            long hours = diff / (60 * 60 * 1000);
                            long mins = diff / (60 * 1000) - 60*hours;
                            // Each unit subtracts the larger units already taken, leaving 0 to 59
                            // for minutes and seconds.
                            long sec = diff / 1000 - 60*mins - 60*60*hours;
                            delayAlarm[indexDelayAlarm++] = (byte)hours;
                            delayAlarm[indexDelayAlarm++] = (byte)mins;
                            delayAlarm[indexDelayAlarm++] = (byte)sec;

                            if(a.wakeToVibrate) {
                                delayAlarm[indexDelayAlarm++] = 0x10;
                                delayAlarmQty++;
                            }
                            else
                                delayAlarm[indexDelayAlarm++] = 0x00;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            try {
                // Checksums are computed after all payload is written, while byte 15 is still 0,
                // and stored in that last byte.
                weekAlarm[15] = (byte) mainActivity.calcChecksum(weekAlarm);
                delayAlarm[15] = (byte) mainActivity.calcChecksum(delayAlarm);

                if(type == 0){
                    mainActivity.sendMessage(weekAlarm);
                    Thread.sleep(500);
                    mainActivity.sendMessage(delayAlarm);
                } else if(type == 1){
                    mainActivity.sendMessage(weekAlarm);
                    Thread.sleep(500);
                } else if(type == 2){
                    mainActivity.sendMessage(delayAlarm);
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps 1 to 6 onto Monday to Saturday and 0 or 8 onto Sunday; any other value returns an empty
     * string.
     */
    public String switchWeek(int value) {
        String result = "";
        switch (value) {
            case 1:
                result = "Monday";
                break;

            case 2:
                result = "Tuesday";
                break;

            case 3:
                result = "Wednesday";
                break;

            case 4:
                result = "Thursday";
                break;

            case 5:
                result = "Friday";
                break;

            case 6:
                result = "Saturday";
                break;

            // Date.getDay() reports Sunday as 0
            case 0:
            case 8:
                result = "Sunday";
                break;
        }
        return result;
    }

    /**
     * Binds alarm rows from mCursor: time, repeat days, an on/off indicator and a vibrate icon.
     */
    private class AlarmTimeAdapter extends CursorAdapter {
        public AlarmTimeAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View ret = mFactory.inflate(R.layout.alarm_time, parent, false);

            DigitalClock digitalClock = ret.findViewById(R.id.digitalClock);
            digitalClock.setLive(false);
            return ret;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The click listener below captures this Alarm, so it keeps the values read at bind
            // time until the row is rebound.
            final Alarm alarm = new Alarm(cursor);
            View indicator = view.findViewById(R.id.indicator);
            final ImageView barOnOff = indicator.findViewById(R.id.bar_onoff);
            barOnOff.setImageResource(alarm.enabled ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);

            final CheckBox clockOnOff = indicator.findViewById(R.id.clock_onoff);
            clockOnOff.setChecked(alarm.enabled);
            indicator.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // Only wakeToVibrate alarms need Bluetooth and trigger a resend; others are
                    // toggled and stored with no packet sent.
                    if(alarm.wakeToVibrate){
                        if(!MainActivity.autoConnectBT(mainActivity, globalVariables)){
                            CustomToast.showToast(mainActivity,"bluetooth disconnect", 1000);
                            return;
                        }
                        // Toggles from the checkbox's current state, which bindView set from
                        // alarm.enabled.
                        clockOnOff.toggle();
                        updateIndicatorAndAlarm(clockOnOff.isChecked(), barOnOff, alarm);

                        Cursor cursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
                        // Same mapping as the context menu: day code 0 resends the one-shot
                        // packet, any other the weekly packet.
                        if(alarm.daysOfWeek.getCoded() == 0 ){
                            setAlarms(cursor, mainActivity, 2);
                        } else {
                            setAlarms(cursor, mainActivity, 1);
                        }
                        cursor.close();
                    }  else {
                        clockOnOff.toggle();
                        updateIndicatorAndAlarm(clockOnOff.isChecked(), barOnOff, alarm);
                    }
                }
            });

            final DigitalClock digitalClock = view.findViewById(R.id.digitalClock);
            final Calendar calendar = Calendar.getInstance();
            // Only hour and minute are set for display; the rest of the current date-time is kept.
            calendar.set(Calendar.HOUR_OF_DAY, alarm.hour);
            calendar.set(Calendar.MINUTE, alarm.minutes);
            digitalClock.updateTime(calendar);
            digitalClock.setTypeface(Typeface.DEFAULT);


            final TextView daysOfWeekView = digitalClock.findViewById(R.id.daysOfWeek);
            final String daysOfWeekStr = alarm.daysOfWeek.toString(getActivity(), false);
            // The repeat-days line is hidden when toString gives null or an empty string.
            if (daysOfWeekStr != null && daysOfWeekStr.length() != 0) {
                daysOfWeekView.setText(daysOfWeekStr);
                daysOfWeekView.setVisibility(View.VISIBLE);
            } else {
                daysOfWeekView.setVisibility(View.GONE);
            }
            ImageView imgMas = view.findViewById(R.id.imgMas);
            // The icon marks alarms with wakeToVibrate set, the same flag that demands a Bluetooth
            // link when toggling.
            if(alarm.wakeToVibrate){
                imgMas.setVisibility(View.VISIBLE);
            } else {
                imgMas.setVisibility(View.GONE);
            }

        }
    }

}
