/*
 * Opens when an alarm fires: it loads the alarm by the id in its intent, turns it off or schedules
 * the next ring, and plays its melody. A dialog that cannot be cancelled then waits for Snooze or
 * Dismiss. Either button finishes the activity, and onDestroy stops and frees the player.
 */
package com.garsaza.costco.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.garsaza.costco.fragment.AlarmSettingsFragment;

import java.io.IOException;
import java.util.Calendar;

/**
 * Rings an alarm when AlarmManager fires it: its melody loops on the alarm stream until Snooze or
 * Dismiss. A one-shot alarm is turned off as it rings.
 */
public class AlarmAlert extends Activity {

    private static final String TAG = AlarmAlert.class.getSimpleName();
    private MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int id = getIntent().getIntExtra(Alarms.ALARM_ID, -1);
        final Alarm alarm = Alarms.getAlarm(getContentResolver(), id);
        // With no stored alarm for the id, the activity closes without ringing.
        if (alarm == null) {
            finish();
            return;
        }
        // A one-shot alarm is disabled; a repeating one has its next ring scheduled before this
        // one sounds.
        if (alarm.daysOfWeek.getCoded() == 0) {
            Alarms.enableAlarm(this, id, false);
        } else {
            Alarms.setNextAlert(this);
        }
        play(alarm);

        Calendar c = Calendar.getInstance();
        // Only the hour and minute are taken from the alarm, for the dialog title.
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        new AlertDialog.Builder(this)
                .setTitle(Alarms.formatTime(this, c))
                .setCancelable(false)
                .setPositiveButton("Snooze", (dialog, which) -> {
                    // snoozeDuration is in minutes; 10 gives now plus 600000 ms.
                    Alarms.snooze(this, id, System.currentTimeMillis() + AlarmSettingsFragment.snoozeDuration * 60 * 1000L);
                    finish();
                })
                .setNegativeButton("Dismiss", (dialog, which) -> finish())
                .show();
    }

    private void play(Alarm alarm) {
        // An alarm with no melody shows the dialog silently.
        if (alarm.alert == null) {
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            // The stream type must be set before prepare to take effect, so the melody follows the
            // alarm volume.
            mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mPlayer.setDataSource(this, alarm.alert);
            mPlayer.setLooping(true);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            // If the melody cannot be loaded, the error is logged and the dialog still shows, with
            // no sound.
            Log.e(TAG, "cannot play " + alarm.alert, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            // Both buttons call finish, so this is where looping playback ends and the player is
            // freed.
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
}
