/*
 * Runs the SDK manager behind bfgManager. It tracks each host Activity's lifecycle state and keeps
 * a stack of live activities, turns those changes into app-wide resume and pause notifications,
 * and drives session start, session end and play-session reporting. setup hands a list of named
 * initializers to BackgroundInitialization, which orders them by their declared dependencies; some
 * of them register this object as an NSNotificationCenter observer for session, purchase and
 * network events. Startup counts as complete only after three signals arrive: advertising id,
 * session start and Rave started. Purchase state gates resume and resign so that a store flow does
 * not end the session.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.ravesocial.sdk.RaveSocial;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.BackgroundInitialization.BackgroundInitialization;
import com.telvator.bfglib.BackgroundInitialization.ClassDependency;
import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.bfgAuthFlow.WelcomeToast;
import com.telvator.bfglib.bfgCcs.manager.bfgCcsManager;
import com.telvator.bfglib.bfgCrossSellButton.bfgCrossSellButton;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenter;
import com.telvator.bfglib.bfgInterstitials.WhiteListManager;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgpurchase.bfgVerificationAmazon;
import com.telvator.bfglib.bfgpurchase.bfgVerificationGoogle;
import com.telvator.bfglib.bfgreporting.bfgCrashlytics;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKTCustomEventManager;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgutils.PerfMon;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUrlUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgCacheWebViewClient;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal implementation of bfgManager. It should not be created or used directly;
 * references in code are to bfgManager.
 */
@SuppressWarnings("WeakerAccess")
public class bfgManagerInternal extends bfgManager
{
    static final public String DEBUG 																= "debug";

    /**
     * Integer dashboard UI codes that currentUIType returns; currentUITypeAsString maps each one
     * to the short strings below.
     */
    static final public int BFGDASH_UI_TYPE_NONE													= 0;
    static final public int BFGDASH_UI_TYPE_DASHFULL												= 1;
    static final public int BFGDASH_UI_TYPE_DASHWIN													= 2;
    static final public String BFGDASH_UI_TYPE_NONE_STRING 											= "no";
    /**
     * Returned only by the default branch of currentUITypeAsString, which is taken for a type
     * value other than the three integer codes.
     */
    static final public String BFGDASH_UI_TYPE_ADS_STRING 											= "ad";
    static final public String BFGDASH_UI_TYPE_DASHFULL_STRING 										= "fs";
    static final public String BFGDASH_UI_TYPE_DASHWIN_STRING 										= "pm";

    /**
     * Resource keys passed to bfgUtils.getStringFromRes for the more-games alert's cancel button,
     * download button and message text.
     */
    static final public String BFGMANAGER_MOREGAMES_CANCEL_MESSAGE									= "cancel";
    static final public String BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE								= "download";
    static final public String BFGMANAGER_MOREGAMES_MESSAGE 										= "download_bfg_app_strategy_guide_message";
    static private final String TAG																	= "bfgManager";
    /**
     * Default minimum number of seconds between dashboard displays; getDashTimeout uses it when
     * the "dashboard_timeout" setting is absent.
     */
    static private final int BFGPROMODASHBOARD_TIMEOUT_SECS 		                                = 3600; // 60 Minutes
    /**
     * Keys for isColdStart: each returns true only the first time it is queried during this
     * manager's lifetime, so each feature gets its own one-time trigger.
     */
    static private final String ONETIME_GDN_SHOWN													= "onetimeGdnWasShown";
    static private final String ONETIME_APPLICATION_RESUMED											= "onetimeApplicationResumed";
    static private final String ONETIME_GET_PLAYSTORE_KEY 											= "onetimeGetPlaystoreKey";
    static private final String ONETIME_SHOW_WELCOME_TOAST 											= "onetimeShowWelcomeToast";
    /**
     * Purchase state machine values: NONE moves to IN_PROGRESS on the purchase-started
     * notification, then to COMPLETED on any end notification, and returns to NONE in resume or
     * resign.
     */
    static final public int BFG_IAP_STATE_NONE														= 0;
    static final public int BFG_IAP_STATE_IN_PROGRESS												= 1;
    static final public int BFG_IAP_STATE_COMPLETED													= 2;
    /**
     * Set from outside through setIsShowingNonBfgActivity; while true, a resign only clears the
     * resumed flag and the next resume clears this flag without dispatching bfg_app_resume.
     */
    static private boolean sIsShowingNonBfgActivity                                                 = false;
    /**
     * The one intent whose push or deep-link data has already been used;
     * shouldIgnorePushDataOnResume compares against it by reference, and each new call replaces
     * it.
     */
    static private Intent sIgnorePushDeepLinkForIntent 												= null;
    /**
     * Hidden WebView that preLoadGDN creates to warm the dashboard page;
     * notification_application_resigned stops it, destroys it and clears this reference.
     */
    static private WebView sGdnLoader 																= null;
    /**
     * True when the current session was opened from a push; sessionStart resets it on every
     * session start.
     */
    static private boolean sFromBFPush 																= false;
    static private final boolean SHOW_ACTIVITY_TRACKING 											= false;
    /**
     * PerfMon timer names; every PerfMon.start must be paired with a PerfMon.stop on the same
     * name.
     */
    static private final String PERFMON_START 														= "onStart";
    static private final String PERFMON_RESUME 														= "onResume";
    static private final String PERFMON_RAVE 														= "RaveIsReady";
    /**
     * Class names of activities that have been launched but not yet created; the values are always
     * null, so the map acts as a set. allActivitiesStopped counts any entry as still running, so
     * the app does not resign between a launch and the new activity's creation.
     */
    static private HashMap<String, Object> sActivitiesWaitingToLaunch = new HashMap<>();
    /**
     * GDPR listener that the GdprManager initializer registers. willShowPolicies flags consent as
     * required and suppresses placements; onPoliciesCompleted lifts the suppression only if
     * consent was flagged, then clears the flag.
     */
    static private bfgPolicyListener sPolicyListener = new bfgPolicyListener()
    {
        @Override
        public void willShowPolicies()
        {
            bfgLog.debug(TAG, "GDPR - willShowPolicies called");
            ((bfgManagerInternal)bfgManager.sharedInstance()).setRequiresGdprConsent(true);
            bfgPlacements.sharedInstance().setSuppressPlacement(true);
        }

        @Override
        public void onPoliciesCompleted()
        {
            bfgLog.debug(TAG, "GDPR - onPoliciesCompleted called");
            bfgManagerInternal manager = (bfgManagerInternal)bfgManagerInternal.sharedInstance();
            // The flag is checked before it is cleared, so placement suppression set for other
            // reasons, such as showing the dashboard or branding, is not lifted when no policy
            // flow took place.
            if (manager.mRequiresGdprConsent)
            {
                bfgPlacements.sharedInstance().setSuppressPlacement(false);
            }
            manager.setRequiresGdprConsent(false);
        }
    };

	/**
	 * Push tracking id parsed from the "id" field of the payload's tracking JSON in sessionStart
	 * and returned by getPushId.
	 */
	private String						    mPushId;
	/**
	 * Download database shared through a reference count: it is opened on the first
	 * openDownloadDatabase and closed when the last holder calls closeDownloadDatabase.
	 */
	private bfgDownloadDb                   mDownloadDb;
	/**
	 * Created in setup on the thread that calls setup; _post and _postDelayed dereference it, so
	 * they need setup to have run first.
	 */
	private Handler                         mEventHandler;
	/**
	 * Language captured on the first application resume; later warm resumes compare against it to
	 * decide whether to fetch startup settings again.
	 */
	private CharSequence                    mDisplayLanguage;
	protected boolean                       mDisplayBranding;
	boolean                                 mInitialized;
    /**
     * Whether the app currently counts as in the foreground. _resume runs the app-resume path only
     * while it is false, and _stop attempts a resign only while it is true, so activity switches
     * inside the app do not end the session.
     */
    boolean                                 mActivityStateResumed;
	/**
	 * Set during push manager initialization from the launch intent extras, and consumed once on
	 * the next application resume to report that push.
	 */
	private boolean 					    mPushReportingIsQueued;
	private boolean						    mWindowed;
	/**
	 * Number of sessionStart calls so far; zero makes the next plain start type "launch" instead
	 * of "resume".
	 */
	private int							    mSessionCount;
	/**
	 * Set by sendContinueMessage when the parent is not the dashboard controller; preLoadGDN
	 * always resets it, so each request preloads at most once.
	 */
	private boolean 					    mShouldPreloadWebGDN;
	private int                             mPurchaseState;
	/**
	 * Why the session started: "push_notification", "local_notification", "deep_link", "launch" or
	 * "resume"; sessionStart assigns it.
	 */
	public String                           sessionStartType;
	/**
	 * Reset to "FAS" at each session start and after a failed navigateToURL; set to "gamefinder"
	 * when the more-games path runs.
	 */
	public String                           sessionEndEvent;
	public String                           playSessionId;
	/**
	 * Limits sendSessionStartEvent to once per session: it is set after sending and cleared by
	 * sessionEnd.
	 */
	private boolean                         mSessionStartEventAlreadySent;

	/**
	 * Open count for the download database: openDownloadDatabase opens it on the step from 0 to 1,
	 * and closeDownloadDatabase closes it when the count is 1.
	 */
	private int                             mDownloadDbOpenCount 									= 0;
	/**
	 * Both receiver maps are keyed by Activity.toString(), so each activity instance holds at most
	 * one receiver of each kind.
	 */
	private HashMap<String, DownloadReceiver> mDownloadReceiverByActivity							= new HashMap<String, DownloadReceiver>();
	private HashMap<String, bfgUserPresentReceiver> mBfgUserPresentByActivity 						= new HashMap<String, bfgUserPresentReceiver>();
	/**
	 * Set from isConsentRequired during GDPR initialization and updated by the policy listener.
	 * While true, it stops the dashboard and GDN preloading, and it is passed to placement
	 * initialization.
	 */
	private boolean 					    mRequiresGdprConsent 									= false;

	/**
	 * Keys already queried through isColdStart; it lives only in memory, so it starts empty for
	 * each new manager.
	 */
	private ArrayList<String> mOneTimeEventsUsed = new ArrayList<>();

	/**
	 * The three startup signals; possiblyRaiseStartupCompleteNotification posts the after-startup
	 * notification once all are true, then sets mStartupNotificationHasBeenRaised.
	 */
	private boolean 						mUdidHasBeenRetrieved	                    			= false;
	private boolean 						mRaveHasStarted 										= false;
	private boolean 						mSessionHasStarted 										= false;
	private boolean 						mStartupNotificationHasBeenRaised 						= false;

	/**
	 * Activity whose RaveSocial.onStart was deferred because Rave was not ready or another
	 * activity was already started; a later deferral overwrites it.
	 */
	private Activity 						activityForPendingRaveSocialOnStart;
	/**
	 * Started-minus-stopped activity count for Rave: RaveSocial.onStart fires on the step from 0
	 * to 1 and onStop on the step from 1 to 0.
	 */
	private int 							raveSocialOnStartCnt 									= 0;

	/**
	 * Clearing the pending launch entry is safe here because the CREATE state recorded next keeps
	 * allActivitiesStopped reporting this activity as live.
	 */
	void _activityCreated(@NonNull Activity activity)
	{
		if (!bfgAssert.isNotNull(activity, "Unable to update activity created status. Activity instance cannot be null")) {
			return;
		}

		removePendingActivityLaunch(activity);
		updateActivityStatus(activity, BFG_ACTIVITY_STATE_CREATE);
		NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_activity_created", activity));
	}

	/**
	 * Rave is started before the status update and the start notification, so observers of
	 * bfg_activity_start see Rave's start count already raised.
	 */
	public void _start(@NonNull Activity activity)
	{
		if (!bfgAssert.isNotNull(activity, "Activity parameter cannot be null in _start")) {
			return;
		}

		raveSocialOnStart(activity);
		updateActivityStatus(activity, BFG_ACTIVITY_STATE_START);
		NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_activity_start", activity));
	}

	/**
	 * Opens the uri with ACTION_VIEW from the parent activity; an ActivityNotFoundException is not
	 * caught here and reaches the caller.
	 */
	public void _startActivityWithDataUri(@NonNull Uri uri) throws ActivityNotFoundException
	{
		if (!bfgAssert.isNotNull(uri, "Uri parameter cannot be null in _startActivityWithDataUri")) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		getSafeParentViewController().startActivity(intent);
	}

	/**
	 * Records the launched class name as pending until _activityCreated sees an activity of that
	 * class; this keeps the app from resigning while the launch is in flight.
	 */
	void _activityStarted(@NonNull String activityClassName)
	{
		if (!bfgAssert.isNotNull(activityClassName, "Unable to add pending activity launch. activityClassName cannot be null.")) {
			return;
		}

		PerfMon.start(PERFMON_START);
		addPendingActivityLaunch(activityClassName);
		PerfMon.stop(PERFMON_START);
	}

