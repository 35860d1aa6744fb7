/*
 * Reads and writes rows of the onsite reports table, mapping them to and from report objects
 * through toCv and the column constants declared here. Each synchronous method locks on the
 * DbHelper class, opens the database from the shared helper and runs one statement, so calls from
 * different threads run one at a time. The write methods close the handle before leaving the lock.
 * Each Async variant wraps its synchronous twin in an AsyncTask on the thread pool executor;
 * insert and get hand their result to the listener on the main thread.
 */
package com.calvarix.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.calvarix.android.data.OnsiteReportData;

public class OnsiteReportsDAO
{
    /**
     * Callback for the async insert and get; both methods are invoked from onPostExecute, on the
     * main thread.
     */
    public interface IOnsiteReportsDAOListener
    {
        void onReportInserted(OnsiteReportData onsiteReport);
        void onGetReport(OnsiteReportData onsiteReport);
    }

    // table
    public final static String TABLE_ONSITE_REPORTS = "onsite_reports";

    // columns
    public final static String ID = "_id";
    /**
     * Column names shared with DbHelper's CREATE TABLE statement and with getReport's cursor
     * lookups; renaming one changes the schema only for databases created afterwards.
     */
    public final static String MOBILE_OBS_ID = "mobile_obs_id";
    public final static String TIMESTAMP = "timestamp";
    public final static String TIMEZONE = "timezone";
    public final static String APP_ID = "app_id";
    public final static String UNIQUE_ID = "unique_id";
    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";
    public final static String LULL = "lull";
    public final static String GUST = "gust";
    public final static String AVG = "avg";
    public final static String DIRECTION = "direction";
    public final static String PRIMARY_ACTIVITY = "primary_activity";
    public final static String NARRATIVE = "narrative";
    public final static String SERVER_ID = "server_id";
    public final static String TEMPERATURE = "temperature";
    public final static String NOTE = "note";

    /**
     * Inserts the report's content values and, when insert returns a row id rather than -1, writes
     * that id into the same object, so callers see the new id on the report they passed in.
     */
    public void insertReport(OnsiteReportData onsiteReport)
    {
        // Locking on the class serializes this with every other DAO call, since they all share one
        // helper-owned database object that the write methods close.
        synchronized (DbHelper.class)
        {
            SQLiteDatabase sqLiteDatabase = DbHelper.getInstance().getWritableDatabase();
            if (null == sqLiteDatabase)
                return;

            // insert data
            long id = sqLiteDatabase.insert(TABLE_ONSITE_REPORTS, null, onsiteReport.toCv());

            // set id
            if (id != -1)
                onsiteReport.setId(id);

            // Closing here means the next call reopens the database through the helper.
            sqLiteDatabase.close();
        }
    }

