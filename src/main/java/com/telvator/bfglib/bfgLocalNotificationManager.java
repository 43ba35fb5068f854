package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

public class bfgLocalNotificationManager {

    protected static final String TAG = bfgLocalNotificationManager.class.getSimpleName();
    /**
     * sharedInstance calls waitUntilOpen before returning, and open is called only after
     * sSharedInstance has been assigned, so a caller never receives the instance before the
     * constructor has finished.
     */
    private static final Gateway sGateway = new Gateway(TAG);

    protected String mApplicationPackageName;
    
    /**
     * Next automatically assigned ID, handed out as -1, -2, -3 and so on, and persisted under
     * local_notification_sequence_id.
     */
    protected long mLocalNotificationSequenceId = -1; // Generated IDs are negative
    /**
     * Pending records, each keyed by the NOTIFICATION_ATTRIBUTE_* constants. Every change to the
     * list is followed by bfgSettings.write().
     */
    protected Vector<Hashtable<String, Object>> mLocalNotificationSet = null;
    
    private static final String ALARM_INTENT_ATTRIBUTE_NOTIFICATION = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";
    
    /**
     * Stored value types: the ID and the epoch time are longs, the icon is an Integer, auto-cancel
     * is a Boolean, and the intent string is "" when no intent was given. The ID and the time are
     * read back through Number, so any numeric type restored from settings works.
     */
    private static final String NOTIFICATION_ATTRIBUTE_ID = "NOTIFICATION_ATTRIBUTE_ID";
    private static final String NOTIFICATION_ATTRIBUTE_TITLE = "NOTIFICATION_ATTRIBUTE_TITLE";
    private static final String NOTIFICATION_ATTRIBUTE_CONTENT = "NOTIFICATION_ATTRIBUTE_CONTENT";
    private static final String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
    private static final String NOTIFICATION_ATTRIBUTE_INTENT_STRING = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
    private static final String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
    private static final String NOTIFICATION_ATTRIBUTE_AUTOCANCEL = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";
    
    private static bfgLocalNotificationManager sSharedInstance;
    public static bfgLocalNotificationManager sharedInstance() { sGateway.waitUntilOpen(); return sSharedInstance; }