	/**
	 * Updates the activity's state and, only when the app was in the background, runs the
	 * app-resume path. While the keyguard is up it registers a user-present receiver and returns
	 * before any resume, placement or notification work.
	 */
	void _resume(@NonNull Activity activity)
	{
		if (!bfgAssert.isNotNull(activity, "Activity instance cannot be null in _resume")) {
			return;
		}

		PerfMon.start(PERFMON_RESUME);
		// The parent is read before the status update; the user-present receiver is attached to
		// the parent activity, not to the one resuming.
		Activity parentActivity = getSafeParentViewController();
		updateActivityStatus(activity, BFG_ACTIVITY_STATE_RESUME);

		// Only the step back from the background enters this block; resumes of further activities
		// inside a running app skip it.
		if (!mActivityStateResumed)
		{
			KeyguardManager keyguardManager = (KeyguardManager) getBaseContext().getSystemService(Context.KEYGUARD_SERVICE);
			if (keyguardManager.inKeyguardRestrictedInputMode())
			{
				// The device is locked: wait for the user to unlock it before resuming the application.
				if (!isUserPresentReceiverRegistered(parentActivity))
				{
					registerUserPresentReceiver(parentActivity);
					bfgLog.debug(TAG, "ACTIVITY! - Keyguard Unlocked, Broadcast Receiver registered " + activity.toString());
				}
				bfgLog.debug(TAG, "ACTIVITY! - Keyguard is locked! " + activity.toString());
				return;
			}

			// The device is unlocked now, so a receiver left from an earlier locked resume is
			// removed before the app resumes.
			if (isUserPresentReceiverRegistered(parentActivity)) {
				unregisterUserPresentReceiver(parentActivity);
			}

			attemptToResumeApplication(activity);
			bfgLog.debug(TAG, "ACTIVITY! - BFG_NOTIFICATION_APP_RESUME Sent " + activity.toString());
		}

		// Placement resume handling runs only for the root activity, not for activities stacked
		// above it.
		if (isParentViewController(activity)) {
			bfgPlacementsInternal.onResume(activity);
		}

		NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_activity_resume", activity));
		PerfMon.stop(PERFMON_RESUME);

		// The launch timer started elsewhere is stopped on the first completed resume and never
		// again.
		if (!mPerfMonForInitialLaunchFinished) {
			PerfMon.stop(PERMON_LAUNCH);
			mPerfMonForInitialLaunchFinished = true;
		}
	}

	/**
	 * Hides the soft keyboard unless it was disabled for this activity, removes any user-present
	 * receiver a locked _resume left on the parent, then records PAUSE and forwards the pause to
	 * placements.
	 */
	void _pause(@NonNull Activity activity)
	{
		if (!bfgAssert.isNotNull(activity, "Activity instance cannot be null in _pause")) {
			return;
		}

		bfgLog.debug(TAG, "ACTIVITY! - Pause activity called " + simpleObjectId(activity));
		_hideSoftKeyboard(activity);

		Activity parentActivity = getSafeParentViewController();
		if (isUserPresentReceiverRegistered(parentActivity)) {
			unregisterUserPresentReceiver(parentActivity);
		}

		updateActivityStatus(activity, BFG_ACTIVITY_STATE_PAUSE);
		bfgPlacementsInternal.onPause(activity);
		NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_activity_pause", activity));
	}

	/**
	 * Resigns the app only when every tracked activity is stopped or finished, no launch is
	 * pending, the app counts as resumed, and the stop is not a configuration change such as
	 * rotation; without that last check a rotation would end the session while the activity is
	 * recreated.
	 */
	@SuppressLint("NewApi")
	void _stop(@NonNull Activity activity)
	{
		if (!bfgAssert.isNotNull(activity, "Activity instance cannot be null in _stop")) {
			return;
		}

		bfgLog.debug(TAG, "ACTIVITY! - Stop activity called " + simpleObjectId(activity));
		_hideSoftKeyboard(activity);
		updateActivityStatus(activity, BFG_ACTIVITY_STATE_STOP);
		raveSocialOnStop(activity);

		if (allActivitiesStopped() && mActivityStateResumed && !activity.isChangingConfigurations()) {
			attemptToResignApplication();
		}
	}

	/**
	 * Performs only the null assertion; lifecycle state is removed by the Activity overload below.
	 */
	void _activityFinished(@NonNull String activityClassName)
	{
		bfgAssert.isNotNull(activityClassName, "activityClassName cannot be null in _activityFinished");
	}

	/**
	 * FINISHED drops the activity from both the state map and the stack, and the keyboard opt-out
	 * entry keyed by its hashCode is removed so the table does not keep it.
	 */
	void _activityFinished(@NonNull Activity activity)
	{
		if (!bfgAssert.isNotNull(activity, "Activity instance cannot be null in _activityFinished")) {
			return;
		}

		updateActivityStatus(activity, BFG_ACTIVITY_STATE_FINISHED);
		mNoKeyboardClosingActivityTable.remove(Integer.valueOf(activity.hashCode()));
	}

	/**
	 * Calls RaveSocial.onStart only for the first started activity and only once Rave's background
	 * initialization has finished; otherwise the activity is stored. For example, if the first
	 * activity starts before Rave is ready, the count goes from 0 to 1 with the activity stored,
	 * and raveSocialOnBackgroundInitFinished later starts Rave with it.
	 */
	private void raveSocialOnStart(@NonNull Activity activity)
	{
		if (raveSocialOnStartCnt == 0 && bfgRave.sharedInstance().isBackgroundInitFinished()) {
			RaveSocial.onStart(activity);
		} else {
			// Rave isn't ready yet; start it once background initialization has finished.
			activityForPendingRaveSocialOnStart = activity;
		}
		raveSocialOnStartCnt++;
	}

	/**
	 * The count is clamped at zero so unmatched stops cannot drive it negative; RaveSocial.onStop
	 * runs only when the last started activity stops and Rave is both ready and initialized.
	 */
	private void raveSocialOnStop(@NonNull Activity activity)
	{
		raveSocialOnStartCnt--;
		if (raveSocialOnStartCnt < 0) {
			bfgLog.e(TAG, "raveSocialOnStop was called more times than raveSocialOnStart. This should never happen!");
			raveSocialOnStartCnt = 0;
		}

		if (raveSocialOnStartCnt == 0 && bfgRave.sharedInstance().isBackgroundInitFinished() && RaveSocial.isInitialized()) {
			RaveSocial.onStop(activity);
		}
	}

	/**
	 * Called once from the task that deferInitRaveOnUIThread posts; it starts Rave with the
	 * deferred activity only if some activity is still counted as started.
	 */
	private void raveSocialOnBackgroundInitFinished()
	{
		if (raveSocialOnStartCnt > 0) {
			RaveSocial.onStart(activityForPendingRaveSocialOnStart);
			activityForPendingRaveSocialOnStart = null;
		}
	}

	@SuppressWarnings("unused")
	public static boolean isFromBFPush()
	{
		return sFromBFPush;
	}

    @SuppressWarnings("SameParameterValue")
    public static void setFromBFPush(boolean fromBFPush)
    {
        sFromBFPush = fromBFPush;
    }

	/**
	 * Stores the intent reference so that later session starts on the same intent skip its push
	 * and deep-link extras.
	 */
	static protected void ignorePushDataOnResume(@NonNull Intent intent)
	{
		sIgnorePushDeepLinkForIntent = intent;
	}

	/**
	 * Matches by identity: a different Intent object carrying the same extras is not ignored.
	 */
	static protected boolean shouldIgnorePushDataOnResume(@NonNull Intent intent)
	{
		return (intent != null && intent == sIgnorePushDeepLinkForIntent);
	}

    @Override
    public void setSessionEndEvent(@NonNull String sessionEndEvent)
    {
        bfgAssert.isNotNull(sessionEndEvent, "String parameter cannot be null");
        this.sessionEndEvent = sessionEndEvent;
    }

    /**
     * Crashlytics is initialized first, then the handler is created on this thread and the
     * activity tables and session count are reset. The dependency-ordered initializers are
     * submitted, and a Rave wait is posted. mInitialized is set once everything is submitted, not
     * when the background initializers finish.
     */
    protected void setup(@Nullable Bundle savedInstanceState)
    {
        bfgLog.d(TAG, "BFG SDK - Initialization starting.");
        PerfMon.start(PERMON_SETUP);

        bfgCrashlytics.initialize();

        mEventHandler = new Handler();
        mActivityStateResumed = false;
	    mActivityStates.clear();
	    mNoKeyboardClosingActivityTable.clear();
	    mSessionCount = 0;

	    // Singletons are initialized in the background, with dependencies managed via BackgroundInitialization.
	    BackgroundInitialization backgroundInitialize = new BackgroundInitialization();
	    // Execution order comes from the dependency names inside each ClassDependency, not from
	    // the order of the list.
	    backgroundInitialize.initializeSingletons(getAllClassDependencies());

        DeepLinkAttributionMgr.initialize();

	    // Wait for Rave from a task posted on the UI thread.
	    deferInitRaveOnUIThread();

	    mInitialized = true;
	    PerfMon.stop(PERMON_SETUP);
	    bfgLog.d(TAG, "BFG SDK - Initialization complete.");
    }

	/**
	 * Each ClassDependency pairs a name, an initializer Runnable and the names that must run
	 * first. bfgSettings declares no dependencies, so it is the root; NSNotificationCenter depends
	 * only on settings. Names such as TASK_GET_GOOGLE_STORE_KEY are not classes but take part in
	 * the ordering the same way.
	 */
	ArrayList<ClassDependency> getAllClassDependencies() {
		ArrayList<ClassDependency> allDependencies = new ArrayList<>();

		//
		// These are listed alphabetically to make them easier to find, for convenience, not for any desired outcome.
		// The dependencies are used to order the initialize functionality, rather than the order defined here.
		//

		allDependencies.add(new ClassDependency(bfgCcsManager.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgCcsManager.initialize();
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName(),
				bfgReporting.class.getName(),
				bfgVolley.class.getName()));

		// Besides starting connectivity monitoring, this initializer registers the manager for app
		// resume and pause, after-startup, advertising id and session start notifications, and
		// listens for Rave. Without a parent activity none of these observers are registered, so
		// startup completion is never signalled.
		allDependencies.add(new ClassDependency(bfgConnectivity.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						Activity controller = getParentViewController();
						if (controller != null) {
							bfgConnectivity.startMonitoringConnectivity(controller.getApplicationContext());
							bfgManagerInternal managerInternal = (bfgManagerInternal) bfgManager.sharedInstance();
							NSNotificationCenter.AddObserver(managerInternal, "notification_application_resumed", "bfg_app_resume", null);
							NSNotificationCenter.AddObserver(managerInternal, "notification_application_resigned", "bfg_app_pause", null);
							NSNotificationCenter.AddObserver(managerInternal, "notification_session_after_startup", "bfg_session_after_startup", null);
							NSNotificationCenter.AddObserver(managerInternal, "notification_startup_advertisingIdAvailable", "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
							NSNotificationCenter.AddObserver(managerInternal, "notification_startup_sessionStart", "bfg_session_start", null);
							// The Rave listener supplies the third startup signal through
							// notification_startup_raveStarted.
							bfgRave.sharedInstance().listenForRaveStarted(new bfgRave.RaveStartedListener() {
								@Override
								public void onComplete() {
									notification_startup_raveStarted();
								}
							});
						} else {
							bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
							bfgLog.debug("bfgConnectivity", "STARTUP: startMonitoringConnectivity not called - topMostController is null");
						}
					}
				},
				bfgSettings.class.getName(),
				NSNotificationCenter.class.getName()));

