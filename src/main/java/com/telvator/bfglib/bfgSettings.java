/*
 * Keeps one process-wide key/value settings store for the library in two Hashtables: persisted
 * settings, and overrides that win on lookup. initialize or initializeWithContext builds the
 * single instance, loads persisted values from disk, opens the gateway that every static accessor
 * goes through, and registers for pause and stop notifications that save the settings.
 * loadSettingsFromFile must come after that: it merges defaults from a resource into the persisted
 * values and then replaces the overrides. The typed getters coerce whatever object is stored and
 * fall back to the caller's default. set posts a change notification, and readFromJSON and
 * writeToJSON convert between JSON text and nested Hashtable/Vector trees.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgReadWriteLock;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All public entry points are static and reach the single instance through getSharedInstance, so
 * they depend on initialize having built it.
 */
public class bfgSettings
{
    /// Field constants
    public static final String BFG_SETTING_AAID                  = "AmazonAdvertisingID";
    /**
     * Keys into the settings tables. The stored values come from set or from loaded JSON, and each
     * typed getter decides how to read them, so one key can hold a String, a Number or a Boolean
     * depending on its source.
     */
    public static final String BFG_SETTING_UID                   = "UID";
    public static final String BFG_SETTING_BFGUDID               = "BFGUDID";
    public static final String BFG_SETTING_GAID                  = "GoogleAdvertisingID";
    public static final String BFG_SETTING_APPSFLYER_SETTINGS    = "appsflyer";
    public static final String BFG_SETTING_STORE_KEY             = "android_store_key";
    public static final String BFG_SETTING_APP_ID                = "app_store_id";
    public static final String BFG_SETTING_AF_START_DATE         = "start_datetime";
    public static final String BFG_SETTING_AF_END_DATE           = "end_datetime";
    public static final String BFG_SETTING_AF_ENABLE_DEBUG_LOGGING  = "enableDebugLogging";

    public static final String BFG_SETTING_SESSION_STARTTIME     = "session_starttime";
    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SEQUENCE_ID = "local_notification_sequence_id";
    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SET         = "local_notification_set";

    public static final String BFG_SETTING_SESSION_PLAYTIME      = "game_playtime";
    public static final String BFG_SETTING_ENABLE_PERFMON        = "enablePerfMon";
    public static final String BFG_SETTING_PLAYHAVEN             = "playhaven";
    public static final String BFG_SETTING_KONTAGENT             = "kontagent";
    public static final String BFG_SETTING_NOTIFICATION_PROMPTS  = "notification";
    public static final String BFG_SETTING_MOBILE_SERVICE_DBG    = "mts_serverdomain";

    public static final String BFG_TOAST_ENABLED                 = "bfg_toast_enabled";

    public static final String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";
    public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT = "dashboard_timeout";

    public static final String BFG_UA_TEST_SCRIPT_PATH           = "ua_test_script_path";
    public static final String BFG_UA_TEST_DATABASE_PATH         = "ua_test_database_path";

    public static final String BFG_SETTING_APP_STORE             = "app_store";
    public static final String BFG_SETTING_DEFAULT_IAP_APPID     = "iap_default_product_id";
    public static final String BFG_SETTING_JAILED_SKUS           = "jailed_skus";
    public static final String BFG_SETTING_HASOFFERS             = "hasoffers";
    public static final String BFG_SETTING_MESSAGE_ENV           = "message_env";

    public static final String BFG_SETTING_GAME_SERVICE_IDENTIFIER          = "game_service_identifier";
    public static final String BFG_SETTING_GAME_SERVICE_TOKEN                = "game_service_token";
    public static final String BFG_SETTING_GAME_SERVICE_TOKEN_ENVIRONMENT    = "game_service_token_environment";

    public static final String BFG_SETTING_MOCK_VOLLEY_PATH = "mock_volley_path";
    public static final String BFG_SETTING_MOCK_VOLLEY_SLEEP = "mock_volley_sleep";

    public static final String BFG_SETTING_GDN = "bfg_gdn";
    public static final String BFG_SETTING_GDN_TIMEOUT = "gdnt";

    public static final String BFG_DEEP_LINK = "bfg_deep_link";
    public static final String BFG_DEFERRED_DEEP_LINK = "bfg_deferred_deep_link";

    public static final String BFG_SETTING_RANDOM_SLOWDOWN_MIN_MS = "random_slowdown_min_ms";
    public static final String BFG_SETTING_RANDOM_SLOWDOWN_MAX_MS = "random_slowdown_max_ms";

