/*
 * Creates and opens the SQLite database that holds the onsite reports table, taking its column
 * names from the DAO's constants so both sides agree on the schema. A single shared instance,
 * built from the application context, is handed out by getInstance and used by the DAO methods.
 */
package com.calvarix.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvarix.android.CalvaRixApplication;

/**
 * Owns the single-table schema for onsite reports in CalvaRix.db.
 */
public class DbHelper extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "CalvaRix.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * Holder-class idiom: INSTANCE is built the first time getInstance runs, and JVM class
     * initialization makes that creation happen once even when threads race.
     */
    private static class LazyHolder {
        private static final DbHelper INSTANCE = new DbHelper(CalvaRixApplication.getInstance());
    }

    public static DbHelper getInstance() {
        return LazyHolder.INSTANCE;
    }

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // Runs only when the database file is first created, so a device that already has the file
        // keeps whatever table it already has.
        final String CREATE_TABLE_PHOTO = "CREATE TABLE " +
                OnsiteReportsDAO.TABLE_ONSITE_REPORTS + " (" +
                OnsiteReportsDAO.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                OnsiteReportsDAO.MOBILE_OBS_ID + " TEXT, " +
                OnsiteReportsDAO.TIMESTAMP + " TEXT, " +
                OnsiteReportsDAO.TIMEZONE + " TEXT, " +
                OnsiteReportsDAO.APP_ID + " TEXT, " +
                OnsiteReportsDAO.UNIQUE_ID + " UNIQUE_ID, " +
                OnsiteReportsDAO.LATITUDE + " REAL, " +
                OnsiteReportsDAO.LONGITUDE + " REAL, " +
                OnsiteReportsDAO.LULL + " REAL, " +
                OnsiteReportsDAO.GUST + " REAL, " +
                OnsiteReportsDAO.AVG + " REAL, " +
                OnsiteReportsDAO.DIRECTION + " INTEGER, " +
                OnsiteReportsDAO.PRIMARY_ACTIVITY + " TEXT, " +
                OnsiteReportsDAO.NARRATIVE + " TEXT, " +
                OnsiteReportsDAO.SERVER_ID + " INTEGER, " +
                OnsiteReportsDAO.TEMPERATURE + " REAL, " +
                OnsiteReportsDAO.NOTE + " TEXT" +
                ");";

        sqLiteDatabase.execSQL(CREATE_TABLE_PHOTO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1)
    {
    }
}
