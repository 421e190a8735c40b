/*
 * Robolectric tests on HostTest's app, activity and simulated bed. Alarms are stored straight
 * through Alarms, then the app is launched, BLE connected and the alarm screen (fragment 3)
 * opened. The tests check the list, the frames kept in bed.alarms, the add/edit screen (fragments
 * 3 and 7), the vibrate-alarm limits, calculateAlarm, and ringing through the PendingIntent the
 * AlarmManager shadow holds.
 */
package com.garsaza.costco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsaza.costco.alarm.Alarm;
import com.garsaza.costco.alarm.AlarmAlert;
import com.garsaza.costco.alarm.Alarms;
import com.garsaza.costco.fragment.AlarmFragment;
import com.garsaza.costco.fragment.AlarmSettingsFragment;
import com.garsaza.costco.model.Melody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmTest extends HostTest {

    /**
     * addAlarm fills alarm.id and reschedules the next alert, so tests can use the returned id and
     * the scheduled alarm.
     */
    private Alarm store(int hour, int minutes, int days, boolean wakeToVibrate) {
        Alarm alarm = new Alarm();
        alarm.enabled = true;
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
        alarm.alert = new Melody(R.raw.digital_clock, "Digital Alarm Clock").getUri();
        alarm.wakeToVibrate = wakeToVibrate;
        Alarms.addAlarm(app, alarm);
        return alarm;
    }

    /**
     * Counts all stored rows and closes the cursor afterwards.
     */
    private int count() {
        Cursor cursor = Alarms.getAlarmsCursor(app.getContentResolver());
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * A bare RoboMenuItem has no menu info, so this override supplies the position and row id that
     * a long-pressed list row would give.
     */
    private RoboMenuItem contextItem(int id, final int position, final long rowId) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, rowId);
            }
        };
    }

    @Test
    public void theListShowsTheAlarmsAndSendsThemToTheBed() throws Exception {
        // Bits 1 and 64 are Monday and Sunday, as the later getBooleanArray check shows.
        Alarm weekly = store(6, 30, 1 | 64, true);
        store(22, 15, 0, false);
        launch();
        connectBle();
        activity.goToFragment(3);
        Start.settle(1500);
        ListView list = (ListView) view(R.id.alarmListView);
        // Lays out the list's child rows so getChildAt can reach them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        // Row 0 is the 6:30 alarm because the cursor is sorted earliest first.
        assertEquals("Mon, Sun", ((TextView) list.getChildAt(0).findViewById(R.id.daysOfWeek)).getText().toString());

        byte[] week = new byte[]{(byte) 0xED, (byte) 0x80, 3, 6, 30, (byte) 0x83, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The last byte is filled with the activity's own checksum over the frame before comparing
        // with what the bed received in slot 3.
        week[15] = (byte) activity.calcChecksum(week);
        assertArrayEquals(week, bed.alarms[3]);
        // Only the weekly alarm counts here; the 22:15 one does not repeat.
        assertEquals(1, AlarmFragment.normalAlarmQty);

        AlarmFragment fragment = shown(AlarmFragment.class);
        // Toggling an enabled row turns it off in the store.
        fragment.onContextItemSelected(contextItem(R.id.enable_alarm, 0, weekly.id));
        assertFalse(Alarms.getAlarm(app.getContentResolver(), weekly.id).enabled);
        fragment.onContextItemSelected(contextItem(R.id.delete_alarm, 0, weekly.id));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(700);
        assertNull(Alarms.getAlarm(app.getContentResolver(), weekly.id));
        assertEquals(1, count());
    }

    @Test
    public void aOneShotAlarmsDelayIsCountedFromNowToItsNextTime() throws Exception {
        // 12 o'clock: an hour that a 1-12 pattern would read as 0. Two minutes ago: passed today,
        // so it rings tomorrow.
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -2);
        int[][] times = {{12, 59}, {passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE)}};
        // Sorted by minute of day, the order the checks below expect the two entries in the frame.
        java.util.Arrays.sort(times, java.util.Comparator.comparingInt(t -> t[0] * 60 + t[1]));
        for (int[] time : times) {
            store(time[0], time[1], 0, true);
        }
        launch();
        connectBle();
        activity.goToFragment(3);
        Start.settle(1500);
        byte[] delay = bed.alarms[2];
        // The third byte of slot 2 counts the one-shot entries.
        assertEquals(2, delay[2]);
        for (int i = 0; i < 2; i++) {
            Calendar at = Calendar.getInstance();
            at.set(Calendar.HOUR_OF_DAY, times[i][0]);
            at.set(Calendar.MINUTE, times[i][1]);
            at.set(Calendar.SECOND, 0);
            long diff = at.getTimeInMillis() - System.currentTimeMillis();
            // A time already passed gets a day added. Example: at 10:00:30 an alarm for 9:58 gives
            // -2.5 minutes, which becomes 1437.5 and then 1437 after integer division, so 23 hours
            // and 57 minutes.
            long minutes = (diff < 0 ? diff + 24 * 60 * 60000 : diff) / 60000;
            assertEquals((byte) (minutes / 60), delay[3 + 4 * i]);
            // Minutes may differ by one because the app and the test read the clock at slightly
            // different moments.
            assertTrue(Math.abs((minutes % 60) - delay[4 + 4 * i]) <= 1);
            assertEquals(0x10, delay[6 + 4 * i]);
        }
    }

    @Test
    public void theEditScreenAddsAnAlarmAndShowsItAgainAtTheSameTime() throws Exception {
        launch();
        connectBle();
        activity.goToFragment(3);
        Start.settle(200);
        touch(view(R.id.btnAddAlarm), MotionEvent.ACTION_UP);
        Start.settle(200);
        ((TextView) view(R.id.labelTime)).setText("12:05PM");
        ((ToggleButton) view(R.id.btnMon)).setChecked(true);
        ((ToggleButton) view(R.id.btnSun)).setChecked(true);
        ((ToggleButton) view(R.id.toggleAlarmVibrateOn)).setChecked(true);
        // Moves the sound choice on; the save below expects the vintage clock melody to be
        // recorded.
        view(R.id.btnNext).performClick();
        // Snooze length is kept in AlarmSettingsFragment's static field, not in the alarm row.
        view(R.id.txt_snooze10min).performClick();
        view(R.id.btnSave).performClick();
        Start.settle(200);

        assertTrue(shown(AlarmFragment.class) instanceof AlarmFragment);
        Cursor cursor = Alarms.getAlarmsCursor(app.getContentResolver());
        cursor.moveToFirst();
        Alarm saved = new Alarm(cursor);
        cursor.close();
        assertEquals(12, saved.hour);
        assertEquals(5, saved.minutes);
        // The Monday and Sunday toggles are saved with the same 1|64 coding that store uses.
        assertEquals(1 | 64, saved.daysOfWeek.getCoded());
        assertEquals(new Melody(R.raw.vinrage_clock, "").getUri(), saved.alert);
        assertTrue(saved.wakeToVibrate);
        assertEquals(10, AlarmSettingsFragment.snoozeDuration);

        // Tells the edit screen which alarm to load; it must show the time back in the same text
        // form it was typed in.
        app.setCurAlarmId(saved.id);
        activity.goToFragment(7);
        Start.settle(200);
        assertEquals("12:05PM", ((TextView) view(R.id.labelTime)).getText().toString());
        assertEquals("Vintage Alarm Clock", ((TextView) view(R.id.btnPlay)).getText().toString());
        assertTrue(((ToggleButton) view(R.id.btnSun)).isChecked());
        assertFalse(((ToggleButton) view(R.id.btnTue)).isChecked());
    }

    @Test
    public void vibrateAlarmsAreRefusedPastThreeRepeatingAndTwoOneShot() throws Exception {
        // Three repeating vibrate alarms, two one-shot vibrate ones and one repeating alarm
        // without vibrate.
        store(6, 0, 1, true);
        store(7, 0, 2, true);
        store(8, 0, 4, true);
        store(9, 0, 0, true);
        store(10, 0, 0, true);
        store(11, 0, 8, false);
        launch();
        connectBle();
        activity.goToFragment(3);
        Start.settle(1500);
        assertEquals(3, AlarmFragment.normalAlarmQty);
        assertEquals(2, AlarmFragment.delayAlarmQty);
        // A fourth repeating alarm has no room in the packet; the first three still reach the bed.
        assertEquals(8, bed.alarms[3][11]);

        touch(view(R.id.btnAddAlarm), MotionEvent.ACTION_UP);
        Start.settle(200);
        ((ToggleButton) view(R.id.toggleAlarmVibrateOn)).setChecked(true);
        ((ToggleButton) view(R.id.btnFri)).setChecked(true);
        // A fourth repeating vibrate alarm is refused with a toast. Unchecking Friday turns it
        // into a one-shot, which hits the other limit, so the screen stays open and the count
        // stays at 6.
        view(R.id.btnSave).performClick();
        assertEquals("you can set at most 3 repeat vibrate alarms!", ShadowToast.getTextOfLatestToast());
        ((ToggleButton) view(R.id.btnFri)).setChecked(false);
        view(R.id.btnSave).performClick();
        assertEquals("you can set at most 2 nonrepeat vibrate alarms!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(AlarmSettingsFragment.class) instanceof AlarmSettingsFragment);
        assertEquals(6, count());

        ((ToggleButton) view(R.id.toggleAlarmVibrateOn)).setChecked(false);
        // With vibrate off neither limit applies, and the save adds a seventh row.
        view(R.id.btnSave).performClick();
        assertEquals(7, count());
    }

    @Test
    public void daysAndTheNextRingFollowTheWeek() {
        Alarm.DaysOfWeek monAndSun = new Alarm.DaysOfWeek(1 | 64);
        // Bit 1 is index 0 (Monday) and bit 64 is index 6 (Sunday).
        assertArrayEquals(new boolean[]{true, false, false, false, false, false, true}, monAndSun.getBooleanArray());

        Calendar wednesdayNoon = Calendar.getInstance();
        wednesdayNoon.set(2026, Calendar.DECEMBER, 16, 12, 0, 0);
        Alarm alarm = new Alarm();
        alarm.hour = 7;
        alarm.minutes = 30;
        alarm.daysOfWeek = monAndSun;
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(Alarms.calculateAlarm(alarm, wednesdayNoon));
        // 7:30 has passed on Wednesday, so the day moves to Thursday and three more days reach
        // Sunday.
        assertEquals(Calendar.SUNDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(20, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY));

        alarm.daysOfWeek = new Alarm.DaysOfWeek(0);
        next.setTimeInMillis(Alarms.calculateAlarm(alarm, wednesdayNoon));
        // With no days set, the alarm is next day's 7:30. At 13:00 it is still ahead on the same
        // day.
        assertEquals(17, next.get(Calendar.DAY_OF_MONTH));
        alarm.hour = 13;
        next.setTimeInMillis(Alarms.calculateAlarm(alarm, wednesdayNoon));
        assertEquals(16, next.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void anAlarmRingsOnTheAlarmStreamWithSnoozeAndTurnsOffWhenOneShot() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(shadow));
        Alarm alarm = store(6, 45, 0, false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        // Compared in whole minutes; the scheduled time came from addAlarm's own call to
        // calculateAlarm.
        assertEquals(Alarms.calculateAlarm(alarm, Calendar.getInstance()) / 60000, scheduled.triggerAtTime / 60000);

        // Starts AlarmAlert with the exact intent the scheduled PendingIntent holds, as the system
        // would when the alarm fires.
        AlarmAlert ring = Robolectric.buildActivity(AlarmAlert.class, shadowOf(scheduled.operation).getSavedIntent()).setup().get();
        // The create listener collected the players; the first one is the one AlarmAlert started.
        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
        assertEquals(alarm.alert, player.getSourceUri());
        // Ringing a one-shot alarm turns it off in the store.
        assertFalse(Alarms.getAlarm(app.getContentResolver(), alarm.id).enabled);

        // Set before the press because the snooze reads this static field.
        AlarmSettingsFragment.snoozeDuration = 15;
        long before = System.currentTimeMillis();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(50);
        long snoozeAt = alarms.peekNextScheduledAlarm().triggerAtTime;
        // The snooze time must lie 15 minutes after some moment between the two clock readings
        // that bracket the click.
        assertTrue(snoozeAt >= before + 15 * 60000 && snoozeAt <= System.currentTimeMillis() + 15 * 60000);
        assertTrue(ring.isFinishing());
    }
}
