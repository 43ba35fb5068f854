/*
 * Queues event URLs in a SQLite table named bfgKontagent and sends them one at a time as HTTP GET
 * requests from an IntentService worker. writeKontagentEventToDatabase adds a row with the URL, a
 * time in seconds and a random UUID, evicting the oldest row once 1000 are stored. Each handled
 * intent calls sendKontagentRequest, but only when the network is reachable, rows exist and
 * sQueueRunning is false; that call sends the newest row. A successful deleteRow starts the
 * service again, so each deletion chains another send until the table is empty or a request leaves
 * its row in place. The static helper, sQueueRunning and LOCK are shared between the static entry
 * points and the service, and every start passes through isKontagentEnabled.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.IntentUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A class that manages the database where custom events are stored.
 */
public class bfgKTCustomEventManager extends IntentService {

    public static final String TAG = "bfgKTCustomEventManager";
    /**
     * Held by sendKontagentRequest for the whole check, send and delete of one row.
     */
    public static final Object LOCK = new Object();
    /**
     * Static so writeKontagentEventToDatabase can use it without a service instance. It is set in
     * onCreate and onHandleIntent, or lazily in writeKontagentEventToDatabase, and closed in
     * onDestroy.
     */
    private static bfgKontagentDatabaseHelper sDbHelper;
    /**
     * Row cap for the table: a write made when the count is already 1000 or more first deletes the
     * oldest row.
     */
    private static final long MAX_NUMBER_OF_EVENTS = 1000;
    /**
     * Set at the start of sendKontagentRequest and cleared at its end.
     * While it is true, onHandleIntent does not send.
     */
    private static volatile boolean sQueueRunning = false;
    /**
     * Creates the service with its worker thread name.
     */
    public bfgKTCustomEventManager() {
        super("bfgKTCustomEventManager");
    }

    /**
     * Does nothing unless isKontagentEnabled passes for this context, so with no API key, or
     * outside the configured date window, no service is started.
     */
    public static void startService(@NonNull Context context) {
        if (isKontagentEnabled(context)) {
            bfgLog.debug(TAG, "STARTUP: startService called");
            Intent intent = new Intent(context, bfgKTCustomEventManager.class);
            IntentUtils.startService(context, intent);
            bfgLog.debug(TAG, "STARTUP: startServices completed");
        }
    }

    /**
     * Returns quietly when disabled. At or above the cap the URL goes through
     * deleteRowAndInsertNewRow; below it, through insertRow, whose -1 result is logged and
     * reported as a generic error through bfgReporting. Any exception, such as a failing count
     * query, is logged and the event is dropped.
     */
    public static void writeKontagentEventToDatabase(final String url) {
        if (!isKontagentEnabled(bfgManager.getBaseContext())) {
            return;
        }

        //If we don't have a dbHelper at this point we can reinitialize it through bfgKontagentDatabaseHelper.getInstance()
        if (sDbHelper == null) {
            bfgLog.e(TAG, "dbHelper is null, attempting to initialize with bfgManager context");
            // The helper is built from the parent view controller's application context, not the
            // base context checked above; if either context is null, the write stops and the event
            // is not stored.
            Context context = bfgManager.getParentViewController();
            if (context == null) {
                bfgLog.e(TAG, "Unable to initialize database helper. Base Context cannot be null");
                return;
            }
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                bfgLog.e(TAG, "Unable to initialize database helper. Application Context cannot be null");
                return;
            }

            sDbHelper = bfgKontagentDatabaseHelper.getInstance(applicationContext);
        }

        try {
            // Counts every row in the table; this count picks between evicting a row and a plain
            // insert.
            long rowQueryCount = DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent");
            if (rowQueryCount >= MAX_NUMBER_OF_EVENTS) {
                deleteRowAndInsertNewRow(url);
            } else {
                long result = insertRow(url);
                if (result == -1) {
                    bfgLog.e(TAG, "There was an error writing to the database.");
                    bfgReporting.sharedInstance().logGenericError("ktCustomEventError", new Hashtable<String, Object>(){{
                        put("error", "could not write to database");
                    }});
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "writeKontagentEventToDatabase() hit exception with: url = [" + url + "] and exception: " + e);
        }
    }

