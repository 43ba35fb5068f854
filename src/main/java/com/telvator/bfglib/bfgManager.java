/*
 * Holds one process-wide bfgManager and routes static calls to it; the object is created as a
 * bfgManagerInternal the first time initializeWithActivity runs. Most static entry points first
 * reject a null argument through bfgAssert. They then check that the shared instance exists, or is
 * fully initialized, before calling the matching underscore method on the internal subclass; when
 * the check fails they log a warning and do nothing. The root activity stored on the instance
 * serves as the base context, and a separately set working context fills that role only before an
 * instance exists. The class also keeps a counted pause/resume protocol with registered delegates,
 * maps store deep links to web links, and forwards policy questions to the GDPR helpers.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvator.bfglib.bfgGdpr.bfgAgeGate;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgutils.PerfMon;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class bfgManager {

    private static final String TAG = bfgManager.class.getSimpleName();

    protected static final String PERMON_LAUNCH = "InitialLaunch";
    protected static final String PERMON_SETUP = "Setup";
    private static final String PERFMON_INIT = "initWithActivity";

    // Constants
    public static class PolicyControlConstants {
        /**
         * A control name of the kind didAcceptPolicyControl takes.
         */
        public static final String THIRD_PARTY_TARGETED_ADVERTISING = "THIRDPARTYTARGETEDADVERTISING";
    }

    public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";

    public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";
    // The string values of the cold-start and warm-start constants differ from their field names,
    // so code listening for these notifications has to match on the value, not on a name built
    // from the field.
    public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";

    // Key passed to isColdStart by usingBFGBranding, so the branding answer depends on what the
    // subclass reports for this key.
    private static final String ONETIME_BRANDING = "oneTimeBranding";

    // Tracking activities states.
    public static final int BFG_ACTIVITY_STATE_CREATE = 1;
    public static final int BFG_ACTIVITY_STATE_START = 2;
    public static final int BFG_ACTIVITY_STATE_RESUME = 3;
    public static final int BFG_ACTIVITY_STATE_PAUSE = 4;
    public static final int BFG_ACTIVITY_STATE_STOP = 5;
    public static final int BFG_ACTIVITY_STATE_FINISHED = 6;
    // States 1 to 6 follow the activity lifecycle; 0 is the state recorded for the root controller
    // when initializeWithActivity first creates the instance.
    public static final int BFG_ACTIVITY_STATE_UNKNOWN = 0;

    // Warning logged by the lifecycle bridge methods when there is no instance, or the instance
    // exists but is not yet initialized.
    private static final String INSTANCE_NOT_INITIALIZED = "bfgManager was not initialized when it was expected to be";

    // Instance
    // Set by initializeWithActivity, which is expected to run before anything else in the activity lifecycle.
    @NonNull
    protected static bfgManager sSharedInstance;
    // Unlike the static helpers below, which log and return quietly, this accessor throws
    // IllegalStateException when bfgAssert rejects the instance, that is, before
    // initializeWithActivity has created one.
    @NonNull
    public static bfgManager sharedInstance() {
        if (!bfgAssert.isNotNull(sSharedInstance, "IllegalStateException: initializeWithActivity must be called first")) {
            throw new IllegalStateException("initializeWithActivity must be called first");
        }
        return sSharedInstance;
    }

    // "Instantiated" only means the object exists. "Initialized" (below) also requires the
    // internal mInitialized flag, so an instance can be instantiated yet not initialized.
    private static boolean instanceIsInstantiated() {
        return sSharedInstance != null;
    }

    // Gives the same answer as the no-argument version but logs a warning when false, using the
    // caller's message or a generic one when the message is null or empty.
    private static boolean instanceIsInstantiated(String warningMessage) {
        if (instanceIsInstantiated()) {
            return true;
        }
        if (!TextUtils.isEmpty(warningMessage)) bfgLog.w(TAG, warningMessage);
        else bfgLog.w(TAG, "Attempted to access bfgManager instance when not instantiated yet");
        return false;
    }

    // Throws NullPointerException instead of returning null. Callers such as
    // addPauseResumeDelegate, isPaused, pauseApp and resumeApp therefore throw, rather than return
    // quietly, when no instance exists.
    private static bfgManager instance() {
        if (instanceIsInstantiated()) {
            return sSharedInstance;
        } else {
            throw new NullPointerException("bfgManager is not instantiated yet");
        }
    }

    // In this class the shared instance is only ever assigned a bfgManagerInternal, which this
    // cast relies on.
    private static bfgManagerInternal internalInstance() {
        if (instanceIsInstantiated()) {
            return (bfgManagerInternal) sSharedInstance;
        } else {
            throw new NullPointerException("bfgManager is not instantiated yet");
        }
    }

    // The && short-circuits, so the cast and the flag read happen only when an instance exists;
    // the flag itself lives on bfgManagerInternal.
    private static boolean instanceIsInitialized() {
        return instanceIsInstantiated() && ((bfgManagerInternal) sSharedInstance).mInitialized;
    }

    private static boolean instanceIsInitialized(String warningMessage) {
        if (instanceIsInitialized()) {
            return true;
        }
        if (!TextUtils.isEmpty(warningMessage)) bfgLog.w(TAG, warningMessage);
        else bfgLog.w(TAG, "Attempted to access bfgManager instance when not initialized yet");
        return false;
    }

    // Root ViewController
    protected Activity mRootController;

    // Root Controller reference tracking
    protected final ArrayList<Activity> mActivityStack = new ArrayList<>();
    // The keys of mActivityStates are the activities closeAllActivities finishes; being a
    // ConcurrentHashMap, it can be snapshotted while entries change on other threads.
    protected ConcurrentHashMap<Activity, Integer> mActivityStates = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Integer, Boolean> mNoKeyboardClosingActivityTable = new ConcurrentHashMap<>();

    // Working context is the base context to use for when we don't have an activity.
    protected static Context sWorkingContext;

    // Gates the InitialLaunch PerfMon timer in initializeWithActivity; it is static, and this
    // class only reads it.
    protected static boolean mPerfMonForInitialLaunchFinished = false;

    // Get base context. Should only be used if cannot specify activity context
    @Nullable
    public static Context getBaseContext() {
        // Returns the current root activity (mRootController), not an application context, and
        // needs only instantiation, not full initialization.
        if (instanceIsInstantiated("Unable to get base context because bfgManager has not been initialized")) {
            return internalInstance().getSafeParentViewController();
        }
        return null;
    }

    public static boolean activitiesStateResumed() {
        // Reads the resumed flag only after full initialization; an instance that is merely
        // instantiated reports false.
        if (instanceIsInitialized("bfgManager was not initialized when it was expected to be")) {
            return internalInstance().mActivityStateResumed;
        }
        return false;
    }

    // Synchronized so that concurrent callers cannot each create an instance. On the first call
    // the controller is stored as root and registered with state UNKNOWN, and only then does
    // setup(extras) run, so setup can already reach the root activity. Later calls skip setup,
    // ignore extras and only replace the root controller. A null controller returns before any
    // PerfMon timer starts.
    public static synchronized void initializeWithActivity(@NonNull Activity controller, @Nullable Bundle extras) {
        if (!bfgAssert.isNotNull(controller, "Controller parameter cannot be null in initializedWithActivity")) { return; }

        if (!bfgManager.mPerfMonForInitialLaunchFinished) {
            PerfMon.start(PERMON_LAUNCH);
        }

        PerfMon.start(PERFMON_INIT);

        // Cleared on every call because, once an instance exists, getWorkingContext returns the
        // root activity instead.
        sWorkingContext = null;

        if (null == sSharedInstance) {
            sSharedInstance = new bfgManagerInternal();

            sSharedInstance.mRootController = controller;
            ((bfgManagerInternal) sSharedInstance).updateActivityStatus(controller, bfgManager.BFG_ACTIVITY_STATE_UNKNOWN);

            ((bfgManagerInternal)sSharedInstance).setup(extras);
        } else {
            sSharedInstance.mRootController = controller;
        }

        PerfMon.stop(PERFMON_INIT);
    }

    // Bridge Methods
    public static void activityStarted(@NonNull String activityClassName) {
        // Each bridge method below follows the same pattern: drop a null argument, then forward to
        // the internal instance only after full initialization; otherwise log
        // INSTANCE_NOT_INITIALIZED and do nothing.
        if (!bfgAssert.isNotNull(activityClassName, "activity parameter cannot be null in activityStarted")) { return; }
        if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
            internalInstance()._activityStarted(activityClassName);
        }
    }

    public static void activityFinished(@NonNull String activityClassName) {
        if (!bfgAssert.isNotNull(activityClassName, "activityClassName parameter cannot be null in activityFinished(String")) { return; }
        if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
            internalInstance()._activityFinished(activityClassName);
        }
    }

    public static void activityFinished(@NonNull Activity activity) {
        if (!bfgAssert.isNotNull(activity, "activity parameter cannot be null in activityFinished(Activity)")) { return; }
        if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
            internalInstance()._activityFinished(activity);
        }
    }

    public static void activityCreated(@NonNull Activity activity) {
        if (!bfgAssert.isNotNull(activity, "activity parameter cannot be null in activityCreated")) { return; }
        if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
            internalInstance()._activityCreated(activity);
        }
    }

    public static void closeAllActivities() {
        // Does nothing before initialization. The keys are copied to an array first so the loop
        // walks a fixed set even if finishing an activity changes mActivityStates. A failure on
        // one activity is logged and the loop moves on to the next.
        if (instanceIsInitialized()) {
            Set<Activity> activities = internalInstance().mActivityStates.keySet();
            Activity[] activityArray = activities.toArray(new Activity[0]);
            for (Activity a : activityArray) {
                try {
                    bfgAppUtils.finishActivity(a);
                } catch (Exception e) {
                    bfgLog.e(TAG, "Error while attempting to close all activities.", e);
                }
            }
        }
    }

    @Nullable
    public static Activity getParentViewController() {
        // Needs only an instance, not full initialization; it returns null only before an instance
        // exists.
        if (instanceIsInstantiated("Unable to get parent view controller. bfgManager has not be instantiated yet.")) {
            return internalInstance().mRootController;
        }
        return null;
    }

    // Instance-method wrapper over the static getter that turns the null case into an
    // IllegalStateException, for callers that cannot go on without an activity.
    @NonNull
    public Activity getSafeParentViewController() {

        Activity parent = getParentViewController();
        if (parent == null) {
            throw new IllegalStateException("Attempt to use access root controller before bfgManager has been initialized. Need to invoke bfgManager.initializeWithActivity.");
        }
        return parent;
    }

    public static boolean removeDuplicateActivity(@NonNull Activity activity) {

        if (!bfgAssert.isNotNull(activity, "activity parameter cannot be null in removeDuplicateActivity")) { return false; }

        // Delegates as soon as an instance exists, without waiting for initialization; with no
        // instance the method returns false.
        if (instanceIsInstantiated()) {
            return internalInstance().removeDuplicateActivityInternal(activity);
        } else if (isInitialized()) {
            if (internalInstance().removeDuplicateActivityInternal(activity)) {
                return true;
            }
        }

        return false;
    }

    // Same test as instanceIsInitialized but silent: no warning is logged when it returns false.
    public static boolean isInitialized() {
        return instanceIsInitialized();
    }

    public static void useBFGBranding(boolean useBranding) {
        // The flag is set on any instantiated instance, initialized or not; the warning text is
        // formatted on every call, even when no warning is logged.
        if (instanceIsInstantiated(String.format("Unable to set mDisplayBranding=%b because bfgManager not yet instantiated", useBranding))) {
            internalInstance().mDisplayBranding = useBranding;
        }
    }

    public static boolean usingBFGBranding() {
        // All three conditions must hold, and isColdStart is asked only when an instance exists
        // and branding is enabled, because && short-circuits.
        return instanceIsInstantiated() && internalInstance().mDisplayBranding
                && internalInstance().isColdStart(ONETIME_BRANDING);
    }

    @NonNull
    public static String transformDeepLinkToRetailLink(@NonNull Uri uri) {
        String retailLink = "";

        if (bfgAssert.isNotNull(uri, "Unable to transform DeepLink to retail link. Null URI provided.")) {
            String query = uri.getEncodedQuery();
            String scheme = uri.getScheme();

            if (scheme.equals("market")) {

                // Matched by substring, so any host containing details takes this branch.
                if (uri.getHost().contains("details")) {
                    retailLink = "https://play.google.com/store/apps/details?" + query;
                } else {

                    /*
                     * This second case is for 'market' URIs that point to paths like:
                     *
                     * https://play.google.com/store/apps/collection/editors_choice
                     *
                     * These are browseable category pages and not search results filtered by a search term.
                     */
                    if (uri.getPath().contains("collection")) {

                        List<String> sections = uri.getPathSegments();
                        String category = sections.get(sections.size() - 1);

                        retailLink = "https://play.google.com/store/apps/collection/" + category;
                    } else {
                        retailLink = "https://play.google.com/store/search?" + query;
                    }
                }
            } else if (scheme.equals("amzn")) {
                retailLink = "https://www.amazon.com/gp/mas/dl/android?" + query;
            } else {
                // Any other scheme, such as http or https, is returned unchanged as the full URI
                // string.
                retailLink = uri.toString();
            }
        }

        return retailLink;
    }

    // The declared ActivityNotFoundException is not caught here, so any raised by the internal
    // instance reaches the caller; before instantiation the call is only logged.
    public static void startActivityWithDataUri(@NonNull Uri uri) throws ActivityNotFoundException {

        if (!bfgAssert.isNotNull(uri, "uri cannot be null in startActivityWithDataUri")) { return; }

        if (instanceIsInstantiated(String.format("Unable to invoke _startActivityWithData('%s') because bfgManager not yet instantiated", uri.toString()))) {
            internalInstance()._startActivityWithDataUri(uri);
        }
    }

    public static void pause(@NonNull Activity activityPaused) {
        if (!bfgAssert.isNotNull(activityPaused, "activityPaused cannot be null in pause")) { return; }
        if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
            internalInstance()._pause(activityPaused);
        }
    }

    public static void stop(@NonNull Activity activityStopped) {
        if (!bfgAssert.isNotNull(activityStopped, "activity cannot be null in stop")) { return; }
        if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
            internalInstance()._stop(activityStopped);
        }
    }

    public static void resume(@NonNull Activity activityResumed) {
        if (!bfgAssert.isNotNull(activityResumed, "activity cannot be null in resume")) { return; }
        if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
            internalInstance()._resume(activityResumed);
        }
    }

    public static void start(@NonNull Activity activity) {
        if (!bfgAssert.isNotNull(activity, "activity cannot be null in start")) { return; }
        if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
            internalInstance()._start(activity);
        }
    }

    // The three posting methods need only an instantiated manager, not a fully initialized one, so
    // work can be queued while setup is still running.
    public static void postDelayed(@NonNull Runnable r, int delay) {
        if (!bfgAssert.isNotNull(r, "runnable parameter cannot be null in postDelayed")) { return; }
        if (instanceIsInstantiated("Unable to invoke _postDelayed method because bfgManager not yet instantiated")) {
            internalInstance()._postDelayed(r, delay);
        }
    }

    public static void post(@NonNull Runnable r) {
        if (!bfgAssert.isNotNull(r, "runnable parameter cannot be null in post")) { return; }
        if (instanceIsInstantiated("Unable to invoke _post method because bfgManager not yet instantiated")) {
            internalInstance()._post(r);
        }
    }

    public static void postRunnable(@NonNull Runnable r) {
        if (!bfgAssert.isNotNull(r, "runnable parameter cannot be null in postRunnable")) { return; }
        if (instanceIsInstantiated("Unable to invoke _postRunnable method because bfgManager not yet instantiated")) {
            internalInstance()._postRunnable(r);
        }
    }

    @Nullable
    /*pkg*/ static Context getWorkingContext() {
        // Once an instance exists this returns the root activity and never consults
        // sWorkingContext; before that, it returns the last context given to setWorkingContext, or
        // null.
        return instanceIsInstantiated() ? getBaseContext() : sWorkingContext;
    }

    /*pkg*/ static void setWorkingContext(@NonNull Context workingContext) {
        // Returns early when bfgAssert reports a null argument. After instantiation a new context
        // is ignored, because the root activity then acts as the base context.
        if (bfgAssert.nullParameter(workingContext, "workingContext")) { return; }

        if (!instanceIsInstantiated()) {
            bfgManager.sWorkingContext = workingContext;
        } else {
            bfgLog.debug(TAG, "Ignoring new working context - bfgManager is initialized");
        }
    }

    // Pause & Resume
    private List<bfgManagerPauseResumeDelegate> mPauseResumeDelegates = new ArrayList<>();
    // Counts pauseApp calls not yet matched by resumeApp; isPaused is true while it is above zero.
    private int mPauseRequests = 0;

    // Duplicate registrations are skipped, so each delegate is notified at most once per pause or
    // resume notification.
    public static void addPauseResumeDelegate(@NonNull bfgManagerPauseResumeDelegate delegate) {
        if (!bfgAssert.isNotNull(delegate, "delegate parameter cannot be nullin addPauseResumeDelegate")) { return; }

        if ((null != instance()) && (!instance().mPauseResumeDelegates.contains(delegate))) {
            instance().mPauseResumeDelegates.add(delegate);
        }
    }

    public static void removePauseResumeDelegate(@NonNull bfgManagerPauseResumeDelegate delegate) {
        if (!bfgAssert.isNotNull(delegate, "delegate parameter cannot be null in removePauseResumeDelegate")) { return; }

        if (null != instance()) {
            instance().mPauseResumeDelegates.remove(delegate);
        }
    }

    public static boolean isPaused() {
        return ((null != instance()) && (instance().mPauseRequests > 0));
    }

    /**
     * Pause the game.
     *
     * Each call increments mPauseRequests. The pause delegates are notified only on the first
     * outstanding request.
     */
    public static void pauseApp() {
        // For example, two pauseApp calls notify the delegates once and leave the count at 2; the
        // first resumeApp drops it to 1 with no callback, and the second drops it to 0 and
        // notifies resume.
        if (null != instance()) {
            bfgManager manager = instance();
            if (0 == manager.mPauseRequests) {
                for (bfgManagerPauseResumeDelegate delegate : manager.mPauseResumeDelegates) {
                    delegate.bfgManagerShouldPauseGame();
                }
            }
            manager.mPauseRequests++;
        }
    }

    /**
     * Resume the game.
     *
     * Each call decrements mPauseRequests. Once no requests are outstanding, the count is clamped
     * to zero and the resume delegates are notified.
     */
    public static void resumeApp() {
        // An unmatched resumeApp at count 0 takes the count to -1, which is clamped back to 0, and
        // still notifies the delegates, so resume callbacks can arrive without a preceding pause.
        if (null != instance()) {
            bfgManager manager = instance();
            manager.mPauseRequests--;
            if (manager.mPauseRequests <= 0) {
                manager.mPauseRequests = 0;
                for (bfgManagerPauseResumeDelegate delegate : manager.mPauseResumeDelegates) {
                    delegate.bfgManagerShouldResumeGame();
                }
            }
        }
    }

    // The keyboard helpers act on the given activity directly and need no manager instance.
    public static void showSoftKeyboard(@NonNull Activity currentActivity) {
        if (!bfgAssert.isNotNull(currentActivity, "activity parameter cannot be null in showSoftKeyboard")) { return; }
        bfgKeyboardUtils.showSoftKeyboard(currentActivity);
    }

    public static void hideSoftKeyboard(@NonNull Activity currentActivity) {
        if (!bfgAssert.isNotNull(currentActivity, "activity parameter cannot be null in hideSoftKeyboard")) { return; }
        bfgKeyboardUtils.hideSoftKeyboard(currentActivity);
    }

    // Policy entry points

    public static void addPolicyListener(@NonNull bfgPolicyListener listener) {
        // Forwarded straight to bfgGdprManager without any instance check.
        bfgGdprManager.addPolicyListener(listener);
    }

    public static void removePolicyListener(@NonNull bfgPolicyListener listener) {
        bfgGdprManager.removePolicyListener(listener);
    }

    // Returns false for every control until the age gate reports its requirement met, whatever the
    // policy helper has stored; only after that is the stored acceptance consulted.
    public static boolean didAcceptPolicyControl(@NonNull String controlName) {
        if (!bfgAgeGate.ageRequirementHasBeenMet()) {
            return false;
        }

        return bfgGdprPolicyHelper.didAcceptPolicyControl(controlName);
    }

    // Virtual

    // Game Life-Cycle Methods

    public abstract void setUserID(long userID);
    // initializeWithActivity instantiates bfgManagerInternal with new, so that subclass is
    // concrete and supplies these abstract methods; callers reach them through sharedInstance().
    public abstract long userID();
    public abstract long currentPlaytime();
    public abstract void setSessionEndEvent(@NonNull String sessionEndEvent);
    public abstract boolean startBranding();
    public abstract boolean isColdStart(@NonNull String key);
    // The Ccs button methods are marked deprecated but stay abstract, so any concrete subclass
    // still has to implement them.
    @Deprecated
    @NonNull
    public abstract bfgRect createCcsButtonBounds(@NonNull Activity controller, float sizeIndicator, @NonNull bfgAnchorLocation hLoc, @NonNull bfgAnchorLocation vLoc);
    @Deprecated
    public abstract void hideCcsButton(@NonNull Activity controller);
    @Deprecated
    public abstract boolean isShowingCcsButton();
    @Deprecated
    public abstract void showCcsButton(@NonNull Activity controller, @NonNull bfgRect bounds);
    @Deprecated
    public abstract void showCcsButton(@NonNull Activity controller, @NonNull bfgRect bounds, @Nullable String gameLocation);
    public abstract boolean isWindowed();
    public abstract void setWindowed(boolean windowed);

    // ViewController Methods

    public abstract void setParentViewController(Activity controller);
    // May return null, unlike getSafeParentViewController.
    @Nullable
    public abstract Activity getTopMostViewController();
    public abstract void showView(@NonNull Class<?> viewControllerClass);
    public abstract void showView(@NonNull Class<?> viewControllerClass, @Nullable Bundle extras);

    // Utilities
    public abstract void showAlert(boolean storeSpecific);
    public abstract boolean navigateToURL(@NonNull String url);
    public abstract boolean checkForInternetConnection(boolean showDialog);
    public abstract void sendMoreGamesClosedMessage();

    // PromoDashboard Methods

    public abstract void showWebBrowser(@NonNull String url);
    public abstract void showMoreGames();
    public abstract void showTerms();
    public abstract void showSupport();
    public abstract void showPrivacy();
}
