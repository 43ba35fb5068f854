package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * Also serves as a Gson serializer for collections (see serialize), besides holding the exposed
 * MTS message fields.
 */
public class bfgMTSWrapperParams implements JsonSerializer<Collection<?>> {
    private static final String TAG = bfgMTSWrapperParams.class.getSimpleName();
    /* Event Routing Data */

    /// Indicates the environment the mts event is for
    @SerializedName("environment")
    @Expose
    public String environment;

    /// When eventId was generated
    @SerializedName("timestampClient")
    @Expose
    public Long timestampClient;

    /// app's name
    @SerializedName("appName")
    @Expose
    public String appName;

    @SerializedName("msgPayloadVersion")
    @Expose
    public Integer msgPayloadVersion;

    @SerializedName("eventType")
    @Expose
    public String eventType;

    @SerializedName("eventId")
    @Expose
    public String eventId;

    /* Event Target And Context Data */

    /// raveId
    @SerializedName("raveId")
    @Expose
    public String raveId;

    @SerializedName("appUserId")
    @Expose
    public Long appUserId;

    @SerializedName("bfgudid")
    @Expose
    public String bfgudid;

    @SerializedName("appVersion")
    @Expose
    public String appVersion;

    @SerializedName("appBuildVersion")
    @Expose
    public String appBuildVersion;

    @SerializedName("bfgSdkVersion")
    @Expose
    public String bfgSdkVersion;

    /* Intersection Data */

    /* The event's IP */
    @SerializedName("ip")
    @Expose
    public String ip;

    /* Auto populated, can be overridden */
    @SerializedName("countryCode")
    @Expose
    public String countryCode;

    @SerializedName("languageCode")
    @Expose
    public String languageCode;

    @SerializedName("platform")
    @Expose
    public String platform;

    /* Offset of the client's time zone from GMT */
    @SerializedName("clientTimezoneOffset")
    @Expose
    public Integer clientTimezoneOffset;

    /* The id of the session the event occurred in */
    @SerializedName("sessionId")
    @Expose
    public String sessionId;

    /* Event Specific Data */

    /* Client-generated id of this event */
    @SerializedName("clientEventId")
    @Expose
    public String clientEventId;

    /* The payload of the event...the actual data */
    @SerializedName("data")
    @Expose
    public bfgStandardParams data;

    /* The id of this session */
    @SerializedName("playSessionId")
    @Expose
    public String playSessionId;

    public void populateWithDefaultValues() {
        this.environment = bfgReporting.sharedInstance().getMTSEnvironment();
        this.appName = bfgUtils.getAppName();
        this.clientTimezoneOffset = bfgUtils.getCurrentGMTOffset();
        // Converted from milliseconds to whole seconds by integer division, for example 12345 ms
        // becomes 12.
        this.timestampClient = bfgTimeManager.adjustedNowMs() / 1000L;
        this.appVersion = bfgUtils.getAppVersionName();
        this.appBuildVersion = bfgUtils.getAppVersionCode();
        // Taken from the device's default locale and may be an empty string.
        this.countryCode = Locale.getDefault().getCountry();
        this.languageCode = bfgUtils.userPreferredLanguage();
        // Formatted as 8 lowercase hex digits, zero-padded, for example 0x1020300 becomes
        // "01020300".
        this.bfgSdkVersion = String.format(Locale.US, "%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT);
        this.platform = "android";
        this.clientEventId = UUID.randomUUID().toString();
        this.bfgudid = bfgUtils.bfgUDID();
        this.raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
        this.appUserId = bfgUtils.uid();

        // Only logs. The message is still populated and returned to the caller for sending.
        if (TextUtils.isEmpty(bfgudid) || appUserId == 0) {
            bfgLog.debug(TAG, String.format("????? Sending MTS message with empty bfgUdid (%s) or appUserId (%d)", bfgudid, appUserId));
        }

        // An empty string when no session ID has been stored.
        this.sessionId = bfgSettings.getString("session_id","");
        this.playSessionId = ((bfgManagerInternal)bfgManagerInternal.sharedInstance()).playSessionId;
        // Placeholders that callers override as needed, as the rewarded-video path does with
        // eventType.
        this.msgPayloadVersion = 0;
        this.eventId = "";
    }

    /**
     * Gson invokes this call-back method during serialization when it encounters a collection.
     * <p>
     * Non-empty collections are serialized element by element into a JSON array;
     * null or empty collections are serialized as null.
     * </p>
     *
     * @param src       the object that needs to be converted to Json->collection
     * @param typeOfSrc the actual type (fully genericized version) of the source object
     * @param context   the context to use for serialization
     */
    @Override
    public JsonElement serialize(Collection<?> src, Type typeOfSrc, JsonSerializationContext context) {
        if (src != null && !src.isEmpty()) {
            JsonArray array = new JsonArray();
            Iterator<?> i = src.iterator();
            while (i.hasNext()) {
                // Each element goes through the context, so its own registered adapter or
                // serializer is used.
                JsonElement json = context.serialize(i.next());
                array.add(json);
            }
            return array;
        } else {
            return null;
        }
    }

    /**
     * Replaces any existing payload, and null is accepted.
     */
    public void setParams(final bfgStandardParams params)
    {
        this.data = params;
    }
}