    /**
     * Runs insertReport off the main thread and passes the same report object, now carrying its
     * row id if the insert succeeded, to onReportInserted; a null listener just skips the
     * callback.
     */
    public void insertReportAsync(final OnsiteReportData onsiteReport, final IOnsiteReportsDAOListener listener)
    {
        AsyncTask<Void, Void, OnsiteReportData> task = new AsyncTask<Void, Void, OnsiteReportData>()
        {
            @Override
            protected OnsiteReportData doInBackground(Void... params)
            {
                insertReport(onsiteReport);
                return onsiteReport;
            }

            @Override
            protected void onPostExecute(OnsiteReportData onsiteReport)
            {
                if (listener != null)
                    listener.onReportInserted(onsiteReport);
            }
        };
        // THREAD_POOL_EXECUTOR lets these tasks run in parallel; ordering between them comes only
        // from the DbHelper lock, not from the order they were submitted in.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateReport(OnsiteReportData onsiteReport)
    {
        // An id of -1 is logged and skipped before any database access, so no update is attempted
        // for it.
        if (onsiteReport.getId() == -1)
        {
            Log.e("OnsiteReportsDAO", "Invalid report id");
            return;
        }

        // The update matches on the _id primary key, so at most one row is overwritten with all of
        // the report's content values.
        synchronized (DbHelper.class)
        {
            SQLiteDatabase sqLiteDatabase = DbHelper.getInstance().getWritableDatabase();
            if (null == sqLiteDatabase)
                return;

            // update data
            sqLiteDatabase.update(
                    TABLE_ONSITE_REPORTS,
                    onsiteReport.toCv(),
                    ID + "=?",
                    new String[] { String.valueOf(onsiteReport.getId()) } );
            sqLiteDatabase.close();
        }
    }

    /**
     * No listener is taken, so the caller gets no signal when the update finishes or finds no row.
     */
    public void updateReportAsync(final OnsiteReportData onsiteReport)
    {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                updateReport(onsiteReport);
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void deleteAllReports()
    {
        synchronized (DbHelper.class)
        {
            SQLiteDatabase sqLiteDatabase = DbHelper.getInstance().getWritableDatabase();

            if (sqLiteDatabase == null)
                return;

            // The where clause "1" is true for every row, so all reports are removed while the
            // table itself stays.
            sqLiteDatabase.delete(OnsiteReportsDAO.TABLE_ONSITE_REPORTS, "1", null);

            sqLiteDatabase.close();
        }
    }
    
    public void deleteAllReportsAsync()
    {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                deleteAllReports();
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the report with the given row id, or null when the database is unavailable or no row
     * matches; the cursor is closed before returning.
     */
    public OnsiteReportData getReport(long reportId)
    {
        OnsiteReportData onsiteReport = null;

        synchronized (DbHelper.class)
        {
            SQLiteDatabase sqLiteDatabase = DbHelper.getInstance().getReadableDatabase();
            if (null == sqLiteDatabase)
                return null;

            // query report
            Cursor cursor = sqLiteDatabase.query(
                    TABLE_ONSITE_REPORTS,
                    null,
                    ID + "=?",
                    new String[] { String.valueOf(reportId) },
                    null,
                    null,
                    null,
                    "1");

            if (cursor != null)
            {
                if (cursor.moveToNext())
                {
                    // Indices are looked up by name rather than position; idIndex points at the
                    // mobile obs id column, while the row id comes from the reportId argument.
                    int idIndex = cursor.getColumnIndex(MOBILE_OBS_ID);
                    int timestampIndex = cursor.getColumnIndex(TIMESTAMP);
                    int timezoneIndex = cursor.getColumnIndex(TIMEZONE);
                    int appIdIndex = cursor.getColumnIndex(APP_ID);
                    int uniqueIdIndex = cursor.getColumnIndex(UNIQUE_ID);
                    int latitudeIndex = cursor.getColumnIndex(LATITUDE);
                    int longitudeIndex = cursor.getColumnIndex(LONGITUDE);
                    int lullIndex = cursor.getColumnIndex(LULL);
                    int gustIndex = cursor.getColumnIndex(GUST);
                    int avgIndex = cursor.getColumnIndex(AVG);
                    int directionIndex = cursor.getColumnIndex(DIRECTION);
                    int pasIndex = cursor.getColumnIndex(PRIMARY_ACTIVITY);
                    int noteIndex = cursor.getColumnIndex(NOTE);
                    int serverIdIndex = cursor.getColumnIndex(SERVER_ID);
                    int narrativeIndex = cursor.getColumnIndex(NARRATIVE);
                    int temperatureIndex = cursor.getColumnIndex(TEMPERATURE);

                    onsiteReport = new OnsiteReportData();
                    onsiteReport
                            .setId(reportId)
                            .setMobileObsId(cursor.getString(idIndex))
                            .setTimestamp(cursor.getString(timestampIndex))
                            .setTimezone(cursor.getString(timezoneIndex))
                            .setAppId(cursor.getString(appIdIndex))
                            .setUniqueId(cursor.getString(uniqueIdIndex))
                            .setLatitude(cursor.getDouble(latitudeIndex))
                            .setLongitude(cursor.getDouble(longitudeIndex))
                            .setLull(cursor.getDouble(lullIndex))
                            .setGust(cursor.getDouble(gustIndex))
                            .setAvg(cursor.getDouble(avgIndex))
                            .setDirection(cursor.getInt(directionIndex))
                            .setPrimaryActivity(cursor.getString(pasIndex))
                            .setNote(cursor.getString(noteIndex))
                            .setServerId(cursor.getLong(serverIdIndex))
                            .setNarrative(cursor.getString(narrativeIndex))
                            .setTemperature(cursor.getDouble(temperatureIndex));
                }
                cursor.close();
            }

        return onsiteReport;
        }
    }

    /**
     * Looks the report up off the main thread and hands the result, which may be null, to
     * onGetReport.
     */
    public void getReportAsync(final long reportId, final IOnsiteReportsDAOListener listener)
    {
        AsyncTask<Void, Void, OnsiteReportData> task = new AsyncTask<Void, Void, OnsiteReportData>()
        {
            @Override
            protected OnsiteReportData doInBackground(Void... params)
            {
                return getReport(reportId);
            }

            @Override
            protected void onPostExecute(OnsiteReportData onsiteReport)
            {
                if (listener != null)
                    listener.onGetReport(onsiteReport);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
