package com.telvator.bfglib.bfgGdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgOnCompleteListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Manages the showing and results of the GDPR policies UI.
 */
public class bfgGdprManager implements bfgOnCompleteListener<JSONArray> {

  private static final boolean DEBUG_MODE = false;

  // Manager phases
  private static final int COMPLETED = 0;
  private static final int FETCHING = 1;
  private static final int DISPLAYING = 2;

  // Private values for tracking errors and determining if error taxonomies should be called
  private static final int ERROR_CODE_UNKNOWN = 100;
  private static final int ERROR_CODE_SERVICE = 101;
  private static final int ERROR_CODE_NO_INTERNET = 102;
  private static final int ERROR_CODE_TIMEOUT = 103;
  private static final int ERROR_CODE_INVALID_JSON = 104;
  private static final int ERROR_CODE_INVALID_JSON_OBJECT = 105;
  private static final int ERROR_CODE_FAILED_REQUIREMENTS = 106;
  private static final int ERROR_CODE_NO_PHASE_2 = 200;

  private static final String BFG_GDPR_ERROR_EVENT_KEY = "policyError";

  public static final String MANUAL_THIRD_PARTY_TRACKING_POLICY_ID =
      "00000000-0000-0000-0000-000000000000";

  public static final int RETRIES_FOR_500_STATUS = 3;

  private static final int POLICY_FETCH_TIMEOUT_MS = 2000;
  private static final int PROGRESS_TIMEOUT_MS = 10000;
  // Volley's own retry logic is not used for network errors / timeouts
  private static final int POLICY_FETCH_RETRY_COUNT = 0;
  private static final int POLICY_FETCH_MULTIPLIER = 1;

  // Error type values for retrieving error type from a JSON array
  private static final int NETWORK_ERROR = 1;
  private static final int SERVICE_ERROR = 2;

  private static final String UNKNOWN_LOCALE_VALUE = "unknown";

  private static volatile Object sPolicyListenerLock = new Object();
  private static ConcurrentLinkedQueue<bfgPolicyListener> sPolicyListeners =
      new ConcurrentLinkedQueue<>();
  private static boolean sWillShowOrShowingPolicies = false;
  private static boolean sPoliciesCompleted = false;
  private static volatile ArrayList<ListenerPair> sUnregisteredPolicyListeners =
      new ArrayList<>();
  private static Gateway sGateway = new Gateway(bfgGdprManager.class.getSimpleName());

  private static bfgGdprManager sInstance = null;
  private static final String TAG = bfgGdprManager.class.getSimpleName();
  // Key for the override settings file path
  private static final String GDPR_OVERRIDE_SETTINGS_PATH_KEY = "gdpr_path";
  private bfgGdprConfig mDialogConfigs;
  private boolean mIsShowing;
  // Flag for tracking if there is a call in-flight for fetching policies
  private boolean mInFlight;

  private Context mContext;
  private Timer mShowProgressExpirationTimer;
  private boolean mShouldIgnoreNextSessionStart;
  private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mOutstandingPolicies;
  // This represents the state of the policies being shown
  private int mCurrentPhase;
  private bfgGdprRequest mOutstandingConfigFetchRequest;
  private boolean mSkipColdStartFetch = false;
  private static final String SAMPLE_POLICIES_RESOURCE_NAME = "sample_policies";
  private static final String SAMPLE_POLICIES_RESOURCE_TYPE = "raw";
  private static final String ONETIME_SHOW_GDPR = "onetimeShowGdpr";


  private bfgGdprManager() {
    sWillShowOrShowingPolicies = false;
    sPoliciesCompleted = false;
    mShouldIgnoreNextSessionStart = true;
  }


  @NonNull
  public static bfgGdprManager getInstance() {
    // Wait for initialization to finish
    sGateway.waitUntilOpen();
    if (sInstance == null) throw new NullPointerException("Attempt to use singleton that has not been initialized");
    return sInstance;
  }

  /**
   * Determines if consent is required for the current user
   * @return
   */
  public boolean isConsentRequired() {
    // This is true only while the module is enabled.
    return bfgGdprPolicyHelper.moduleIsEnabled() && bfgGdprPolicyHelper.isConsentRequired();
  }

  /**
   * Creates the singleton, registers it for notifications and opens the gateway for listeners
   */
  public static void initialize(@NonNull final Context context) {
    bfgLog.debug(TAG, "STARTUP: initialize called");

    if (sInstance != null) {
      bfgLog.w(TAG, "STARTUP: Duplicate initialize skipped - non-null instance");
      return;
    }

    // The instance is set first, so a second initialize call returns early even while this one is
    // still running.
    bfgGdprManager manager = sInstance = new bfgGdprManager();
    bfgGdprPolicyHelper.loadSettings();
    loadOverrides();

    manager.oneTimePolicyCheckForUpgrade();
    manager.mContext = context;
    manager.setCurrentPhase(COMPLETED); // Default it to be in the completed state

    // These notifications should only be registered here
    NSNotificationCenter.defaultCenter().addObserver(manager, "on_policy_shown",
        "gdpr_policy_shown", null);
    NSNotificationCenter.defaultCenter().addObserver(manager, "on_policy_accepted",
        "gdpr_policy_accepted", null);
    NSNotificationCenter.defaultCenter().addObserver(manager, "on_policy_declined",
        "gdpr_policy_declined", null);
    NSNotificationCenter.defaultCenter().addObserver(manager, "on_policies_completed",
        "gdpr_policies_completed", null);
    NSNotificationCenter.defaultCenter().addObserver(manager, "on_warm_or_cold_start",
        "bfg_session_start", null);

    // Determine if known policies are being shown - will be set to in-progress values when they are downloaded
    // These values are used to allow delayed registering listeners to respond
    sWillShowOrShowingPolicies = bfgGdprPolicyHelper.isConsentRequired();
    sPoliciesCompleted = bfgGdprPolicyHelper.moduleIsDisabled();

    // If policies need to be shown, immediately start fetching them as early in startup as possible
    if (sWillShowOrShowingPolicies && !sPoliciesCompleted) {
      // This flag is to indicate that the request has been started from initialize, not through the normal notification channels
      manager.mSkipColdStartFetch = true;
      manager.checkIfConsentRequired(context);
    }

    bfgLog.debug(TAG, "initialize completed");
    sGateway.open();
  }



