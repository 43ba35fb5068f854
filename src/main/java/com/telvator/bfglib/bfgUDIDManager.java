/*
 * Gathers device identifiers into one table and turns them into a user id for the manager.
 * sharedInstance makes the single instance and subscribes it to "RaveIdChanged".
 * sendDeviceInfoParameters starts a worker thread that asks Google Play services for the
 * advertising ID and, when none comes back, reads an ad ID from Settings.Secure instead. Both
 * paths end in finishUpdateData, which rebuilds mDeviceServiceData and compares it with the
 * pasteboard copy. It then picks a user id from settings, the pasteboard or a hash, and posts
 * BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE through bfgManager.postRunnable.
 */
package com.telvator.bfglib;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.UUID;

public class bfgUDIDManager {
	private final static String TAG = bfgUDIDManager.class.getSimpleName();

	public static final String BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE = "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE";

	private static final String DEVICE_SERVICES_PASTEBOARD = "deviceservices.pb";
	private static final String DEVICE_SERVICES_BFGUDID = "BFGUDID";
	private static final String DEVICE_SERVICES_ANDROID_ID = "AndroidID";
	private static final String DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED = "googleAdvertisingEnabled";
	public static final String DEVICE_SERVICES_GOOGLE_ADVERTISING_ID = "GoogleAdvertisingID";
	private static final String DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED = "amazonAdvertisingEnabled";
	public static final String DEVICE_SERVICES_AMAZON_ADVERTISING_ID = "AmazonAdvertisingID";
	private static final String DEVICE_SERVICES_RAVE_ID = "RaveID";

	/**
	 * Generated user ids come from the hash reduced modulo MAX_UID - STARTING_UID, which is
	 * 580851475143.
	 */
	private static final long MAX_UID = 600851475143L;
	private static final long STARTING_UID = 20000000000L;

	/**
	 * Replaced with a fresh table by each updateLocalData call. It is null until the first update
	 * finishes and again after destroy, so readers of getDeviceServiceData must handle null.
	 */
	private Hashtable<String, Object> mDeviceServiceData;

	private static bfgUDIDManager sSharedInstance;
	private bfgUDIDManager()
	{
	}

