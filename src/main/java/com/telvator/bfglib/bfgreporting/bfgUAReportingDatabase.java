/*
 * Keeps user-acquisition session history and rule state in a SQLite database. It counts sessions
 * per 24-hour period since first launch and per local calendar day, and stores per-rule state and
 * a rules version. The first launch time is the StartDtm of PeriodSession row 1; it is cached
 * along with the day numbers derived from it. Every public operation brackets its SQL with
 * openDatabase and closeDatabase, which share one connection through a nesting counter.
 * Multi-statement writes run inside a transaction.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class bfgUAReportingDatabase extends SQLiteOpenHelper {
    private static final String TAG = bfgUAReportingDatabase.class.getSimpleName();
    /**
     * onUpgrade only logs, so raising this number alters no existing tables.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "UAReporting.sqlite";

    private static final String PROPERTY_KEY_VERSION = "Version";

    /**
     * 86,400,000 ms, computed as a long.
     */
    private static final long MS_PER_DAY = (long)1000 * 3600 * 24;

    private Context mContext;

    /**
     * The connection shared by nested operations; it is null whenever mOpenCount is zero.
     */
    private SQLiteDatabase mDatabase;

    // Helper for tracking if the database has been opened multiple times.
    // Ensures operations that could be nested don't call closeDatabase prematurely.
    private int mOpenCount = 0;

    /**
     * 0 means not yet loaded; getFirstLaunchDtm fills it on first use.
     */
    private long mFirstLaunchDtm = 0;

    /**
     * 0 means not yet computed, so a computed result of 0 is worked out again on each call.
     */
    private int mPeriodDay = 0;

    private int mCalendarDay = 0;


    public bfgUAReportingDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        bfgLog.debug(TAG, "Creating new database");
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS Rule (" +
                        "RuleID integer PRIMARY KEY NOT NULL," +
                        "IsEnabled integer NOT NULL," +
                        "RepeatCnt integer NOT NULL," +
                        "LastReportedDay integer NOT NULL" +
                        ")"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS DaySession (" +
                        "DayNum integer PRIMARY KEY NOT NULL," +
                        "StartDtm integer," +
                        "SessionCnt integer" +
                        ")"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS PeriodSession (" +
                        "PeriodNum integer PRIMARY KEY NOT NULL," +
                        "StartDtm integer," +
                        "SessionCnt integer NOT NULL" +
                        ")"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS PropertyBag (" +
                        "Key varchar(128) PRIMARY KEY NOT NULL," +
                        "IntValue integer," +
                        "StrValue nvarchar(2048)" +
                        ")"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion != DATABASE_VERSION)
            bfgLog.e(TAG, "Attempt to upgrade database without implementing onUpgrade support.");
    }


    /**
     * Open the database for writing.
     *
     * Maintains a count of the number of calls to openDatabase and only opens the database when the
     * open count is one. Calls to closeDatabase decrement the count. When the count goes to zero, the database is
     * closed.
     *
     * This is not thread safe.
     *
     * @return a boolean indicating if the database was successfully opened.
     */
    private boolean openDatabase() {
        // Counted even when opening fails, so each call must still be paired with closeDatabase to
        // keep the count balanced.
        mOpenCount++;

        if (mOpenCount == 1) {
            try {
                mDatabase = this.getWritableDatabase();
                return true;
            } catch (SQLiteException ex) {
                bfgLog.e(TAG, "Unable to open database", ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Close the database if it's not in use by another method.
     *
     * This decrements the counter of methods with the database open and only closes the database when it's open count
     * goes to zero.
     */
    private void closeDatabase() {
        mOpenCount--;

        if (mOpenCount == 0) {
            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
        }
    }

    /**
     * Returns the connection already opened by openDatabase, so nested callers share it instead of
     * requesting another.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (mDatabase == null) {
            return super.getWritableDatabase();
        }
        return mDatabase;
    }


    public int getPeriodDay() {
        if (mPeriodDay == 0) {
            // Whole 24-hour periods since first launch, starting at 1. Example: 36 hours after
            // first launch gives 129,600,000 / 86,400,000 = 1, plus 1 = 2. Division truncates
            // toward zero, so up to a day before first launch still gives 1, while two days before
            // gives -1.
            mPeriodDay = (int) ((bfgTimeManager.adjustedNowMs() - getFirstLaunchDtm()) / MS_PER_DAY) + 1;
            bfgLog.debug(TAG, "New PeriodDay: " + mPeriodDay);
        }
        return mPeriodDay;
    }

    public int getCalendarDay() {
        if (mCalendarDay == 0) {
            // Counts local calendar days, not elapsed time. Example: first launch at 23:00 and now
            // at 01:00 the next local day gives calendar day 2, while getPeriodDay is still 1
            // because only 2 hours have passed.
            mCalendarDay = (int) (daysSinceEpoch(bfgTimeManager.adjustedNowMs()) - daysSinceEpoch(getFirstLaunchDtm())) + 1;
            bfgLog.debug(TAG, "New CalendarDay: " + mCalendarDay);
        }
        return mCalendarDay;
    }

    public long getFirstLaunchDtm() {
        if (mFirstLaunchDtm != 0) {
            return mFirstLaunchDtm;
        }

        // Only logged; the method still opens the database and queries.
        if (mDatabase != null && mDatabase.inTransaction()) {
            bfgLog.e(TAG, "Attempt to get FirstLaunchDtm from database while already within a transaction");
        }

        try {
            openDatabase();

            // PeriodSession row 1 is where the first launch time is stored.
            Cursor cursor = mDatabase.rawQuery("select StartDtm from PeriodSession where PeriodNum = 1", null);

            // When row 1 is missing, this call records the first launch. It uses the current time
            // and seeds both day-1 rows with a session count of 0.
            if (cursor.moveToFirst()) {
                mFirstLaunchDtm = cursor.getLong(0);
            } else {
                try {
                    mFirstLaunchDtm = bfgTimeManager.adjustedNowMs();
                    mDatabase.execSQL(String.format(Locale.US, "insert into PeriodSession values (1, %d, 0)", mFirstLaunchDtm));
                    mDatabase.execSQL(String.format(Locale.US, "insert into DaySession values (1, %d, 0)", mFirstLaunchDtm));
                } catch (Exception ex) {
                    bfgLog.e(TAG, "Exception in getFirstLaunchDtm", ex);
                }
            }
            cursor.close();
        } catch (Exception ex) {
            bfgLog.e(TAG, "Exception in getFirstLaunchDtm", ex);
            // If the query fails, including when the database could not be opened, the first
            // launch time comes from bfgTimeManager and is cached without being stored.
            mFirstLaunchDtm = bfgTimeManager.sharedInstance().getFirstLaunchDateTime();
        } finally {
            closeDatabase();
        }

        return mFirstLaunchDtm;
    }


    /**
     * Deletes all period and day history and seeds day 1 with the given time. These are done in
     * one transaction, so a failure rolls back to the previous rows.
     */
    public void setFirstLaunchDtm(long value) {
        openDatabase();

        try {
            mDatabase.beginTransaction();
            mDatabase.execSQL("delete from PeriodSession");
            mDatabase.execSQL("delete from DaySession");
            mDatabase.execSQL(String.format(Locale.US, "insert into PeriodSession values (1, %d, 0)", value));
            mDatabase.execSQL(String.format(Locale.US, "insert into DaySession values (1, %d, 0)", value));
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            bfgLog.e(TAG, "Exception in setFirstLaunchDtm", ex);
        } finally {
            // Ending a transaction that was never marked successful rolls it back.
            if (mDatabase != null && mDatabase.inTransaction())
                mDatabase.endTransaction();
            closeDatabase();
        }
    }

    public void incrementSessionCount() {
        // Makes sure rows exist for the current period and day, so the updates below have a row to
        // increment.
        insertNewSessionDay();

        int periodNum = getPeriodDay();
        int dayNum = getCalendarDay();
        // Values of 0 or below mean the current time is before the recorded first launch, so
        // nothing is counted.
        if (periodNum > 0 && dayNum > 0) {
            try {
                openDatabase();

                mDatabase.beginTransaction();

                // Both counters change in one transaction, so they are incremented together or not
                // at all.
                mDatabase.execSQL(String.format(Locale.US, "update PeriodSession set SessionCnt = SessionCnt + 1 where PeriodNum = %d", periodNum));
                mDatabase.execSQL(String.format(Locale.US, "update DaySession set SessionCnt = SessionCnt + 1 where DayNum = %d", dayNum));

                mDatabase.setTransactionSuccessful();
            } catch (Exception ex) {
                bfgLog.e(TAG, "Exception in incrementSessionCount", ex);
            } finally {
                if (mDatabase != null && mDatabase.inTransaction())
                    mDatabase.endTransaction();
                closeDatabase();
            }
        } else {
            bfgLog.debug(TAG, String.format(Locale.US, "Session is before firstLaunchDtm. periodDay=%d, calendarDay=%d", periodNum, dayNum));
        }
    }


    /**
     * Returns only the first result row, as column name to string value. Returns null when there
     * are no rows or the query fails.
     */
    public HashMap<String, String> executeQuery(String query) {
        HashMap<String, String> results = null;
        try {
            openDatabase();

            Cursor cursor = mDatabase.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                results = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    results.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }

            cursor.close();
        } catch (Exception ex) {
            bfgLog.e(TAG, String.format(Locale.US, "Exception while executing rule query '%s'", query), ex);
        }

        closeDatabase();

        return results;
    }

    public bfgUAReportingRules getRules() {
        bfgUAReportingRules rules = new bfgUAReportingRules();

        try {
            openDatabase();

            Cursor cursor = mDatabase.rawQuery(
                    String.format(Locale.US, "select IntValue from PropertyBag where Key = '%s'", PROPERTY_KEY_VERSION),
                    null
            );

            // With no stored version the rules report version 0.
            if (cursor.moveToFirst())
                rules.setVersion(cursor.getInt(0));
            else
                rules.setVersion(0);
            cursor.close();
        } catch (Exception ex) {
            // The list stays empty; the close here balances the open, because the later finally is
            // not reached.
            bfgLog.e(TAG, "Exception while attempting to get rules", ex);
            closeDatabase();
            return rules;
        }

        try {
            Cursor cursor = mDatabase.rawQuery(
                    "select RuleID, IsEnabled, RepeatCnt, LastReportedDay from Rule order by RuleID",
                    null
            );

            ArrayList<bfgUAReportingRule> rulesEnumerable = rules.getRules();

            // Rules are loaded in ascending RuleID order.
            while (cursor.moveToNext()) {
                bfgUAReportingRule rule = new bfgUAReportingRule();
                rule.setRuleId(cursor.getInt(0));
                rule.setEnabled(cursor.getInt(1) != 0);
                rule.setRepeatCnt(cursor.getInt(2));
                rule.setLastReportedDay(cursor.getLong(3));
                rulesEnumerable.add(rule);
            }

            cursor.close();
        } catch (Exception ex) {
            bfgLog.e(TAG, "Exception while attempting to load rules from database", ex);
        } finally {
            closeDatabase();
        }

        return rules;
    }


    public void setRulesVersion(int version) {
        try {
            openDatabase();

            // REPLACE rewrites the whole row, so any StrValue under this key becomes null.
            mDatabase.execSQL(String.format(Locale.US, "insert or replace into PropertyBag (Key, IntValue) values ('%s', %d)",
                    PROPERTY_KEY_VERSION, version));
        } catch (Exception ex) {
            bfgLog.e(TAG, "Exception while attempting to update rules version", ex);
        } finally {
            closeDatabase();
        }
    }

    public void updateRule(bfgUAReportingRule rule) {
        try {
            openDatabase();

            mDatabase.beginTransaction();

            // Updates an existing row, and the insert that follows adds one only when the RuleID
            // is new. Together they store the rule whether or not it existed before.
            mDatabase.execSQL(String.format(Locale.US, "update or ignore Rule set IsEnabled = %d, RepeatCnt = %d, LastReportedDay = %d where RuleID = %d",
                    rule.isEnabled() ? 1 : 0,
                    rule.getRepeatCnt(),
                    rule.getLastReportedDay(),
                    rule.getRuleId()
            ));

            mDatabase.execSQL(String.format(Locale.US, "insert or ignore into Rule (RuleID, IsEnabled, RepeatCnt, LastReportedDay) values (%d, %d, %d, %d)",
                    rule.getRuleId(),
                    rule.isEnabled() ? 1 : 0,
                    rule.getRepeatCnt(),
                    rule.getLastReportedDay()
            ));

            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            bfgLog.e(TAG, "Exception in updateRule", ex);
        } finally {
            if (mDatabase != null && mDatabase.inTransaction())
                mDatabase.endTransaction();
            closeDatabase();
        }
    }

    public void insertSpecificSessionDay(int dayNum) {
        try {
            openDatabase();

            mDatabase.beginTransaction();

            // Adds the given day with a count of 1 in both tables. An existing row with this
            // number is kept unchanged.
            mDatabase.execSQL(String.format(Locale.US, "insert or ignore into PeriodSession values (%d, null, 1)", dayNum));
            mDatabase.execSQL(String.format(Locale.US, "insert or ignore into DaySession values (%d, null, 1)", dayNum));

            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            bfgLog.e(TAG, "Exception in insertSpecificSessionDay", ex);
        } finally {
            if (mDatabase != null && mDatabase.inTransaction())
                mDatabase.endTransaction();
            closeDatabase();
        }
    }


    /**
     * Get the number of days since Epoch (January 1, 1970) for the given date time.
     *
     * This adds the default time zone's offset at that instant, daylight saving time included.
     *
     * @param ms number of milliseconds since Epoch
     *
     * @return the date time as a number of days since Epoch
     */
    private long daysSinceEpoch(long ms) {
        // Adds the local offset at that instant, daylight saving time included, so the division
        // counts local midnights.
        long millisecs = ms + TimeZone.getDefault().getOffset(ms);
        return millisecs / MS_PER_DAY;
    }

    /**
     * Adds current period and day rows with a null StartDtm and a count of 0. Rows that already
     * exist, such as the day-1 rows seeded at first launch, keep their values.
     */
    private void insertNewSessionDay() {
        int periodNum = getPeriodDay();
        int dayNum = getCalendarDay();
        if (periodNum > 0 && dayNum > 0) {
            try {
                openDatabase();

                mDatabase.beginTransaction();
                mDatabase.execSQL(String.format(Locale.US, "insert or ignore into PeriodSession values (%d, null, 0)", periodNum));
                mDatabase.execSQL(String.format(Locale.US, "insert or ignore into DaySession values (%d, null, 0)", dayNum));

                mDatabase.setTransactionSuccessful();
            } catch (Exception ex) {
                bfgLog.e(TAG, "Exception in insertNewSessionDay", ex);
            } finally {
                if (mDatabase != null && mDatabase.inTransaction())
                    mDatabase.endTransaction();
                closeDatabase();
            }
        } else {
            bfgLog.debug(TAG, String.format(Locale.US, "New session is before firstLaunchDtm. periodDay=%d, calendarDay=%d", periodNum, dayNum));
        }
    }


    void setMockDatabase(SQLiteDatabase db) {
        // Has no effect.
    }

}
