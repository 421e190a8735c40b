/*
 * Stores alarms in a SQLite table behind a content provider with two URIs: the whole table and one
 * row by id. The matcher tells them apart. For a row URI, where and whereArgs add "_id=?" and the
 * id to the caller's selection. Every query registers for changes, and every write reports one, so
 * open cursors see edits.
 */
package com.garsaza.costco.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The alarms table behind content://com.garsaza.costco/alarm and .../alarm/{id}.
 */
public class AlarmProvider extends ContentProvider {

    private static final String TABLE = "alarms";
    private static final int ALARMS = 1;
    private static final int ALARMS_ID = 2;
    /**
     * Filled once in the static block; match returns ALARMS, ALARMS_ID or NO_MATCH.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURLMatcher.addURI("com.garsaza.costco", "alarm", ALARMS);
        sURLMatcher.addURI("com.garsaza.costco", "alarm/#", ALARMS_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1; the database file is opened only at the first read or write, not in
            // onCreate.
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER, "
                    + "daysofweek INTEGER, enabled INTEGER, vibrate INTEGER, message TEXT, alert TEXT, "
                    + "waketovibrate INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** Narrows the selection to the id in the URI, as a parameter. */
    private static String[] whereArgs(Uri url, String[] selectionArgs) {
        // The id is added after the caller's arguments, matching the "_id=?" that where adds at
        // the end of the clause.
        if (sURLMatcher.match(url) == ALARMS_ID) {
            return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{url.getLastPathSegment()});
        }
        return selectionArgs;
    }

    private static String where(Uri url, String selection) {
        if (sURLMatcher.match(url) == ALARMS_ID) {
            // For example, .../alarm/3 with "enabled=?" and {"1"} becomes "(enabled=?) AND
            // (_id=?)" with {"1", "3"}.
            return DatabaseUtils.concatenateWhere(selection, "_id=?");
        }
        // Any URI that is neither a row nor the table throws here. Callers evaluate where before
        // whereArgs, so the exception comes first.
        if (sURLMatcher.match(url) != ALARMS) {
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        return selection;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort) {
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(url, selection),
                whereArgs(url, selectionArgs), null, null, sort);
        // The cursor watches the URI it was read from, so the notifyChange calls in the writes
        // reach it.
        c.setNotificationUri(getContext().getContentResolver(), url);
        return c;
    }

    @Override
    public String getType(Uri url) {
        // Anything that is not a row URI, even an unknown one, reports the directory type.
        return sURLMatcher.match(url) == ALARMS_ID ? "vnd.android.cursor.item/alarms" : "vnd.android.cursor.dir/alarms";
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        // Rows can only be added through the table URI; their id comes from the database.
        if (sURLMatcher.match(url) != ALARMS) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }
        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        Uri newUrl = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(newUrl, null);
        return newUrl;
    }

    @Override
    public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(url, selection), whereArgs(url, selectionArgs));
        // The change is reported on the URI given, even when no row matched.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public int delete(Uri url, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(url, selection), whereArgs(url, selectionArgs));
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
}