    public static final String BFG_SETTING_SUSPEND_CLASS_LIST    = "gateway_suspend_class_list";

    public static final String BFG_SETTING_VMODE = "vmode";

    public static final String BFG_SETTING_AAID_ENABLED           = "amazonAdvertisingEnabled";
    public static final String BFG_SETTING_GAID_ENABLED           = "googleAdvertisingEnabled";

    public static final String BFG_SETTING_REPORTING_PERCENTAGE = "reportingPercentage";
    public static final String BFG_SETTING_AUTHFLOW_REPORTING_PERCENTAGE = "authFlowReportingSamplePercentage";

    public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta";

    public static final String BFG_SETTING_REVIEW_URL = "review_url";

    public static final String BFG_SETTING_SESSION_ID = "session_id";
    public static final String BFG_SETTING_LAST_KNOWN_SESSION_DURATION = "session_duration";
    public static final String BFG_SETTING_SESSION_ENDTIME = "session_endtime";
    public static final String BFG_SETTING_WHITE_LIST = "whiteList";
    public static final String BFG_SETTING_WHITE_LIST_UPDATED_DTM = "whiteListUpdatedDtm";

    public static final String BFG_SETTING_REPORTING_PRICE_OVERRIDE = "reporting_price_override";

    public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";
    public static final String BFGPROMODASHBOARD_SETTING_LAST_SHOWN_DTM = "dashboard_last_shown_dtm";
    public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";

    public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";

    public static final String BFG_SETTING_RAVE = "rave";

    public static final String BFG_SETTING_PLACEMENT_DEBUG_MODE = "placementDebugMode";
    public static final String BFG_SETTING_DEBUG_APP_STORE = "purchaseDebugMode";

    public static final String BFG_SETTING_CRASH_ANALYTICS = "crashanalytics";

    public static final String BFG_SETTING_RATING_ENABLED = "ratings_prompt";
    public static final String BFG_SETTING_RATING_USED = "rating_happened";
    public static final String BFG_SETTING_RATING_URL = "rating_url";

    public static final String BFG_SETTING_GDPR_URL_DOMAIN_DBG = "gdpr_serverdomain";

    public static final String BFG_OVERRIDE_APP_NAME = "bfg_override_app_name";

    /** NSNotifications this class posts */
    public static final String NOTIFICATION_BFGSETTING_CHANGED  = "NOTIFICATION_BFGSETTING_CHANGED";

    /// Static data members
    private static bfgSettings sSharedInstance;
    /**
     * Preference name shared by readFromDisk in loadFromDisk and writeToFile in saveToFile; both
     * must use the same name for saved settings to be read back on the next launch.
     */
    private static final String BFGLIB_PREFERENCES = "bfglib_settings";
    private static final String BFGLIB_OVERRIDE_PREFERENCES = "bfglib_settings_override";
    private static final String TAG = "bfgSettings";

    /**
     * getSharedInstance calls waitUntilOpen on this gateway before it returns the instance, and
     * initialize opens it only after the instance is built and loaded.
     */
    private static final Gateway sGateway = new Gateway(TAG, false);

    /**
     * Set only once, to true, at the end of initialize.
     */
    private static boolean sIsInitialized;
    /**
     * Context used by loadFromDisk; initializeWithContext sets it, otherwise loadFromDisk fills it
     * from bfgManager's working context on first use.
     */
    private static Context sContext;

    /// Data members
    private Hashtable<String, Object> mSettings;
    /**
     * Lookup layer checked before mSettings in get. loadOverrideSettings replaces or clears it,
     * and saveToFile writes only mSettings, so overrides are never persisted.
     */
    private Hashtable<String, Object> mOverrideSettings;
    /**
     * Guards both tables. set, loadDefaults, loadOverrideSettings and loadFromDisk take the write
     * lock; get and the background save take the read lock.
     */
    private final bfgReadWriteLock mReadWriteLock = new bfgReadWriteLock();


    /**
     * Synchronized so concurrent first calls cannot build two instances. Later calls skip
     * construction but still reopen the gateway, set the flag and register the observers again.
     */
    public static synchronized void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        if (sSharedInstance == null)
        {
            sSharedInstance = new bfgSettings();
            // Both tables must exist before loadFromDisk, because mSettings is passed into
            // readFromDisk and get reads mOverrideSettings before any overrides are loaded.
            sSharedInstance.mSettings = new Hashtable<>();
            sSharedInstance.mOverrideSettings = new Hashtable<>();
            sSharedInstance.loadFromDisk();

            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        }

