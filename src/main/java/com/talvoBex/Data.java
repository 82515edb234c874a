/*
 * Holds the app's SQLite database with two tables. One, files, stores each file's name,
 * conversion, sort, field and filter settings; the other, alarms, stores reminders keyed by list
 * name and item id with recurrence and next date and time. mDb and mCtx are static, so every Data
 * instance and resetDbConnection share one connection. Callers construct Data, call open before
 * any query or update, and call close when done. The fetch methods return open Cursors that the
 * caller closes.
 */
package com.talvoBex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class Data {

    public static final String ALARM_ID = "_id";
    public static final String ALARM_TITLE = "title";
    public static final String ALARM_LIST = "listname";
    public static final String ALARM_ITEMID = "itemid";
    public static final String ALARM_NEXTTIME = "nextTime";
    public static final String ALARM_NEXTDATE = "nextDate";
    public static final String FILE_ID = "_id";
    private static final String ALARM_RECUR = "recur";
    private static final String DATABASE_NAME = "files.db";
    private static final String DATABASE_TABLE_FILES = "files";
    private static final String DATABASE_TABLE_ALARMS = "alarms";
    private static final String FILE_NAME = "name";
    private static final String FILE_CONVERTED = "converted";
    private static final String FILE_SORT = "sort";
    private static final String FILE_FIELDS = "fields";
    private static final String FILE_FILTER = "filter";
    /**
     * When this is higher than the installed version, onUpgrade runs. For versions below 7 it
     * rebuilds the alarms table.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Static, so the context from the latest constructor call serves every instance.
     */
    private static Context mCtx;
    private static SQLiteDatabase mDb;
    private static final String DATABASE_FILES_CREATE = "create table if not exists files (_id integer primary key autoincrement, "
            + "name text not null , converted text, sort text , fields text, filter text);";
    private static final String DATABASE_ALARM_CREATE = "create table if not exists alarms (_id integer primary key autoincrement, "
            + "listname text not null , title text not null, itemid text not null, recur text , nextTime text , nextDate text);";
    private DatabaseHelper mDbHelper;

    public Data(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Makes a new helper on each call. If getWritableDatabase throws, the exception is only
     * printed and mDb keeps its earlier value, which is null when no connection was opened before.
     * Returns this so it can be chained after the constructor.
     */
    public Data open() throws SQLException {
        // Falls back to the context held in hgTaskList.mCtx when none was given.
        if (mCtx == null) {
            mCtx = hgTaskList.mCtx;
        }

        mDbHelper = new DatabaseHelper(mCtx);

        try {
            mDb = mDbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public void close() {
        // ensure cleanup
        if (mDb != null) {
            Cursor checkpoint = mDb.rawQuery("PRAGMA wal_checkpoint(FULL);", null);
            checkpoint.moveToFirst();
            checkpoint.close();
        }
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        // This also covers a connection opened by resetDbConnection, which the helper does not
        // own.
        if (mDb != null && mDb.isOpen()) {
            mDb.close();
        }
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long createAlarm(String title, String list, String itemid, String recur, String next_date, String next_time) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(ALARM_TITLE, title);
        initialValues.put(ALARM_LIST, list);
        initialValues.put(ALARM_ITEMID, itemid);
        initialValues.put(ALARM_RECUR, recur);
        initialValues.put(ALARM_NEXTDATE, next_date);
        initialValues.put(ALARM_NEXTTIME, next_time);
        return mDb.insert(DATABASE_TABLE_ALARMS, null, initialValues);

    }

    public boolean deleteAlarm(long rowId) {
        // Returns true only when at least one row was removed. The long id is joined into the
        // WHERE clause as a plain number.
        return mDb.delete(DATABASE_TABLE_ALARMS, ALARM_ID + "=" + rowId, null) > 0;
    }

    public Cursor fetchAllAlarms() {
        // Returns every alarm, with no filter and no ordering.
        return mDb.query(DATABASE_TABLE_ALARMS, new String[]{ALARM_ID, ALARM_TITLE, ALARM_LIST, ALARM_NEXTTIME, ALARM_NEXTDATE, ALARM_RECUR, ALARM_ITEMID}, null, null, null, null, null);
    }

    public Cursor fetchAlarm(long rowId) throws SQLException {
        String query = "SELECT * FROM " + DATABASE_TABLE_ALARMS + " WHERE " + ALARM_ID
                + " = " + rowId;
        Cursor mCursor = mDb.rawQuery(query, null);
        return mCursor;
    }

    public Cursor fetchAlarm(String list, String itemid) throws SQLException {
        // Both values are passed as bound arguments. All rows matching the list and item pair come
        // back, not just one.
        Cursor mCursor = mDb.rawQuery("select * from " + DATABASE_TABLE_ALARMS + " where " + ALARM_LIST + " = ?" + " AND " + ALARM_ITEMID + " = ?", new String[]{list, String.valueOf(itemid)});
        return mCursor;
    }

    public Cursor fetchFile(String filename) throws SQLException {
        // The name column is not unique in the schema, so more than one row can match.
        Cursor mCursor = mDb.rawQuery("select * from " + DATABASE_TABLE_FILES + " where " + FILE_NAME + " = ?", new String[]{filename});
        return mCursor;
    }

    /**
     * Overwrites all five columns, with nulls stored as given. Returns true only if a row with
     * rowId existed.
     */
    public boolean updateFile(long rowId, String filename, String converted, String sort, String fields, String filter) {
        ContentValues args = new ContentValues();
        args.put(FILE_NAME, filename);
        args.put(FILE_CONVERTED, converted);
        args.put(FILE_SORT, sort);
        args.put(FILE_FIELDS, fields);
        args.put(FILE_FILTER, filter);
        return mDb.update(DATABASE_TABLE_FILES, args, FILE_ID + "=" + rowId, null) > 0;
    }

    public boolean updateAlarm(long selectedId, String title, String list, String itemid, String recur, String nextDate, String nextTime) {
        ContentValues args = new ContentValues();
        args.put(ALARM_TITLE, title);
        args.put(ALARM_LIST, list);
        args.put(ALARM_ITEMID, itemid);
        args.put(ALARM_RECUR, recur);
        args.put(ALARM_NEXTDATE, nextDate);
        args.put(ALARM_NEXTTIME, nextTime);
        return mDb.update(DATABASE_TABLE_ALARMS, args, ALARM_ID + "=" + selectedId, null) > 0;
    }

    /**
     * Writes the one value into both the next-date and next-time columns and leaves the other
     * columns unchanged.
     */
    public boolean updateAlarmDate(long selectedId, String nextTime) {
        ContentValues args = new ContentValues();
        args.put(ALARM_NEXTDATE, nextTime);
        args.put(ALARM_NEXTTIME, nextTime);
        return mDb.update(DATABASE_TABLE_ALARMS, args, ALARM_ID + "=" + selectedId, null) > 0;
    }

    /**
     * Reopens the file read-write by its path, creating it and its folder when missing, bypassing
     * DatabaseHelper, so no onCreate or onUpgrade runs here.
     */
    public static void resetDbConnection() {
        // The current connection is closed first, so the reopened one replaces it instead of
        // running beside it.
        cleanup();
        File db = new File(Environment.getDataDirectory() + "/data/com.talvoBex/databases/" + DATABASE_NAME);
        db.getParentFile().mkdirs();
        mDb = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    private static void cleanup() {
        if (mDb != null && mDb.isOpen()) {
            mDb.close();
        }
    }

    /**
     * Opens files.db at DATABASE_VERSION. SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_FILES_CREATE);
            db.execSQL(DATABASE_ALARM_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the alarms table is dropped and rebuilt, so its rows are lost and the files
            // rows are kept. Upgrades from version 7 or later change nothing.
            if (oldVersion < 7) {
                db.execSQL("DROP TABLE IF EXISTS alarms");
                db.execSQL(DATABASE_ALARM_CREATE);
            }
        }
    }
}
