package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

/**
 * The SQLite store of Kontagent request URLs waiting to be sent by bfgKTCustomEventManager: table
 * bfgKontagent with the URL, the time it was queued (date, ms since the epoch) and a uuid that
 * identifies the row for deletion.
 */
public class bfgKontagentDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bfgKontagent.db";
    private static final int DATABASE_VERSION = 1;

    private static bfgKontagentDatabaseHelper sInstance;

    /**
     * One helper for the process, built on the application context.
     */
    public static synchronized bfgKontagentDatabaseHelper getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new bfgKontagentDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private bfgKontagentDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bfgKontagent (url TEXT NOT NULL, date INTEGER NOT NULL, uuid TEXT PRIMARY KEY NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists; a queue of unsent requests is not worth migrating.
        db.execSQL("DROP TABLE IF EXISTS bfgKontagent");
        onCreate(db);
    }
}
