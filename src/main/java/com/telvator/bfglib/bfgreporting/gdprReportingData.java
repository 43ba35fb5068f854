/*
 * Holds one consent event, used both as the JSON body sent to the server and as an entry in the
 * saved queue. The constructor takes the policy id and action from the caller, fills the device,
 * user, app, environment and session fields from other services, then adds a fresh random id and a
 * timestamp in seconds. Gson writes the public fields by name, so renaming one changes both the
 * payload and the stored queue format; mInFlight is transient and is neither sent nor stored.
 */
package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.UUID;

public class gdprReportingData implements JsonSerializer<Collection<?>>
{
	//<editor-fold desc="Constants">

	public static final String ACTION_SHOWN 					= "shown";
	public static final String ACTION_ACCEPTED                  = "accepted";
	public static final String ACTION_DECLINED 					= "declined";
	public static final String ACTION_AGE_REQUIREMENT_MET 	    = "ageRequirementMet";
	public static final String ACTION_AGE_REQUIREMENT_NOT_MET 	= "ageRequirementNotMet";

	/**
	 * Lets annotated String parameters be checked at compile time against these five values; it
	 * has no effect at run time.
	 */
	@StringDef({
			ACTION_SHOWN,
			ACTION_ACCEPTED,
			ACTION_DECLINED,
			ACTION_AGE_REQUIREMENT_MET,
			ACTION_AGE_REQUIREMENT_NOT_MET
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Actions {}

	//</editor-fold>

	//<editor-fold desc="Fields">

	public String policyId;
	public String action;
	public String bfgudid;
	public String raveId;
	public String bundleId;
	public String environment;
	public String sessionId;
	public String clientEventId;
	public long timestampClient;

	/**
	 * Only tracks, within the running process, whether a request for this event is still waiting
	 * for its answer.
	 */
	transient private boolean mInFlight;

	//</editor-fold>

	//<editor-fold desc="Lifecycle">

	public gdprReportingData(@NonNull String policyId, @NonNull String action)
	{
		this.policyId = policyId;
		this.action = action;
		bfgudid = bfgUtils.bfgUDID();
		raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
		bundleId = bfgUtils.getAppIdentifier();
		environment = bfgReporting.sharedInstance().getMTSEnvironment();
		sessionId = bfgSettings.getString("session_id", "");
		// Unique per event; gdprReporting removes queued events by matching this id.
		clientEventId = UUID.randomUUID().toString();
		// Integer division gives whole seconds, e.g. 12,345 ms becomes 12.
		timestampClient = bfgTimeManager.adjustedNowMs() / 1000;
	}

	//</editor-fold>

	//<editor-fold desc="Public">

	public String toJsonString()
	{
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

	public boolean isInFlight()
	{
		return mInFlight;
	}

	public void setInFlight(boolean isInFlight)
	{
		mInFlight = isInFlight;
	}

	//</editor-fold>

	//<editor-fold desc="JsonSerializer Implementation">

	@Override
	public JsonElement serialize(Collection<?> collection, Type listType, JsonSerializationContext context)
	{
		// Returns null for a null or empty collection instead of an empty array; otherwise each
		// element is serialized through the given context.
		if (collection == null || collection.isEmpty())
			return null;
		JsonArray array = new JsonArray();

		for (Object child : collection)
		{
			array.add(context.serialize(child));
		}

		return array;
	}

	//</editor-fold>
}