    /**
     * Returns the new row ID, or -1 when the insert fails or throws; later deletes match on the
     * UUID, not on this ID.
     */
    private static long insertRow(String url) {
        try {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            Date currentDateAndTime = new Date();
            // Seconds since the epoch, as the queries read the date column with 'unixepoch'.
            long currentTimeInSeconds = currentDateAndTime.getTime() / 1000;

            values.put("url", url);
            values.put("date", currentTimeInSeconds);
            values.put("uuid", UUID.randomUUID().toString());

            return db.insert("bfgKontagent", null, values);
        } catch (Exception e) {
            bfgLog.e(TAG, "insertRow() called with: url = [" + url + "], hit exception: " + e);
            return -1;
        }
    }

    /**
     * Example: with 1000 rows stored, the row with the smallest date is deleted and the new one
     * inserted, leaving 1000. The insert runs after the finally block, so it still happens when
     * the lookup finds no row or throws.
     */
    private static void deleteRowAndInsertNewRow(String url) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();

            // Only the first row of this ordering, the oldest, is removed to make room.
            String query = "SELECT * FROM bfgKontagent ORDER BY datetime(date, 'unixepoch') ASC;";

            cursor = db.rawQuery(query, null);

            if (cursor.moveToNext()) {
                int uuidColumnPosition = cursor.getColumnIndexOrThrow("uuid");
                String uuid_to_be_removed = cursor.getString(uuidColumnPosition);
                String selection = "uuid = ?";

                db.delete("bfgKontagent", selection, new String[]{uuid_to_be_removed});
            }

        } catch (Exception e) {
            bfgLog.e(TAG, "deleteRowAndInsertNewRow() called with: url = [" + url + "] hit exception : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        insertRow(url);
    }

    /**
     * Deletes by UUID, then asks for the service again with the base context; that restart drives
     * the next send, and a null context only triggers the bfgAssert message.
     */
    private static void deleteRow(String uuid) {
        try {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();

            String selection = "uuid = ?";

            db.delete("bfgKontagent", selection, new String[] {uuid});

            Context context = bfgManager.getBaseContext();

            if (bfgAssert.isNotNull(context, "NullPointerException: Unable to start bfgKTCustomEventManager. Context cannot be null.")) {
                startService(context);
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        }
    }


    /**
     * Reads only the first row of a newest-first ordering, so the most recent event is sent first.
     * url and uuid are put in the map only when non-empty; an empty table or an exception gives an
     * empty map, which sendKontagentRequest treats as nothing to send.
     */
    private static HashMap<String, String> getEventFromDatabase() {
        HashMap<String, String> response = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sDbHelper.getReadableDatabase();

            String query = "SELECT * FROM bfgKontagent ORDER BY datetime(date, 'unixepoch') DESC;";

            cursor = db.rawQuery(query, null);

            if (cursor.moveToNext()) {
                // URL
                int urlColumnPosition = cursor.getColumnIndexOrThrow("url");
                String url = cursor.getString(urlColumnPosition);
                if (!TextUtils.isEmpty(url)) {
                    response.put("url", url);
                }

                // UUID
                int uuidColumnPosition = cursor.getColumnIndexOrThrow("uuid");
                String uuid = cursor.getString(uuidColumnPosition);
                if (!TextUtils.isEmpty(uuid)) {
                    response.put("uuid", uuid);
                }
            }

        } catch (Exception e) {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        } finally {
            if (cursor != null) { cursor.close(); }
        }

        return response;
    }

    /**
     * Sends at most one stored event per call. A 200 or 400 status deletes the row, so a 400 is
     * not retried. Other statuses and exceptions leave the row for a later run. A row without a
     * valid URL can never be sent and is deleted.
     */
    public static void sendKontagentRequest() {
        // Raised before the database read, so onHandleIntent skips sending while this call runs.
        sQueueRunning = true;
        // Start Requesting
        HashMap<String, String> event = getEventFromDatabase();
        String url = event.get("url");
        String uuid = event.get("uuid");

        synchronized (LOCK) {
            // A row is sent only when its URL is non-empty and valid and its UUID is present.
            // Otherwise a row that has a UUID is deleted; with no UUID, for example an empty
            // table, nothing is deleted.
            if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url) && !TextUtils.isEmpty(uuid)) {

                // Without a network the row stays in place for a later run.
                if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
                    HttpResponse response;
                    HttpClient client;
                    HttpGet get;
                    try {
                        client = new DefaultHttpClient();
                        get = new HttpGet(url);
                        response = client.execute(get);

                        int statusCode = response.getStatusLine().getStatusCode();
                        // The status code is read before the connection manager is shut down.
                        client.getConnectionManager().shutdown();

                        // Any other status, such as 500, leaves the row and triggers no restart,
                        // so that row waits for the next service start.
                        if (statusCode == 200 || statusCode == 400) {
                            deleteRow(uuid);
                        }
                    } catch (Exception e) {
                        bfgLog.e(TAG, "Exception creating or executing http request: " + e);
                    }
                }
            } else if (!TextUtils.isEmpty(uuid)) {
                deleteRow(uuid);
            }
            // Cleared inside the lock at the end of every branch above, so the next intent can
            // send again.
            sQueueRunning = false;
        }
    }


    /**
     * Each app resume restarts the service, giving stored events another send attempt.
     */
    public static void notification_application_resumed(NSNotification notification) {
        startService(bfgManager.getBaseContext());
    }

    /**
     * Restarts only when the new state is reachable; losing the connection starts nothing.
     */
    public static void notification_network_changed(NSNotification notification) {
        if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            startService(bfgManager.getBaseContext());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the same static helper the static methods use, so writes made while the service
        // exists skip the lazy setup.
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());

        if (NSNotificationCenter.defaultCenter() != null) {
            // The second arguments match the names of the two notification_ methods above, which
            // restart the service on app resume and on a connectivity change.
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Fetched again for every intent, since onDestroy closes the shared helper whenever the
        // service stops.
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());

        try {
            if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
                // Needs at least one stored row and no send marked as running; each intent sends
                // at most one row, and the restart from deleteRow queues the next.
                if (DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent") > 0 && !sQueueRunning) {
                    sendKontagentRequest();
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "onHandleIntent() hit exception: " + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the shared static helper; onCreate and onHandleIntent fetch it again when the
        // service next starts.
        sDbHelper.close();

        if(NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().removeObserver(this);
        }
    }

    /**
     * Example: api_key1 unset, api_key2 set and the current time inside the start/end window gives
     * true; both keys null, or a time outside the window, gives false. A null context also gives
     * false, and settings are initialized from the context if not done yet.
     */
    private static boolean isKontagentEnabled(Context context) {

        if (context == null) {
            bfgLog.e(TAG, "Null context provided, disabling KT by default.");
            return false;
        }

        if (!bfgSettings.isInitialized()) {
            bfgSettings.initializeWithContext(context);
        }

        String startDateTime = (String) bfgKontagent.getKTSetting("start_datetime", null);
        String endDateTime = (String) bfgKontagent.getKTSetting("end_datetime", null);
        String apiKey1 = (String) bfgKontagent.getKTSetting("api_key1", null);
        String apiKey2 = (String) bfgKontagent.getKTSetting("api_key2", null);
        bfgLog.debug(TAG, "KT is enabled? = " + bfgUtils.isDateEnabled(startDateTime, endDateTime) +
                "\nKT apiKey1 set = " + (apiKey1 != null) + "KT apiKey2 set = " + (apiKey2 != null));

        return (bfgUtils.isDateEnabled(startDateTime, endDateTime)
                && (apiKey1 != null || apiKey2 != null));
    }

}