	/**
	 * Being synchronized and static, two threads cannot both see null and make two instances. The
	 * observer is added once per instance, so notification_rave_id_changed is not called twice for
	 * one notice.
	 */
	public synchronized static bfgUDIDManager sharedInstance()
	{
		if (sSharedInstance == null)
		{
			sSharedInstance = new bfgUDIDManager();
			NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "notification_rave_id_changed", "RaveIdChanged", null);
		}
		return sSharedInstance;
	}

	/**
	 * This drops sSharedInstance, so a later sharedInstance() makes a new object and registers the
	 * Rave ID observer again.
	 */
	public synchronized static void destroy()
	{
		if (sSharedInstance != null)
		{
			NSNotificationCenter.defaultCenter().removeObserver(sSharedInstance);
			// Taking the instance lock that finishUpdateData holds makes destroy wait for an
			// update that is already rebuilding the table before clearing it.
			synchronized (sSharedInstance)
			{
				sSharedInstance.mDeviceServiceData = null;
			}
			sSharedInstance = null;
		}
	}

	/**
	 * Returns the live table, not a copy, so changes made by a later update or id notice show
	 * through it.
	 */
	public Hashtable<String, Object> getDeviceServiceData() {
		return mDeviceServiceData;
	}

	public void sendDeviceInfoParameters() {
		// When offline, this also subscribes to connectivity changes so the update runs once more
		// when the network returns. The update below still runs now either way.
		if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
			NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
		}

		updateData();
	}

	/**
	 * Unsubscribes right after the retry, so each offline call to sendDeviceInfoParameters gets at
	 * most one retry.
	 */
	public void notification_network_changed(NSNotification notification) {
		updateData();

		NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
	}

	public void notification_rave_id_changed(@NonNull NSNotification notification) {
		String raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
		// Before the first update there is no table to patch. updateLocalData reads the current id
		// itself when it builds the table.
		if (mDeviceServiceData != null) {
			mDeviceServiceData.put(DEVICE_SERVICES_RAVE_ID, raveId);
		}
	}

	private void updateData() {
		// Each call starts a new thread, and that thread runs the whole chain through to
		// finishUpdateData.
		new Thread(new GoogleAdvertisingIDRunnable()).start();
	}

	/**
	 * Synchronized so that two update threads, such as the first call and a connectivity retry,
	 * cannot rebuild and compare the table at the same time.
	 */
	private synchronized void finishUpdateData(String advertisingId, boolean isLimitAdTrackingEnabled, boolean isGoogleAdvertising) {
		updateLocalData(advertisingId, isLimitAdTrackingEnabled, isGoogleAdvertising);

		Hashtable<String, Object> pasteboardStorage = bfgUtils.getPasteboardItem(DEVICE_SERVICES_PASTEBOARD);
		Long userID = bfgSettings.getLong("UID", 0L);

		// A user id is chosen when none is saved under "UID" or when the fresh table differs entry
		// by entry from the pasteboard copy. If they match and an id is saved, the manager is not
		// called.
		if (userID == 0 || !mDeviceServiceData.equals(pasteboardStorage)) {
			bfgLog.debug(TAG, "Updated Pasteboard before sending for " + DEVICE_SERVICES_PASTEBOARD + " = " + mDeviceServiceData );
			Long uid = null;
			if (pasteboardStorage != null && !pasteboardStorage.isEmpty()) {
				uid = (Long)pasteboardStorage.get("UID");
			}
			// Preference order is the saved UID, then the pasteboard's "UID", then a hash of the
			// stored BFGUDID. When a UID is already saved, it is passed to the manager unchanged.
			if (userID == 0 && uid == null) {
				String uniqueIdentifier = bfgSettings.getString(DEVICE_SERVICES_BFGUDID, "");
				userID = generateUID(uniqueIdentifier);
			} else if (userID == 0 && uid != null) {
				userID = uid;
			}

			bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
			manager.setUserID(userID);

			mDeviceServiceData.remove("PB_VERSION_KEY");
			mDeviceServiceData.remove("PB_BASE_VERSION_KEY");
		}

		// Posted with false on every path, whether or not a user id was set.
		sendUpdateNotification(false);
	}

	/*
	 * Derives a user id from the hash of the seed, kept at or above STARTING_UID.
	 */
	private Long generateUID(String seed){
		// Example: a seed whose hashCode is 0 gives 2147483647 % 580851475143 = 2147483647. That
		// is below STARTING_UID, so the result is 22147483647.
		Long hash30bits = 2147483647L;
		Long hashedValue = (Long.valueOf(seed.hashCode())+hash30bits) % (MAX_UID - STARTING_UID);
		return hashedValue + (hashedValue >= STARTING_UID ? 0 : STARTING_UID);
	}

	private void updateLocalData(String advertisingId, boolean isLimitAdTrackingEnabled, boolean isGoogleAdvertising) {
		// A new table each time means keys from an earlier provider, such as a Google ID, do not
		// survive an update that took the fallback path.
		mDeviceServiceData = new Hashtable<String, Object>();

		// An all-zero BFGUDID means none has been generated yet
		if (bfgUtils.bfgUDID().equalsIgnoreCase("0000000000000000000000000000000000000000")){
			generateBFGUDID();
		}
		mDeviceServiceData.put(DEVICE_SERVICES_BFGUDID, bfgUtils.bfgUDID());

		String androidID = bfgUtils.getUniqueIdentifier();
		// The device identifier is stored only as its SHA-1 hex digest, never raw.
		if (androidID != null)
		{
			mDeviceServiceData.put(DEVICE_SERVICES_ANDROID_ID, SHA1EncodeString(androidID));
		}

		String raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
		mDeviceServiceData.put(DEVICE_SERVICES_RAVE_ID, raveId);

		// The fallback path passes null when Settings.Secure has no "advertising_id". In that case
		// no advertising keys are written.
		if (advertisingId != null)
		{
			if (isGoogleAdvertising)
			{
				mDeviceServiceData.put(DEVICE_SERVICES_GOOGLE_ADVERTISING_ID, "" + advertisingId);
				// The enabled flag is 1 when ad tracking is not limited and 0 when it is, both in
				// the table and in bfgSettings.
				mDeviceServiceData.put(DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED, (isLimitAdTrackingEnabled) ? 0 : 1);

				bfgSettings.set(DEVICE_SERVICES_GOOGLE_ADVERTISING_ID, advertisingId);
				bfgSettings.set(DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED, (isLimitAdTrackingEnabled) ? 0 : 1);
			}
			else
			{
				mDeviceServiceData.put(DEVICE_SERVICES_AMAZON_ADVERTISING_ID, advertisingId);
				mDeviceServiceData.put(DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED, (isLimitAdTrackingEnabled) ? 0 : 1);

				bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ID, advertisingId);
				bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED, (isLimitAdTrackingEnabled) ? 0 : 1);
			}
		}
	}

	@SuppressWarnings("unchecked")
	void generateBFGUDID() {
		if (!bfgUtils.bfgUDID().equals("0000000000000000000000000000000000000000")){
			return;
		}

		Hashtable<String, Object> pasteboardStorage = bfgUtils.getPasteboardItem(DEVICE_SERVICES_PASTEBOARD);
		String bfgUdid = bfgSettings.getString(DEVICE_SERVICES_BFGUDID, null);

		if (bfgUdid == null) {
			if (pasteboardStorage != null && pasteboardStorage.get(DEVICE_SERVICES_BFGUDID) != null) {
				bfgUdid = (String) pasteboardStorage.get(DEVICE_SERVICES_BFGUDID);
			} else {
				String androidID = bfgUtils.getUniqueIdentifier();

				if (androidID != null)	{
					// Appending the key name makes this id differ from the digest stored under
					// AndroidID, even though both start from the same device identifier.
					bfgUdid = SHA1EncodeString(androidID + DEVICE_SERVICES_BFGUDID);
				} else {
					bfgUdid = SHA1EncodeString(UUID.randomUUID().toString());
				}
			}
		}

		bfgSettings.set(DEVICE_SERVICES_BFGUDID, bfgUdid);
		bfgLog.debug(TAG, "Set " + DEVICE_SERVICES_BFGUDID + " successfully: " + bfgUdid);
	}

	private void sendUpdateNotification(final boolean dataUpdated) {
		// dataUpdated is final so the anonymous Runnable can capture it. The post goes through
		// bfgManager.postRunnable rather than being sent from the worker thread.
		bfgManager.postRunnable(new Runnable(){
			@Override
			public void run() {
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE, dataUpdated), 0);
			}
		});
	}

	private class GoogleAdvertisingIDRunnable implements Runnable {
		@Override
		public void run() {
	    	// This default comes from the saved flag: a saved true means tracking is not limited.
	    	// It stands if the lookup below fails or returns null.
	    	boolean isLimitAdTrackingEnabled = !bfgSettings.getBoolean(DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED, false);
			String googleAdvertisingID = null;
			try {
				Context context = bfgManager.getBaseContext();
				if (context != null) {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());
					// Do not call this method on main thread
					if (adInfo != null) {
						googleAdvertisingID = adInfo.getId();
						isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
					}
				}
			} catch (IllegalStateException e) {
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - IllegalStateException error.");
			} catch (GooglePlayServicesRepairableException e) {
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - GooglePlayServicesRepairableException error.");
			} catch (IOException e) {
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - IOException error.");
			} catch (GooglePlayServicesNotAvailableException e) {
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - GooglePlayServicesNotAvailableException error.");
			} catch (Exception e) {
				bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - generic exception: " + e.toString());
			}

			// Store the state if it has changed since last time
			if (bfgSettings.getBoolean(DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED, false) != !isLimitAdTrackingEnabled) {
	    		bfgSettings.set(DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED, !isLimitAdTrackingEnabled);
	    	}

			// A null or empty Google ID sends the thread down the Settings.Secure path instead.
			if (!TextUtils.isEmpty(googleAdvertisingID))
			{
				finishUpdateData(googleAdvertisingID, isLimitAdTrackingEnabled, true);
			}
			else // No Google advertising id, fall back to Amazon's.
			{
				getAmazonAdvertisingId();
			}
		}
	}

	/**
	 * Settings.Secure.getInt throws SettingNotFoundException when "limit_ad_tracking" is missing.
	 * The catch then leaves the ID empty and the limit false, and the update still finishes below.
	 */
	private void getAmazonAdvertisingId()	{
		boolean isLimitAdTrackingEnabled = false;
		String amazonAdvertisingId = "";
		try	{
			Context context = bfgManager.getBaseContext();
			if (context != null) {
				ContentResolver contentResolver = context.getContentResolver();
				// Any nonzero value counts as limited. For example, 1 gives true and 0 gives
				// false.
				isLimitAdTrackingEnabled = (Settings.Secure.getInt(contentResolver, "limit_ad_tracking") == 0) ? false : true;

				// Store the current state
				if (bfgSettings.getBoolean(DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED, false) != !isLimitAdTrackingEnabled) {
					bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED, (isLimitAdTrackingEnabled) ? false : true);
				}

				amazonAdvertisingId = Settings.Secure.getString(contentResolver, "advertising_id");
			}
		}
		catch (Settings.SettingNotFoundException e)
		{
		}

		if (amazonAdvertisingId != null && !amazonAdvertisingId.isEmpty())
		{
			bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ID, amazonAdvertisingId);
		}
		// Reached on every path, including after the exception, so every update thread ends in
		// finishUpdateData.
		finishUpdateData(amazonAdvertisingId, isLimitAdTrackingEnabled, false);
	}

	/**
	 * Formats the 20-byte SHA-1 digest of the UTF-8 bytes as 40 lowercase hex characters. It
	 * returns null for null input or when hashing fails.
	 */
	private String SHA1EncodeString(String str) {
		String sha1 = null;
		if (str != null)
		{
			try	{
				MessageDigest crypt = MessageDigest.getInstance("SHA1");
				crypt.update(str.getBytes("UTF-8"));
				byte[] digested = crypt.digest();
				// With %02x, Formatter treats a negative byte as unsigned, so -1 prints as "ff"
				// and each byte stays two characters.
				sha1 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", digested[0],digested[1],digested[2],digested[3],digested[4],digested[5],digested[6],digested[7],
						digested[8], digested[9], digested[10], digested[11], digested[12], digested[13], digested[14], digested[15],
						digested[16], digested[17], digested[18], digested[19]);
			}
			catch (Exception e)
			{
				bfgLog.d(TAG, "SHA1EncodeString failed encoding");
			}
		}
		return sha1;
	}
}