  /**
   * Record the policies that have been shown to the user
   * @param aNotification
   */
  public void on_policy_shown(@NonNull NSNotification aNotification) {
    // The notification object is the policy id. A policy is marked again only when it differs from
    // the last one shown.
    String policyId = (String) aNotification.getObject();

    String lastShownPolicy = bfgGdprPolicyHelper.getLastShownPolicyId();
    if (lastShownPolicy == null || !lastShownPolicy.equals(policyId)) {
      bfgGdprPolicyHelper.markPolicyAsShown(policyId);
    }
  }

  /**
   * Marks a policy as accepted by the user
   * @param aNotification
   */
  @SuppressWarnings("unchecked")
  public void on_policy_accepted(@NonNull NSNotification aNotification) {
    try {
      // Extract the values needed for marking the policies as accepted by the user
      Bundle info = (Bundle) aNotification.getObject();
      String policyID = info.getString("policy_id");

      // Should never be null, but just to be safe
      if (policyID == null) {
        bfgLog.e(TAG, "Unexpected null policy ID - aborting policy accept");
        logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in accepted notification");
        return;
      }

      // Here the controls list may be null and is passed on as it is. The decline handler requires
      // it to be present.
      ArrayList<String> tappedControlIDs = (ArrayList<String>)
          info.getSerializable("controls");

      bfgLog.debug(TAG, "on_policy_accepted called for policy " + policyID);
      bfgGdprPolicyHelper.markPolicyAsAccepted(policyID, tappedControlIDs);
    }
    catch (ClassCastException cce) {
      bfgLog.e(TAG, "Unexpected value type - aborting policy accept");
      logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for accepted notification");
    }
  }

  /**
   * Marks a policy as declined by the user
   * @param aNotification
   */
  @SuppressWarnings("unchecked")
  public void on_policy_declined(@NonNull NSNotification aNotification) {
    try {
      // Extract the values needed for marking the policies as declined by the user
      Bundle info = (Bundle) aNotification.getObject();
      String policyID = info.getString("policy_id");
      ArrayList<String> tappedControlIDs = (ArrayList<String>)
          info.getSerializable("controls");

      // Should never be null, but just to be safe
      if (policyID == null || tappedControlIDs == null) {
        bfgLog.e(TAG, "Unexpected null - aborting policy decline");
        logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in declined notification");
        return;
      }

      bfgLog.debug(TAG, "on_policy_declined called for policy " + policyID);
      bfgGdprPolicyHelper.markPolicyAsDeclined(policyID, tappedControlIDs);
    }
    catch (ClassCastException cce) {
      bfgLog.e(TAG, "Unexpected value type - aborting policy decline");
      logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for declined notification");
    }
  }

  /**
   * Sets flag to know to notify delayed listeners and also notifies current listeners
   * @param aNotification
   */
  public void on_policies_completed(@NonNull NSNotification aNotification) {
    onPoliciesCompleted(false);
  }

  // Handles the session start notification; checks for consent again once the manager is in the
  // completed state and activities are resumed.
  public void on_warm_or_cold_start(@NonNull NSNotification aNotification) {
    // Skip the first notification if initialize already made the request
    if (mSkipColdStartFetch) {
      bfgLog.debug(TAG, "Not fetching on cold-start notification - first fetch initiated during initialization");
      mSkipColdStartFetch = false;
    } else if (isComplete() && bfgManager.activitiesStateResumed()) {
      checkIfConsentRequired(mContext);
    }
  }

