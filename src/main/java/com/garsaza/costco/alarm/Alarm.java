/*
 * Holds one alarm: its hour and minute, repeat days, label, melody and flags. The constructors
 * build it empty or from a row of the alarms table. DaysOfWeek keeps the repeat days as a bit mask
 * and turns them into a flag array, the number of days to the next ring, or a list of weekday
 * names.
 */
package com.garsaza.costco.alarm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One stored alarm: a row of the alarms table.
 */
public class Alarm {

    public static final class Columns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.garsaza.costco/alarm");
        public static final String HOUR = "hour";
        public static final String MINUTES = "minutes";
        public static final String DAYS_OF_WEEK = "daysofweek";
        public static final String ENABLED = "enabled";
        public static final String VIBRATE = "vibrate";
        public static final String MESSAGE = "message";
        public static final String ALERT = "alert";
        public static final String WAKE_TO_VIBRATE = "waketovibrate";
        /**
         * ASC follows minutes only; hour falls back to SQL's default, which is also ascending.
         */
        public static final String DEFAULT_SORT_ORDER = HOUR + ", " + MINUTES + " ASC";

        /**
         * The order here is the column order the cursor constructor reads by index.
         */
        static final String[] QUERY_COLUMNS = {_ID, HOUR, MINUTES, DAYS_OF_WEEK, ENABLED, VIBRATE,
                MESSAGE, ALERT, WAKE_TO_VIBRATE};
    }

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    public boolean vibrate;
    public String label;
    public Uri alert;
    public boolean wakeToVibrate;

    public Alarm() {
        // An id of -1 marks an alarm not yet stored.
        id = -1;
        daysOfWeek = new DaysOfWeek(0);
        label = "";
    }

    /** Reads the cursor's current row, which must hold Columns.QUERY_COLUMNS in that order. */
    public Alarm(Cursor c) {
        id = c.getInt(0);
        hour = c.getInt(1);
        minutes = c.getInt(2);
        daysOfWeek = new DaysOfWeek(c.getInt(3));
        // Flags are stored as integers, and only 1 counts as true.
        enabled = c.getInt(4) == 1;
        vibrate = c.getInt(5) == 1;
        label = c.getString(6);
        String alertString = c.getString(7);
        // A null alert column means no melody.
        alert = alertString == null ? null : Uri.parse(alertString);
        wakeToVibrate = c.getInt(8) == 1;
    }

    /**
     * The days an alarm repeats on, one bit each: bit 0 is Monday up to bit 6 for Sunday. 0 means
     * the alarm rings once.
     */
    public static final class DaysOfWeek {

        /**
         * Maps bit index to the Calendar constant, which is also the index into DateFormatSymbols'
         * weekday names.
         */
        private static final int[] DAY_MAP = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

        private final int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        public int getCoded() {
            return mDays;
        }

        private boolean isSet(int day) {
            // day must be 0..6; bit 6, Sunday, is 64, still positive in an int.
            return (mDays & (1 << day)) > 0;
        }

        /** Index 0 is Monday and 6 Sunday. */
        public boolean[] getBooleanArray() {
            boolean[] days = new boolean[7];
            for (int i = 0; i < 7; i++) {
                days[i] = isSet(i);
            }
            return days;
        }

        /**
         * Days from the calendar day c to the next day the alarm repeats on, 0 if it repeats on c's
         * own day; -1 when it does not repeat.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // Converts Calendar's Sunday=1..Saturday=7 to this mask's Monday=0..Sunday=6: Monday
            // (2) gives 0 and Sunday (1) gives 6.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int dayCount = 0;
            // Walks forward from today. For a Wednesday (index 2) with only Friday set (0x10),
            // indexes 2 and 3 fail and 4 matches, so the result is 2.
            while (dayCount < 7 && !isSet((today + dayCount) % 7)) {
                dayCount++;
            }
            return dayCount;
        }

        public String toString(Context context, boolean showNever) {
            if (mDays == 0) {
                return showNever ? "never" : "";
            }
            // 0x7f is all seven bits set.
            if (mDays == 0x7f) {
                return "every day";
            }
            // Names come from the default locale; a mask of 0x05 lists Monday and Wednesday in
            // that order.
            String[] names = new DateFormatSymbols().getShortWeekdays();
            StringBuilder ret = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if (isSet(i)) {
                    if (ret.length() > 0) {
                        ret.append(", ");
                    }
                    ret.append(names[DAY_MAP[i]]);
                }
            }
            return ret.toString();
        }
    }
}
