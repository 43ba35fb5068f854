package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers shared by the SDK: app and device facts, resources by name, ids kept in the
 * settings, threads, URL keywords and files in the app's private storage. Helpers without a
 * Context parameter use bfgManager.getBaseContext(), so they need bfgManager to be initialized.
 */
public class bfgUtils
{
    private static final String TAG = bfgUtils.class.getSimpleName();

    /** bfgUDID() before an id has been made. */
    private static final String BFGUDID_UNSET = "0000000000000000000000000000000000000000";
    /** Pasteboard items are files with this prefix in the app's private files. */
    private static final String PASTEBOARD_FILE_PREFIX = "bfg_pasteboard_";

    private static final ExecutorService sBackgroundExecutor = Executors.newCachedThreadPool();
    private static final ExecutorService sSequentialExecutor = Executors.newSingleThreadExecutor();

    private static bfgUtils sSharedInstance;

    private final int mScreenResolutionType;

    private bfgUtils()
    {
        // 0 to 3 for small, normal, large and xlarge screens. An undefined size counts as normal.
        int size = getScreenSize();
        mScreenResolutionType = (size == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) ? 1 : size - 1;
    }

    public static synchronized bfgUtils sharedInstance()
    {
        if (sSharedInstance == null)
        { sSharedInstance = new bfgUtils(); }
        return sSharedInstance;
    }

    public static void initialize()
    {
        sharedInstance();
        bfgLog.debug(TAG, "STARTUP: initialize completed");
    }

    public int getScreenResolutionType()
    {
        return mScreenResolutionType;
    }