    /**
     * If bfgManager still has no working context after setWorkingContext, the fields keep their
     * defaults: the package name stays null, so processAlarmIntent ignores every alarm.
     */
    private bfgLocalNotificationManager(@NonNull Context context) {
    	
		bfgManager.setWorkingContext(context);

		if (bfgManager.getWorkingContext() == null) {
	        bfgLog.e(TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context.");
		} else {
        	mApplicationPackageName = bfgManager.getWorkingContext().getPackageName();
            bfgSettings.initializeWithContext(context);
            
            // The sequence IDs start at -1 and count downward.
            mLocalNotificationSequenceId = bfgSettings.getLong("local_notification_sequence_id", -1);

            mLocalNotificationSet = bfgSettings.getDictionaryArray("local_notification_set", null);
            // On first run nothing is stored yet, so an empty list is created and registered with
            // bfgSettings under the same key.
            if (mLocalNotificationSet == null) {
            	mLocalNotificationSet = new Vector<Hashtable<String, Object>>();
                bfgSettings.set("local_notification_set", mLocalNotificationSet);
            }
        }
    }

    protected void onDestroy() 
    {
    	// Flushes every pending settings change, including the list and the sequence ID.
    	bfgSettings.write();
	}
    
    /**
     * Returns true when an instance already exists or has just been created, and false only for a
     * null context. The unlocked check is repeated inside the lock, so when two threads race only
     * one runs the constructor and opens the gateway.
     */
    public static boolean initializeWithContext(@NonNull Context context) {

        bfgLog.debug(TAG, "STARTUP: initialize called");

        if (sSharedInstance != null) {
            bfgLog.w(TAG, "STARTUP: Skipping bfgLocalNotificationManager initialization: Already initialized.");
            return true;
        }

        if (!bfgAssert.isNotNull(context, "Skipping bfgLocalNotificationManager initialization: Non-null context argument required.")) {
            bfgLog.w(TAG, "STARTUP: initialize skipped - null context");
            return false;
        }

        synchronized (bfgLocalNotificationManager.class) {
            if (sSharedInstance == null) {
                sSharedInstance = new bfgLocalNotificationManager(context);
                bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
                bfgLog.debug(TAG, "STARTUP: initialize completed");
                sGateway.open();
            } else { //gateway is already open
                bfgLog.w(TAG, "STARTUP: initialize completed - did not open gateway - already initialized");
            }
        }
        
        return true; // Success
    }
    
    ///// ///// ///// ///// /////
    ///// ///// ///// ///// /////
    ///// ///// ///// ///// /////
    
    protected void submitNotificationInternal(@Nullable String title, @Nullable String content, int iconResourceId, int notificationId, @Nullable Intent intent, boolean autoCancel) {
    	
    	PendingIntent pendingIntent = null;
    	Context ctx = bfgManager.getWorkingContext();

		if (intent != null) {
			// The extra is added to the caller's Intent object itself before it is wrapped.
			intent.putExtra("openedFromLocal", true);
			// The notification ID is the request code, so each notification keeps its own
			// PendingIntent and extras. FLAG_UPDATE_CURRENT refreshes them when an ID is posted again.
			pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

    	// With a null intent, pendingIntent stays null and the notification is posted without a
    	// tap action.
    	bfgNotification.submitNotification(ctx, notificationId, title, content, bfgViewUtil.getNotificationSmallIconId(ctx), iconResourceId, null, null, null, pendingIntent, autoCancel);
	}
    
    @NonNull
    protected PendingIntent getPendingIntentFromId(long notificationId) {
    	
    	String notificationIdString = Long.toString(notificationId);
    	
    	String localNotificationAlarmUriString = new Uri.Builder()
    	.scheme("https")
    	.authority(mApplicationPackageName)
    	.appendPath(notificationIdString)
    	.build()
    	.toString(); 

    	Intent localNotificationAlarmIntent = new Intent(bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class);
    	localNotificationAlarmIntent.setData(Uri.parse(localNotificationAlarmUriString));
    	    	
    	// Every alarm uses request code 0. The data URI is what keeps IDs apart, because
    	// PendingIntent matching compares intent data, so the same ID always yields a matching
    	// PendingIntent that AlarmManager can replace or cancel.
    	return PendingIntent.getBroadcast(bfgManager.getWorkingContext(), 0, localNotificationAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
    }
    
    protected void setNotificationAlarm(@NonNull Hashtable<String, Object> notificationAttributes) {

        if (notificationAttributes == null) {
        	bfgLog.d(TAG, "setNotificationAlarm was called with a null argument");
        } else {
        	// Both the ID and the time keys must be present, because unboxing a missing value
        	// throws.
        	long notificationId = ((Number)notificationAttributes.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
        	long notificationEpochTimeInMillis = ((Number)notificationAttributes.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();
        	
        	PendingIntent localNotificationAlarmPendingIntent = getPendingIntentFromId(notificationId);

            AlarmManager alarmManager = (AlarmManager)bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
            
            // RTC_WAKEUP measures wall-clock time and wakes the device. A time already in the past
            // makes the alarm fire right away.
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationEpochTimeInMillis, localNotificationAlarmPendingIntent);
        }
	}
    
    public void setAllNotificationAlarms() {
    	// Existing alarms are not cleared first; setting an alarm for the same
    	// ID replaces the previous one.
    	
    	if (mLocalNotificationSet != null) {
        	for (Hashtable<String, Object> notificationAttributes: mLocalNotificationSet) {
    			// Null entries in the stored list are skipped.
    			if (notificationAttributes != null) {
    				setNotificationAlarm(notificationAttributes);
    			}
    		}
        }
    }
    
    /**
     * Linear scan that returns the first record whose ID matches, or null when none matches or the
     * list is absent. Because scheduleNotification cancels any previous entry first, there is
     * normally one record per ID.
     */
    protected Hashtable<String, Object> findNotification(long notificationId) {
    	
    	if (mLocalNotificationSet == null) {
    		bfgLog.d(TAG, "findNotification skipping notification search: mLocalNotificationSet is null");
    		return null;
    	}
    	
		for (Hashtable<String, Object> notificationAttributes: mLocalNotificationSet) {
			if (notificationAttributes != null) {
				if (notificationId == ((Number)notificationAttributes.get(NOTIFICATION_ATTRIBUTE_ID)).longValue()) {
					return notificationAttributes;
				}
			}
		}

    	return null;
    }
    
    protected void processAlarmIntent(Intent alarmIntent) {
    	// Reads and updates the stored notification set directly through
    	// bfgSettings.

    	Uri alarmData = alarmIntent.getData();
		String eventAppAuthority = alarmData.getAuthority();
        String eventContentPath = alarmData.getPath();

        // The authority comparison ignores case, and alarms whose URI names another package are
        // not processed.
        if ( (mApplicationPackageName != null) && (mApplicationPackageName.equalsIgnoreCase(eventAppAuthority)) ) {

        	// The path starts with a slash: "/-3" becomes "-3" and then -3. A path that is not a
        	// number makes parseLong throw NumberFormatException.
        	String notificationIdString = eventContentPath.substring(1);
        	long borrowedNotificationId = Long.parseLong(notificationIdString);
        	Hashtable<String, Object> borrowedMatch = findNotification(borrowedNotificationId);
        	
        	if (borrowedMatch == null) {
        		bfgLog.d(TAG, "processAlarmIntent failed to find matching notification.");
        	} else {
            	String title = (String)borrowedMatch.get(NOTIFICATION_ATTRIBUTE_TITLE);
            	String content = (String)borrowedMatch.get(NOTIFICATION_ATTRIBUTE_CONTENT);
            	int iconResourceId = (Integer)borrowedMatch.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID);
            	String intentString = (String)borrowedMatch.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
				// The icon and auto-cancel values are unboxed, so a record missing either key
				// throws here.
				boolean autoCancel = (boolean)borrowedMatch.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL);
            	// Without a stored intent string a tap opens the app
            	Intent intent = bfgManager.getWorkingContext().getPackageManager().getLaunchIntentForPackage(mApplicationPackageName);

				// An empty string means no intent was stored, so the launch intent is kept. If
				// parsing fails, intent becomes null and the notification has no tap action.
				if (!intentString.equalsIgnoreCase("")) {
	            	try {
	            		intent = Intent.parseUri(intentString, 0);
	            	} catch (URISyntaxException e) {
	            		bfgLog.d(TAG, "Error parsing string representation of developer-provided notification intent");
	            		intent = null;
	            	}
	            }

        		// Only the low 32 bits of the ID are used, as in cancelNotification.
        		submitNotificationInternal(title, content, iconResourceId, (int)borrowedNotificationId, intent, autoCancel);
            	// Removing the record after posting makes each scheduled notification fire once.
            	mLocalNotificationSet.remove(borrowedMatch);
				bfgSettings.write();
        	}

        } else {
        	bfgLog.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
        }
    }
    
    ///// ///// ///// ///// /////
    ///// ///// ///// ///// /////
    ///// ///// ///// ///// /////
    
    public void cancelNotification(long notificationId) {
    	// A rebuilt PendingIntent with the same ID matches the one used when the alarm was set, so
    	// cancel finds the alarm.
    	PendingIntent localNotificationAlarmPendingIntent = getPendingIntentFromId(notificationId);

    	AlarmManager alarmManager = (AlarmManager)bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(localNotificationAlarmPendingIntent);
        
        Hashtable<String, Object> matchingNotification = findNotification(notificationId);
        if (matchingNotification != null) {
        	mLocalNotificationSet.remove(matchingNotification);
        	bfgSettings.write();
        }
        
        // Also remove the notification if it is already being displayed.
        NotificationManager notificationMan = (NotificationManager)bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID is cast to int here, so -3 stays -3, and an ID beyond the int range is truncated
        // to its low 32 bits.
        notificationMan.cancel((int)notificationId);
    }
        
    /**
     * Cancelling first clears any alarm, record and shown notification that carry the same ID. The
     * intent is serialized with toUri(0) so it can be stored as a string and rebuilt with
     * parseUri. The record is written to settings before the alarm is armed, and the given ID is
     * returned unchanged.
     */
    public long scheduleNotification(@Nullable String title, @Nullable String content, int iconResourceId, long notificationId, @Nullable Intent intent, long notificationEpochTimeInMillis, boolean autoCancel) {

        // We cancel any previous notification with the same ID
        cancelNotification(notificationId);

		String intentString = "";

		if (intent != null) {
			intentString = intent.toUri(0);
		}

        Hashtable<String, Object> notificationAttributes = new Hashtable<>();
        
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_ID, notificationId);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_TITLE, title);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_CONTENT, content);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, iconResourceId);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING, intentString);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, notificationEpochTimeInMillis);
    	notificationAttributes.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL, autoCancel);

        mLocalNotificationSet.add(notificationAttributes);
        bfgSettings.write();
        
        setNotificationAlarm(notificationAttributes);
        
        return notificationId;
    }

    public long scheduleNotification(@Nullable String title, @Nullable String content, int iconResourceId, @Nullable Intent intent, long notificationEpochTimeInMillis, boolean autoCancel) {        
        
    	// Use the current sequence ID and store the next (decremented) one
    	long actualID = mLocalNotificationSequenceId; 
    	// Example: with the field at -1, actualID is -1, the field becomes -2 and -2 is stored.
    	// That stored value reaches disk through the bfgSettings.write() in the overload called
    	// next.
    	bfgSettings.set("local_notification_sequence_id", (--mLocalNotificationSequenceId));

		return scheduleNotification(title, content, iconResourceId, actualID, intent, notificationEpochTimeInMillis, autoCancel);
	}
}
