/*
 * Keeps a SQLite table of downloads keyed by file name, each row holding the requesting component
 * and a status code. Callers must call open before any read or write, because every query goes
 * through the handle that open sets, and close drops that handle again. bfgDownloadService opens
 * the database, adds a row, sets the final status and closes it for each download.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * The downloads made by bfgDownloadService, one row per file: the file name, the component that
 * asked for it and its status (DOWNLOAD_STATUS_*).
 */
@Deprecated
public class bfgDownloadDb
{
	/**
	 * These codes are stored in the status column; UNKNOWN is what getDownloadStatus returns for a
	 * file that has no row.
	 */
	public static final int DOWNLOAD_STATUS_UNKNOWN = -1;
	public static final int DOWNLOAD_STATUS_IN_PROGRESS = 0;
	public static final int DOWNLOAD_STATUS_COMPLETED = 1;
	public static final int DOWNLOAD_STATUS_FAILED = 2;

	private static final String DATABASE_NAME = "bfgdownloads.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "downloads";
	private static final String COLUMN_FILENAME = "filename";
	private static final String COLUMN_COMPONENT = "component";
	private static final String COLUMN_STATUS = "status";

	private final SQLiteOpenHelper mHelper;
	/**
	 * This handle is null until open and again after close, and every query method dereferences
	 * it, so calling one outside that span throws NullPointerException.
	 */
	private SQLiteDatabase mDb;

	public bfgDownloadDb(@NonNull Context context)
	{
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// filename is the primary key, so a file has at most one row; addDownload relies
				// on this to replace a row rather than duplicate it.
				db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_FILENAME + " TEXT PRIMARY KEY, "
						+ COLUMN_COMPONENT + " TEXT, " + COLUMN_STATUS + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	public void open()
	{
		// getWritableDatabase creates the database file and runs onCreate on first use.
		mDb = mHelper.getWritableDatabase();
	}

	public void close()
	{
		mHelper.close();
		mDb = null;
	}

	/**
	 * Adds a download, or starts an existing one over, as in progress.
	 */
	void addDownload(@NonNull String filename, @Nullable String component)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_FILENAME, filename);
		values.put(COLUMN_COMPONENT, component);
		values.put(COLUMN_STATUS, DOWNLOAD_STATUS_IN_PROGRESS);
		// CONFLICT_REPLACE deletes any row with the same file name before inserting, so a
		// re-download resets the status to IN_PROGRESS and overwrites the component, even with
		// null.
		mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	void setDownloadStatus(@NonNull String filename, int status)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, status);
		// The update matches on the primary key, so at most one row changes; a file with no row is
		// left as it is and nothing reports it.
		mDb.update(TABLE, values, COLUMN_FILENAME + " = ?", new String[] { filename });
	}

	@NonNull
	public ArrayList<String> getDownloads()
	{
		ArrayList<String> downloads = new ArrayList<>();
		Cursor cursor = mDb.query(TABLE, new String[] { COLUMN_FILENAME }, null, null, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				downloads.add(cursor.getString(0));
			}
		}
		finally
		{
			cursor.close();
		}
		return downloads;
	}

	/**
	 * DOWNLOAD_STATUS_UNKNOWN when the file is not in the table.
	 */
	public int getDownloadStatus(@NonNull String filename)
	{
		String status = getColumn(filename, COLUMN_STATUS);
		// getString returns the INTEGER column as decimal text, so it is parsed back: a stored 2
		// comes back as "2" and gives DOWNLOAD_STATUS_FAILED.
		return status == null ? DOWNLOAD_STATUS_UNKNOWN : Integer.parseInt(status);
	}

	@Nullable
	public String getDownloadComponent(@NonNull String filename)
	{
		return getColumn(filename, COLUMN_COMPONENT);
	}

	public void removeDownload(@NonNull String filename)
	{
		mDb.delete(TABLE, COLUMN_FILENAME + " = ?", new String[] { filename });
	}

	@Nullable
	private String getColumn(@NonNull String filename, @NonNull String column)
	{
		Cursor cursor = mDb.query(TABLE, new String[] { column }, COLUMN_FILENAME + " = ?", new String[] { filename }, null, null, null);
		try
		{
			// Only the first matching row is read, which is the only one the primary key allows,
			// and an empty cursor gives null; the finally block closes the cursor on both paths.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}
}