    private static Context getContext()
    {
        return bfgManager.getBaseContext();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Threads
    ///////////////////////////////////////////////////////////////////////////

    public static boolean onUiThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Posts the runnable to the UI thread, also when called there: it runs after the caller
     * returns, e.g. a mocked response after the request has been queued.
     */
    public static void runOnUiThread(@NonNull Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runTaskOnBackgroundThread(@NonNull Runnable runnable)
    {
        sBackgroundExecutor.execute(runnable);
    }

    /**
     * Tasks given here run one after another, in the order given, on one background thread.
     */
    public static void runTaskSequentiallyOnBackgroundThread(@NonNull Runnable runnable)
    {
        sSequentialExecutor.execute(runnable);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Resources
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @return the id of the app's resource with that type and name, or 0 if there is none
     */
    public static int getResourceId(@NonNull Context context, @NonNull String type, @NonNull String name)
    {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * @return the string resource with that name, or null if there is none
     */
    @Nullable
    public static String getStringFromRes(@NonNull String name)
    {
        return bfgTextUtils.getLocalizedString(getContext(), name, null);
    }

    /**
     * Throws Resources.NotFoundException when there is no color with that name.
     */
    public static int getColorFromRes(@NonNull String name)
    {
        Context context = getContext();
        return ContextCompat.getColor(context, getResourceId(context, "color", name));
    }

    /**
     * Reads the raw resource res/raw/name.json into Hashtables and Vectors, as
     * bfgSettings.readFromJSON does. bfgSettings calls this while it holds its write lock, so
     * nothing here may read or write settings.
     * @return the table, or null when there is no such resource or it cannot be read
     */
    @Nullable
    public static Hashtable<String, Object> getJSONObjectFromRes(@NonNull String resName)
    {
        Context context = getContext();
        int resId = getResourceId(context, "raw", resName);
        if (resId == 0)
        {
            bfgLog.debug(TAG, "No JSON resource named " + resName);
            return null;
        }
        try (InputStream stream = context.getResources().openRawResource(resId))
        {
            return bfgSettings.readFromJSON(bfgFileUtils.readStreamToString(stream), null);
        }
        catch (IOException e)
        {
            bfgLog.e(TAG, "Unable to read JSON resource " + resName, e);
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // App
    ///////////////////////////////////////////////////////////////////////////

    @Nullable
    private static PackageInfo getPackageInfo()
    {
        Context context = getContext();
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            bfgLog.e(TAG, "Unable to read the package info", e);
            return null;
        }
    }

    /**
     * @return the version code in decimal, or null when the package info cannot be read
     */
    @Nullable
    public static String getAppVersionCode()
    {
        PackageInfo info = getPackageInfo();
        return (info != null) ? String.valueOf(info.versionCode) : null;
    }

    @Nullable
    public static String getAppVersionName()
    {
        PackageInfo info = getPackageInfo();
        return (info != null) ? info.versionName : null;
    }

    /** @return the package name */
    @NonNull
    public static String getAppIdentifier()
    {
        return getContext().getPackageName();
    }

    /** @return the application label */
    @NonNull
    public static String getAppName()
    {
        Context context = getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** @return the name shown to the player: the bfg_override_app_name setting, else the app name */
    @NonNull
    public static String getAppDisplayName()
    {
        return bfgSettings.getString(bfgSettings.BFG_OVERRIDE_APP_NAME, getAppName());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Device
    ///////////////////////////////////////////////////////////////////////////

    /** @return the language code of the default locale, e.g. "en" */
    @NonNull
    public static String userPreferredLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /** @return the ANDROID_ID, or null when the device has none */
    @Nullable
    public static String getUniqueIdentifier()
    {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** @return the name of the mobile network operator, empty when there is none */
    @NonNull
    public static String getDeviceCarrier()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = (telephonyManager != null) ? telephonyManager.getNetworkOperatorName() : null;
        return (carrier != null) ? carrier : "";
    }

    private static int getScreenSize()
    {
        return getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** @return true on large and xlarge screens */
    public static boolean isTablet()
    {
        return getScreenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @param inPixels true for the size in pixels, false for the size in density-independent pixels
     * @return the display size as "WIDTHxHEIGHT", e.g. "1080x1920"
     */
    @NonNull
    public static String getResolution(boolean inPixels)
    {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float scale = inPixels ? 1f : metrics.density;
        return String.format(Locale.US, "%dx%d", Math.round(metrics.widthPixels / scale), Math.round(metrics.heightPixels / scale));
    }

    public static int getCurrentYear()
    {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** @return the offset of the default time zone from GMT now, in minutes, e.g. -300 for EST */
    public static int getCurrentGMTOffset()
    {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Ids kept in the settings
    ///////////////////////////////////////////////////////////////////////////

    /** @return the BFGUDID setting, or 40 zeros until bfgUDIDManager has made one */
    @NonNull
    public static String bfgUDID()
    {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, BFGUDID_UNSET);
    }

    /** @return the UID setting, 0 when unset */
    public static long uid()
    {
        return bfgSettings.getLong(bfgSettings.BFG_SETTING_UID, 0L);
    }

    @Nullable
    public static String googleAid()
    {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_GAID, null);
    }

    @Nullable
    public static String amazonAid()
    {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_AAID, null);
    }

    /** @return true unless the player allows ad tracking with the Google advertising id */
    public static boolean googleOptedOutOfAds()
    {
        return !bfgSettings.getBoolean(bfgSettings.BFG_SETTING_GAID_ENABLED, false);
    }

    /** @return true unless the player allows ad tracking with the Amazon advertising id */
    public static boolean amazonOptedOutOfAds()
    {
        return !bfgSettings.getBoolean(bfgSettings.BFG_SETTING_AAID_ENABLED, false);
    }

    /**
     * Asynchronous: posts NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED with the store key as object, or
     * NOTIFICATION_IAB_KEY_DECRYPT_FAILED with a null object. The key can only be given in plain in
     * the android_store_key setting; without it the lookup fails.
     */
    public static void getAndroidStoreKey()
    {
        runTaskOnBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                String key = bfgSettings.getString(bfgSettings.BFG_SETTING_STORE_KEY, null);
                if (key == null)
                { bfgLog.e(TAG, "No store key available"); }
                String name = (key != null) ? bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED
                        : bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_FAILED;
                NSNotificationCenter.PostNotification(NSNotification.notificationWithName(name, key), 0L);
            }
        });
    }

    /**
     * @return the SHA-1 digest of the UTF-8 bytes of str, as 40 lowercase hex digits
     */
    @NonNull
    public static String sha1StringAsHex(@NonNull String str) throws NoSuchAlgorithmException
    {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
        { hex.append(String.format(Locale.US, "%02x", b)); }
        return hex.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    // URLs and dates
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Fills a URL template: VAR_SERVER becomes the setting serverSettingKey (a test or debug
     * server) or else defaultServer; VAR_BUNDLE_ID, VAR_LANGUAGE, VAR_APP_VERSION and
     * VAR_APP_STORE become the package name, language, version name and store name.
     */
    @NonNull
    public static String standardizeGetURL(@NonNull String serverSettingKey, @NonNull String defaultServer,
                                           @NonNull String pathTemplate)
    {
        String url = pathTemplate.replace("VAR_SERVER", bfgSettings.getString(serverSettingKey, defaultServer))
                .replace("VAR_BUNDLE_ID", getAppIdentifier())
                .replace("VAR_LANGUAGE", userPreferredLanguage())
                .replace("VAR_APP_VERSION", String.valueOf(getAppVersionName()));
        // The store name waits for bfgPurchase to start, so it is asked for only when used.
        if (url.contains("VAR_APP_STORE"))
        { url = url.replace("VAR_APP_STORE", bfgAppUtils.getAppStoreName()); }
        return url;
    }

    /**
     * @return src with every target replaced, or src unchanged when src or replacement is null
     */
    @Nullable
    public static String replaceString(@Nullable String src, @NonNull String target, @Nullable String replacement)
    {
        return (src == null || replacement == null) ? src : src.replace(target, replacement);
    }

    /**
     * Replaces the keywords that say where a link is opened: VAR_UI_TYPE becomes uiType (e.g. "web"
     * for the browser) and VAR_BUNDLE_ID the package name.
     */
    @NonNull
    public static String replace_U1LINK_Keywords(@NonNull String url, @NonNull String uiType)
    {
        return url.replace("VAR_UI_TYPE", uiType).replace("VAR_BUNDLE_ID", getAppIdentifier());
    }

    /**
     * Replaces the player keywords. VAR_GAME_ID becomes gameId, VAR_UDID udid and VAR_LANGUAGE
     * language; a null argument stands for this app's own value (package name, bfgUDID(),
     * userPreferredLanguage()).
     */
    @NonNull
    public static String replaceURLKeywords(@Nullable String gameId, @Nullable String udid, @NonNull String url,
                                            @Nullable String language)
    {
        return url.replace("VAR_GAME_ID", (gameId != null) ? gameId : getAppIdentifier())
                .replace("VAR_UDID", (udid != null) ? udid : bfgUDID())
                .replace("VAR_LANGUAGE", (language != null) ? language : userPreferredLanguage());
    }

    /**
     * @param startDateTime first moment of the window, RFC 3339 as in
     *                      bfgTimeManager.BFGDateTimeFormatStringRFC3339; null for no start
     * @param endDateTime   end of the window (excluded); null for no end
     * @return true when now is inside the window; false when a date cannot be read
     */
    public static boolean isDateEnabled(@Nullable String startDateTime, @Nullable String endDateTime)
    {
        SimpleDateFormat format = new SimpleDateFormat(bfgTimeManager.BFGDateTimeFormatStringRFC3339, Locale.US);
        long now = System.currentTimeMillis();
        try
        {
            return (startDateTime == null || format.parse(startDateTime).getTime() <= now)
                    && (endDateTime == null || now < format.parse(endDateTime).getTime());
        }
        catch (ParseException e)
        {
            bfgLog.w(TAG, "isDateEnabled: unreadable date in '" + startDateTime + "' - '" + endDateTime + "'");
            return false;
        }
    }

    /** @return true for a VIEW intent that carries a URI, as an app link opens the app with */
    public static boolean isIntentFromDeepLink(@Nullable Intent intent)
    {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    @Nullable
    public static String getDeepLinkUrl(@NonNull Intent intent)
    {
        return intent.getDataString();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Files
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Reads an object written by writeToFile from the app's private file fileName. Values keep
     * their types (a Long stays a Long).
     * @return the object, or defaultValue when the file does not exist or cannot be read
     */
    @Nullable
    public static Object readFromDisk(@NonNull Context context, @NonNull String fileName, @Nullable Object defaultValue)
    {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName)))
        {
            return in.readObject();
        }
        catch (FileNotFoundException e)
        {
            bfgLog.debug(TAG, "No file " + fileName + " yet");
        }
        catch (IOException | ClassNotFoundException e)
        {
            bfgLog.e(TAG, "Unable to read file " + fileName, e);
        }
        return defaultValue;
    }

    /**
     * Writes the table with Java serialization to the app's private file fileName. A value that
     * cannot be serialized (an object that lives only while the app runs) is left out with a
     * warning, so it does not cost the rest of the table.
     */
    public static void writeToFile(@Nullable Context context, @NonNull String fileName, @NonNull Hashtable<String, Object> table)
    {
        // bfgSettings schedules a write even when it has no context.
        if (context == null)
        {
            bfgLog.e(TAG, "Unable to write file " + fileName + ": context is null");
            return;
        }
        Hashtable<String, Object> saved = new Hashtable<>();
        for (Map.Entry<String, Object> entry : table.entrySet())
        {
            try
            {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(entry.getValue());
                saved.put(entry.getKey(), entry.getValue());
            }
            catch (IOException e)
            {
                bfgLog.w(TAG, "Not writing '" + entry.getKey() + "' to " + fileName + ": " + e);
            }
        }
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
        {
            out.writeObject(saved);
        }
        catch (IOException e)
        {
            bfgLog.e(TAG, "Unable to write file " + fileName, e);
        }
    }

    /**
     * A named table kept in the app's private files, e.g. what has been shown to the player.
     * @return the stored table, or an empty one
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static Hashtable<String, Object> getPasteboardItem(@NonNull String name)
    {
        return (Hashtable<String, Object>) readFromDisk(getContext(), PASTEBOARD_FILE_PREFIX + name, new Hashtable<String, Object>());
    }

    public static void setPasteboardItem(@NonNull String name, @NonNull Hashtable<String, Object> item)
    {
        writeToFile(getContext(), PASTEBOARD_FILE_PREFIX + name, item);
    }
}