		allDependencies.add(new ClassDependency(bfgCrossSellButton.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgCrossSellButton.INSTANCE.initialize();
					}
				},
				bfgSettings.class.getName(),
				bfgInterstitialManager.class.getName(),
				NSNotificationCenter.class.getName()));

		allDependencies.add(new ClassDependency(bfgDebugStore.class.getName(),
				new Runnable() {
					@Override
					public void run() {
					}
				},
				bfgSettings.class.getName()));

		allDependencies.add(new ClassDependency(bfgGameTokenManager.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgGameTokenManager.initialize();
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName(),
				bfgPurchaseInternal.class.getName()));

		// The listener is added before initialize so that a willShowPolicies raised during
		// initialization is seen; the consent flag is then read directly. The placements entry
		// depends on GdprManager, so it reads this flag only after this runs.
		allDependencies.add(new ClassDependency(bfgGdprManager.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgGdprManager.addPolicyListener(sPolicyListener);
						bfgGdprManager.initialize(bfgManager.getBaseContext());
						mRequiresGdprConsent = bfgGdprManager.getInstance().isConsentRequired();
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName(),
				bfgVolley.class.getName(),
				gdprReporting.class.getName()));

		allDependencies.add(new ClassDependency(bfgHasOffers.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgHasOffers.initialize();
					}
				},
				bfgSettings.class.getName(),
				bfgTimeManager.class.getName()));

		allDependencies.add(new ClassDependency(bfgInterstitialManager.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgInterstitialManager.initialize();
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName()));

		allDependencies.add(new ClassDependency(bfgKontagent.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgKontagent.initialize();
					}
				},
				bfgSettings.class.getName()));

		allDependencies.add(new ClassDependency(bfgKTCustomEventManager.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						Activity controller = getParentViewController();
						if (controller != null) {
							bfgKTCustomEventManager.startService(controller.getBaseContext());
						} else {
							bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
							bfgLog.debug("bfgKTCustomEventManager", "STARTUP: startService not called - topMostController is null");
						}
					}
				},
				bfgSettings.class.getName()));

		allDependencies.add(new ClassDependency(bfgLocalNotificationManager.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgLocalNotificationManager.initializeWithContext(bfgManager.getBaseContext());
					}
				},
				bfgSettings.class.getName()));

		allDependencies.add(new ClassDependency(bfgNotificationUI.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgNotificationUI.initialize();
					}
				},
				bfgSettings.class.getName()));

		// Placements receive the consent flag that the GdprManager initializer set, which is why
		// GdprManager is listed as a dependency.
		allDependencies.add(new ClassDependency(bfgPlacementsInternal.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgPlacementsInternal.initialize(mRequiresGdprConsent);
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName(),
				bfgInterstitialManager.class.getName(),
				bfgGdprManager.class.getName()));

		// Maps the purchase notifications onto the state machine: only
		// NOTIFICATION_PURCHASE_STARTED marks a purchase in progress, while success, failure,
		// restore, revoke and verification-started all go to notification_purchase_ended. The
		// store comes from the "app_store" setting, with "google" as the default, and the state
		// starts at NONE.
		allDependencies.add(new ClassDependency(bfgPurchaseInternal.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						String appStore = bfgSettings.getString("app_store", "google");
						boolean purchaseDebugMode = bfgSettings.getBoolean("purchaseDebugMode", false);
						bfgManagerInternal managerInternal = (bfgManagerInternal) bfgManager.sharedInstance();
						NSNotificationCenter.AddObserver(managerInternal, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
						NSNotificationCenter.AddObserver(managerInternal, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
						NSNotificationCenter.AddObserver(managerInternal, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
						NSNotificationCenter.AddObserver(managerInternal, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
						NSNotificationCenter.AddObserver(managerInternal, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
						NSNotificationCenter.AddObserver(managerInternal, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null);
						NSNotificationCenter.AddObserver(managerInternal, "notification_purchase_ended", "NOTIFICATION_VERIFICATION_STARTED", null);
						bfgPurchaseInternal.initialize(appStore);
						mPurchaseState = BFG_IAP_STATE_NONE;
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName(),
				bfgTimeManager.class.getName(),
				bfgReporting.class.getName()));

		// Reads the parent activity's launch intent extras to decide whether a push should be
		// reported; the report itself is sent on the next application resume.
		allDependencies.add(new ClassDependency(bfgPushManager.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgPushManager.initialize();
						mPushReportingIsQueued = bfgPushManager.shouldReportPush(bfgManager.getParentViewController().getIntent().getExtras());
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName(),
				bfgKontagent.class.getName()));

		allDependencies.add(new ClassDependency(bfgRating.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgRating.initialize();
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName()));

		allDependencies.add(new ClassDependency(bfgReporting.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgReporting.initialize();
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName(),
				bfgTimeManager.class.getName(),
				bfgPushManager.class.getName(),
				bfgVolley.class.getName()));

		// Chooses which settings file to load. With no stored version, it stores the current
		// version code and loads the first-launch file. If the stored version is numerically
		// lower, as with stored "41" and current "42", it stores "42" and loads the upgrade file.
		// Otherwise the first-launch file loads again.
		allDependencies.add(new ClassDependency(bfgSettings.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgSettings.initialize();

						String settingsFile = "bfg_first_launch_settings";
						if (bfgSettings.get("app_version", null) == null) {
							if (bfgUtils.getAppVersionCode() != null) {
								bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
							}
						} else if (bfgUtils.getAppVersionCode() != null &&
								Integer.parseInt((String) bfgSettings.get("app_version")) <
										Integer.parseInt(bfgUtils.getAppVersionCode())) {
							bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
							settingsFile = "bfg_upgrade_settings";
							bfgLog.debug(TAG, String.format(Locale.US, "This is an app update, loading from %s.", "bfg_upgrade_settings"));
						}
						bfgSettings.loadSettingsFromFile(settingsFile);
					}
				}));

		allDependencies.add(new ClassDependency(bfgTimeManager.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgTimeManager.initialize();
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName()));


		//
		// Miscellaneous methods of initialization other than explicit calls to "initialize()" from other bfg classes.
		//

		allDependencies.add(new ClassDependency(bfgUtils.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						bfgUtils.initialize();
					}
				},
				bfgSettings.class.getName(),
				NSNotificationCenter.class.getName()));

		// Volley needs an activity's base context; when no parent exists it is skipped, and every
		// entry that depends on bfgVolley may then fail.
		allDependencies.add(new ClassDependency(bfgVolley.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						Activity controller = getParentViewController();
						if (controller != null)
						{
							bfgVolley.initialize(controller.getBaseContext());
							MockVolley.initialize();
						} else {
							bfgLog.w("bfgVolley", "STARTUP: initialize skipped - topMostController is null");
							bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
						}
					}
				},
				bfgSettings.class.getName()));

		allDependencies.add(new ClassDependency(gdprReporting.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						gdprReporting.initialize();
					}
				},
				bfgSettings.class.getName()));

		allDependencies.add(new ClassDependency(NSNotificationCenter.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						NSNotificationCenter.initialize();
					}
				},
				bfgSettings.class.getName()));

		allDependencies.add(new ClassDependency(WhiteListManager.class.getName(),
				new Runnable() {
					@Override
					public void run() {
						WhiteListManager.initialize();
					}
				},
				bfgSettings.class.getName()));

		// Runs at most once per manager lifetime and only when the purchase implementation is
		// bfgPurchaseGoogle. When offline, it subscribes to connectivity changes, and
		// notification_network_changed retries the key fetch.
		allDependencies.add(new ClassDependency("TASK_GET_GOOGLE_STORE_KEY",
				new Runnable() {
					@Override
					public void run() {
						if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle) {
							if (isColdStart(ONETIME_GET_PLAYSTORE_KEY)) {
								boolean connected = checkForInternetConnection(false);
								if (connected) {
									bfgUtils.getAndroidStoreKey();
								} else {
									// Retry once the connectivity changes.
									bfgManagerInternal managerInternal = (bfgManagerInternal) bfgManager.sharedInstance();
									NSNotificationCenter.AddObserver(managerInternal, "notification_network_changed",
											"BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
								}
							}
						}
					}
				},
				bfgSettings.class.getName(),
				bfgPurchaseInternal.class.getName()));

		// Builds the app's notification channels from the parent activity's base context; it is
		// skipped with an error log when no parent exists.
		allDependencies.add(new ClassDependency("TASK_BUILD_OREO_CHANNELS",
				new Runnable() {
					@Override
					public void run() {
						Activity controller = getParentViewController();
						if (controller != null) {
							bfgNotification.buildNotificationChannels(controller.getBaseContext());
						} else {
							bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
						}
					}
				},
				NSNotificationCenter.class.getName(),
				bfgSettings.class.getName()));

		return allDependencies;
	}

	/**
	 * The Handler binds to the thread running setup, so the Rave wait runs on that thread after
	 * setup has returned, then starts any Rave session that was deferred.
	 */
	private void deferInitRaveOnUIThread() {
		// Wait for Rave from a task posted on the current (UI) thread, then start any pending Rave session.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				bfgLog.debug(TAG, "Initializing bfgRaveInternal in the background (may already be initialized)");
				PerfMon.start(PERFMON_RAVE);
				bfgRave.waitForRaveReady();	// check or just wait for Rave to initialize.
				PerfMon.stop(PERFMON_RAVE);

				raveSocialOnBackgroundInitFinished();
			}
		});
	}

    /**
     * Seconds that must pass between dashboard displays, read from settings with the 60-minute
     * constant as default.
     */
    @SuppressWarnings("unused")
	private int getDashTimeout ()
	{ return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT_SECS); }

    @SuppressWarnings("unused")
	public boolean startupIsComplete()
	{
		return mStartupNotificationHasBeenRaised;
	}

    @SuppressWarnings("unused")
    public void notification_purchase_started(@Nullable NSNotification notification)
    {
	    bfgLog.debug(TAG, "bfgManager notification_purchase_started");
        mPurchaseState = BFG_IAP_STATE_IN_PROGRESS;
    }

    /**
     * Moves to COMPLETED only when a purchase was underway or already completed; an end
     * notification arriving in NONE leaves NONE, so resign is not blocked by a stray event.
     */
    @SuppressWarnings("unused")
    public void notification_purchase_ended(@Nullable NSNotification notification)
    {
	    bfgLog.debug(TAG, "bfgManager notification_purchase_ended");
        if (mPurchaseState != BFG_IAP_STATE_NONE)
            mPurchaseState = BFG_IAP_STATE_COMPLETED;
    }

	@SuppressWarnings("UnusedParameters")
	public void notification_startup_advertisingIdAvailable(NSNotification nsNotification)
	{
		mUdidHasBeenRetrieved = true;
		possiblyRaiseStartupCompleteNotification();
	}

	@SuppressWarnings("UnusedParameters")
	public void notification_startup_sessionStart(NSNotification nsNotification)
	{
		mSessionHasStarted = true;
		possiblyRaiseStartupCompleteNotification();
	}

	private void notification_startup_raveStarted()
	{
		mRaveHasStarted = true;
		possiblyRaiseStartupCompleteNotification();
	}

	/**
	 * Synchronized so that the check of all three flags and the setting of
	 * mStartupNotificationHasBeenRaised happen once as a unit. For example, advertising id, then
	 * session start, then Rave started: the third call posts bfg_session_after_startup and drops
	 * the advertising-id observer. Every later call posts the notification directly.
	 */
	private synchronized void possiblyRaiseStartupCompleteNotification()
	{
		// Once startup has completed, the notification is raised again for every later session.
		if (mStartupNotificationHasBeenRaised)
			NSNotificationCenter.PostNotification(NSNotification.notificationWithName("bfg_session_after_startup", null), 0L);
		else
		{
			if (mUdidHasBeenRetrieved && mSessionHasStarted && mRaveHasStarted)
			{
				NSNotificationCenter.RemoveObserver(this, "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
				NSNotificationCenter.PostNotification(NSNotification.notificationWithName("bfg_session_after_startup", null), 0L);
				mStartupNotificationHasBeenRaised = true;
			}
		}
	}

	/**
	 * Runs for each after-startup post. It preloads the GDN if a preload is pending, sends the
	 * session-start event once per session, begins a reporting log session, logs an install on the
	 * first-launch session, and tags Crashlytics with the Rave id and the BFGUDID.
	 */
	@SuppressWarnings("UnusedParameters")
	public void notification_session_after_startup(@Nullable NSNotification notification)
	{
		bfgLog.debug(TAG, "bfgManager notification_session_start");

        // Establish if we need to preload the GDN.
        if (mShouldPreloadWebGDN) {
            preLoadGDN();
        }

        if (!mSessionStartEventAlreadySent)
        {
            bfgLog.d(TAG, "BFG SDK - Session start event.");
            bfgReporting.sharedInstance().sendSessionStartEvent();
            mSessionStartEventAlreadySent = true;
        }

		bfgReportingInternal.beginLogSession();

        // See if this is the first launch.
        if (bfgAppUtils.isFirstLaunchSession())
            bfgReporting.sharedInstance().logInstallEvent();

        // Add the RaveID to crashlytics
        if (Crashlytics.getInstance() != null)
            Crashlytics.setUserIdentifier(bfgRave.sharedInstance().currentRaveId());

	    // Add the bfgUDID to Crashlytics
	    bfgCrashlytics
			    .sharedInstance()
			    .setString("BFGUDID", bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000"));
    }

	/**
	 * A purchase in progress returns at once with the app still marked resumed, so leaving for the
	 * store does not end the session. With a non-SDK activity showing, only the resumed flag is
	 * cleared and no pause is dispatched. Otherwise the purchase state resets and bfg_app_pause is
	 * dispatched, which notification_application_resigned handles.
	 */
	public void attemptToResignApplication()
	{
		if (mPurchaseState == BFG_IAP_STATE_IN_PROGRESS)
			return;

		if (isShowingNonBfgActivity())
		{
			mActivityStateResumed = false;
			return;
		}

		if (mPurchaseState == BFG_IAP_STATE_COMPLETED || mPurchaseState == BFG_IAP_STATE_NONE)
		{
			mPurchaseState = BFG_IAP_STATE_NONE;

			NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_app_pause", null));
			bfgLog.d(TAG, "BFG SDK - Application paused.");
		}
	}

	public void attemptToResumeApplication () { attemptToResumeApplication(null); }

	/**
	 * Returning from a purchase dispatches no resume and leaves mActivityStateResumed untouched;
	 * COMPLETED is consumed back to NONE, but IN_PROGRESS stays. Returning from a non-SDK activity
	 * marks the app resumed and clears that flag silently. Otherwise the app is marked resumed and
	 * bfg_app_resume is dispatched with the activity as its object.
	 */
	public void attemptToResumeApplication(Activity whichActivity)
	{
		if (mPurchaseState == BFG_IAP_STATE_IN_PROGRESS || mPurchaseState == BFG_IAP_STATE_COMPLETED)
		{
			bfgLog.debug(TAG, "bfgManager Resume mPurchaseState = " + mPurchaseState);
			if (mPurchaseState == BFG_IAP_STATE_COMPLETED)
				mPurchaseState = BFG_IAP_STATE_NONE;
		}
		else
		{
			if (isShowingNonBfgActivity())
			{
				mActivityStateResumed = true;
				setIsShowingNonBfgActivity(false);
			}
			else
			{
				mActivityStateResumed = true;
				NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_app_resume", whichActivity));
			}
		}
	}

	/**
	 * Handles bfg_app_pause: it marks the app backgrounded, tears down the preload WebView, ends
	 * the session, and on API 14 and later flushes the HTTP response cache that preLoadGDN
	 * installs.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("UnusedParameters")
	public void notification_application_resigned(@Nullable NSNotification notification)
	{
        // The application is resigning, so it is no longer marked as resumed.
        mActivityStateResumed = false;

		if (sGdnLoader != null)
		{
			sGdnLoader.stopLoading();
			sGdnLoader.removeAllViews();
			sGdnLoader.destroy();
			sGdnLoader = null;
		}

		// Send off the SESSION END event.
		sessionEnd();

		bfgLog.debug(TAG, "bfgManager Resign mPurchaseState = " + mPurchaseState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null)
				cache.flush();
		}
	}

	/**
	 * Handles bfg_app_resume, whose object is the resuming activity. A background task measures
	 * the seconds since the last session end to choose between a new play session and a settings
	 * refresh. The welcome toast, the queued push report, the dashboard decision and the session
	 * start follow in that order.
	 */
	@SuppressWarnings("UnusedParameters")
	public void notification_application_resumed(@Nullable NSNotification notification)
	{
        if (mDisplayLanguage == null) {
            mDisplayLanguage = bfgUtils.userPreferredLanguage();
        }

        Object notificationObject = notification.getObject();
        final Activity savedActivityResumed = notificationObject == null ? null : (Activity) notificationObject;

        mActivityStateResumed = true;

        // Only the first application resume in this manager's lifetime counts as a cold start.
        boolean isColdStart = isColdStart(ONETIME_APPLICATION_RESUMED);

        if (!isColdStart) {
            if (!sessionStartType.isEmpty())
                sessionStartType = "resume";
        }

        // We don't know until after the set above if this is a cold start...
        bfgUtils.runTaskOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                long elapsedTime = 0;
                // session_endtime is written in milliseconds by sessionEnd; both values are
                // adjusted by bfgTimeManager, so the difference divided by 1000 is in seconds. For
                // example, an end at 1,000,000 and now at 1,045,000 gives 45 seconds.
                if (bfgSettings.get("session_endtime") != null) {
                    Long session_endtime = (Long) bfgSettings.get("session_endtime");
                    Long now = bfgTimeManager.sharedInstance().adjustedDate(new Date().getTime()).getTime();
                    elapsedTime = (now - session_endtime) / 1000;
                }

                bfgLog.debug(TAG, String.format(Locale.US, "It's been %d seconds since last session", elapsedTime));

                // A cold start, a gap of 30 seconds or more, or a missing play session starts a new play session.
                if (isColdStart || elapsedTime >= 30 || playSessionId == null) {
                    startNewPlaySession();
                } else {
                    // On a short warm resume, settings are fetched again only when the user's
                    // preferred language no longer matches the one recorded.
                    if (!mDisplayLanguage.toString().equalsIgnoreCase(bfgUtils.userPreferredLanguage())) {
                        mDisplayLanguage = bfgUtils.userPreferredLanguage();
                        // The language changed within the current session, so the startup settings are requested again.
                        requestStartupSettings();
                    }
                }

                // The SDK version integer is recorded as eight zero-padded hex digits.
                bfgCrashlytics
                        .sharedInstance()
                        .setString("bfgSdkVersion", String.format(Locale.US, "%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));

                bfgUDIDManager.sharedInstance().sendDeviceInfoParameters();
            }
        });

        // Show the Welcome Toast first
        bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
            @Override
            public void onComplete(String raveId) {
                // Show the Welcome Toast once, if the user is logged in.
                if (isColdStart(ONETIME_SHOW_WELCOME_TOAST)) {
                    WelcomeToast.showIfLoggedIn(savedActivityResumed);
                }
            }
        });

        // Checking push reporting after the Welcome toast to give WelcomeToast a chance to capture Rave for events.
        if (mPushReportingIsQueued) {
            Activity controller = getSafeParentViewController();
            if (controller.getIntent() != null) {
                bfgPushManager.reportPush(controller, controller.getIntent().getExtras());
            }
            mPushReportingIsQueued = false;
        }

        // The dashboard decision runs before sessionStart; sessionStart then posts
        // bfg_session_start, which sets one of the three startup signals.
        showGdnDashboard(savedActivityResumed);

		sessionStart(savedActivityResumed);

		bfgLog.d(TAG, String.format(Locale.US, "BFG SDK - Application resumed: %s start", isColdStart ? "cold" : "warm"));
	}

	/**
	 * Each play session gets a fresh random UUID, triggers a startup settings fetch and posts
	 * bfg_new_play_session for other components.
	 */
	private void startNewPlaySession()
	{
		// New play session. Create a new guid for the play session.
		playSessionId = UUID.randomUUID().toString();
		bfgLog.debug(TAG, String.format(Locale.US, "Setting new playSessionId to %s", playSessionId));
		requestStartupSettings();
		NSNotificationCenter.PostNotification(NSNotification.notificationWithName("bfg_new_play_session", null), 0L);
	}

	@Override
	public void showView(@NonNull Class<?> controllerClass)
	{ showView(controllerClass, null); }

	/**
	 * Launches the class from the top-most tracked activity, copying params in as extras. Classes
	 * that are not activities, and calls made before any activity is tracked, are ignored. The
	 * launch is then recorded as pending so the app does not resign before the new activity is
	 * created.
	 */
	@Override
	public void showView(@NonNull Class<?> controllerClass, @Nullable Bundle params) {
		if (!bfgAssert.isNotNull(controllerClass, "theClass parameter cannot be null in showView")) {
			bfgLog.e(TAG, "Unable to show view: class is null");
			return;
		}

		if (!Activity.class.isAssignableFrom(controllerClass)) {
			return;
		}

		Activity topActivity = getTopMostViewController();
		// Not having a reference to an initialized activity here generally happens when you attempt to use a bfg feature
		// during Application.onCreate. You effectively need an Activity to get things done at that stage.
		if (topActivity == null) {
			return;
		}

		Intent intent = new Intent(topActivity, controllerClass);
		if (params != null) {
			intent.putExtras(params);
		}

		topActivity.startActivity(intent);

		bfgLog.debug(TAG, "showView topActivity " + topActivity.toString());

		activityStarted(controllerClass.getName());
	}

	/**
	 * Checks in this order: root activity only; consent required; dashboard already visible;
	 * dashboard disabled; Rave modal showing; runs still to wait; too soon since the last display;
	 * offline. Consent, disabled, waiting runs, too-soon and offline send the continue message;
	 * the visible-dashboard and Rave-modal cases return without one.
	 */
	private void showGdnDashboard (@NonNull Activity currentActivity)
	{
        // Don't allow an Alert Dialog to come through here and drop us to the background.
        if (!isParentViewController(currentActivity)) {
            return;
        }

        if (mRequiresGdprConsent) {
            sendContinueMessage();
            return;
        }

		if (currentUIType() == BFGDASH_UI_TYPE_DASHWIN || currentUIType() == BFGDASH_UI_TYPE_DASHFULL) {
			return;
		}

		// Array of conditions to display Dashboard.
		if (bfgSettings.getInteger("dashboard_active", 0) == 0)
		{
			bfgLog.debug(TAG, "sendContinueMessage Dashboard disabled");
			sendContinueMessage();
			return;
		}

		if (bfgRaveInternal.sharedInstance().showingRaveModal())
		{
			return;
		}

		// Counts down one per qualifying resume: a value of 2 becomes 1, then 0, and the dashboard
		// can show on the third.
		if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0)
		{
			bfgSettings.set("dashboard_show_after_this_many_runs",
					bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) - 1);

			bfgLog.debug(TAG, "sendContinueMessage dashboard_show_after_this_many_runs not met");
			sendContinueMessage();
			return;
		}

		long dashboard_last_shown_dtm = bfgSettings.getLong("dashboard_last_shown_dtm", 0);
		long nowSeconds = new Date().getTime() / 1000;

		// With the default 3600 seconds, a last display at 10,000 and now at 12,000 gives 2000,
		// which is still too soon.
		if ((nowSeconds - dashboard_last_shown_dtm) < getDashTimeout())
		{
			bfgLog.debug(TAG, "sendContinueMessage not enough time = dashboard_timeout");
			sendContinueMessage();
			return;
		}

		if (bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE)
		{
			bfgLog.debug(TAG, "sendContinueMessage, we are offline");
            bfgReporting.sharedInstance().recordGDNNoInternet();
			sendContinueMessage();
			return;
		}

        // Placements are suppressed before the dashboard opens, and the display time is recorded
        // as soon as the view is started.
        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        showView(bfgWebGDNViewController.class, null);

		// We displayed the dashboard. Regardless if they clicked or not it was shown.
		bfgSettings.set("dashboard_last_shown_dtm", nowSeconds);
	}

    /**
     * First tries to open the store app through its custom URL scheme for the configured store; if
     * no installed app handles it, or the store is neither of the two known ones, it shows an
     * alert offering to download that app.
     */
    protected void selectMoreGamesDisplay()
    {
        Activity topActivity = getTopMostViewController();

        // Not having a reference to an initialized activity here generally happens when you attempt to use a bfg feature
        // during Application.onCreate. You effectively need an Activity to get things done at that stage.
        if (topActivity == null) {
            return;
        }

        String storeUrl = null;
        String appStore = bfgSettings.getString("app_store", "google");
        if (appStore.equalsIgnoreCase("google")) {
            storeUrl = "com.appmaker.storeappandroidgooglefree://";
        } else if (appStore.equalsIgnoreCase("amazon")) {
            storeUrl = "com.appmaker.storeappandroidamazonfree://";
        }

        if (storeUrl != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(storeUrl));
            if (intent.resolveActivity(topActivity.getPackageManager()) != null) {
                topActivity.startActivity(intent);
                setSessionEndEvent("gamefinder");
                return;
            }
        }

        // The dialog is built on the UI thread, and the top activity is read again there because
        // it may have changed since the check above.
        topActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                Activity topActivity = bfgManager.sharedInstance().getTopMostViewController();
                if (topActivity == null)
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);
                builder.setMessage(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_MESSAGE));

                builder.setPositiveButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Activity currentActivity = bfgManager.sharedInstance().getTopMostViewController();
                                if (currentActivity == null)
                                    return;

                                String appStore = bfgSettings.getString("app_store", "google");

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // Any store value other than "amazon" uses the market link; if no
                                // app handles the link, tapping download does nothing.
                                if (appStore.equalsIgnoreCase("amazon")) {
                                    intent.setData(Uri.parse(
                                            "amzn://apps/android?p=com.appmaker.storeappAndroidAmazonFree"));
                                } else {
                                    intent.setData(Uri.parse(
                                            "market://details?id=com.appmaker.storeappAndroidGoogleFree"));
                                }
                                if (intent.resolveActivity(currentActivity.getPackageManager()) != null)
                                    currentActivity.startActivity(intent);
                            }
                        });

                builder.setNegativeButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_CANCEL_MESSAGE),
                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id){/* User cancelled the dialog*/}
                        });

				// The session end event is set when the alert is shown, whether or not the user
				// then taps download.
				setSessionEndEvent("gamefinder");

				bfgAlertUtils.showWithFixedSizeText(topActivity, builder.create());
            }
        });
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public void showMoreGames ()
    {
        selectMoreGamesDisplay();
    }

	@Override
	public void sendMoreGamesClosedMessage()
	{
		// Posts the closed notification and logs the "moregames_closed" placement so hosts can
		// react to the closed panel.
		NSNotification nsn = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", null);
		NSNotificationCenter.PostNotification(nsn, 0L);
		bfgPlacements.sharedInstance().logPlacement("moregames_closed");

	}

    /**
     * The first call in the manager's lifetime posts CONTINUE and later calls post
     * APPLICATION_RESUMED. It then flags a GDN preload unless the parent activity is the dashboard
     * controller itself.
     */
    public void sendContinueMessage()
    {
        NSNotification nsn;

        // Then become the parent and send the continue message.
        if (isColdStart(ONETIME_GDN_SHOWN))
        { nsn = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null); }
        else
        { nsn = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null); }

        NSNotificationCenter.PostNotification(nsn, 0L);

        // Establish if we need to preload the GDN.
        mShouldPreloadWebGDN = !getSafeParentViewController()
                .getComponentName()
                .toShortString()
                .contains(bfgWebGDNViewController.class.getSimpleName());

        // A bfgUDID of all zeroes means it is not known yet; the GDN is not preloaded then,
		// nor while the GDN itself is the parent or GDPR consent is still required.
        if (!bfgUtils.bfgUDID().equals("0000000000000000000000000000000000000000") && mShouldPreloadWebGDN && !mRequiresGdprConsent)
            preLoadGDN();
    }

	/**
	 * Clears the pending flag first, so each request triggers at most one attempt. It skips
	 * preloading while the dashboard is disabled or runs are still being counted down. Otherwise
	 * it installs the HTTP cache, builds the dashboard URL, and loads it in an invisible WebView
	 * whose client is given that same URL.
	 */
	private synchronized void preLoadGDN ()
	{
        // No matter what, we will not preload again.
        mShouldPreloadWebGDN = false;

        int runs = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
        int dashboardActive = bfgSettings.getInteger("dashboard_active", 0);

        // The GDN is not preloaded when it is disabled or runs remain before it may be shown.
        if (dashboardActive == 0 || runs > 0)
            return;

        // Create the cache for the preloaded GDN URL (valid for 10MB).
        try
        {
            File httpCacheDir = new File(getBaseContext().getCacheDir(), "http");
            // The cache lives in the "http" folder under the app cache directory, sized 10 * 1024
            // * 1024 = 10,485,760 bytes; if installing fails, only a log line is written and the
            // preload continues without it.
            HttpResponseCache.install(httpCacheDir, 10 * 1024 * 1024);
        }
        catch (IOException e)
        {
            bfgLog.debug(TAG, "HttpResponseCache not available.");
        }

		// Build the GDN dynamic URL.
		String builtGdnUrl = bfgWebGDNViewController.buildFullUrl(bfgWebGDNViewController.gdnBaseUrl());

        // Create the pre-loading webview.
        sGdnLoader = new WebView(bfgManager.getBaseContext());

        // Activate javascript and cache mode for the pre-loading.
        sGdnLoader.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE applies to the WebView's own cache; the load always goes to the network
        // through the client.
        sGdnLoader.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        sGdnLoader.setVisibility(View.INVISIBLE);
        bfgCacheWebViewClient client = new bfgCacheWebViewClient();
		client.setGDNDynamicUrl(builtGdnUrl);
        sGdnLoader.setWebViewClient(client);

        // Start pre-loading of the URL.
		sGdnLoader.loadUrl(builtGdnUrl);
	}

	public void sendMainMenuMessage()
	{
		NSNotification nsn = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		NSNotificationCenter.PostNotification(nsn, 0L);
	}

	/**
	 * Reads the stored user id, with 0 when none was set.
	 */
	@Override
    public long userID()
    { return bfgSettings.getLong("UID", 0); }

	@SuppressWarnings("unused")
	@Override
    public void setUserID(long userID)
    { bfgSettings.set("UID", userID); }

	@Override
    public boolean isWindowed()
    { return mWindowed; }

	@Override
    public void setWindowed(boolean windowed)
    { mWindowed = windowed; }

    /**
     * Placements are suppressed first and true is returned on every path. The "images" list from
     * the branding JSON resource is passed as a serializable extra to the branding controller.
     * With no resource, a Rave modal showing or no images, nothing is shown and the suppression
     * stays in place.
     */
    @SuppressWarnings("UnusedParameters")
    @Override
    public boolean startBranding()
	{
		bfgPlacements.sharedInstance().setSuppressPlacement(true);

		Hashtable<String, Object> brandingPlist = bfgUtils.getJSONObjectFromRes("branding");
		if (brandingPlist == null)
		{
			return true;
		}

		if (bfgRaveInternal.sharedInstance().showingRaveModal())
		{
			return true;
		}

		NSObjectPathWalker parser = NSObjectPathWalker.initWithDictionary(brandingPlist);

		@SuppressWarnings("unchecked") Vector<Object> brandingList =
				(Vector<Object>) parser.objectFromPath("images");

		if (brandingList != null)
		{
			// Pass over the dictionary with the branding display settings and the new activity.
			Bundle extras = new Bundle();
			extras.putSerializable("brandingList", brandingList);

			showView(bfgBrandingViewController.class, extras);
		}

		return true;
	}

	/**
	 * Scans a snapshot of the tracked activities so the map can change during the loop. Any
	 * resumed dashboard controller yields the windowed or fullscreen code depending on mWindowed,
	 * and NONE otherwise.
	 */
	public int currentUIType()
	{
		int uiType = BFGDASH_UI_TYPE_NONE;
		for (Activity activity : mActivityStates.keySet().toArray(new Activity[0])) {
			if (mActivityStates.get(activity) == BFG_ACTIVITY_STATE_RESUME && activity instanceof bfgWebGDNViewController) {
				if (mWindowed) {
					uiType = BFGDASH_UI_TYPE_DASHWIN;
				} else {
					uiType = BFGDASH_UI_TYPE_DASHFULL;
				}
			}
		}
		return uiType;
	}

	public String currentUITypeAsString()
	{
		switch (currentUIType()) {
			case BFGDASH_UI_TYPE_NONE: {
				return BFGDASH_UI_TYPE_NONE_STRING;
			}
			case BFGDASH_UI_TYPE_DASHWIN: {
				return BFGDASH_UI_TYPE_DASHWIN_STRING;
			}
			case BFGDASH_UI_TYPE_DASHFULL: {
				return BFGDASH_UI_TYPE_DASHFULL_STRING;
			}
			default: {
				return BFGDASH_UI_TYPE_ADS_STRING;
			}
		}
	}

    /**
     * Returns false only when connectivity reports not reachable, after logging the no-connection
     * text. storeSpecific chooses the store message that matches the install source instead of the
     * generic one.
     */
    @Override
    public boolean checkForInternetConnection(boolean storeSpecific)
    {
        if (bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE)
        {
            logNoInternetConnection(storeSpecific);
            return false;
        } else {
            return true;
        }
    }

    private void logNoInternetConnection(boolean logStore)
    {
        bfgLog.d(TAG, bfgUtils.getStringFromRes("no_connection_title") + ": " +
                (logStore ? (bfgAppUtils.wasInstalledFromAmazon() ? bfgUtils.getStringFromRes("no_connection_store_amazon") : bfgUtils.getStringFromRes("no_connection_store_google")) : bfgUtils.getStringFromRes("no_connection")));
    }

    /**
     * Builds the same title and text as logNoInternetConnection, but shows them in an alert
     * instead of logging them.
     */
    @Override
    public void showAlert(boolean storeSpecific)
	{
		String alertTitle = bfgUtils.getStringFromRes("no_connection_title");
		String alertText = storeSpecific ? (bfgAppUtils.wasInstalledFromAmazon() ? bfgUtils.getStringFromRes("no_connection_store_amazon") : bfgUtils.getStringFromRes("no_connection_store_google")) : bfgUtils.getStringFromRes("no_connection");

		bfgAlertUtils.showCustomAlert(alertTitle, alertText, null);
	}

    @Override
    public void showSupport() {
        bfgHelpCenter.getInstance().showHelpCenterLandingPage(getSafeParentViewController());
    }

    @Override
    public void showPrivacy()
    {
        showWebBrowser("https://www.appmaker.example/VAR_COUNTRY_CODE/company/privacy.html");
    }

    @Override
    public void showTerms()
    {
        showWebBrowser("https://www.appmaker.example/VAR_COUNTRY_CODE/company/terms.html");
    }

    /**
     * Substitutes VAR_COUNTRY_CODE with the country suffix resource, replaces link keywords using
     * "web" as the UI type and then the general URL keywords, and opens the result in the in-app
     * browser; showPrivacy and showTerms go through here.
     */
    @Override
    public void showWebBrowser(@NonNull String startURL)
    {
        if (!bfgAssert.isNotNull(startURL, "startPage parameter cannot be null in showWebBrowser")) {
            return;
        }

        // Replace U1Link stuff even though we are in browser... otherwise we won't be able to open links with U1Link stuff in
        String mutableStartURL = startURL;
		String cntryDomainStuffs = bfgUtils.getStringFromRes("country_domain_suffix_codes");
		mutableStartURL = bfgUtils.replaceString(mutableStartURL, "VAR_COUNTRY_CODE", cntryDomainStuffs);
		mutableStartURL = bfgUtils.replace_U1LINK_Keywords(mutableStartURL, "web");  // "web" is used as the ui type
		mutableStartURL = bfgUtils.replaceURLKeywords(null, null, mutableStartURL, null);
		startWebBrowser(mutableStartURL);
    }

    public void removeWebBrowser()
    {
        NSNotification nsn = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
        NSNotificationCenter.PostNotification(nsn, 0L);
    }

	@Override
	public boolean navigateToURL(@NonNull String urlString)
	{
		return navigateToURL(urlString, false);
	}

	/**
	 * Returns true once an activity starts or a redirect lookup begins, and false after setting
	 * the session end event to "FAS". Referral URLs get the advertising id, or else the device
	 * identifier, appended and go through getRedirect. Its result comes back here with
	 * alreadyCheckedForReferral true, so a link is never resolved twice.
	 */
	@SuppressWarnings("SameParameterValue")
	public boolean navigateToURL(@NonNull String url, boolean alreadyCheckedForReferral)
	{
		if (!bfgAssert.isNotNull(url, "urlString param cannot be null in navigateToURL")) {
			bfgLog.e(TAG, "Unable to navigate to URL: URL is null");
		} else if (!checkForInternetConnection(true)) {
            bfgLog.e(TAG, "Unable to navigate to URL: no network connection");
        } else {
            String urlString = url;
            // Prior to attempting to open, swap out the special keywords.
            urlString = bfgUtils.replace_U1LINK_Keywords(urlString, currentUITypeAsString());
            urlString = bfgUtils.replaceURLKeywords(null, null, urlString, null);

            Uri deepLinkUri = Uri.parse(urlString);
            String scheme = deepLinkUri.getScheme();    // Get the protocol. Should be http, https, or itms.
            String deepLinkUriHost = deepLinkUri.getHost();
            String bfgTag = deepLinkUri.getQueryParameter("bfg_nav_tag");
            try {
                if (!alreadyCheckedForReferral && bfgUrlUtils.isReferralUrl(deepLinkUriHost, bfgTag)) {
                    if (bfgUtils.googleAid() != null) {
                        urlString = deepLinkUri.buildUpon()
                                .appendQueryParameter("google_aid", bfgUtils.googleAid())
                                .toString();
                    } else if (bfgUtils.getUniqueIdentifier() != null) {
                        urlString = deepLinkUri.buildUpon()
                                .appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier())
                                .toString();
                    } else {
                        bfgLog.e(TAG, "Unable to add identifying query parameter to referral url.");
                    }
                    // For referral links, true is returned as soon as the background lookup
                    // starts, before the final target is known.
                    getRedirect(urlString);
                } else {
                    startActivityWithDataUri(deepLinkUri);
                }
                return true;
            } catch (ActivityNotFoundException e) {
                // When no app handles a store deep link, the link is rewritten to its retail form
                // and opened instead; other schemes fall through to false.
                if ("market".equals(scheme) || "amzn".equals(scheme)) {
                    startActivityWithDataUri(Uri.parse(transformDeepLinkToRetailLink(deepLinkUri)));
                    return true;
                } else {
                    bfgLog.debug(TAG, "Activity not found for scheme: " + scheme);
                }
            } catch (Exception e) {
                bfgLog.e(TAG, "Invalid URL supplied to navigateToURL: " + urlString);
            }
        }
        sessionEndEvent = "FAS";
        return false;
	}

	public void startWebBrowser(@NonNull String startUrl)
	{
		if (!bfgAssert.isNotNull(startUrl, "url parameter cannot be null in startWebBrowser")) {
            return;
        }

        // Pass the start URL to the web browser activity.
        Bundle extras = new Bundle();
        extras.putString("startURL", startUrl);
        showView(bfgWebBrowser.class, extras);
	}

	/**
	 * Resolves the link on a background AsyncTask and then navigates on the UI thread with the
	 * referral check skipped. HttpURLConnection follows same-protocol redirects by default, so a
	 * Location header mostly remains for other hops; failing that, the connection's final URL is
	 * used, then the original. Any other exception also falls back to the original URL.
	 */
	public void getRedirect(@NonNull String url)
	{
		if (!bfgAssert.isNotNull(url, "preRedirect parameter cannot be null in getRedirect")) {
            return;
        }

        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params) {
                String result;
                String url = params[0];
                HttpURLConnection conn = null;
                try
                {
                    URL link = new URL(url);
                    conn = (HttpURLConnection) link.openConnection();
                    conn.connect();
                    conn.getResponseCode();
                    result = conn.getHeaderField("Location");
                    if (TextUtils.isEmpty(result)) { result = conn.getURL().toString(); }
                    if (TextUtils.isEmpty(result)) { result = url; }
                } catch (MalformedURLException e) {
                    // No connection exists when the URL itself could not be parsed.
                    result = (conn != null) ? conn.getHeaderField("Location") : null;
                    if (TextUtils.isEmpty(result)) { result = url; }
                } catch (Exception e) {
                    result = url;
                    e.printStackTrace();
                } finally {
                    if (conn != null) { conn.disconnect(); }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) { navigateToURL(result, true); }
        }.execute(url);
	}

	/** Begin Private Methods **/

	private void sessionStart(@NonNull Activity startingActivity)
	{
        if (!bfgAssert.isNotNull(startingActivity, "Activity instance cannot be null in sessionStart")) {
            return;
        }

		String session_id = UUID.randomUUID().toString();
		bfgSettings.set("session_id", session_id);
		bfgSettings.set("session_starttime", bfgTimeManager.adjustedNowMs());
		bfgSettings.write();
		bfgCrashlytics.sharedInstance().setString("session_id", session_id);

		boolean openedFromPushMessage = false;
		boolean pushMessage = false;
		boolean openedFromLocalNotification = false;
		Bundle notificationExtras = null;
		Intent notificationIntent = startingActivity.getIntent();
		if (notificationIntent != null) {
			notificationExtras = notificationIntent.getExtras();
			// Extras from an intent already consumed by an earlier session start are skipped, so
			// the same launch intent is not counted as a push again on later resumes.
			if (notificationExtras != null && !bfgManagerInternal.shouldIgnorePushDataOnResume(notificationIntent)) {
				openedFromPushMessage = notificationExtras.getBoolean("opened_from_push", false);
				pushMessage = notificationExtras.getBoolean("pushMessage", false);
				openedFromLocalNotification = notificationExtras.getBoolean("openedFromLocal", false);
			}
		}

        // Reset on every start, so non-push sessions clear the flag left by an earlier push
        // session.
        bfgManagerInternal.setFromBFPush(openedFromPushMessage);

		if (bfgManagerInternal.isFromBFPush() || pushMessage) {
			bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_PUSH");
			sessionStartType = "push_notification";
			// Now that it's been determined to be a push notification, clear deep link info from push
			ignorePushDataOnResume(notificationIntent);
			if (bfgManagerInternal.isFromBFPush() && notificationExtras != null) {
                Bundle bfgPayload = notificationExtras.getBundle("payload");
                String tracking = null;
                if (bfgPayload != null) {
                    tracking = bfgPayload.getString("tracking");
                } else {
                    bfgLog.e(TAG, "Failed to read payload from notification data");
                }
                if (tracking != null) {
                    try {
                        // The tracking value is a JSON string inside the payload bundle; for
                        // example {"id": 17} yields a push id of "17", while invalid JSON leaves
                        // the previous id in place.
                        JSONObject trackingData = new JSONObject(tracking);
                        mPushId = String.valueOf(trackingData.getInt("id"));
                    } catch (JSONException e) {
                        bfgLog.e(TAG, "Got invalid JSON as tracking payload: " + tracking, e);
                    }
                } else {
                    bfgLog.e(TAG, "Failed to read tracking payload from notification data");
                }
                // The payload bundle, which may be null, travels as the notification object to
                // BFG_OPENED_VIA_PUSH observers.
                NSNotification pushMessageNotification = NSNotification.notificationWithName("BFG_OPENED_VIA_PUSH", bfgPayload);
                NSNotificationCenter.PostNotification(pushMessageNotification, 0L);
			}
		} else if (openedFromLocalNotification) {
			bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LOCAL");
			sessionStartType = "local_notification";
        } else if (!bfgManagerInternal.shouldIgnorePushDataOnResume(notificationIntent) && bfgUtils.isIntentFromDeepLink(notificationIntent)) {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_DEEP_LINK");
            sessionStartType = "deep_link";
            bfgSettings.set("referrerUrl", bfgUtils.getDeepLinkUrl(notificationIntent));
            // Now that it's been determined to be a deep link, clear deep link info from push
            ignorePushDataOnResume(notificationIntent);
		} else if (mSessionCount == 0) {
			bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LAUNCH");
			sessionStartType = "launch";
		} else {
			bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_RESUME");
			sessionStartType = "resume";
		}

        mSessionCount++;
        bfgLog.debug(TAG, "sessionStart execution number: " + Integer.toString(mSessionCount));
        sessionEndEvent = "FAS";
        // Notify that the session has started.
        NSNotification nsNotification = NSNotification.notificationWithName("bfg_session_start", null);
        NSNotificationCenter.defaultCenter().postNotification(nsNotification, 0L);
    }

    /**
     * Closes the first-launch session, computes the playtime before session_endtime changes, and
     * persists total playtime, end time and duration. Duration is end minus start in milliseconds:
     * a start at 1,000,000 and an end at 1,600,000 give 600,000. It then sends the end event,
     * re-arms the start event and sends stats.
     */
    private void sessionEnd()
    {
		// If this is the end of the users first ever session, update their status.
		bfgAppUtils.firstLaunchSessionEnded();

        // Calculate the total gameplay time.
        long total_playtime = currentPlaytime();
        long session_endtime = bfgTimeManager.adjustedNowMs();

        // Save the total gameplay time and session end time.
        bfgSettings.set("game_playtime", total_playtime);
        bfgSettings.set("session_endtime", session_endtime);

        // Calculate the session duration too and save it.
        long session_start = bfgSettings.getLong("session_starttime", 0);
        bfgSettings.set("session_duration", session_endtime - session_start);

        // Write out the settings.
        bfgSettings.write();

        // Send off the SESSION END event.
        bfgReporting.sharedInstance().sendSessionEnd();
        mSessionStartEventAlreadySent = false;

        // Send new stats & crash report.
		bfgReportingInternal.updateGDNStats();
		bfgReportingInternal.sendSDKStats();
    }

    /**
     * Adds the stored total in seconds to the whole seconds elapsed since session_starttime. For
     * example, a stored 300 and a session started 90,500 ms ago give 300 + 90 = 390. sessionEnd
     * saves this value back, so totals accumulate across sessions.
     */
    @Override
    public long currentPlaytime()
    {
        // Get the consolidated playtime and the last session's starttime.
        long total_playtime = bfgSettings.getLong("game_playtime", 0);
        long session_playtime = bfgTimeManager.adjustedNowMs() - bfgSettings.getLong("session_starttime", 0);

        // Return the total gameplay time.
        return total_playtime + (session_playtime / 1000);
    }

	/**
	 * Issues a GET for the startup settings URL with its VAR_ placeholders filled by
	 * standardizeGetURL. The response is parsed with Gson into bfgStartupResponseParams and each
	 * non-null field overwrites its setting. Responses that fail jsonIsValid return before the
	 * settings write and before any notification is posted; a network error is only logged.
	 */
	private void requestStartupSettings()
	{
		String startupSettingsURL = bfgUtils.standardizeGetURL("mts_serverdomain", "https://mobile.appmaker.example",
				"VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION");

		MockableStringRequest startupRequest;
		startupRequest = new MockableStringRequest(Request.Method.GET, startupSettingsURL, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							bfgLog.d(TAG, "BFG SDK - Received startup settings.");
							Gson gson = new Gson();
							bfgStartupResponseParams json = gson.fromJson(response, bfgStartupResponseParams.class);

                            if (!json.jsonIsValid()) {
                                bfgLog.e(TAG, "Discarding JSON because it doesn't meet business rules.");
                                return;
                            }

							if (json.getAppStoreId() != null)
								bfgSettings.set("app_store_id", json.getAppStoreId());

							if (json.getRatingUrl() != null)
								bfgSettings.set("rating_url", json.getRatingUrl());

                            // A review URL also overwrites rating_url, so when both fields are
                            // present the review URL wins.
                            if (json.getReviewUrl() != null) {
                                bfgSettings.set("rating_url", json.getReviewUrl());
                                bfgSettings.set("review_url", json.getReviewUrl());
                            }

							if (json.getRatingsPrompt() != null) {
								bfgSettings.set("ratings_prompt", json.getRatingsPrompt());

								// The value just stored is read back as an integer: 1 enables the
								// ratings prompt and any other value disables it.
								int ratingsPrompt = bfgSettings.getInteger("ratings_prompt", 1);
								if (ratingsPrompt == 1) {
									bfgRating.sharedInstance().enableRatingsPrompt();
								} else {
									bfgRating.sharedInstance().disableRatingsPrompt();
								}
							}

							if (json.getCrashAnalytics() != null)
								bfgSettings.set("crashanalytics", json.getCrashAnalytics());

							if (json.getReportingPercentage() != null)
								bfgSettings.set("reportingPercentage", json.getReportingPercentage());

							// Remote notifications configuration
                            List<bfgStartupNotificationParams> notifications = json.getNotifications();
                            // A missing or empty notification list leaves the previously stored
                            // notification configuration unchanged.
                            if (notifications != null && notifications.size() > 0) {
                                bfgSettings.set("notification", json.getNotifications());
                            }

                            List<bfgStartupTrackingParams> vendors = json.getVendors();
                            if (vendors != null && vendors.size() > 0) {
                                // Entries without a vendor name or settings are skipped. Each
                                // recognized vendor's stored table is replaced as a whole with
                                // only the fields present in this response, so fields absent now
                                // are dropped.
                                for (bfgStartupTrackingParams vendorData : vendors) {
                                    String vendorName = vendorData.getVendor();
                                    if (null == vendorName) {
                                        bfgLog.d(TAG, "WARNING: No vendor name for params");
                                        continue;
                                    }
                                    bfgVendorSettings vendorSettings = vendorData.getSetting();
                                    if (null == vendorSettings) {
                                        bfgLog.d(TAG, "WARNING: no settings at all for vendor: " + vendorName);
                                        continue;
                                    }
                                    if (vendorName.equalsIgnoreCase("playhaven")) {
                                        Hashtable phVendorSettings = new Hashtable();
                                        if (vendorSettings.getStartDatetime() != null) {
                                            phVendorSettings.put("start_datetime", vendorSettings.getStartDatetime());
                                        }
                                        if (vendorSettings.getEndDatetime() != null) {
                                            phVendorSettings.put("end_datetime", vendorSettings.getEndDatetime());
                                        }
                                        bfgSettings.set("playhaven", phVendorSettings);
                                    } else if (vendorName.equalsIgnoreCase("hasoffers")) {
                                        Hashtable hoVendorSettings = new Hashtable();
                                        if (vendorSettings.getStartDatetime() != null) {
                                            hoVendorSettings.put("start_datetime", vendorSettings.getStartDatetime());
                                        }
                                        if (vendorSettings.getEndDatetime() != null) {
                                            hoVendorSettings.put("end_datetime", vendorSettings.getEndDatetime());
                                        }
                                        bfgSettings.set("hasoffers", hoVendorSettings);
                                    } else if (vendorName.equalsIgnoreCase("kontagent")) {
                                        Hashtable kontagentVendorSettings = new Hashtable();
                                        if (vendorSettings.getStartDatetime() != null) {
                                            kontagentVendorSettings.put("start_datetime", vendorSettings.getStartDatetime());
                                        }
                                        if (vendorSettings.getEndDatetime() != null) {
                                            kontagentVendorSettings.put("end_datetime", vendorSettings.getEndDatetime());
                                        }
                                        if (vendorSettings.getAppVersion() != null) {
                                            kontagentVendorSettings.put("appVersion", vendorSettings.getAppVersion());
                                        }
                                        if (vendorSettings.getApiKey1() != null) {
                                            kontagentVendorSettings.put("api_key1", vendorSettings.getApiKey1());
                                        }
                                        if (vendorSettings.getApiKey2() != null) {
                                            kontagentVendorSettings.put("api_key2", vendorSettings.getApiKey2());
                                        }
                                        bfgSettings.set("kontagent", kontagentVendorSettings);
                                    } else if (vendorName.equalsIgnoreCase("appsflyer")) {
                                        Hashtable afVendorSettings = new Hashtable();
                                        if (vendorSettings.getStartDatetime() != null) {
                                            afVendorSettings.put("start_datetime", vendorSettings.getStartDatetime());
                                        }
                                        if (vendorSettings.getEndDatetime() != null) {
                                            afVendorSettings.put("end_datetime", vendorSettings.getEndDatetime());
                                        }
                                        // For this vendor, the debug-logging flag is carried over
                                        // from the previously stored table, but only when it was
                                        // true.
                                        Hashtable existingAfVendorSettings = (Hashtable) bfgSettings.get("appsflyer");
                                        if (null != existingAfVendorSettings) {
                                            Boolean enableDebugLogging = (Boolean) existingAfVendorSettings.get("enableDebugLogging");
                                            if (null != enableDebugLogging && enableDebugLogging.booleanValue()) {
                                                afVendorSettings.put("enableDebugLogging", enableDebugLogging);
                                            }
                                        }
                                        bfgSettings.set("appsflyer", afVendorSettings);
                                    } else {
                                        bfgLog.d(TAG, "WARNING: Unknown vendor" + vendorName);
                                    }
                                }
                            }

							// The verification mode override is stored, then applied to the
							// verifier matching the install source; if neither source matches, it
							// is only stored.
							if (json.getVModeOverride() != null)
                            {
                                bfgSettings.set("vmode", json.getVModeOverride());
                                if (bfgAppUtils.wasInstalledFromAmazon()) {
                                    bfgVerificationAmazon.sharedInstance().setVMode();
                                } else if (bfgAppUtils.wasInstalledFromGoogle()) {
                                    bfgVerificationGoogle.sharedInstance().setVMode();
                                }
                            }

							if (json.getGdnEnabled() != null)
								bfgSettings.set("dashboard_active", json.getGdnEnabled());

						} catch (Exception e) {
							bfgLog.e(TAG, "onResponse: EXCEPTION", e);
						}
						// Writing and notifying happen even when parsing threw and was caught, so
						// observers may see only partly updated settings.
						bfgSettings.write();
						NSNotification nsNotification = NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
						NSNotificationCenter.PostNotification(nsNotification, 0L);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						bfgLog.e(TAG, "Error connecting to startup: " + error.toString());
					}
				});
		bfgVolley.getInstance(getBaseContext()).addToRequestQueue(startupRequest);
	}

    /**
     * True only when no tracked activity is in CREATE, START, RESUME or PAUSE and no launch is
     * pending; activities in STOP or UNKNOWN count as stopped.
     */
    private boolean allActivitiesStopped()
    {
		return !mActivityStates.containsValue(BFG_ACTIVITY_STATE_START) &&
				!mActivityStates.containsValue(BFG_ACTIVITY_STATE_CREATE) &&
				!mActivityStates.containsValue(BFG_ACTIVITY_STATE_RESUME) &&
				!mActivityStates.containsValue(BFG_ACTIVITY_STATE_PAUSE) &&
				!isWaitingToLaunchPendingActivity();
    }
	private boolean isWaitingToLaunchPendingActivity() {
		return !sActivitiesWaitingToLaunch.isEmpty();
	}

	/**
	 * Registers a download broadcast receiver on the activity once per activity string. In the
	 * duplicate case a newly made receiver is returned unregistered, and the stored one stays in
	 * place.
	 */
	@Nullable
    private DownloadReceiver registerDownloadReceiver(@NonNull Activity activity)
    {
        if (!bfgAssert.isNotNull(activity, "Unable to register Download Receiver. Activity instance cannot be null")) {
            return null;
        }

        String activityId = activity.toString();
        IntentFilter filter = new IntentFilter( "com.telvator.bfglib.bfgDownloadService.NOTIFY" );
        DownloadReceiver receiver = new DownloadReceiver();
        bfgLog.debug(TAG, String.format(Locale.US, "RECEIVER! - Registering %s to %s", receiver.toString(), activityId));
        if (!mDownloadReceiverByActivity.containsKey(activityId))
        {
            activity.registerReceiver( receiver, filter );
            mDownloadReceiverByActivity.put(activityId, receiver);
        }
        else
        {
            bfgLog.w(TAG, String.format("Attempt to add Download receiver to activity [%s] that already has a receiver [%s]",
                    activityId, mDownloadReceiverByActivity.get(activityId).toString()));
        }
        return receiver;
    }

	/**
	 * The map entry is removed before unregistering, so even if the unregister call throws, the
	 * activity is no longer tracked as having a receiver.
	 */
	@Nullable
    private DownloadReceiver unregisterDownloadReceiver(@NonNull Activity activity)
    {
        if (!bfgAssert.isNotNull(activity, "Unable to unregister Download Receiver. Activity instance cannot be null")) {
            return null;
        }

        String activityId = activity.toString();
        DownloadReceiver receiver = mDownloadReceiverByActivity.get(activityId);
        if (receiver != null) {
            try {
                bfgLog.debug(TAG, String.format(Locale.US, "RECEIVER! - Unregistering %s from %s", receiver.toString(), activityId));
                mDownloadReceiverByActivity.remove(activityId);
                activity.unregisterReceiver(receiver);
            }
            catch(Exception e) {
                bfgLog.debug(TAG, "Unregistering a unregistered Download receiver");
            }
        } else {
            bfgLog.w(TAG, String.format(Locale.US, "Attempt to remove unregistered Download receiver from activity %s", activityId));
        }
        return receiver;
    }

    /**
     * A null activity yields false, after the assertion reports it.
     */
    private boolean isUserPresentReceiverRegistered(@NonNull Activity activity)
    {
        return (bfgAssert.isNotNull(activity, "Unable to determine userPresent state. Activity instance cannot be null.")
				&& mBfgUserPresentByActivity.containsKey(activity.toString()));
    }

	/**
	 * Registers for ACTION_USER_PRESENT, which the system sends when the user unlocks the device;
	 * _resume relies on this while the keyguard is up.
	 */
	@Nullable
    private bfgUserPresentReceiver registerUserPresentReceiver(@NonNull Activity activity)
    {
        if (!bfgAssert.isNotNull(activity, "Unable to register userPresent receiver. Activity instance cannot be null")) {
            return null;
        }

        bfgUserPresentReceiver receiver = new bfgUserPresentReceiver();
        IntentFilter filter = new IntentFilter( Intent.ACTION_USER_PRESENT );
        String activityId = activity.toString();
        bfgLog.debug(TAG, String.format(Locale.US, "RECEIVER! - Registering %s to %s", receiver.toString(), activityId));
        if (!mBfgUserPresentByActivity.containsKey(activityId))
        {
            activity.registerReceiver( receiver, filter );
            mBfgUserPresentByActivity.put(activityId, receiver);
        }
        else
        {
            bfgLog.w(TAG, String.format("Attempt to add UserPresent receiver to activity [%s] that already has a receiver [%s]",
                    activityId, mBfgUserPresentByActivity.get(activityId).toString()));
        }
        return receiver;
    }

	/**
	 * The map entry is removed whether or not the unregister call threw, so later checks see no
	 * receiver for this activity.
	 */
	@Nullable
    private bfgUserPresentReceiver unregisterUserPresentReceiver(@NonNull Activity activity)
    {
        if (!bfgAssert.isNotNull(activity, "Unable to unregister userPresent receiver. Activity instance cannot be null")) {
            return null;
        }

        String activityId = activity.toString();
        bfgUserPresentReceiver receiver = mBfgUserPresentByActivity.get(activityId);
        if (receiver != null) {
            try {
                bfgLog.debug(TAG, String.format(Locale.US, "RECEIVER! - Unregistering %s from %s", receiver.toString(), activityId));
                activity.unregisterReceiver(receiver);
            }
            catch(Exception e) {
                bfgLog.debug(TAG, "Unregistering a unregistered download receiver");
            }
            mBfgUserPresentByActivity.remove(activityId);
        } else {
            bfgLog.w(TAG, String.format(Locale.US, "Attempt to remove unregistered UserPresent receiver from activity %s", activityId));
        }
        return receiver;
    }

    /**
     * Reference-counted open. For example, two opens and one close leave the database open, and
     * the second close, made while the count is 1, closes it.
     */
    private void openDownloadDatabase(@NonNull Activity activity)
    {
        if (!bfgAssert.isNotNull(activity, "Unable to open download database. Activity instance cannot be null.")) {
            return;
        }

        if (mDownloadDbOpenCount == 0) {
            if (mDownloadDb != null) {
                bfgLog.w(TAG, "Attempt to open Download database that was unexpectedly already open");
                mDownloadDb.close();
            }
            mDownloadDb = new bfgDownloadDb( activity.getApplicationContext());
            mDownloadDb.open();
        }
        mDownloadDbOpenCount++;
    }

    private void closeDownloadDatabase()
    {
        if (mDownloadDbOpenCount == 1)
        {
            if (mDownloadDb != null)
            {
                mDownloadDb.close();
                mDownloadDb = null;
            }
            else {
                bfgLog.w(TAG, "Attempt to close download database that wasn't open");
            }
        }
        mDownloadDbOpenCount--;
    }

    /**
     * Runs the action on the handler's thread, the one that called setup; it needs setup to have
     * created the handler first.
     */
    void _post(@NonNull Runnable action)
    {
        if (!bfgAssert.isNotNull(action, "Unable to post Runnable to the event handler. Null Runnable instance found.")) {
            return;
        }

        mEventHandler.post( action );
    }

    @SuppressWarnings("unused")
    void _postDelayed(@NonNull Runnable action, int delay)
    {
        if (!bfgAssert.isNotNull(action, "Unable to post Runnable to the event handler in _postDelayed. Null Runnable instance found.")) {
            return;
        }

        mEventHandler.postDelayed( action, delay );
    }

    /**
     * Runs the action on the parent activity's UI thread, immediately if already on it; without a
     * parent the action is dropped.
     */
    void _postRunnable(@NonNull Runnable action)
    {
        if (!bfgAssert.isNotNull(action, "Unable to post Runnable to the event handler in _postRunnable. Null Runnable instance found.")) {
            return;
        }

        final Activity parentActivity = getSafeParentViewController();
        if( parentActivity != null )
            parentActivity.runOnUiThread( action );
    }

    // Starts the download service. Returns false when there is no network connection.
    @Deprecated
    protected boolean beginDownload(@NonNull String url, @NonNull String filename, boolean resumeDownload, @NonNull String tag)
    {
        // Determine if we have connectivity.
        if (bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
            // Sends the URL, filename, component tag and the resume choice as the string "yes" or
            // "no" to the download service.
            Context context = getSafeParentViewController();

            // Setup the download service and pass it the correct parameters.
            Intent service = new Intent(context, bfgDownloadService.class);
            service.putExtra("url", url );
            service.putExtra("filename", filename );
            service.putExtra("component", tag );
            service.putExtra("resume", resumeDownload ? "yes" : "no" );

            // Start up the download service.
            context.startService(service);
            return true;
        }

        return false;
    }

	@SuppressWarnings("WeakerAccess")
	@Deprecated
    public bfgDownloadDb getDownloadDb()
    { return mDownloadDb; }

    /**
     * Walks every download recorded in the database; entries with status -1 are left untouched,
     * and a finished or changed "game" component notifies bfgDownload.
     */
    @Deprecated
    private void checkDownloads()
    {
        // If we own a DB.
        if( mDownloadDb != null )
        {
            // Determine the number of current downloads.
            ArrayList<String> currentDownloads = mDownloadDb.getDownloads();
            int currentDownloadCount = currentDownloads.size();

            // Go through each one.
            for( int i = 0; i < currentDownloadCount; i++ )
            {
                // Get the filename.
                String filename = currentDownloads.get(i);

                int downloadStatus = mDownloadDb.getDownloadStatus( filename );

                if( downloadStatus != -1 ) {
                        String component = mDownloadDb.getDownloadComponent( filename );
                        if( component.equals("game") ) {
                            bfgDownload.downloadStatusChanged();
                        }

                        // Remove the download from the DB unless its status is 0.
                        if( downloadStatus != 0 )
                            mDownloadDb.removeDownload(filename);
                }
            }
        }
    }

	/**
	 * The last element of the stack is the top; updateActivityStack moves an activity to the end
	 * on create, start or resume, so the most recent of those is returned.
	 */
	@Override
	@Nullable
	public Activity getTopMostViewController() {
		synchronized (mActivityStack) {
			int topIndex = mActivityStack.size()-1;
			if (topIndex >= 0) {
				return mActivityStack.get(topIndex);
			}
		}
		return null;
	}

	/**
	 * Sets the root controller, ignoring a null parent after the assertion reports it.
	 */
	@Override
	public void setParentViewController(@NonNull Activity parent)
	{
		if (!bfgAssert.isNotNull(parent, "Parent parameter cannot be null in setParentViewController")) {
			return;
		}

		mRootController = parent;
	}

	/**
	 * Applies the same version comparison as the settings initializer and also stores the new
	 * version. A second call in the same run therefore sees the versions equal and returns the
	 * first-launch file.
	 */
	@NonNull
	private String getSettingsFilename()
	{
		if (bfgSettings.get("app_version", null) == null)
		{
			if (bfgUtils.getAppVersionCode() != null)
			{
				bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
			}
			return "bfg_first_launch_settings";
		}
		else
		{
			if (bfgUtils.getAppVersionCode() != null &&
					Integer.parseInt((String) bfgSettings.get("app_version")) <
							Integer.parseInt(bfgUtils.getAppVersionCode()))
			{
				// The app has been updated since the last launch
				bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
				String filename = "bfg_upgrade_settings";
				bfgLog.debug(TAG, String.format(Locale.US, "This is an app update, loading from %s.", filename));
				return "bfg_upgrade_settings";
			}
			else
			{
				return "bfg_first_launch_settings";
			}
		}
	}

	public String	getPushId()														   { return mPushId; }

	/**
	 * Retries the store key fetch whenever connectivity changes, and removes this observer only
	 * after a connected attempt, so offline changes keep it subscribed.
	 */
	@SuppressWarnings("unused")
	public void notification_network_changed(@Nullable NSNotification notification)
	{
		if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle) {
			boolean connected = checkForInternetConnection(false);
			if (connected) {
				bfgUtils.getAndroidStoreKey();
				NSNotificationCenter.RemoveObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
			}
		}
	}

	@Deprecated
	private static class DownloadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent)
		{
			String action = intent.getAction();
			if( action != null && action.equals( "com.telvator.bfglib.bfgDownloadService.NOTIFY" ) ) {
				bfgManagerInternal managerInternal = (bfgManagerInternal) bfgManager.sharedInstance();
			}
		}
	}

	// Activity states: 0 = unknown, 1 = created, 2 = started, 3 = resumed, 4 = paused, 5 = stopped, 6 = destroyed.
	void updateActivityStatus(@NonNull Activity activity, int newStatus) {
		if (!bfgAssert.isNotNull(activity, "Unable to update activity status. Activity instance cannot be null.")) {
			return;
		}
		synchronized(mActivityStates) {
			switch (newStatus)
			{
				case BFG_ACTIVITY_STATE_UNKNOWN:
				case BFG_ACTIVITY_STATE_CREATE:
				case BFG_ACTIVITY_STATE_START:
				case BFG_ACTIVITY_STATE_RESUME: {
					mActivityStates.put(activity, newStatus);
					break;
				}

				case BFG_ACTIVITY_STATE_PAUSE:
				case BFG_ACTIVITY_STATE_STOP: {
					if (mActivityStates.containsKey(activity))
					{
						mActivityStates.put(activity, newStatus);
					}
					break;
				}

				case BFG_ACTIVITY_STATE_FINISHED: {
					mActivityStates.remove(activity);
					break;
				}

				default: {
					bfgLog.debug(TAG, "Unsupported Activity state found: " + newStatus);
					break;
				}
			}
		}
		updateActivityStack(activity, newStatus);
	}
	/**
	 * Create, start and resume first remove any existing copy and then append, which moves the
	 * activity to the top. Finish removes it; pause and stop leave its position alone. For
	 * example, with a stack of A then B, A resuming gives B then A, with A on top.
	 */
	private void updateActivityStack(@NonNull Activity activity, int newStatus) {
		synchronized(mActivityStack) {
			int foundIndex = -1;
			for (int i = 0; i < mActivityStack.size(); i++) {
				if( mActivityStack.get(i) == activity ) {
					foundIndex = i;
					break;
				}
			}
			switch (newStatus) {
				case BFG_ACTIVITY_STATE_UNKNOWN:
				case BFG_ACTIVITY_STATE_PAUSE:
				case BFG_ACTIVITY_STATE_STOP: {
					// haven't started yet
					break;
				}
				case BFG_ACTIVITY_STATE_CREATE:
				case BFG_ACTIVITY_STATE_START:
				case BFG_ACTIVITY_STATE_RESUME:
				case BFG_ACTIVITY_STATE_FINISHED: {
					// there might be a previous copy of the activity on the stack
					// None of these cases should result in having multiple copy of the same activity on the stack
					// but they aren't in sequential order
					// so go ahead and remove it in case it was previously created.
					if (foundIndex >= 0)
					{
						mActivityStack.remove(foundIndex);
					}
					break;
				}
				default: {
					bfgLog.debug(TAG, "Unsupported Activity state found: " + newStatus);
					break;
				}
			}

			switch (newStatus) {
				case BFG_ACTIVITY_STATE_UNKNOWN:
				case BFG_ACTIVITY_STATE_CREATE:
				case BFG_ACTIVITY_STATE_START:
				case BFG_ACTIVITY_STATE_RESUME: {
					mActivityStack.add(activity);
					break;
				}
				case BFG_ACTIVITY_STATE_PAUSE:
				case BFG_ACTIVITY_STATE_STOP:
				case BFG_ACTIVITY_STATE_FINISHED: {
					// These are state after we are already removed, otherwise, we don't know any other states
					break;
				}
				default: {
					bfgLog.debug(TAG, "Unsupported Activity state found: " + newStatus);
					break;
				}
			}
		}
	}
	/**
	 * Finishes every other tracked activity of the same class as the given one, using a snapshot
	 * of the keys. It returns true when any was found, even if finishing it threw.
	 */
	protected boolean removeDuplicateActivityInternal(@NonNull Activity activity)
	{
		if (!bfgAssert.isNotNull(activity, "Unable to remove duplicate Activity. Activity instance cannot be null.")) {
			return false;
		}

		boolean foundDupe = false;
		Set<Activity> activities = mActivityStates.keySet();
		for (Activity orphanedActivity : activities.toArray(new Activity[0]))
		{
			// Our activity will be one of the set.
			if (orphanedActivity.getClass().equals(activity.getClass()) && orphanedActivity != activity)
			{
				try {
					bfgAppUtils.finishActivity(orphanedActivity);
				}
				catch (Exception e)	{
					bfgLog.e(TAG, "Error while attempting to finish an orphaned activity", e);
				}
				foundDupe = true;
			}
		}
		return foundDupe;
	}
	/**
	 * Compares by reference with the parent returned by getSafeParentViewController.
	 */
	private boolean		isParentViewController(Activity activity)								     { return (activity == getSafeParentViewController()); }

	/**
	 * Produces the simple class name, an at sign and the hashCode in hex, or "NULL" for a null
	 * object; used only in log lines.
	 */
	@NonNull
	private String simpleObjectId(@Nullable Object object)
	{
		if (object != null) {
			return String.format(Locale.US, "%s@%s", object.getClass().getSimpleName(), Integer.toHexString(object.hashCode()));
		}
		return "NULL";
	}

    /**
     * The opt-out is keyed by the activity's hashCode and removed when the activity finishes;
     * calls made before the shared instance exists are ignored.
     */
    public static void disableAutoKeyboardClosing(@NonNull Activity activity)
    {
        if (!bfgAssert.isNotNull(activity, "Activity parameter cannot be null in disableAutoKeyboardClosing")) {
            return;
        }

        if (sSharedInstance != null) {
            sSharedInstance.mNoKeyboardClosingActivityTable.put(activity.hashCode(), true);
        }
    }

    /**
     * Hides the Android soft keyboard, unless auto closing was disabled for the activity.
     * @param activity The activity owning the controls captured by the KB.
     */
    private static void _hideSoftKeyboard(@NonNull Activity activity)
    {
        // Skipped entirely while no shared instance exists.
        if (sSharedInstance != null) {
            if (!sSharedInstance.mNoKeyboardClosingActivityTable.containsKey(activity.hashCode())) {
                bfgKeyboardUtils.hideSoftKeyboard(activity);
            }
        }
    }

    /**
     * Lets the host mark the next departure as going to a non-SDK activity, so the following
     * resign and resume skip the pause and resume notifications.
     */
    public static void setIsShowingNonBfgActivity(boolean isShowingNonBfgActivity)
    {
        sIsShowingNonBfgActivity = isShowingNonBfgActivity;
    }

    /**
     * Both overloads show the customer-support button only when both the activity and the bounds
     * are non-null; the second also passes the game location.
     */
    @Override
    public void showCcsButton(@NonNull Activity activity, @NonNull bfgRect buttonBounds)
    {
        if (bfgAssert.isNotNull(activity, "Activity parameter cannot be null in showCcsButton - 1")
                && bfgAssert.isNotNull(buttonBounds, "buttonBounds parameter cannot be null in showCcsButton - 1")) {
            bfgCcsManager.sharedInstance().showButton(activity, buttonBounds);
        }
    }

    @Override
    public void showCcsButton(@NonNull Activity activity, @NonNull bfgRect buttonBounds, @Nullable String gameLocation)
    {
        if (bfgAssert.isNotNull(activity, "Activity parameter cannot be null in showCcsButton - 2")
                && bfgAssert.isNotNull(buttonBounds, "buttonBounds parameter cannot be null in showCcsButton - 2")) {
            bfgCcsManager.sharedInstance().showButton(activity, buttonBounds, gameLocation);
        }
    }

    @Override
    public void hideCcsButton(@NonNull Activity activity)
    {
        if (!bfgAssert.isNotNull(activity, "Activity parameter cannot be null in hideCcsButton")) {
            return;
        }

        // Hide Button if showing
        bfgCcsManager.sharedInstance().hideButton(activity);
    }

    @Override
    public boolean isShowingCcsButton()
    {
        return bfgCcsManager.sharedInstance().isShowing();
    }

    /**
     * Delegates the bounds calculation to bfgCcsManager.createCcsButtonBounds.
     */
    @Override
    @NonNull
    public bfgRect createCcsButtonBounds(@NonNull Activity activity, float sizeIndicator, @NonNull bfgAnchorLocation hAnchor, @NonNull bfgAnchorLocation vAnchor)
    {
        return bfgCcsManager.createCcsButtonBounds(activity, sizeIndicator, hAnchor, vAnchor);
    }

    private void setRequiresGdprConsent(boolean requiresGdprConsent) {
        mRequiresGdprConsent = requiresGdprConsent;
    }

    private boolean isShowingNonBfgActivity()
    {
        return sIsShowingNonBfgActivity;
    }

    /**
     * Synchronized check-and-add: the first call with a key returns true and records it, and every
     * later call with that key returns false. For example, sendContinueMessage posts CONTINUE once
     * and APPLICATION_RESUMED after that.
     */
    @Override
    public synchronized boolean isColdStart(@NonNull String key)
    {
        if (mOneTimeEventsUsed.contains(key)) {
            return false;
        } else {
            mOneTimeEventsUsed.add(key);
            return true;
        }
    }

    /**
     * The map is keyed by class name, so two pending launches of the same class collapse into one
     * entry.
     */
    private void addPendingActivityLaunch(String activityClassName) {
		synchronized (sActivitiesWaitingToLaunch) {
			sActivitiesWaitingToLaunch.put(activityClassName, null);
		}
	}

	/**
	 * Removes by the created activity's class name, which clears the single entry for any pending
	 * launches of that class.
	 */
	private void removePendingActivityLaunch(Activity activity) {
		synchronized (sActivitiesWaitingToLaunch) {
			//noinspection SuspiciousMethodCalls
			sActivitiesWaitingToLaunch.remove(activity.getClass().getName());
		}
	}
}
