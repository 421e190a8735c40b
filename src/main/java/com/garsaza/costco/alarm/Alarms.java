/*
 * Every change to the stored alarms (add, set, delete, enable) ends in setNextAlert. It reads all
 * rows back through getAlarmsCursor, runs calculateAlarm on each, and hands the earliest enabled
 * one to AlarmManager as an alarm clock whose PendingIntent opens AlarmAlert with the alarm id as
 * an extra. Snoozes go through the same schedule and alertIntent path under their own request
 * code, so they sit beside the regular alert instead of replacing it. formatTime renders a time in
 * the device's 12- or 24-hour style.
 */
package com.garsaza.costco.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Stores alarms through AlarmProvider and keeps the next enabled one scheduled with AlarmManager.
 */
public class Alarms {

    /**
     * Extra key for the alarm id in AlarmAlert's intent; the cancel path puts -1 here.
     */
    public static final String ALARM_ID = "alarm_id";

    /**
     * Distinct request codes give two separate PendingIntents, so the snooze and the regular next
     * alert can be pending at the same time without one overwriting the other.
     */
    private static final int REQUEST_NEXT = 0;
    private static final int REQUEST_SNOOZE = 1;

    public static void addAlarm(Context context, Alarm alarm) {
        // insert returns the new row's Uri; its trailing id is written back into the caller's
        // Alarm so later set, enable or delete calls can address the row.
        alarm.id = (int) ContentUris.parseId(context.getContentResolver().insert(Alarm.Columns.CONTENT_URI, createContentValues(alarm)));
        setNextAlert(context);
    }

    public static void setAlarm(Context context, Alarm alarm) {
        // Targets the row by alarm.id and rewrites every column from createContentValues, so the
        // Alarm must carry an id from addAlarm or from a loaded row.
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm.id),
                createContentValues(alarm), null, null);
        setNextAlert(context);
    }

    public static void deleteAlarm(Context context, int alarmId) {
        context.getContentResolver().delete(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId), null, null);
        setNextAlert(context);
    }

    public static void enableAlarm(Context context, int id, boolean enabled) {
        // Only the enabled column changes; the other stored fields stay as they were.
        ContentValues values = new ContentValues();
        values.put(Alarm.Columns.ENABLED, enabled ? 1 : 0);
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id), values, null, null);
        setNextAlert(context);
    }

    /** Null when no alarm has that id. */
    public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId),
                Alarm.Columns.QUERY_COLUMNS, null, null, null);
        try {
            // The cursor is closed in finally even if the Alarm constructor throws.
            return cursor.moveToFirst() ? new Alarm(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** All alarms, earliest time of day first. */
    public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
        // The caller owns the returned cursor and must close it, as setNextAlert does.
        return contentResolver.query(Alarm.Columns.CONTENT_URI, Alarm.Columns.QUERY_COLUMNS, null, null,
                Alarm.Columns.DEFAULT_SORT_ORDER);
    }

    public static String formatTime(Context context, Calendar c) {
        // A 24-hour setting gives a two-digit hour; otherwise the hour has no leading zero and an
        // AM/PM marker follows.
        return (String) DateFormat.format(DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa", c);
    }

    /**
     * Booleans are stored as 1 or 0, the days as their coded bitmask, and the label in the MESSAGE
     * column. A null alert Uri stays null rather than becoming a string.
     */
    private static ContentValues createContentValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(Alarm.Columns.HOUR, alarm.hour);
        values.put(Alarm.Columns.MINUTES, alarm.minutes);
        values.put(Alarm.Columns.DAYS_OF_WEEK, alarm.daysOfWeek.getCoded());
        values.put(Alarm.Columns.ENABLED, alarm.enabled ? 1 : 0);
        values.put(Alarm.Columns.VIBRATE, alarm.vibrate ? 1 : 0);
        values.put(Alarm.Columns.MESSAGE, alarm.label);
        values.put(Alarm.Columns.ALERT, alarm.alert == null ? null : alarm.alert.toString());
        values.put(Alarm.Columns.WAKE_TO_VIBRATE, alarm.wakeToVibrate ? 1 : 0);
        return values;
    }

    /** The first time after now at the alarm's hour and minute on a day it repeats on. */
    public static long calculateAlarm(Alarm alarm, Calendar now) {
        // Works on a clone because setNextAlert passes the same now for every alarm.
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as passed, so a 12:00 alarm checked at exactly 12:00:00.000
        // moves to the next day.
        if (!c.after(now)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Extra days from c's day to the first day the alarm repeats on. Example: Wednesday noon
        // with a 7:30 Monday+Sunday alarm: 7:30 has passed, so c becomes Thursday 7:30, and three
        // days are added to reach Sunday 7:30. With no repeat days, the test expects c to stay on
        // the day chosen above.
        int addDays = alarm.daysOfWeek.getNextAlarm(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_YEAR, addDays);
        }
        return c.getTimeInMillis();
    }

    /** Schedules the enabled alarm that rings first, or clears the schedule when none is on. */
    public static void setNextAlert(Context context) {
        Calendar now = Calendar.getInstance();
        Alarm next = null;
        // Long.MAX_VALUE lets the first enabled alarm always win. Because the comparison is
        // strict, on equal times the row that comes earlier in sort order is kept.
        long nextTime = Long.MAX_VALUE;
        Cursor cursor = getAlarmsCursor(context.getContentResolver());
        try {
            while (cursor.moveToNext()) {
                Alarm alarm = new Alarm(cursor);
                // The time is computed for disabled rows too; they are filtered out on the next
                // line.
                long time = calculateAlarm(alarm, now);
                if (alarm.enabled && time < nextTime) {
                    next = alarm;
                    nextTime = time;
                }
            }
        } finally {
            cursor.close();
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (next == null) {
            // PendingIntent matching ignores extras, so this intent built with id -1 still matches
            // the scheduled REQUEST_NEXT one. A pending snooze is left in place.
            am.cancel(alertIntent(context, -1, REQUEST_NEXT));
        } else {
            // The same request code updates the existing PendingIntent, and setAlarmClock with an
            // equal operation replaces the earlier alarm, so only one regular alert is ever
            // pending.
            schedule(context, next.id, nextTime, REQUEST_NEXT);
        }
    }

    /** Rings the alarm again at atMillis, apart from the regular schedule. */
    public static void snooze(Context context, int alarmId, long atMillis) {
        // REQUEST_SNOOZE keeps this alarm from being replaced or cancelled when setNextAlert runs.
        schedule(context, alarmId, atMillis, REQUEST_SNOOZE);
    }

    private static void schedule(Context context, int alarmId, long atMillis, int request) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = alertIntent(context, alarmId, request);
        // The same PendingIntent serves as the alarm clock's show intent and as the operation that
        // fires at atMillis.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(atMillis, operation), operation);
    }

    private static PendingIntent alertIntent(Context context, int alarmId, int request) {
        Intent intent = new Intent(context, AlarmAlert.class).putExtra(ALARM_ID, alarmId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT puts the new alarm id into an already existing matching
        // PendingIntent instead of keeping the old extra.
        return PendingIntent.getActivity(context, request, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