  private void checkIfConsentRequired(@NonNull Context context) {
    // If the module is disabled, this won't do anything
    if (bfgGdprPolicyHelper.moduleIsDisabled()) {
      bfgLog.debug(TAG, "Policies have been disabled in settings");

      // This takes care of resetting the state and raising the relevant callbacks
      notifyAndComplete(false);
    }
    // No internet connection - treat as an error
    else if (bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
      handleError(mContext.getString(R.string.network_error_title),
          mContext.getString(R.string.network_error_message));
    }
    // If a fetch is already in-flight, don't start another one
    else if (mInFlight) {
      bfgLog.debug(TAG, "Ignoring consent check request - already in-flight");
      // A repeat request while a fetch is pending only makes sure the progress host is visible
      // when consent is required.
      if (bfgGdprPolicyHelper.isConsentRequired() && !mIsShowing) {
        showProgress();
      }
    } else {
      mInFlight = true;
      mContext = context;

      if (bfgGdprPolicyHelper.isConsentRequired()) {
        bfgLog.debug(TAG, "Will show policies - consent required");

        // Clear the list of values to be notified on register so that there will be no duplicate
        // events being fired from unregistered listeners
        synchronized (sUnregisteredPolicyListeners) {
          sUnregisteredPolicyListeners.clear();
        }

        // Notify listeners now, so they don't have to wait for the server interaction.
        onWillShowPolicies();
      } else {
        bfgLog.debug(TAG, "Won't show policies - consent not required");
        notifyAndComplete(false);
      }

      // A fetch also runs when consent is not required, so new policies found now are marked for
      // the next session.
      if (bfgGdprPolicyHelper.moduleIsEnabled()) {
        fetchGdprConfig(context, this);
      } else {
        mInFlight = false;
        setCurrentPhase(COMPLETED);
      }
    }
  }

  public boolean isShowing() {
    return sWillShowOrShowingPolicies;
  }

  /**
   * Marks the given control of the manual third party tracking policy as accepted or declined.
   *
   * @param controlId                 ID for control in question
   * @param newValue                  true to accept, false to decline
   */
  public void setPolicyAccepted(@NonNull String controlId, boolean newValue) {
    if (bfgAssert.nullParameter(controlId)) {
      return;
    }

    // The single control is recorded under the fixed manual third party tracking policy id.
    ArrayList<String> tappedIds = new ArrayList<>(1);
    tappedIds.add(controlId);

    if (newValue) {
      bfgGdprPolicyHelper.markPolicyAsAccepted(MANUAL_THIRD_PARTY_TRACKING_POLICY_ID, tappedIds);
    }
    else {
      bfgGdprPolicyHelper.markPolicyAsDeclined(MANUAL_THIRD_PARTY_TRACKING_POLICY_ID, tappedIds);
    }
  }

  /**
   * Add an external listener.
   *
   * @param listener
   */
  public static void addPolicyListener(@NonNull bfgPolicyListener listener) {
    // A null listener is logged and ignored, not thrown.
    if (listener == null) {
      bfgLog.e(TAG, "Unable to add policy listener. Listener instance cannot be null");
    } else {
      synchronized (sPolicyListenerLock) {
        // Don't allow a listener to be added twice
        if (!sPolicyListeners.contains(listener)) {
          sPolicyListeners.add(listener);

          // Check the unregistered list for each class added. If it is present, fire the appropriate notification
          // if the flag in the ListenerPair is set to true
          if (sGateway.isOpen()) {
            int pairIndex;
            // Synchronized on the list to make sure that no changes are being made on any other threads
            synchronized (sUnregisteredPolicyListeners) {
              // The lookup is by listener.toString(), and ListenerPair equality ignores
              // notifyOnRegister, so the false passed here has no effect on the match.
              pairIndex = sUnregisteredPolicyListeners.indexOf(new ListenerPair(listener.toString(), false));

              // If class was found in the list and the flag to notify on register is set to true, fire the proper notification
              // Then remove the value from the unregistered list
              if (pairIndex != -1) {
                if (sUnregisteredPolicyListeners.get(pairIndex).notifyOnRegister) {
                  // Events are replayed only when activities are resumed or the fetch started by
                  // initialize is still pending.
                  if (sInstance != null && (bfgManager.activitiesStateResumed() || sInstance.mSkipColdStartFetch)) {
                    sInstance.raisePolicyEvent(listener, sWillShowOrShowingPolicies, sPoliciesCompleted);
                  } else {
                    bfgLog.e(TAG, "Unable to notify new listener - GDPR manager not initialized");
                  }
                }

                sUnregisteredPolicyListeners.remove(pairIndex);
              }
            }

            // If the listener was not in the unregistered list, notify it of the current state
            // unless the manager is not initialized or the states are equal (false, false)/(true, true)
            if (pairIndex == -1 && sInstance != null && (sWillShowOrShowingPolicies != sPoliciesCompleted)
                && (bfgManager.activitiesStateResumed() || sInstance.mSkipColdStartFetch)) {
              sInstance.raisePolicyEvent(listener, sWillShowOrShowingPolicies, sPoliciesCompleted);
            }
          }
        }
      }
    }
  }

  /**
   * Removes the listener from the list of currently notified listeners
   *
   * @param listener
   */
  public static void removePolicyListener(@NonNull bfgPolicyListener listener) {
    // The removed listener's id is remembered, so events it misses can be replayed if it is added
    // again. An id is stored once.
    if (listener != null) {
      synchronized (sPolicyListenerLock) {
        sPolicyListeners.remove(listener);
      }

      synchronized (sUnregisteredPolicyListeners) {
        ListenerPair pair = new ListenerPair(listener.toString(), false);
        if (!sUnregisteredPolicyListeners.contains(pair)) {
          sUnregisteredPolicyListeners.add(pair);
        }
      }
    } else {
      bfgLog.w(TAG, "Attempt to remove null policy listener");
    }
  }

