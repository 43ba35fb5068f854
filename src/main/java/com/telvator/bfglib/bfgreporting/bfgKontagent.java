package com.telvator.bfglib.bfgreporting;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Kontagent analytics. Custom events become Kontagent "evt" request URLs, one per API key set in
 * the kontagent vendor settings, which bfgKTCustomEventManager stores and sends. Kontagent is
 * enabled while the start/end window of those settings is open and an API key is set.
 */
public class bfgKontagent {
    private static final String TAG = bfgKontagent.class.getSimpleName();

    /**
     * Opened by initialize. sharedInstance blocks until then.
     */
    private static final Gateway sGateway = new Gateway(TAG);
    private static bfgKontagent sInstance;

    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        sInstance = new bfgKontagent();
        bfgLog.debug(TAG, "STARTUP: initialize completed, Kontagent enabled = " + sInstance.isEnabled());
        sGateway.open();
    }

    public static bfgKontagent sharedInstance() {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    public boolean isEnabled() {
        return bfgUtils.isDateEnabled((String) getKTSetting("start_datetime", null), (String) getKTSetting("end_datetime", null))
                && (getKTSetting("api_key1", null) != null || getKTSetting("api_key2", null) != null);
    }

    /**
     * A value of the kontagent vendor settings table (start_datetime, end_datetime, appVersion,
     * api_key1, api_key2), or def when it is not set.
     */
    @Nullable
    public static Object getKTSetting(@NonNull String key, @Nullable Object def) {
        Object settings = bfgSettings.get("kontagent");
        if (settings instanceof Hashtable) {
            Object value = ((Hashtable<?, ?>) settings).get(key);
            if (value != null) {
                return value;
            }
        }
        return def;
    }

    /**
     * Queues the event for every API key and starts the sending service. Returns false, queueing
     * nothing, when the name is empty or no API key is set.
     * The request is VAR_SERVER/api/v1/API_KEY/evt/ (server: setting kontagent_serverdomain) with
     * s = user id, n = name, v = value, l = level, st1..st3 = details, data = base64 of the data
     * as JSON.
     */
    public static boolean logCustomEvent(@NonNull String eventName, @Nullable Integer value, @Nullable Integer level,
                                         @Nullable String details1, @Nullable String details2, @Nullable String details3,
                                         @NonNull Hashtable<String, Object> data) {
        if (TextUtils.isEmpty(eventName)) {
            bfgLog.e(TAG, "logCustomEvent: the event name cannot be empty");
            return false;
        }
        boolean queued = false;
        for (String keySetting : new String[]{"api_key1", "api_key2"}) {
            String apiKey = (String) getKTSetting(keySetting, null);
            if (TextUtils.isEmpty(apiKey)) {
                continue;
            }
            Uri.Builder builder = Uri.parse(bfgUtils.standardizeGetURL("kontagent_serverdomain", "https://api.geo.kontagent.net",
                    "VAR_SERVER/api/v1/" + apiKey + "/evt/")).buildUpon()
                    .appendQueryParameter("s", Long.toString(bfgManager.sharedInstance().userID()))
                    .appendQueryParameter("n", eventName);
            appendIfSet(builder, "v", value);
            appendIfSet(builder, "l", level);
            appendIfSet(builder, "st1", details1);
            appendIfSet(builder, "st2", details2);
            appendIfSet(builder, "st3", details3);
            if (!data.isEmpty()) {
                builder.appendQueryParameter("data", Base64.encodeToString(new JSONObject(data).toString().getBytes(), Base64.NO_WRAP));
            }
            bfgKTCustomEventManager.writeKontagentEventToDatabase(builder.build().toString());
            queued = true;
        }
        if (!queued) {
            bfgLog.e(TAG, "logCustomEvent: no Kontagent API key is set");
            return false;
        }
        bfgKTCustomEventManager.startService(bfgManager.getBaseContext());
        return true;
    }

    private static void appendIfSet(Uri.Builder builder, String name, @Nullable Object value) {
        if (value != null && !TextUtils.isEmpty(value.toString())) {
            builder.appendQueryParameter(name, value.toString());
        }
    }

    private bfgKontagent() { }
}
