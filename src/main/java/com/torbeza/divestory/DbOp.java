/*
 * Keeps two tables: which dive log files were already stored for each watch address, and one EPO
 * file time per watch address, which reads give as 0 when absent and writes replace.
 */
package com.torbeza.divestory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the dive logs stored per watch, and each watch's EPO file time.
 */
public class DbOp extends SQLiteOpenHelper {
    public final static String DB_NAME = "divestory.db";
    public final static int DB_VERSION = 1;

    public DbOp(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // dive_log has no key, so the same address and filename can be stored more than once;
        // isDiveLogExisted only asks whether any row matches.
        db.execSQL("CREATE TABLE dive_log (mac_address TEXT NOT NULL, filename TEXT NOT NULL)");
        db.execSQL("CREATE TABLE my_watch (mac_address TEXT PRIMARY KEY, epo_file_last_modified_time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isDiveLogExisted(String mac_address, String filename) {
        // The cursor closes with the try block; moveToFirst is true only when at least one row
        // matched.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM dive_log WHERE mac_address = ? AND filename = ?",
                new String[]{mac_address, filename})) {
            return c.moveToFirst();
        }
    }

    // 0 when no time was stored for this watch
    public long getMyWatchEpoFileLastModifiedTime(String mac_address) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT epo_file_last_modified_time FROM my_watch WHERE mac_address = ?",
                new String[]{mac_address})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public void updateMyWatchEpoFileLastModifiedTime(String mac_address, long time) {
        ContentValues values = new ContentValues();
        values.put("mac_address", mac_address);
        values.put("epo_file_last_modified_time", time);
        // mac_address is the primary key, so CONFLICT_REPLACE turns this into an upsert: a second
        // call for the same watch replaces its row instead of failing.
        getWritableDatabase().insertWithOnConflict("my_watch", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