  // Shuts down the dialog activity
  private void closeDialog() {
    // In the COMPLETED phase this does nothing, even if the host activity is still up.
    if (isDisplaying() || isFetching()) {
      bfgLog.debug(TAG, "closing dialog");
      if (mShowProgressExpirationTimer != null) {
        mShowProgressExpirationTimer.cancel();
      }

      // The finish request is stored in settings as well as posted. startDialogHost sets it back
      // to false for the next host.
      bfgSettings.set("gdpr_finish_dialog", true);
      NSNotificationCenter.defaultCenter().postNotification(
          NSNotification.notificationWithName("gdpr_finish_dialog", null), 0);

      mIsShowing = false;
    } else {
      bfgLog.debug(TAG, "not closing dialog - not showing");
    }
  }

  private void onWillShowPolicies() {
    bfgLog.debug(TAG, "onWillShowPolicies called - " + sWillShowOrShowingPolicies);

    // If the host is already up, neither the progress host nor the listener broadcast starts
    // again. The flags below are still updated.
    if (!mIsShowing) {
      bfgGdprPolicyHelper.setConsentRequired(true);
      showProgress();

      // Notify the listeners that policies will be shown
      bfgUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          synchronized (sPolicyListenerLock) {
            for (bfgPolicyListener listener : sPolicyListeners) {
              raisePolicyEvent(listener, true, false);
            }
          }
        }
      });
    }

    sWillShowOrShowingPolicies = true;

    // Set the notification on registration to true
    synchronized (sUnregisteredPolicyListeners) {
      for (ListenerPair pair : sUnregisteredPolicyListeners) {
        pair.notifyOnRegister = true;
      }
    }
  }

  private void onPoliciesCompleted(final boolean notifyListeners) {
    bfgLog.debug(TAG, "onPoliciesCompleted called" + (notifyListeners ? " - caused by error" : ""));

    // closeDialog only acts while the phase is FETCHING or DISPLAYING, so it must run before the
    // phase is set to COMPLETED.
    sPoliciesCompleted = true;
    closeDialog();
    boolean wereShowingPolicies = sWillShowOrShowingPolicies;
    sWillShowOrShowingPolicies = false;
    setCurrentPhase(COMPLETED);
    bfgGdprPolicyHelper.setConsentRequired(false);

    bfgUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        synchronized (sPolicyListenerLock) {
          for (bfgPolicyListener listener : sPolicyListeners) {
            raisePolicyEvent(listener, false, true);
          }
        }
      }
    });

    if (wereShowingPolicies) {
      // Allow unregistered listeners to still be notified
      synchronized (sUnregisteredPolicyListeners) {
        for (ListenerPair pair : sUnregisteredPolicyListeners) {
          pair.notifyOnRegister = true;
        }
      }
    }
  }

  /**
   * This only repeats the completed broadcast. No state or phase changes.
   */
  void raiseOnPoliciesCompleted() {
    bfgUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        synchronized (sPolicyListenerLock) {
          for (bfgPolicyListener listener : sPolicyListeners) {
            raisePolicyEvent(listener, false, true);
          }
        }
      }
    });
  }

  /**
   * A listener's exception is caught, so one failing listener does not stop the loop over the
   * others. willShowPolicies is always raised before onPoliciesCompleted.
   */
  private void raisePolicyEvent(bfgPolicyListener aListener, boolean notifyWillShow, boolean notifyCompleted) {
    try {
      if (aListener != null) {
        if (notifyWillShow) aListener.willShowPolicies();
        if (notifyCompleted) aListener.onPoliciesCompleted();
      }
    } catch (Exception ex) {
      bfgLog.e(TAG, "Error raising willShowPolicies or onPoliciesCompletedevent", ex);
    }
  }

  private void onPoliciesDownloaded() {
    // If policies are being shown this session, show the outstanding ones now
    if (sWillShowOrShowingPolicies) {
      showGdprDialogs(mOutstandingPolicies);
    } else {
      // Mark the policy task as completed; the new policies will be shown next play session
      setCurrentPhase(COMPLETED);
      bfgLog.debug(TAG, "New policies found - will show next play session");
    }

    // Mark consent as required so the outstanding policies are shown in the future
    bfgGdprPolicyHelper.setConsentRequired(true);
  }

  // bfgOnCompleteListener Callbacks

  @Override
  public void onSuccess(JSONArray retval) {
    mInFlight = false;
    if (retval != null) {
      mDialogConfigs = new bfgGdprConfig();
      int validity = mDialogConfigs.setValuesFromJson(retval);
      // A validity of 1 means the config is usable. A validity of 3 is reported as failed
      // requirements, with the duplicate policy id named when there is one. Any other value is
      // reported as an invalid JSON object.
      if (validity == bfgGdprConfig.VALID) {
        // Keep the policies the user has not yet completed
        mOutstandingPolicies = bfgGdprPolicyHelper.getUncompletedPolicyList(mDialogConfigs.getPolicyConfigs());
        if (!havePoliciesEverBeenFetched()) {
          // This runs only on the first successful fetch ever. If the server returns an empty
          // array or no optional policies, the user is opted in at once, because no dialog will
          // ask them.
          if (retval.length() == 0 || !bfgGdprPolicyHelper.hasOptionalPolicies(mDialogConfigs.getPolicyConfigs())) {
            autoOptInToPolicies();
          }

          setPoliciesHaveBeenFetchedSuccessfully();
        }

        // If there are policies that need to be displayed to the user, show them
        if (!mOutstandingPolicies.isEmpty()) {
          onPoliciesDownloaded();
        } else {
          // If there are no policies to be displayed, then there is no reason to follow the show/not show logic
          sPoliciesCompleted = true;
          // closeDialog must come before setCurrentPhase(COMPLETED), or it would find nothing to
          // close.
          closeDialog();
          setCurrentPhase(COMPLETED);

          // Listeners are told only when this session had announced that policies would show.
          if (sWillShowOrShowingPolicies) {
            // Completed without anything the player needed to respond to
            sWillShowOrShowingPolicies = false;
            sPoliciesCompleted = true;
            notifyAndComplete(false);
          }
        }
      } else {
        // Report any errors in the parsing of the config
        JSONArray errorTypeAndCode = new JSONArray();
        errorTypeAndCode.put(SERVICE_ERROR);
        String message;
        if (validity != bfgGdprConfig.FAILED_REQUIREMENTS) {
          message = "Server error - JSON array payload contained unexpected elements";
          errorTypeAndCode.put(ERROR_CODE_INVALID_JSON_OBJECT);
        } else {
          errorTypeAndCode.put(ERROR_CODE_FAILED_REQUIREMENTS);
          String collidingPolicy = mDialogConfigs.getDuplicatePolicyId(true);
          if (!TextUtils.isEmpty(collidingPolicy)) {
            message = String.format("Server error - Multiple copies of " + collidingPolicy + " in payload");
          } else {
            message = "Server error - Policies failed requirements";
          }
        }

        onFailed(message, errorTypeAndCode);
      }
    } else {
      // Report that the server response was truly empty
      JSONArray errorTypeAndCode = new JSONArray();
      errorTypeAndCode.put(SERVICE_ERROR);
      errorTypeAndCode.put(ERROR_CODE_INVALID_JSON_OBJECT);
      String message = "Server error - Empty server response";

      onFailed(message, errorTypeAndCode);
    }
  }

  // Creates proper error codes depending on the error, reports, and notifies user of the error
  @Override
  public void onFailed(@Nullable String error, @NonNull JSONArray errorTypeAndCode) {
    mInFlight = false;
    // A failed fetch also sets the "fetched" flag. After that, the first-fetch opt-in in onSuccess
    // never runs, so the failure paths below do their own opt-in.
    if (!havePoliciesEverBeenFetched()) {
      setPoliciesHaveBeenFetchedSuccessfully();
    }

    // Pull the error type and error code out of the array
    try {
      // The array must be [type, code]. A missing or non-int entry throws JSONException, which is
      // handled below as an unknown error.
      int errorType = errorTypeAndCode.getInt(0);
      int errorCode = errorTypeAndCode.getInt(1);

      // Report the error (no internet and timeout errors are not reported)
      logError(errorCode, error);

      // Request timeouts only show the error if consent is required
      if (errorType == NETWORK_ERROR && errorCode == ERROR_CODE_TIMEOUT) {
        bfgLog.e(TAG, "Unable to fetch policies - network error / request timeout");

        if (bfgGdprPolicyHelper.isConsentRequired()) {
          handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
        } else {
          setCurrentPhase(COMPLETED);
        }
      } else {
        if (errorType == SERVICE_ERROR) {
          // Service error
          bfgLog.e(TAG, "Unable to fetch policies - service error");
        } else {
          // All other failures related to the network connection
          bfgLog.e(TAG, "Unable to fetch policies - network error");
        }

        // Every failure other than a timeout ends in opt-in, subject to the declined-controls rule
        // in autoOptInToPolicies.
        autoOptInToPolicies();

        if (isConsentRequired()) {
          notifyAndComplete(true);
        } else {
          bfgLog.debug(TAG, "Not notifying listeners of failed fetch - consent not required");
          setCurrentPhase(COMPLETED);
        }
      }
    }
    catch (JSONException e) {
      // Treat the player as exiting the dialog early
      bfgLog.e(TAG, "Unable to parse status code - service error");
      logError(ERROR_CODE_UNKNOWN, "Unable to parse network error response");

      autoOptInToPolicies();

      notifyAndComplete(true);
    }
  }

  /*
   * Opts the user in to the default third party advertising policies.
   */
  private void autoOptInToPolicies() {
    // Only opt in if the user has not declined any policy controls
    if (bfgGdprPolicyHelper.getDeclinedPolicyControls().isEmpty()) {
      bfgGdprPolicyHelper.markPolicyControls(bfgGdprPolicyHelper.defaultThirdPartyAdvertisingPolicies(), true);
    }
  }


  private void notifyAndComplete(final boolean errorOnly) {
    // Always notify here of the completed state, error or not
    onPoliciesCompleted(errorOnly);
    setCurrentPhase(COMPLETED);
  }

  /**
   * The phase is set to FETCHING before the sample branch too, so closeDialog and
   * onDialogHostDestroyed treat sample loads as in progress.
   */
  private void fetchGdprConfig(@NonNull final Context context, @NonNull final bfgOnCompleteListener<JSONArray> onCompleteListener) {
    setCurrentPhase(FETCHING);

    // If in a debugging state, pull the data from the sample_policies json file in the raw folder
    if (bfgGdprPolicyHelper.useSamplePolicies()) {
      loadSamplePolicies(context, onCompleteListener);
      return;
    }

    // A locale with language "en" and no country is sent as language "en" and country "unknown". A
    // missing locale sends "unknown" for both.
    Locale systemLocale = Locale.getDefault();
    if (systemLocale == null) {
      systemLocale = context.getResources().getConfiguration().locale;
    }

    String country = UNKNOWN_LOCALE_VALUE;
    String language = UNKNOWN_LOCALE_VALUE;
    if (systemLocale != null) {
      country = systemLocale.getCountry();
      country = TextUtils.isEmpty(country) ? UNKNOWN_LOCALE_VALUE : country;

      language = systemLocale.getLanguage();
      language = TextUtils.isEmpty(language) ? UNKNOWN_LOCALE_VALUE : language;
    }


    String serverSettingKey = "gdpr_serverdomain";
    String requestFormat =
        "VAR_SERVER/consent-service/mobile/v2/"
        + "appstore/VAR_APP_STORE/"
        + "bundleids/VAR_BUNDLE_ID/"
        + "languages/VAR_LANGUAGE/"
        + "countries/VAR_REGION/"
        + "policies";

    String urlPath = requestFormat.replace("VAR_REGION", country).replace("VAR_LANGUAGE", language)
        .replace("VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));

    String url = bfgUtils.standardizeGetURL(serverSettingKey, "https://consent.example", urlPath);

    Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
      @Override
      public void onResponse(final JSONArray response) {
        // Clear the pending request first, so the error listener cannot resend a request that has
        // already finished.
        mOutstandingConfigFetchRequest = null;
        bfgUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            onCompleteListener.onSuccess(response);
          }
        });
      }
    };
    GdprConfigFetchErrorListener errorListener = new GdprConfigFetchErrorListener(onCompleteListener);
    int currentRetries = RETRIES_FOR_500_STATUS;
    // Build the config request
    bfgGdprRequest configFetchRequest = new bfgGdprRequest(url, responseListener, errorListener);
    // The tag holds the number of status-500 resends still allowed. It must be an int, because the
    // error listener casts it back.
    configFetchRequest.setTag(currentRetries);
    // Each send is a single 2000 ms attempt, because Volley's own retries are 0 with multiplier 1.
    // Resends for status 500 are done by GdprConfigFetchErrorListener, not by this policy.
    configFetchRequest.setRetryPolicy(new DefaultRetryPolicy(
        POLICY_FETCH_TIMEOUT_MS, POLICY_FETCH_RETRY_COUNT, POLICY_FETCH_MULTIPLIER));

    mOutstandingConfigFetchRequest = configFetchRequest;
    sendRequest(configFetchRequest);
  }

  private class GdprConfigFetchErrorListener implements Response.ErrorListener {
    final bfgOnCompleteListener<JSONArray> mOnCompleteListener;

    GdprConfigFetchErrorListener(@NonNull final bfgOnCompleteListener<JSONArray> onCompleteListener) {
      mOnCompleteListener = onCompleteListener;
    }

    @Override
    public void onErrorResponse(@Nullable final VolleyError error) {
      // Up to RETRIES_FOR_500_STATUS (3) extra sends are made for status 500, so one fetch can
      // reach the server at most 4 times. The count left is kept in the request tag and
      // decremented on each resend, and the same request object is queued again. If the tag is
      // missing or not an int, the exception is ignored and the error is reported as below.
      bfgGdprRequest req = bfgGdprManager.sInstance.mOutstandingConfigFetchRequest;

      // Retry on 500 status while retries remain (stored in the request tag)
      if (req != null &&
          error != null && error.networkResponse != null && error.networkResponse.statusCode == 500) {
        try {
          int currentRetries = (int) req.getTag();
          bfgLog.debug(TAG, "Status code " + error.networkResponse.statusCode + " onErrorResponse retries " + currentRetries);
          if (currentRetries > 0) {
            --currentRetries;
            req.setTag(currentRetries);
            sendRequest(req);
            return;
          }
        } catch (Exception ex) {
        }
      }

      // The request is finished, so nothing is left for a later status 500 to resend. The
      // callbacks run on the UI thread.
      bfgGdprManager.sInstance.mOutstandingConfigFetchRequest = null;
      bfgUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          JSONArray errorTypeAndCode = new JSONArray();

          // Checks to see if error values are null and sets the message to be reported accordingly
          if (error != null) {
            String message = error.getMessage();

            // No network response - the request failed without a server status
            if (error.networkResponse == null) {
              errorTypeAndCode.put(NETWORK_ERROR);

              // Timeout errors
              if (error instanceof TimeoutError) {
                errorTypeAndCode.put(ERROR_CODE_TIMEOUT);
                message = TextUtils.isEmpty(message) ? "Network error - Timeout" : message;
              }

              // Other errors without a network response are reported as unknown
              else {
                errorTypeAndCode.put(ERROR_CODE_UNKNOWN);
                message = TextUtils.isEmpty(message) ? "Network error - Unknown" : message;
              }
            }
            // Service error otherwise
            else {
              errorTypeAndCode.put(SERVICE_ERROR);
              
              message = "Server error " + error.networkResponse.statusCode;

              // A 200 status that still reaches the error listener means the body could not be
              // read as a JSON array.
              if (error.networkResponse.statusCode == 200) {
                errorTypeAndCode.put(ERROR_CODE_INVALID_JSON);
                message += " - response is not a valid JSON array";
              }
              // Any other status code is reported as a service error
              else {
                errorTypeAndCode.put(ERROR_CODE_SERVICE);
              }
            }

            mOnCompleteListener.onFailed(message, errorTypeAndCode);
          } else {
            // A null error gets the network type with the service code, so onFailed treats it as a
            // failure that leads to opt-in, not as a timeout.
            errorTypeAndCode.put(NETWORK_ERROR);
            errorTypeAndCode.put(ERROR_CODE_SERVICE);
            String message = "Unknown error - null error result";
            mOnCompleteListener.onFailed(message, errorTypeAndCode);
          }

        }
      });
    }
  }

  private void sendRequest(@NonNull final bfgGdprRequest requestToMake) {
    bfgVolley volleyInstance = bfgVolley.getInstance(bfgManager.getBaseContext());
    if (bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
      bfgLog.debug(TAG, "Making real network policy request");

      volleyInstance.addToRequestQueue(requestToMake);
    } else {
      // No request was queued, so the pending flag is cleared here.
      mInFlight = false;
      if (sWillShowOrShowingPolicies) {
        handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
        bfgLog.e(TAG, "Unable to fetch policies - no internet");

        // Register for network changes
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
      } else {
        bfgLog.debug(TAG, "Offline but not showing error - player does not need to accept a policy this time");
        setCurrentPhase(COMPLETED);
      }
    }
  }

  public void notification_network_changed(NSNotification notification) {
    if (bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
      // The observer is removed before the new check, so it fires once for each offline period.
      NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);

      checkIfConsentRequired(mContext);
    }
  }

  private void loadSamplePolicies(@NonNull final Context context,
                                  @NonNull final bfgOnCompleteListener<JSONArray> onCompleteListener) {
    // Unlike the network path, the sample callbacks are called on this background thread, not
    // posted to the UI thread.
    bfgUtils.runTaskOnBackgroundThread(new Runnable() {
      @Override
      public void run() {
        InputStream inputStream = null;
        try {
          Resources res = context.getResources();
          int resid = res.getIdentifier(SAMPLE_POLICIES_RESOURCE_NAME, SAMPLE_POLICIES_RESOURCE_TYPE, context.getPackageName());
          inputStream = res.openRawResource(resid);

          // available() is taken as the full size of the raw resource, which is read in a single
          // call.
          byte[] buffer = new byte[inputStream.available()];
          inputStream.read(buffer);
          String jsonString = new String(buffer);
          final JSONArray jsonArray = new JSONArray(jsonString);

          onCompleteListener.onSuccess(jsonArray);
        } catch (Exception e) {
          JSONArray errorTypeAndCode = new JSONArray();
          errorTypeAndCode.put(SERVICE_ERROR);
          errorTypeAndCode.put(ERROR_CODE_UNKNOWN);
          String message = "Unable to parse sample policies";
          onCompleteListener.onFailed(message, errorTypeAndCode);
        } finally {
          try {
            inputStream.close();
          } catch (Exception ex) {}
        }
      }
    });
  }

  /**
   * mIsShowing is set before the activity starts, so later calls push configs to this host instead
   * of starting another. The fade transition applies only when the context is an Activity.
   */
  private void startDialogHost() {
    mIsShowing = true;
    bfgSettings.set("gdpr_finish_dialog", false);
    Intent intent = new Intent(mContext, bfgGdprDialogHost.class);
    mContext.startActivity(intent);
    if (mContext instanceof Activity) {
      ((Activity)mContext).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }

  private void showGdprDialogs(@NonNull final Vector<bfgGdprConfig.bfgGdprPolicyConfig> configs) {
    // Stop the progress timeout now that policies have arrived, so it cannot close them.
    if (mShowProgressExpirationTimer != null) {
      mShowProgressExpirationTimer.cancel();
    }
    // The configs are stored so a newly started host can read them. An already running host gets
    // them through the notification below.
    bfgSettings.set("gdpr_show_policies", configs);

    // If the host is already showing, don't start it up again; just push the configs into it
    if (mIsShowing) {
      Bundle info = new Bundle();
      info.putSerializable("gdpr_dialog_configs", configs);
      NSNotificationCenter.defaultCenter().postNotification(
          NSNotification.notificationWithName("gdpr_show_policies", info), 0);
    } else {
      setCurrentPhase(DISPLAYING);
      startDialogHost();
    }
  }

  // The title and message are only logged
  private void handleError(@Nullable String title, @NonNull String message) {
    bfgLog.debug(TAG, String.format(Locale.US, "handleError called - [title: %s], [message: %s]", title, message));
    // The dialog is closed before the phase is reset, for the same reason as in
    // onPoliciesCompleted.
    closeDialog();
    setCurrentPhase(COMPLETED);

    // Only provide the auto opt-in if consent is required
    if (bfgGdprPolicyHelper.isConsentRequired()) {
      autoOptInToPolicies();
    }

    onPoliciesCompleted(true);
  }

  private void showProgress() {
    if (mIsShowing) {
      bfgLog.debug(TAG, "Not showing progress - already displayed");
    } else {
      setCurrentPhase(DISPLAYING);

      // Make sure that the timer isn't active
      if (mShowProgressExpirationTimer != null) {
        mShowProgressExpirationTimer.cancel();
      }

      startDialogHost();

      // Start the timer for the progress being shown
      mShowProgressExpirationTimer = new Timer();
      // If policies are not handed to the host within 10000 ms, the check ends with the network
      // error path. This runs on the Timer's thread, not the UI thread. showGdprDialogs,
      // closeDialog and onDialogHostDestroyed cancel the timer.
      mShowProgressExpirationTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Handle the error here. This may auto-opt-in the user and raises the 'completed' notification.
          handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
        }
      }, PROGRESS_TIMEOUT_MS);
    }
  }

  /**
   * Sample-policy errors and the no-internet and timeout codes are never reported. The message is
   * cut to 255 characters, so a 300-character message sends its first 255.
   */
  static void logError( int errorCode, @Nullable String message) {
    // Errors from sample policies are not reported
    if (bfgGdprPolicyHelper.useSamplePolicies()) {
      bfgLog.debug(TAG, "Ignoring sample GDPR policy error code " + errorCode);
      return;
    }

    // Don't report no internet and time out errors
    if (errorCode == ERROR_CODE_NO_INTERNET
        || errorCode == ERROR_CODE_TIMEOUT) {
      bfgLog.debug(TAG, "Ignoring non-reported GDPR error code " + errorCode);
    } else {
      Hashtable<String, Object> hashtable = new Hashtable<>();
      // Send at most the first 255 characters of the message
      if (!TextUtils.isEmpty(message)) {
        int length = message.length() < 255 ? message.length() : 255;
        String snippedMessage = message.substring(0, length);
        hashtable.put("actualError", snippedMessage);
      } else {
        hashtable.put("actualError", "");
      }
      hashtable.put("code", errorCode);

      String errorCodeMessage;
      switch (errorCode) {
        case ERROR_CODE_UNKNOWN:
          errorCodeMessage = "BFGConsentManagerErrorUnknown";
          break;
        case ERROR_CODE_SERVICE:
          errorCodeMessage = "BFGConsentManagerErrorService";
          break;
        case ERROR_CODE_NO_INTERNET:
          errorCodeMessage = "BFGConsentManagerErrorNoInternet";
          break;
        case ERROR_CODE_TIMEOUT:
          errorCodeMessage = "BFGConsentManagerErrorTimeout";
          break;
        case ERROR_CODE_INVALID_JSON:
          errorCodeMessage = "BFGConsentManagerErrorInvalidJSON";
          break;
        case ERROR_CODE_INVALID_JSON_OBJECT:
          errorCodeMessage = "BFGConsentManagerErrorInvalidJSONObject";
          break;
        case ERROR_CODE_FAILED_REQUIREMENTS:
          errorCodeMessage = "BFGConsentManagerErrorFailedPolicyRequirements";
          break;
        default:
          errorCodeMessage = "BFGConsentManagerErrorUnknown";
          break;
      }

      hashtable.put("message", errorCodeMessage);
      hashtable.put("phase", "1");

      bfgReporting.sharedInstance().logGenericError(BFG_GDPR_ERROR_EVENT_KEY, hashtable);
    }
  }

  private void oneTimePolicyCheckForUpgrade( ) {
    // Opt in upgrading users whose policies have never been fetched
    if (!havePoliciesEverBeenFetched() && !bfgAppUtils.isFirstLaunchSession()) {
      autoOptInToPolicies();
    }
  }

  /**
   * This flag is kept in settings, so it persists across sessions.
   */
  private boolean havePoliciesEverBeenFetched( ) {
    return bfgSettings.getBoolean("policiesHaveBeenFetchedSuccessfully", false);
  }

  private void setPoliciesHaveBeenFetchedSuccessfully( ) {
    bfgSettings.set("policiesHaveBeenFetchedSuccessfully", true);
  }

  /**
   * getInstance blocks until initialize has opened the gateway. If the host goes away without
   * error while fetching or displaying, consent stays required so the policies come back later.
   * mIsShowing is reset in every case.
   */
  static void onDialogHostDestroyed(boolean isError) {
    bfgGdprManager manager = getInstance();

    boolean isShowingOrLoading = (manager.isFetching() || manager.isDisplaying());
    if (isShowingOrLoading && !isError) {
      // The progress timeout would otherwise end the check later and undo this.
      if (manager.mShowProgressExpirationTimer != null) {
        manager.mShowProgressExpirationTimer.cancel();
      }
      bfgGdprPolicyHelper.setConsentRequired(true);
      manager.setCurrentPhase(COMPLETED);
      sWillShowOrShowingPolicies = false;
    }
    manager.mIsShowing = false;
  }

  private void setCurrentPhase(int phase) {
    this.mCurrentPhase = phase;
  }

  private boolean isFetching() {
    return this.mCurrentPhase == FETCHING;
  }

  private boolean isDisplaying() {
    return this.mCurrentPhase == DISPLAYING;
  }

  private boolean isComplete() {
    return this.mCurrentPhase == COMPLETED;
  }

  // Identifies a removed listener by its string id; equality only compares the id.
  private static class ListenerPair {
    public ListenerPair(String id, boolean notifyOnRegister) {
      this.id = id;
      this.notifyOnRegister = notifyOnRegister;
    }

    public String id;
    public boolean notifyOnRegister;

    @Override
    public boolean equals(Object o) {
      if (o != null && o instanceof ListenerPair) {
        ListenerPair c = (ListenerPair) o;

        // Compare the ids only
        return id.equals(c.id);
      }

      return false;
    }
  }

  private static void loadOverrides() {

  }
}