        bfgLog.debug(TAG, "STARTUP: initialize completed");
        // Opened only after loadFromDisk finishes, so the instance that accessors receive already
        // holds the persisted values.
        sGateway.open();
        sIsInitialized = true;

        // The observer is called by method name, so the string must match the public
        // notificationResignation method, which saves the settings on pause and on stop.
        NSNotificationCenter.AddObserver(sSharedInstance, "notificationResignation", "bfg_app_pause", null);
        NSNotificationCenter.AddObserver(sSharedInstance, "notificationResignation", "bfg_app_stop", null);
    }

    @NonNull
    private static bfgSettings getSharedInstance()
    {
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    public static boolean isInitialized()
    {
        return sIsInitialized;
    }

    /**
     * The context must be stored before initialize, because loadFromDisk falls back to the
     * bfgManager working context only when sContext is null.
     */
    public static void initializeWithContext(@NonNull Context context)
    {
        // bfgAssert.isNotNull returns false for a null context, and the method then returns
        // without initializing anything.
        if (!bfgAssert.isNotNull(context, "Context param cannot be null in initializeWithContext"))
        { return; }

        sContext = context;
        initialize();
    }

    /**
     * Defaults are merged first and overrides loaded second; loadDefaults falls back to the
     * default resource when the named one yields nothing, and fileName is passed through even when
     * null.
     */
    public static void loadSettingsFromFile(@Nullable String fileName)
    {
        bfgSettings innerSharedInstance = getSharedInstance();
        innerSharedInstance.loadDefaults(fileName);
        innerSharedInstance.loadOverrideSettings();
        bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
    }

    /**
     * Returns as soon as the save task is queued, so the data may not be on disk yet when this
     * returns.
     */
    public static void write()
    {
        bfgSettings innerSharedInstance = getSharedInstance();
        innerSharedInstance.saveToFile();
    }

    /**
     * A null value deletes the key from mSettings only, so an override for the same key still
     * masks it in get. The notification is posted after the lock is released, which lets listeners
     * call get; its userInfo has no "value" entry when the key was removed.
     */
    public static void set(@NonNull String key, @Nullable Object value)
    {
        if (!bfgAssert.isNotNull(key, "key param cannot be null in set"))
        { return; }

        bfgSettings innerSharedInstance = getSharedInstance();

        try
        {
            innerSharedInstance.mReadWriteLock.lockWrite();
            if (value != null)
            {
                innerSharedInstance.mSettings.put(key, value);
            }
            else
            {
                innerSharedInstance.mSettings.remove(key);
            }
        }
        finally
        {
            innerSharedInstance.mReadWriteLock.unlockWrite();
        }

        Hashtable userInfo = new Hashtable<>();
        userInfo.put("key", key);
        if (value != null)
        {
            userInfo.put("value", value);
        }
        NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, userInfo);
        NSNotificationCenter.PostNotification(notification, 0L);
    }

    @Nullable
    public static Object get(@NonNull String key)
    {
        if (!bfgAssert.isNotNull(key, "key param cannot be null in get"))
        { return null; }

        Object tmpObj;
        bfgSettings innerSharedInstance = getSharedInstance();
        try
        {
            innerSharedInstance.mReadWriteLock.lockRead();
            // Overrides take precedence. For example, with mSettings vmode=1 and overrides
            // vmode=2, this returns 2, and set("vmode", 3) still leaves get returning 2.
            tmpObj = (innerSharedInstance.mOverrideSettings.get(key) == null) ?
                    innerSharedInstance.mSettings.get(key) : innerSharedInstance.mOverrideSettings.get(key);
        }
        finally
        {
            innerSharedInstance.mReadWriteLock.unlockRead();
        }
        return tmpObj;
    }

    /**
     * The default is used only when neither table holds the key; a stored value of another type is
     * still returned as is.
     */
    @Nullable
    public static Object get(@NonNull String key, @Nullable Object def)
    {
        Object obj = get(key);
        return (obj == null) ? def : obj;
    }

    /**
     * Strings are parsed and Numbers are narrowed with intValue: "42" gives 42, 3.9 gives 3, and
     * "4.2" logs a warning and gives def. Booleans or other types give def silently, and a Long
     * beyond int range wraps.
     */
    public static int getInteger(@NonNull String key, int def)
    {
        int tmpVal = def;
        Object object = get(key);
        if (object instanceof String)
        {
            try
            {
                tmpVal = Integer.valueOf((String)object);
            }
            catch(NumberFormatException e)
            {
                bfgLog.w(TAG, String.format(Locale.US,
                        "Invalid Integer value of '%s'. Using default value of %d instead",
                        object, def));
            }
        }
        else if (object instanceof Number)
        {
            tmpVal = ((Number)object).intValue();
        }
        return tmpVal;
    }

    /**
     * Same coercion as getInteger but widened to long: "9000000000" parses, a Double 2.7 becomes
     * 2, and an unparsable string logs and returns def.
     */
    public static long getLong(@NonNull String key, long def)
    {
        long tmpVal = def;
        Object object = get(key);

        if (object instanceof String)
        {
            try
            {
                tmpVal = Long.valueOf((String)object);
            }
            catch(NumberFormatException e)
            {
                bfgLog.w(TAG, String.format(Locale.US,
                        "Invalid Long value of '%s'. Using default value of %d instead",
                        object, def));
            }
        }
        else if (object instanceof Number)
        {
            tmpVal = ((Number)object).longValue();
        }
        return tmpVal;
    }

    /**
     * Only String values are returned; a stored Integer 5 is not converted and yields def.
     */
    @Nullable
    public static String getString(@NonNull String key, @Nullable String def)
    {
        String tmpVal = def;
        Object object = get(key);
        if (object instanceof String && object != null)
        {
            tmpVal = object.toString();
        }
        return tmpVal;
    }

    /**
     * Accepts a Boolean, or an Integer where nonzero is true: Integer 0 gives false and Integer 7
     * gives true. A Long 1L or the string "true" falls through to def.
     */
    public static boolean getBoolean(@NonNull String key, boolean def)
    {
        boolean tmpVal = def;
        Object object = get(key);

        if (object instanceof Boolean)
        {
            tmpVal = (Boolean)object;
        }
        else if (object instanceof Integer)
        {
            tmpVal = (((Integer) object) != 0);
        }

        return tmpVal;
    }

    /**
     * Numbers widen through doubleValue (Integer 3 gives 3.0) and strings are parsed. On a bad
     * string the warning prints def with %f, so def 1.5 is logged as 1.500000.
     */
    public static double getDouble(@NonNull String key, double def)
    {
        double tmpVal = def;
        Object object = get(key);

        if (object instanceof String)
        {
            try
            {
                tmpVal = Double.valueOf((String)object);
            }
            catch(NumberFormatException e)
            {
                bfgLog.w(TAG, String.format(Locale.US,
                        "Invalid Double value of '%s'. Using default value of %f instead",
                        object, def));
            }
        }
        else if (object instanceof Number)
        {
            tmpVal = ((Number)object).doubleValue();
        }
        return tmpVal;
    }

    /**
     * Any Vector is accepted without checking its elements, so a Vector of Hashtables is returned
     * under this type. The warning is logged whenever the value is not a Vector, including when
     * the key is missing.
     */
    @Nullable
    public static Vector<String> getStringVector(@NonNull String key, @Nullable Vector<String> def)
    {
        Vector<String> tmpVal = def;
        Object object = get(key);
        if (object instanceof Vector)
        {
            tmpVal = (Vector<String>) object;
        }
        else
        {
            bfgLog.w(TAG, String.format(Locale.US,
                    "Invalid Vector<String> value of '%s'. Using default value instead", object, def));
        }
        return tmpVal;
    }

    /** @return The setting associated with the key if found, or def if not found, of type Vector of Hashtables */
    @Nullable
    public static Vector<Hashtable<String, Object>> getDictionaryArray(@NonNull String key,
                                                                       @Nullable Vector<Hashtable<String, Object>> def)
    {
        Vector<Hashtable<String, Object>> tmpVal = def;
        Object object = get(key);
        if (object instanceof Vector<?>)
        {
            Vector<?> tmpVector = (Vector<?>)object;
            // Only the first element is checked. An empty Vector, which is how parseJSONObject
            // stores an empty JSON array, returns def rather than the empty Vector.
            if ((tmpVector.size() > 0) && (tmpVector.elementAt(0) instanceof Hashtable<?, ?>))
            {
                tmpVal = (Vector<Hashtable<String, Object>>) object;
            }
        }
        return tmpVal;
    }

    /**
     * Converts JSON to Hashtables recursively. Nested objects become new Hashtables, and arrays
     * become Vectors typed by their first element: strings give Vector<String>, objects give
     * Vector<Hashtable>, and any other element, such as [1,2] or nested arrays, gives an empty
     * Vector. Other values, including JSONObject.NULL, are stored as is. When currentLevel is
     * supplied, entries are added into it and JSON keys overwrite existing ones.
     */
    @NonNull
    private static Hashtable<String, Object> parseJSONObject(@NonNull JSONObject jsonRoot,
                                                             @Nullable Hashtable<String, Object> currentLevel)
    {
        if (currentLevel == null)
        { currentLevel = new Hashtable<>(); }

        if (!bfgAssert.isNotNull(jsonRoot, "jsonRoot param cannot be null in parseJSONObject"))
        { return currentLevel; }

        try
        {
            Iterator iterator = jsonRoot.keys();
            while (iterator.hasNext())
            {
                Object iteratorObj = iterator.next();
                if (iteratorObj instanceof String)
                {
                    String key = (String)iteratorObj;
                    Object jsonObj = jsonRoot.get(key);
                    if (jsonObj instanceof JSONArray)
                    {
                        JSONArray array = (JSONArray) jsonObj;
                        int length = array.length();
                        Vector<Object> values = new Vector<>();
                        if (length > 0)
                        {
                            Object tmpObj = array.get(0);
                            if (tmpObj instanceof String)
                            {
                                // Every element is turned into a string, so a mixed array ["a", 1]
                                // becomes the strings "a" and "1".
                                for (int i = 0; i < length; i++)
                                { values.add(array.get(i).toString()); }
                            }
                            else if (tmpObj instanceof JSONObject)
                            {
                                // Every element is cast to JSONObject. In a mixed array the cast
                                // throws, the outer catch ends the whole parse, and keys that were
                                // already added stay in currentLevel.
                                for (int i = 0; i < length; i++)
                                { values.add(parseJSONObject((JSONObject)array.get(i), null)); }
                            }
                        }
                        currentLevel.put(key, values);
                    }
                    else if (jsonObj instanceof JSONObject)
                    {
                        Object obj = parseJSONObject((JSONObject)jsonObj, null);
                        if (obj != null && obj instanceof Hashtable<?, ?>)
                        {
                            currentLevel.put(key, obj);
                        }
                    }
                    else
                    {
                        currentLevel.put(key, jsonObj);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Parse errors are only logged, so callers receive whatever part of the table was
            // filled before the failure.
            bfgLog.debug(TAG, "parseJSONObject: Exception encountered parsing JSON object", e);
        }
        return currentLevel;
    }

    @Nullable
    public static Hashtable<String, Object> readFromJSON(@Nullable String jsonData,
                                                         @Nullable Hashtable<String, Object> table)
    {
        // The caller's table is filled in place by parseJSONObject and then returned; a null
        // jsonData returns it unchanged.
        Hashtable<String, Object> tmpTable = table;

        if (jsonData != null)
        {
            JSONObject jsonRoot = null;
            try
            {
                jsonRoot = new JSONObject(jsonData);
                tmpTable = parseJSONObject(jsonRoot, tmpTable);
            }
            catch(Exception e)
            {
                bfgLog.debug(TAG, "Failed to read JSON string as object, trying array");
            }

            // jsonRoot stays null only when the JSONObject constructor threw, because
            // parseJSONObject catches its own errors. Text that is not an object is then tried as
            // a top-level array.
            if (jsonRoot == null)
            {
                try
                {
                    JSONArray array = new JSONArray(jsonData);
                    JSONObject wrapper = new JSONObject();
                    // A top-level array is stored under the fixed key "unnamed-array", so
                    // ["a","b"] becomes a table that maps "unnamed-array" to a Vector holding "a"
                    // and "b".
                    wrapper.put("unnamed-array", array);
                    tmpTable = parseJSONObject(wrapper, tmpTable);
                }
                catch(Exception e)
                {
                    bfgLog.debug(TAG, "Failed to read JSON string as array", e);
                }
            }

        }
        return tmpTable;
    }

    /**
     * Inverse of parseJSONObject. Hashtables become nested objects, and Vectors are typed by their
     * first element: Strings or Hashtables become arrays, an empty Vector becomes [], and a
     * non-empty Vector of anything else is left out. Other values are put directly; an exception
     * stops the loop and keeps the keys already written.
     */
    @NonNull
    private static JSONObject writeJSONObject(@NonNull Hashtable<String, Object> table)
    {
        JSONObject json = new JSONObject();

        if (!bfgAssert.isNotNull(table, "table param cannot be null in writeJSONObject"))
        { return json; }

        try
        {
            Object object = null;
            Set<String> tableKeys = table.keySet();
            for (String key: tableKeys)
            {
                object = table.get(key);
                // A fresh array for each key, so elements never carry over from one entry to the
                // next.
                JSONArray array = new JSONArray();

                if (object instanceof Hashtable)
                {
                    json.put(key, writeJSONObject((Hashtable<String, Object>)object));
                }
                else if (object instanceof Vector<?>)
                {
                    Vector<?> tmpVector = (Vector<?>)object;
                    if (tmpVector.size() > 0)
                    {
                        Object tmpObj = tmpVector.elementAt(0);
                        if (tmpObj instanceof String)
                        {
                            tmpVector = (Vector<String>)object;
                            for (int i = 0; i < tmpVector.size(); i++)
                            { array.put(tmpVector.elementAt(i)); }
                            json.put(key, array);
                        }
                        else if (tmpObj instanceof Hashtable)
                        {
                            tmpVector = (Vector<Hashtable<String, Object>>)object;
                            for (int i = 0; i < tmpVector.size(); i++)
                            { array.put(writeJSONObject((Hashtable<String, Object>)tmpVector.elementAt(i))); }
                            json.put(key, array);
                        }
                    }
                    else
                    {
                        json.put(key, array);
                    }
                }
                else
                {
                    json.put(key, object);
                }
            }
        }
        catch(Exception e)
        {
            bfgLog.debug(TAG, "writeJSONObject: failed to convert Hashtable to JSONObject", e);
        }
        return json;
    }

    @NonNull
    public static String writeToJSON(@NonNull Hashtable<String, Object> table)
    {
        // jsonString stays null when toString throws, and that null is what this returns after
        // logging.
        JSONObject json = writeJSONObject(table);
        String jsonString = null;
        try
        {
            jsonString = json.toString();
        }
        catch(Exception e)
        {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
        return  jsonString;
    }

    /**
     * Called through the notification center for the pause and stop events registered in
     * initialize; the notification argument is not read.
     */
    public void notificationResignation(@Nullable NSNotification notification)
    {
        write();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Test only
    //
    ///////////////////////////////////////////////////////////////////////////
    private static final String BFG_SETTING_OVERRIDE_SETTINGS_PATH = "override_settings_path";
    private static String sTestOverrideSettings = null;

    public static void setTestOverrideSettings(@Nullable String testOverrideSettings)
    { sTestOverrideSettings = testOverrideSettings; }

    private String getTestOverrideSettings()
    { return null; }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Private Data Loading
    //
    ///////////////////////////////////////////////////////////////////////////
    private String getSettingsFilename()
    {
        // Expects "app_version" to be stored as a numeric String. On the first run it stores the
        // current version code and picks first-launch settings. Later, for example stored "12" and
        // current "13", it stores "13" and picks the upgrade settings; an equal or lower version
        // picks first-launch settings. A non-numeric version makes parseInt throw.
        String filename;

        // Should we load the upgrade settings?
        if(get("app_version", null) == null)
        {
            if (bfgUtils.getAppVersionCode() != null)
            { set("app_version", bfgUtils.getAppVersionCode()); }

            filename = "bfg_first_launch_settings";
        }
        else
        {
            // The (String) cast throws if "app_version" was loaded as a number rather than a
            // string.
            if (bfgUtils.getAppVersionCode() != null &&
                Integer.parseInt((String)get("app_version")) <
                Integer.parseInt(bfgUtils.getAppVersionCode()))
            {
                // Storing the current version and attempting to load upgrade settings if they exist
                set("app_version", bfgUtils.getAppVersionCode());
                bfgLog.debug(TAG, String.format(Locale.US, "This is an app update, loading from %s.", "bfg_upgrade_settings"));
                return "bfg_upgrade_settings";
            }

            filename = "bfg_first_launch_settings";
        }

        return filename;
    }

    /**
     * Merges a JSON resource into mSettings under the write lock. Existing keys are kept, except
     * that the upgrade resource overwrites them. Example: stored vmode=1 and a file with vmode=2
     * and rating_url: normally vmode stays 1 and rating_url is added; from "bfg_upgrade_settings"
     * vmode becomes 2.
     */
    public void loadDefaults(@Nullable String settingResource)
    {
        try
        {
            mReadWriteLock.lockWrite();
            Hashtable<String, Object> tmpSettings = bfgUtils.getJSONObjectFromRes(settingResource);

            if (tmpSettings == null)
            {
                // next try the default settings resource
                tmpSettings = bfgUtils.getJSONObjectFromRes("bfg_default_settings");
                // The fallback resource is used only when the requested one returns null, and a
                // warning is logged either way.
                if (tmpSettings != null)
                { bfgLog.e(TAG, String.format(Locale.US, "WARNING: Using deprecated %s file.", "bfg_default_settings")); }
                else
                { bfgLog.e(TAG, "WARNING: No first launch settings!"); }
            }
            else
            { bfgLog.debug(TAG, String.format(Locale.US, "Creating first launch values in settings with: %s", tmpSettings)); }

            if (tmpSettings != null)
            {
                // When loadFromDisk has left mSettings null, the loaded table itself becomes
                // mSettings instead of being merged key by key.
                if (mSettings == null)
                { mSettings = tmpSettings; }
                else
                {
                    for (String key : tmpSettings.keySet())
                    {
                        Object value = tmpSettings.get(key);
                        // The literal is the receiver of equalsIgnoreCase, so a null
                        // settingResource compares as false instead of throwing.
                        if (mSettings.get(key) == null || "bfg_upgrade_settings".equalsIgnoreCase(settingResource))
                        { mSettings.put(key, value); }
                    }
                }
            }
        }
        finally
        {
            mReadWriteLock.unlockWrite();
        }
    }

    /**
     * Overrides are replaced as a whole, not merged. If no override resource is found the table is
     * cleared, so earlier overrides do not remain after a reload.
     */
    private void loadOverrideSettings()
    {
        Hashtable<String, Object> tmpSettings;
        try
        {
            mReadWriteLock.lockWrite();
            // getTestOverrideSettings returns null, so the override resource branch is the one
            // taken here.
            String testOverrideSettings = getTestOverrideSettings();
            if (testOverrideSettings == null)
            {
                tmpSettings = bfgUtils.getJSONObjectFromRes("bfg_override_settings");
            }
            else
            {
                tmpSettings = readFromJSON(testOverrideSettings, null);
            }

            if (tmpSettings != null)
            { mOverrideSettings = tmpSettings; }
            else
            { mOverrideSettings.clear(); }
        }
        finally
        {
            mReadWriteLock.unlockWrite();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // IO
    //
    ///////////////////////////////////////////////////////////////////////////
    private void loadFromDisk()
    {
        // The working context is a fallback. If it is also null, mSettings keeps the empty table
        // from initialize and nothing is read.
        if (sContext == null)
        {
            sContext = bfgManager.getWorkingContext();

            if (sContext == null)
            {
                bfgLog.e(TAG, "Unable to read settings from disk: working context is null");
                return;
            }
        }
        try
        {
            mReadWriteLock.lockWrite();
            // The result of readFromDisk replaces mSettings entirely; the current table is passed
            // in as its third argument.
            mSettings = (Hashtable<String, Object>) bfgUtils.readFromDisk(sContext, BFGLIB_PREFERENCES, mSettings);
        }
        finally
        {
            mReadWriteLock.unlockWrite();
        }
    }

    /**
     * Writes the settings to file on a background thread, one task after another.
     */
    public void saveToFile()
    {
        // The context is captured before the task is queued; when it is null an error is logged,
        // but the task is still queued with it.
        final Context context = bfgManager.getWorkingContext();
        if (context == null)
        {
            bfgLog.e(TAG, "Unable to save settings to file: working context is null");
        }

        // Tasks run one after another, so saves from repeated write calls complete in the order
        // they were requested.
        bfgUtils.runTaskSequentiallyOnBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The read lock lets get run during the save while holding back set. The task
                    // reads the live mSettings field when it runs, so it saves the table as it is
                    // then, not a copy from the moment write was called.
                    mReadWriteLock.lockRead();
                    bfgUtils.writeToFile(context, BFGLIB_PREFERENCES, mSettings);
                }
                finally
                {
                    mReadWriteLock.unlockRead();
                }
            }
        });
    }
}
