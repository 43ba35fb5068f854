/*
 * Wraps the Rave SDK and its scene pack as one shared instance. Almost every public entry point
 * first calls initializeIfNotAlreadyInitialized, which starts SDK setup once, on the UI thread,
 * from the "rave" settings table merged with built-in defaults. The asynchronous init callback
 * marks the SDK initialized, opens a gateway and releases queued ready listeners. Scene methods
 * check bfgRaveInternal's modal flag, which startAuthFlowReporting sets and
 * finishAuthFlowReporting clears, and report results to a single bfgRaveDelegate. Login status
 * changes arrive in onLoginStatusChanged, which records new Rave ids in CachedRaveIds, posts a
 * notification and forwards the status to the delegate and an optional external listener.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.ravesocial.bigfishscenepack.BigFishSceneCompleteListener;
import co.ravesocial.bigfishscenepack.BigFishScenePack;
import co.ravesocial.bigfishscenepack.BigFishSignUpData;
import co.ravesocial.bigfishscenepack.ui.scene.ModalWindowScene;
import co.ravesocial.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.ravesocial.bigfishscenepack.ui.scene.impl.RaveAuthHomeScene;
import co.ravesocial.bigfishscenepack.ui.scene.impl.RaveSignOutScene;
import co.ravesocial.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.ravesocial.sdk.RaveAlreadyAuthenticatedException;
import co.ravesocial.sdk.RaveCallbackResult;
import co.ravesocial.sdk.RaveCompletionListener;
import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.RaveSettings;
import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.connect.RaveConnectPlugin;
import co.ravesocial.sdk.core.RaveAppDataKeys;
import co.ravesocial.sdk.core.RaveAppDataKeysManager;
import co.ravesocial.sdk.core.RaveToast;
import co.ravesocial.sdk.core.RaveUser;
import co.ravesocial.sdk.core.RaveUsersManager;
import co.ravesocial.sdk.login.RaveLoginStatusListener;
import co.ravesocial.sdk.ui.RaveSceneViewManager;
import co.ravesocial.sdk.ui.RaveToastDisplay;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.StringBufferInputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class bfgRave implements RaveLoginStatusListener, RaveAppDataKeysManager.RaveAppDataKeysStateObserver {

    private static final String TAG = "bfgRave";
    private static final short MAX_CACHED_IDS = 10;
    private static final String RAVE_PREFS = "RAVEPREFS";
    private static final String CACHED_RAVE_IDS_KEY = "CachedRaveIds";
    private static final String ACCOUNT_INFO_XML_FILE_FORMAT = "AccountInfoScene.xml";
    /**
     * Name of the notification posted by onLoginStatusChanged when the current user's Rave id
     * differs from the one cached in CachedRaveIds.
     */
    private static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";
    /**
     * Sent as "errorCode" with the listenForRaveReadyError report, which is logged once the ready
     * retries run out without any Rave id.
     */
    private static final int ERRORCODE_FAILED_TO_ACQUIRE_RAVE_ID = 2;
    /**
     * Delay between ready checks. With sRaveReadyRetryCount starting at 10, ready listeners wait
     * up to about ten seconds for an id before they are called with null.
     */
    private static final long RAVE_READY_RETRY_DELAY_MS = 1000;

    /**
     * Paired by index with DEFAULT_VALUES, because addRaveDefaultsToConfig walks both arrays with
     * one counter. Both hold 14 entries, so any added or removed key needs a matching value at the
     * same position. For example, index 1 pairs ConfigUpdateInterval with "3600".
     */
    private static final String[] DEFAULT_KEYS = new String[]{
            "RaveSettings.General.ServerURL",
            "RaveSettings.General.ConfigUpdateInterval",
            "RaveSettings.General.PhoneContactsUpdateInterval",
            "RaveSettings.Facebook.ContactsUpdateInterval",
            "RaveSettings.GooglePlus.ContactsUpdateInterval",
            "RaveSettings.General.AllowForceDisconnect",
            "RaveSettings.Facebook.ReadPermissions",
            "RaveSettings.General.AutoCrossAppLogin",
            "RaveSettings.General.AutoGuestLogin",
            "RaveSettings.General.ThirdPartySource",
            "RaveSettings.General.AutoInstallConfigUpdates",
            "RaveSettings.General.LogLevel",
            "BigFishSettings.General.NewsletterName",
            "RaveSettings.Facebook.AlwaysUseLiveContacts"
    };

    /**
     * Values keep the types that end up in the JSON config: numeric settings are strings, flags
     * are Boolean objects, and the remaining entries are plain strings.
     */
    private static final Object[] DEFAULT_VALUES = new Object[]{
            "https://client.rave-api.com",
            "3600",
            "21600",
            "21600",
            "21600",
            Boolean.FALSE,
            "public_profile,email,user_friends",
            Boolean.TRUE,
            Boolean.TRUE,
            "telvator",
            Boolean.FALSE,
            "Error",
            "FREE TO PLAY NEWSLETTER",
            Boolean.TRUE
    };

    /**
     * Created eagerly. With the constructor protected, sharedInstance always returns this one
     * object, and the static helpers use it directly.
     */
    private static final bfgRave sSharedInstance = new bfgRave();

    /**
     * Every callback goes to the single delegate stored by setDelegate. Call sites check
     * isDelegateSet first, so when no delegate is set, an event is only logged as an error and is
     * otherwise lost.
     */
    public interface bfgRaveDelegate {
        void bfgRaveSignInSucceeded();
        void bfgRaveSignInCancelled();
        void bfgRaveSignInFailedWithError(Exception e);
        void bfgRaveUserDidLogin(LoginDetails loginDetails);
        void bfgRaveUserLoginError(Exception e);
        void bfgRaveUserDidLogout();
        void bfgRaveSignInCOPPAResult(boolean passedCoppaCheck);
        void bfgRaveChangeDisplayNameDidSucceed();
        void bfgRaveChangeDisplayNameDidFailWithError(Exception e);
        void bfgRaveProfileSucceeded();
        void bfgRaveProfileFailedWithError(Exception e);
        void bfgRaveProfileCanceled();
    }

    /**
     * Receives the select, fetch and state-change results for app data keys. It is assigned only
     * once Rave is initialized; an earlier delegate waits in mPendingAppDataKeyDelegate.
     */
    private bfgRaveAppDataKeyDelegate mAppDataKeyDelegate = null;
    /**
     * Guards mIsInitialized and the handoff of the pending app data key delegate between the init
     * callback and setRaveAppDataKeyDelegate, so a delegate cannot be stored as pending after the
     * callback has already checked for one.
     */
    private Object mInitLock = new Object();
    /**
     * Holds a delegate registered before init succeeded. The init callback installs it and clears
     * it while holding mInitLock.
     */
    private bfgRaveAppDataKeyDelegate mPendingAppDataKeyDelegate = null;
    /**
     * Set true only by the init callback when init reports no exception. It gates modalCanShow,
     * currentRaveDisplayName and immediate delivery in listenForRaveReady.
     */
    private boolean mIsInitialized = false;
    private RaveLoginStatusListener mExternalLoginStatusListener;
    /**
     * Set by performCrossAppLogin and cleared by presentSignIn and presentProfile. It is copied
     * into LoginDetails.loginViaCAL when a login is reported, then reset.
     */
    private boolean mCalRequested = false;
    /**
     * Set when a LOGGED_IN status has been passed to the delegate, so the init callback does not
     * report a second login.
     */
    private boolean mLoginReported = false;
    private bfgRaveDelegate mDelegate;
    /**
     * Set when presentProfile has to show sign-in first. The sign-in scene's success branch then
     * opens the profile and clears the flag; cancel or error also clear it.
     */
    private boolean mHasProfileRedirect = false;
    /**
     * Only one reporting object exists at a time. Starting a new scene replaces it, and finishing
     * sends its event and drops it.
     */
    private bfgAuthFlowReporting mAuthFlowReporting;
    /**
     * True until the first usable app data key state has been handled. Results from polling are
     * applied only while it is still true.
     */
    private boolean mWaitingForFirstAppDataKeyStateChanged = true;
    /**
     * Polling timer for app data key state. It is null whenever no poll is scheduled;
     * appDataKeyStateChanged relies on that to avoid starting a second one.
     */
    private Timer mRetryUpdateADKStateTimer = null;
    private Object mStateChangeRetryTimerLock = new Object();
    /**
     * Last key passed on as current. It is compared with each new key to decide whether
     * bfgRaveAppDataKeyDidChange fires, and is sent as the previous key.
     */
    private String mCurrentAppDataKey;
    private static final long RETRY_UPDATE_STATE_CHANGE_DELAY_MS = 1000;
    /**
     * Display name captured just before the profile scene is shown, so its success branch can tell
     * whether the name changed.
     */
    private String mCurrentDisplayName;
    /**
     * These two flags are static and set once. After setGoogleLoginEnabled or
     * finalizeGoogleLoginStatus runs, the Google login choice cannot change.
     */
    private static boolean sEnableGoogleLogin = false;
    private static boolean sHasSetGoogleLoginState = false;
    /**
     * Created lazily by getBackgroundInitGateway and opened by the init callback whether init
     * succeeded or failed.
     */
    private Gateway mBackgroundInitGateway = null;
    /**
     * Ensures initialize runs only once, even though the gateway opens only later, when the
     * asynchronous callback fires.
     */
    private Boolean mRaveHasBeenInitialized = false;

    /**
     * Passed to bfgRaveUserDidLogin. previousRaveId comes from CachedRaveIds' prior id, and
     * loginViaCAL reflects a pending performCrossAppLogin.
     */
    public static class LoginDetails {
        public boolean loginViaCAL = false;
        public String previousRaveId;
    }

    /**
     * Listeners waiting for initialize to have been called. Once mRaveIsStarted is true, a new
     * listener runs as soon as it is added.
     */
    private final ConcurrentLinkedQueue<RaveStartedListener> mRaveStartedListeners = new ConcurrentLinkedQueue<>();
    private volatile Object mRaveStartedListenersMutex = new Object();
    private boolean mRaveIsStarted = false;

    public interface RaveStartedListener {
        public void onComplete();
    }
    
    public interface RaveReadyListener {
        public void onComplete(String raveId);
    }
    /**
     * Listeners waiting for the init callback plus an id. They are drained in order, on the
     * runnable posted by processRaveReadyListeners.
     */
    private final ConcurrentLinkedQueue<RaveReadyListener> mRaveReadyListeners = new ConcurrentLinkedQueue<>();
    private volatile Object mRaveReadyListenersMutex = new Object();
    /**
     * Non-null only while a ready retry is pending. processRaveReadyListeners returns early while
     * it is set, so at most one retry is scheduled at a time.
     */
    private Timer mRaveReadyTimer;
    /**
     * Static and only ever decremented, so once the retries are used up, later ready checks
     * deliver at once, with or without an id.
     */
    private static int sRaveReadyRetryCount = 10;

    protected bfgRave() {}

    @NonNull
    public static synchronized bfgRave sharedInstance() {
        return sSharedInstance;
    }

    /**
     * Returns at once after the init callback has opened the gateway. Off the UI thread it only
     * logs and returns, so callers on other threads never start initialization. The double-checked
     * flag makes a second UI-thread call between initialize and its asynchronous callback do
     * nothing.
     */
    private void initializeIfNotAlreadyInitialized() {
        if (getBackgroundInitGateway().isOpen()) {
            return;
        }
        if (!bfgUtils.onUiThread()) {
            bfgLog.e(TAG, "Attempt to call initializeIfNotAlreadyInitialized from non-UI thread");
            return;
        }

        if (!mRaveHasBeenInitialized) {
            synchronized (mRaveHasBeenInitialized) {
                if (!mRaveHasBeenInitialized) {
                    bfgLog.debug(TAG, "Initializing bfgRave");
                    initialize();
                    mRaveHasBeenInitialized = true;
                }
            }
        }
    }

    /**
     * True once the init callback has run, whether or not init succeeded, because the gateway is
     * opened in both cases.
     */
    public synchronized boolean isBackgroundInitFinished() {
        return getBackgroundInitGateway().isOpen();
    }

    /**
     * Ad-hoc initialization of Rave, which is otherwise lazy-loaded.
     * Does nothing unless called on the UI thread.
     */
    public static void waitForRaveReady() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
    }
    
    /**
     * The order matters. Toasts are silenced before the SDK can show any. The completion listener
     * is built before init is started. The config is completed before it is serialized. The
     * volatile id is read after init starts, so the callback can compare it. Started listeners run
     * before the callback, and the login listener is registered last.
     */
    private void initialize() {

        bfgLog.d(TAG, "BFG SDK - Rave initialization starting.");

        // Prevent Rave Toasts from showing.
        RaveToast.setImplementation(new RaveToastDisplay() {
            @Override
            public void showToast(Context context, String s) {
            }

            @Override
            public void showWelcomeUserToast(Context context, String s) {
            }
        });

            // Runs for success and failure alike. On failure mIsInitialized stays false, but the
            // gateway still opens and ready listeners are still processed, so waiters are not left
            // pending.
            RaveCompletionListener raveInitListener = new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException exception) {
                    if (exception != null) {
                        bfgLog.e(TAG, "Error initializing Rave", exception);
                    } else {
                        bfgRave raveInstance = bfgRave.sharedInstance();
                        synchronized (raveInstance.mInitLock) {
                            bfgLog.d(TAG, "BFG SDK - Rave initialized.");
                            raveInstance.mIsInitialized = true;
                            // A delegate set before init completes gets a login report here, built
                            // the same way as for a LOGGED_IN status, unless that status already told it.
                            if (raveInstance.isDelegateSet() && !raveInstance.mLoginReported){
                                LoginDetails loginDetails = new LoginDetails();
                                loginDetails.loginViaCAL = raveInstance.mCalRequested;
                                loginDetails.previousRaveId = CachedRaveIds.getInstance().getPriorRaveId();
                                raveInstance.mDelegate.bfgRaveUserDidLogin(loginDetails);
                                raveInstance.mCalRequested = false;
                            }
                            bfgRaveInternal rInternal = bfgRaveInternal.sharedInstance();
                            // drop the volatile id if it matches the current Rave id
                            String volatileID = rInternal.getVolatileRaveId();
                            // The id stored at the end of initialize is cleared only when it
                            // equals the id bfgRaveInternal reports now; a different id is kept.
                            if (volatileID != null) { // We acquired an ID earlier
                                if (volatileID.equals(rInternal.raveId())) {
                                    // It's the same one, get rid of it.
                                    rInternal.clearVolatileId();
                                }
                            }
                            // Google login is turned on only when both the settings flag and a
                            // Google client id are present. If the Google login state was already
                            // set, setGoogleLoginEnabled throws, and the exception is logged here.
                            if (RaveSettings.getAsBoolean("BigFishSettings.Android.GoogleLoginEnabled")) {
                                if (RaveSettings.get(RaveSettings.GooglePlus.ClientID) != null) {
                                    try {
                                        bfgRave.sharedInstance().setGoogleLoginEnabled(true);
                                    } catch (RaveException e) {
                                        bfgLog.e(TAG, "Exception trying to set Google Login Enabled");
                                        e.printStackTrace();
                                    }

                                } else {
                                    bfgLog.e(TAG, "Missing valid ClientID value for Google Authentication.");
                                }
                            }
                            // setRaveAppDataKeyDelegate locks mInitLock again. That lock is
                            // re-entrant on this thread, and mIsInitialized is already true, so
                            // the delegate is registered and polling starts immediately.
                            if (mPendingAppDataKeyDelegate != null) {
                                setRaveAppDataKeyDelegate(mPendingAppDataKeyDelegate);
                                mPendingAppDataKeyDelegate = null;
                            }
                        }
                    }
                    // Opened outside the success branch and after mInitLock is released, so
                    // isBackgroundInitFinished and the app data key poll can proceed even after a
                    // failed init.
                    bfgRave.this.getBackgroundInitGateway().open();
                    // First ready check, without error reporting. If no id exists yet, it
                    // schedules the retries that report an error when they finally give up.
                    processRaveReadyListeners();

                    bfgLog.d(TAG, "Rave is started, but not yet fully ready");
                }
            };

            // Config updates are not installed automatically; this is set before either init path
            // starts.
            RaveSettings.set(RaveSettings.General.AutoInstallConfigUpdates, false);
            Hashtable<String, Object> rData = (Hashtable<String, Object>) bfgSettings.get("rave");
            // A missing or empty table falls through to init without any config.
            if (rData != null && rData.size() > 0) {
                // add Rave defaults to the config
                addRaveDefaultsToConfig(rData);
                Context context = bfgManager.getBaseContext();
                
                // if we don't have a FBAppId already, get it from the facebook_app_id resource
                if (rData.get("RaveSettings.Facebook.ApplicationId") == null) {
                    int resourceId = bfgUtils.getResourceId(context, "string", "facebook_app_id");
                    String fbAppId;
                    if (resourceId != 0) {
                        fbAppId = context.getResources().getString(resourceId);
                    } else {
                        fbAppId = "";
                    }

                    if (TextUtils.isEmpty(fbAppId)) {
                        bfgLog.e(TAG, "facebook_app_id was not found. The user won't be able to sign in using Facebook.");
                        rData.put("RaveSettings.Facebook.ApplicationId", "000000000000");
                    } else {
                        rData.put("RaveSettings.Facebook.ApplicationId", fbAppId);
                    }
                }

                // The cast requires a Boolean in the table. Only Boolean.TRUE turns the checks
                // off; a missing value or false leaves them on.
                Boolean skipChecks = (Boolean) rData.get("RaveSettings.Android.SkipPermissionChecks");
                if (skipChecks != null && skipChecks == true) {
                    bfgLog.w(TAG, "BFG SDK - Skipping Rave's permission checks.");
                    RaveSettings.set(RaveSettings.Android.SkipPermissionChecks, true);
                }

                // Init Rave with this data.
                String json = bfgSettings.writeToJSON(rData);
                StringBufferInputStream stream = new StringBufferInputStream(json);
                BigFishScenePack.initializeScenePackWithConfig(bfgManager.getBaseContext(), stream,raveInitListener);
            } else {
                // This is going to fail, but it is still worth trying
                BigFishScenePack.initializeScenePack(bfgManager.getBaseContext(), raveInitListener);
                bfgLog.e(TAG, "Attempting to initialize Rave without configuration, this will likely fail.");
            }

            // Keep the volatile id the SDK has at this point.
            bfgRaveInternal.sharedInstance().setVolatileRaveId(RaveSocial.getVolatileRaveId());
            
            // Started listeners run here, right after init was requested and before its callback,
            // so "started" does not mean initialized.
            processRaveStartedListeners();
            BigFishScenePack.registerCALEventListener(new BigFishScenePack.BFCALEventListener() {
                @Override
                public void onEvent(String s) {
                    bfgLog.d(TAG, s);
                }
            });
            // From here on, login status changes go to onLoginStatusChanged on the shared
            // instance.
            RaveSocial.setLoginListener(bfgRave.sharedInstance());
    }

    /**
     * Fills in only the keys that are missing, so configured values win. Example: a config with
     * its own ServerURL keeps it, while a missing LogLevel gets "Error".
     */
    private static void addRaveDefaultsToConfig(Hashtable<String, Object> config) {
        for (int i = 0; i < DEFAULT_KEYS.length; i++) {
            if (!config.containsKey(DEFAULT_KEYS[i])) {
                config.put(DEFAULT_KEYS[i], DEFAULT_VALUES[i]);
            }
        }
    }

    /**
     * Retrieve the display name of the currently signed in Rave user.
     * Returns null if Rave is not initialized or there is no current user.
     *
     * @return The display name of the currently signed in Rave user.
     */
    @Nullable
    public static String currentRaveDisplayName() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // Null until init has succeeded, or when there is no current user.
        return sSharedInstance.mIsInitialized && RaveSocial.getCurrentUser() != null ? RaveSocial.getCurrentUser().getDisplayName() : null;
    }

    /**
     * Set the display name of the currently signed in Rave user.
     *
     * @param displayName The new display name.
     */
    public static void changeRaveDisplayName(@NonNull String displayName) {
        // Null is checked here because @NonNull is not enforced at runtime. The length limits are
        // inclusive: "abc" (3 characters) fails, "abcd" (4) passes, and 16 characters fails. Each
        // failure goes to the delegate's display-name error callback.
        sSharedInstance.initializeIfNotAlreadyInitialized();
        if (displayName == null) {
            bfgLog.e(TAG, "Attempt to change Rave display name failed, new display name cannot be null.");
            if (sSharedInstance.isDelegateSet()) {
                sSharedInstance.mDelegate.bfgRaveChangeDisplayNameDidFailWithError(new RaveException("Null display name"));
            }
        } else if (displayName.length() < 4 || displayName.length() > 15) {
            bfgLog.e(TAG, "Rave display name must be between 4 and 15 characters");
            if (sSharedInstance.isDelegateSet()) {
                sSharedInstance.mDelegate.bfgRaveChangeDisplayNameDidFailWithError(new RaveException("Display name must be 4-15 characters."));
            }
        } else {
            RaveUsersManager.RaveUserChanges userChanges = new RaveUsersManager.RaveUserChanges();
            userChanges.displayName = displayName.trim();
            // The change is pushed asynchronously. Only the completion reports success or failure,
            // and only when a delegate is set.
            RaveSocial.usersManager.pushUserChanges(userChanges, new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException exception) {
                    if (exception != null) {
                        bfgLog.e(TAG, "Error: Rave display name not changed.");
                        if (sSharedInstance.isDelegateSet()) {
                            sSharedInstance.mDelegate.bfgRaveChangeDisplayNameDidFailWithError(exception);
                        }
                    } else {
                        if (sSharedInstance.isDelegateSet()) {
                            bfgLog.e(TAG, "BFG SDK - Rave display name changed.");
                            sSharedInstance.mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                        }
                    }
                }
            });
        }
    }

    /**
     * Locks the Google login choice at its current value; setGoogleLoginEnabled throws from then
     * on.
     */
    public static void finalizeGoogleLoginStatus(){
        sHasSetGoogleLoginState = true;
    }

    public boolean isRaveInitialized() {
        return mIsInitialized;
    }

    /**
     * The external listener gets every status after the internal handling has run. Passing null
     * detaches it.
     */
    public void setupLoginStatusCallbackWithExternalCallback(@Nullable RaveLoginStatusListener externalCallback) {
        mExternalLoginStatusListener = externalCallback;
    }

    public void setDelegate(bfgRaveDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * A user counts as a guest only when neither authenticated nor personalized.
     */
    public boolean isCurrentGuest() {
        return !isCurrentAuthenticated() && !isCurrentPersonalized();
    }

    public boolean isCurrentPersonalized() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // Requires the SDK to report itself initialized, so this is false until init is done, even
        // for a personalized user.
        return RaveSocial.isInitialized() && RaveSocial.isPersonalized();
    }

    /**
     * Starts initialization only when no current id is cached; otherwise it answers from
     * CachedRaveIds alone, without touching the SDK.
     */
    public boolean isCurrentAuthenticated() {
        CachedRaveIds cachedRaveIds = CachedRaveIds.getInstance();
        if(cachedRaveIds.getCurrentRaveId() == null)
            sSharedInstance.initializeIfNotAlreadyInitialized();
        return cachedRaveIds.isCurrentAuthenticated();
    }

    /**
     * Does not start initialization. It returns null before the SDK is initialized or when there
     * is no current user.
     */
    @Nullable
    public String currentRaveId() {
        if (RaveSocial.isInitialized()) {
            RaveUser currentUser = RaveSocial.usersManager.getCurrent();
            if (currentUser != null) {
                return currentUser.getRaveId();
            }
        }

        return null;
    }

    @Nullable
    public RaveUser getCurrentUser(){
        initializeIfNotAlreadyInitialized();
        return RaveSocial.getCurrentUser();
    }

    /**
     * Comes from CachedRaveIds, so it is available without initializing the SDK.
     */
    @Nullable
    public String lastRaveId() {
        return CachedRaveIds.getInstance().getPriorRaveId();
    }

    public boolean isLastGuest() {
        return CachedRaveIds.getInstance().isPriorGuest();
    }

    public void presentSignIn(@NonNull Activity parentActivity) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        presentSignIn(parentActivity, null);
    }

    /**
     * While a Rave modal is already showing, nothing happens and the delegate gets no callback.
     * Otherwise modalCanShow's error, such as an uninitialized SDK, goes to
     * bfgRaveSignInFailedWithError.
     */
    public void presentSignIn(@NonNull Activity parentActivity, @Nullable String origin) {
        if (!bfgAssert.isNotNull(parentActivity, "activity parameter cannot be null in presentSignIn")) {
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(new RaveException("activity parameter cannot be null"));
            }
            return;
        }
        sSharedInstance.initializeIfNotAlreadyInitialized();
        bfgRaveInternal rInternal = bfgRaveInternal.sharedInstance();
        if (!rInternal.showingRaveModal()) {
            mCalRequested = false;
            Exception e = modalCanShow("Sign In");
            if (e != null) {
                if(isDelegateSet()) {
                    mDelegate.bfgRaveSignInFailedWithError(e);
                }
                return;
            }
            showSignIn(parentActivity, origin);
        }
    }

    public void presentProfile(@NonNull Activity parentActivity) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        presentProfile(parentActivity, null);
    }

    public void presentProfile(@NonNull Activity parentActivity, @Nullable String origin) {
        if(!bfgAssert.isNotNull(parentActivity, "activity param cannot be null in presentProfile")){
            if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(new RaveException("activity parameter cannot be null"));
            }
            return;
        }
        sSharedInstance.initializeIfNotAlreadyInitialized();
        bfgRaveInternal rInternal = bfgRaveInternal.sharedInstance();
        // The profile branch is taken either for a logged-in non-guest, or while a modal is
        // showing, in which case modalCanShow turns it into a profile error. Example: a guest with
        // no modal open goes to the else branch, sign-in is shown, and a successful sign-in then
        // opens the profile.
        if (rInternal.showingRaveModal()
                || (RaveSocial.isLoggedIn() && (!RaveSocial.isLoggedInAsGuest()))) {
            mCalRequested = false;
            Exception e = modalCanShow("Profile");
            if (e != null) {
                if (isDelegateSet()) {
                    mDelegate.bfgRaveProfileFailedWithError(e);
                }
                return;
            }
            showProfile(parentActivity, origin);
        } else {
            mHasProfileRedirect = true;
            presentSignIn(parentActivity, origin);
        }
    }

    @Nullable
    private Exception modalCanShow(@Nullable String modalName) {
        if (!mIsInitialized) {
            return new Exception("Unable to display " + modalName + " modal view. Rave is not initialized.");
        }

        bfgRaveInternal rInternal = bfgRaveInternal.sharedInstance();
        if (rInternal.showingRaveModal()) {
            return new Exception("Unable to display " + modalName + " modal view. A Rave modal is already being displayed.");
        }

        return null;
    }

    /**
     * Guests are never logged out here; only authenticated or personalized users are.
     */
    public void logoutCurrentUser() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        if (isCurrentAuthenticated() || isCurrentPersonalized()) {
            RaveSocial.logOut();
        }
    }

    /**
     * The catch clause rethrows the exception unchanged. Precise rethrow in Java 7 and later lets
     * this compile with only RaveException declared.
     */
    public void logoutCurrentUserWithScene(@NonNull Activity parentActivity) throws RaveException {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        try {
            logoutCurrentUserWithScene(parentActivity, null);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * A null activity throws RaveException. When a modal is showing or the user is a guest, the
     * method returns quietly without showing a scene.
     */
    public void logoutCurrentUserWithScene(@NonNull Activity parentActivity, @Nullable String origin) throws RaveException {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        if (parentActivity == null) {
            throw new RaveException("NullPointerException: Activity instance cannot be null.");
        }

        bfgRaveInternal rInternal = bfgRaveInternal.sharedInstance();
        if (!rInternal.showingRaveModal()) {
            if (!isCurrentGuest()) {
                RaveSignOutScene scene = new RaveSignOutScene(parentActivity);
                scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                    @Override
                    public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception) {
                        // The delegate gets no sign-out callback here. The result is only logged,
                        // and the modal flag is cleared in every case.
                        if (isDelegateSet() && exception == null) {
                            bfgLog.debug(TAG, String.format(Locale.US, "SignOut scene completed with status %s", result.toString()));
                        }
                        finishAuthFlowReporting();
                    }
                });

                // Reporting is started before show so the modal flag is already set while the
                // scene is up.
                startAuthFlowReporting(scene, "sign out", origin);
                scene.show();
            }
        }
    }

    public void presentNewsletterSignUp(@NonNull Activity parentActivity) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        presentNewsletterSignUp(parentActivity, null);
    }

    public void presentNewsletterSignUp(@NonNull Activity parentActivity, @Nullable String origin) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        if (parentActivity == null) {
            bfgLog.e(TAG, "Cannot present newsletter scene, activity instance cannot be null.");
            RaveException ex = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(ex);
            }
            return;
        }

        bfgRaveInternal rInternal = bfgRaveInternal.sharedInstance();
        // Returns quietly when a modal is showing or the user is already authenticated; the
        // delegate is not told.
        if (rInternal.showingRaveModal() || RaveSocial.isAuthenticated()) {
            return;
        }

        try {
            RaveSignUpEmailScene scene = new RaveSignUpEmailScene(parentActivity, "", true);
            scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception) {
                    // Clears the modal flag before the delegate runs, so a delegate can open
                    // another scene from its callback.
                    finishAuthFlowReporting();
                    if (isDelegateSet()) {
                        switch (result) {
                            case RESULT_SUCCESSFUL:
                                // The subscription is persisted to settings before the delegate
                                // hears of the success.
                                setNewsletterSignedUp(true);
                                mDelegate.bfgRaveSignInSucceeded();
                                break;
                            case RESULT_CANCELED:
                                mDelegate.bfgRaveSignInCancelled();
                                break;
                            case RESULT_ERROR:
                                mDelegate.bfgRaveSignInFailedWithError(exception);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
            startAuthFlowReporting(scene, "newsletter signup", origin);
            scene.show();
        } catch (RaveAlreadyAuthenticatedException ex) {
            rInternal.setShowingRaveModal(false);
            bfgLog.w(TAG, "Ignoring RaveAlreadyAuthenticatedException exception. It should never happen, but we are logged in, so OK.");
        } catch (Exception ex) {
            // startAuthFlowReporting may already have set the modal flag, so any failure resets it
            // to keep later scenes from being blocked.
            rInternal.setShowingRaveModal(false);
            bfgLog.e(TAG, ex.getMessage());
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(ex);
            }
        }
    }

    @Deprecated
    public boolean getNewsletterSignedUp() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        return bfgSettings.getBoolean("newsletter_subscribed", false) || isCurrentAuthenticated();
    }

    @Deprecated
    public void setNewsletterSignedUp(boolean signedUp) {
        bfgSettings.set("newsletter_subscribed", signedUp);
        bfgSettings.write();
    }

    @Deprecated
    public void performCrossAppLogin(@NonNull Activity context) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        mCalRequested = true;
        BigFishScenePack.checkCrossAppLogin(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                if (e != null) {
                    if (isDelegateSet()) {
                        mDelegate.bfgRaveUserLoginError(e);
                    }
                }
            }
        });
    }

    /**
     * Checks null and the modal flag again, and returns quietly when the user is already
     * authenticated.
     */
    private void showSignIn(@NonNull Activity parentActivity, @Nullable String origin) {
        if (parentActivity == null) {
            bfgLog.e(TAG, "Cannot show sign in scene, activity instance cannot be null.");
            RaveException ex = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(ex);
            }
            return;
        }

        bfgRaveInternal rInternal = bfgRaveInternal.sharedInstance();
        if (rInternal.showingRaveModal() || RaveSocial.isAuthenticated()) {
            return;
        }

        // A final copy that the anonymous listener can capture; it is used for the profile
        // redirect.
        final Activity activity = parentActivity;
        RaveAuthHomeScene authScene = new RaveAuthHomeScene(parentActivity);
        authScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
             @Override
             public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception) {
                 // Finished first, so the modal flag is clear when the profile follows a sign-in.
                 finishAuthFlowReporting();
                 if (isDelegateSet()) {
                     switch (result) {
                         case RESULT_SUCCESSFUL:
                             mDelegate.bfgRaveSignInSucceeded();
                             bfgLog.d(TAG, "BFG SDK - Rave sign in succeeded.");
                             if (data != null) {
                                 mDelegate.bfgRaveSignInCOPPAResult(data.passedCoppaCheck);
                             }

                             // Runs only on success. The flag is cleared after presentProfile, so
                             // a later sign-in does not reopen the profile.
                             if (mHasProfileRedirect) {
                                 presentProfile(activity);
                                 mHasProfileRedirect = false;
                             }
                             break;
                         case RESULT_CANCELED:
                             bfgLog.d(TAG, "BFG SDK - Rave sign in cancelled.");
                             mHasProfileRedirect = false;
                             mDelegate.bfgRaveSignInCancelled();
                             break;
                         case RESULT_ERROR:
                             bfgLog.d(TAG, "BFG SDK - Rave sign in failed.");
                             mHasProfileRedirect = false;
                             mDelegate.bfgRaveSignInFailedWithError(exception);
                             break;
                         default:
                             break;
                     }
                 }
             }
         });
        // If reporting or show throws, the modal flag is reset and the exception goes to the
        // delegate's sign-in failure callback.
        try {
            startAuthFlowReporting(authScene, "authStart", origin);
            authScene.show();
        } catch (Exception e){
            rInternal.setShowingRaveModal(false);
            bfgLog.e(TAG, "Failed to show Rave SignIn view", e);
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(e);
            }
        }
    }

    /**
     * Shows the account info scene only when no modal is open; otherwise it returns without any
     * callback.
     */
    private void showProfile(@NonNull Activity parentActivity, @Nullable String origin){
        if (parentActivity == null) {
            bfgLog.e(TAG, "Cannot show profile scene, activity instance cannot be null.");
            RaveException ex = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(ex);
            }
            return;
        }

        bfgRaveInternal rInternal = bfgRaveInternal.sharedInstance();
        if (!rInternal.showingRaveModal()) {
            RaveAccountInfoScene accountScene = new RaveAccountInfoScene(parentActivity);
            accountScene.setXmlFilename(ACCOUNT_INFO_XML_FILE_FORMAT);
            accountScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(@NonNull RaveCallbackResult result, @Nullable BigFishSignUpData data, @Nullable RaveException exception) {
                    // A null result is still reported, as a profile failure with whatever
                    // exception came along, which may be null.
                    if (!bfgAssert.isNotNull(result, "result parameter cannot be null in onSceneComplete")) {
                        if (isDelegateSet()) {
                            mDelegate.bfgRaveProfileFailedWithError(exception);
                        }
                    } else if (isDelegateSet()) {
                        switch (result) {
                            case RESULT_SUCCESSFUL:
                                mDelegate.bfgRaveProfileSucceeded();
                                if (RaveSocial.getCurrentUser() != null) {
                                    String newDisplayName = RaveSocial.getCurrentUser().getDisplayName();
                                    // The name-change callback fires only for a non-empty name
                                    // that differs from the one captured before show. Example:
                                    // "alpha" changed to "beta" fires it; "alpha" left unchanged
                                    // does not.
                                    if (!TextUtils.isEmpty(newDisplayName) && !newDisplayName.equals(mCurrentDisplayName)) {
                                        mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                                    }
                                }
                                break;
                            case RESULT_CANCELED:
                                mDelegate.bfgRaveProfileCanceled();
                                break;
                            case RESULT_ERROR:
                                mDelegate.bfgRaveProfileFailedWithError(exception);
                                break;
                            default:
                                break;
                        }
                    }
                    // Unlike sign-in, the modal flag is cleared only after the delegate has run,
                    // so scenes opened from these callbacks are refused by modalCanShow.
                    finishAuthFlowReporting();
                }
            });
            try {
                startAuthFlowReporting(accountScene, "profile", origin);
                // The display name is captured after reporting starts and before show, for
                // comparison in the success branch.
                if (RaveSocial.getCurrentUser() != null) {
                    mCurrentDisplayName = RaveSocial.getCurrentUser().getDisplayName();
                }
                accountScene.show();
            } catch (Exception e) {
                rInternal.setShowingRaveModal(false);
                bfgLog.e(TAG, "Failed to show Rave Profile view", e);
                if (isDelegateSet()) {
                    mDelegate.bfgRaveProfileFailedWithError(e);
                }
            }
        }
    }

    @Override
    public void onLoginStatusChanged(@NonNull RaveLoginStatusListener.RaveLoginStatus status, @Nullable RaveException exception) {
        if (!bfgAssert.isNotNull(status, "raveLoginStatus parameter cannot be null in onLoginStatusChanged")) {
            return;
        }
        initializeIfNotAlreadyInitialized();
        RaveUser currentUser = RaveSocial.getCurrentUser();
        boolean hasCachedRaveId = currentUser != null && currentUser.getRaveId().equals(CachedRaveIds.getInstance().getCurrentRaveId());
        if (currentUser != null && !hasCachedRaveId) {
            CachedRaveIds.getInstance().setNewRaveId(currentUser);
            NSNotification notification = NSNotification.notificationWithName(BFG_RAVE_ID_CHANGED, null);
            NSNotificationCenter.PostNotification(notification, 0);
        }

        switch (status) {
            case ERROR:
                bfgLog.d(TAG, "BFG SDK - Rave error when login status changed.");
                if (isDelegateSet()) {
                    if (isDelegateSet()) {
                        mDelegate.bfgRaveUserLoginError(exception);
                    }
                }
                break;
            case LOGGED_IN:
                bfgLog.d(TAG, "BFG SDK - Rave user logged in.");
                // mLoginReported keeps the init callback from sending a second login report once
                // this one has been delivered.
                if (isDelegateSet()) {
                    LoginDetails loginDetails = new LoginDetails();
                    loginDetails.loginViaCAL = mCalRequested;
                    loginDetails.previousRaveId = CachedRaveIds.getInstance().getPriorRaveId();
                    mDelegate.bfgRaveUserDidLogin(loginDetails);
                    mCalRequested = false;
                    mLoginReported = true;
                }
                break;
            case LOGGED_OUT:
                bfgLog.d(TAG, "BFG SDK - Rave user logged out.");
                if (isDelegateSet()) {
                    mDelegate.bfgRaveUserDidLogout();
                }
                break;
        }

        // The external listener is called even when no delegate is set.
        if (mExternalLoginStatusListener != null) {
            mExternalLoginStatusListener.onLoginStatusChanged(status, exception);
        }
    }

    /**
     * Logs an error every time it finds no delegate, so each lost callback shows up in the log.
     */
    private boolean isDelegateSet(){
        if (mDelegate == null) {
            bfgLog.e(TAG, "bfgRaveDelegate is not set.  The bfgRaveDelegate must be set to receive any callbacks from Rave");
            return false;
        }
        return true;
    }

    public boolean getGoogleLoginEnabled(){
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // A static value, false until setGoogleLoginEnabled stores true.
        return sEnableGoogleLogin;
    }

    /**
     * Only the first call takes effect. Example: setGoogleLoginEnabled(true) stores true and locks
     * it; a later call with false throws, with a message saying Google login is enabled. After
     * finalizeGoogleLoginStatus alone, any call throws and the value stays false.
     */
    public void setGoogleLoginEnabled(boolean enable) throws RaveException {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        if(sHasSetGoogleLoginState){
            throw new RaveException("Rave already initialized with Google Login " + (sEnableGoogleLogin ? "Enabled. " : "Disabled. ") + "Cannot reset Google support after initialization.");
        } else {
            sEnableGoogleLogin = enable;
            finalizeGoogleLoginStatus();
        }
    }

    /**
     * Synchronized so concurrent first calls share one gateway, and the init callback opens the
     * same instance the checks read.
     */
    private synchronized Gateway getBackgroundInitGateway() {
        if (mBackgroundInitGateway == null) {
            mBackgroundInitGateway = new Gateway(TAG);
        }
        return mBackgroundInitGateway;
    }
    /**
     * Register this class as the AppDataKeys state observer and fetch the current state.
     * If Rave is not initialized yet, the delegate is kept until it is.
     */
    public static void setRaveAppDataKeyDelegate(@Nullable bfgRaveAppDataKeyDelegate delegate) {
        // The same lock as the init callback, so this method either sees mIsInitialized as true or
        // leaves a pending delegate that the callback will install.
        synchronized (sSharedInstance.mInitLock) {
            if (sSharedInstance.mIsInitialized) {
                sSharedInstance.mAppDataKeyDelegate = delegate;
                RaveAppDataKeys.setStateObserver(sSharedInstance);
                // A timer polls for the current ADK state instead of relying on the observer
                // alone. Each call starts a new timer, cancelling the one it replaces.
                sSharedInstance.retryUpdateADKStateLater();
            } else {
                bfgLog.d(TAG, "Attempt to register RaveAppDataKeyDelegate before Rave has been initialized. "
                        + "Deferring until Rave is initialized.");
                sSharedInstance.mPendingAppDataKeyDelegate = delegate;
            }
        }
    }

    /**
     * Select the ADK specified. Calls delegate methods with success/failure on completion
     */
    public static void selectRaveAppDataKey(@Nullable String appDataKey) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        RaveAppDataKeys.selectKey(appDataKey, new RaveCompletionListener() {
            @Override
            public void onComplete(@Nullable RaveException e) {
                // The delegate is read when the selection completes, so it reaches whichever
                // delegate is registered at that moment, or no one if none is.
                bfgRaveAppDataKeyDelegate delegate = sSharedInstance.mAppDataKeyDelegate;
                if (delegate != null) {
                    if (e == null) {
                        delegate.bfgRaveSelectAppDataKeyDidSucceed();
                    } else {
                        delegate.bfgRaveSelectAppDataKeyDidFailWithError(e);
                    }
                }
            }
        });
    }

    /**
     * Fetches the selected ADK. The AppDataKeyListener instance will
     * cause the delegate to be called with success or failure.
     */
    public static void fetchCurrentAppDataKey() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        RaveAppDataKeys.fetchSelected(new RaveAppDataKeysManager.AppDataKeyListener() {
            @Override
            public void onComplete(@Nullable String appDataKey, @Nullable RaveException e) {
                bfgRaveAppDataKeyDelegate delegate = sSharedInstance.mAppDataKeyDelegate;
                if (delegate != null) {
                    // Any non-null key counts as success. A null key is a failure, reported with
                    // the exception, which may itself be null.
                    if (appDataKey != null) {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidSucceed(appDataKey);
                    } else {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidFailWithError(e);
                    }
                }
            }
        });

    }

    @Override
    public void appDataKeyStateChanged(@Nullable String currentAppDataKey, @Nullable List<String> unresolvedAppDataKeys) {
        synchronized (mStateChangeRetryTimerLock) {
            // A usable state is a known key with no unresolved keys. Example: previous "k1" and
            // current "k2" fires bfgRaveAppDataKeyDidChange("k2", "k1"); "k2" again fires nothing,
            // but both end the wait.
            if (currentAppDataKey != null && (unresolvedAppDataKeys == null || unresolvedAppDataKeys.size() == 0)) {
                String previousKey = mCurrentAppDataKey;
                mCurrentAppDataKey = currentAppDataKey;
                if (mAppDataKeyDelegate != null && !currentAppDataKey.equals(previousKey)) {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidChange(currentAppDataKey, previousKey);
                }
                // This is a valid state change, so stop waiting for the first one
                noLongerWaitingForFirstADKStateChange();
            } else if (unresolvedAppDataKeys != null && unresolvedAppDataKeys.size() > 1) {
                if (mAppDataKeyDelegate != null) {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidReturnUnresolvedKeys(unresolvedAppDataKeys, mCurrentAppDataKey);
                }
                // This is a valid state change, so stop waiting for the first one
                noLongerWaitingForFirstADKStateChange();
            } else {
                // No key and no unresolved keys yet; retry until we get a non-null key.
                bfgLog.d(TAG, "appDataKeyStateChanged returned null ADK and empty unresolvedKeys. Retry again later");
                // Any other combination starts polling, but only when no timer is already running,
                // so repeated calls do not stack timers.
                if (mRetryUpdateADKStateTimer == null) {
                    retryUpdateADKStateLater();
                }
            }
        }
    }

    /**
     * Replaces any running timer with one that fires every second, starting after one second. Each
     * tick does nothing until init has opened the gateway. Once it has, the timer stops itself and
     * fetches the state once. If that state still has no usable key, appDataKeyStateChanged finds
     * the timer null and starts a new one.
     */
    private void retryUpdateADKStateLater() {
        if (mRetryUpdateADKStateTimer != null) {
            mRetryUpdateADKStateTimer.cancel();
        }
        mRetryUpdateADKStateTimer = new Timer();
        mRetryUpdateADKStateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (sSharedInstance.getBackgroundInitGateway().isOpen()) {
                    // Stop looping
                    if (mRetryUpdateADKStateTimer != null) {
                        mRetryUpdateADKStateTimer.cancel();
                        mRetryUpdateADKStateTimer = null;
                    }
                    RaveAppDataKeys.fetchCurrentState(new RaveAppDataKeysManager.RaveAppDataKeysStateListener() {
                        @Override
                        public void onComplete(String currentKey, List<String> resolvedKeys, List<String> unresolvedKeys, RaveException e) {
                            if (e == null) {
                                synchronized (mStateChangeRetryTimerLock) {
                                    // Applied only while still waiting, so a late poll result
                                    // cannot override a state the observer already delivered.
                                    if (mWaitingForFirstAppDataKeyStateChanged) {
                                        appDataKeyStateChanged(currentKey, unresolvedKeys);
                                    }
                                }
                            } else {
                                bfgLog.d(TAG, "Exception while attempting to fetch ADK state", e);
                            }
                        }
                    });
                } else {
                    bfgLog.debug(TAG, "Waiting for bfgRave to initialize before fetching current state");
                }
            }
        }, RETRY_UPDATE_STATE_CHANGE_DELAY_MS, RETRY_UPDATE_STATE_CHANGE_DELAY_MS);
    }

    /**
     * Called while holding mStateChangeRetryTimerLock. Once the flag is false, later poll results
     * are ignored.
     */
    private void noLongerWaitingForFirstADKStateChange() {
        // Stop the retry timer and clear the waitingForFirst... flag
        if (mRetryUpdateADKStateTimer != null) {
            mRetryUpdateADKStateTimer.cancel();
            mRetryUpdateADKStateTimer = null;
        }

        mWaitingForFirstAppDataKeyStateChanged = false;
    }

    /**
     * Sets the modal flag first, so an exception later in the setup still leaves it set for the
     * caller's catch block to reset. A new reporting object records the origin and scene name and
     * is attached to the scene. If the SDK's scene view manager is stopped, it is started with the
     * scene's activity.
     */
    private void startAuthFlowReporting(@NonNull ModalWindowScene scene, @Nullable String reportingName, @Nullable String origin) {
        if(!bfgAssert.isNotNull(scene, "scene parameter cannot be null in startAuthFlowReporting")){
            return;
        }
        bfgRaveInternal rInternal = bfgRaveInternal.sharedInstance();
        rInternal.setShowingRaveModal(true);
        mAuthFlowReporting = new bfgAuthFlowReporting();
        mAuthFlowReporting.init();
        mAuthFlowReporting.setOrigin(origin);
        mAuthFlowReporting.logSceneShown(reportingName);
        scene.setAuthFlowReporting(mAuthFlowReporting);
        if (RaveSocial.getManager().getSceneViewManager().getState() == RaveSceneViewManager.ViewManagerState.STOPPED) {
            RaveSocial.onStart(scene.getActivity());
        }
    }

    /**
     * Sends the reporting event at most once, then drops the object. The modal flag is cleared
     * even when no reporting object exists.
     */
    private void finishAuthFlowReporting() {
        if (mAuthFlowReporting != null) {
            mAuthFlowReporting.sendCustomEvent();
            mAuthFlowReporting = null;
        }
        bfgRaveInternal rInternal = bfgRaveInternal.sharedInstance();
        rInternal.setShowingRaveModal(false);
    }

    @NonNull
    public String getCurrentAuthenticatedPlugin() {
        if (sharedInstance().isCurrentAuthenticated()) {
            if (RaveSocial.authenticationManager.getCurrentTokenFrom("BigFish", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                return "big_fish";
            } else if (RaveSocial.authenticationManager.getCurrentTokenFrom("Facebook", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                return "facebook";
            } else if (RaveSocial.authenticationManager.getCurrentTokenFrom("Google+", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                return "google";
            } else {
                return "unknown_auth";
            }
        }

        return "none";
    }

    /**
     * Set the listener to call once Rave is started/ready.
     * If it has already been started the listener will be called immediately.
     */
    public void listenForRaveStarted(@NonNull RaveStartedListener listener) {
        // A null listener is rejected through bfgAssert and never queued.
        if (!bfgAssert.isNotNull(listener, "listener param cannot be null in listenForRaveStarted")) {
            return;
        }

        // The listener is queued first, so if the started flag is already set, it runs at once on
        // the caller's thread while the mutex is held.
        synchronized (mRaveStartedListenersMutex) {
            mRaveStartedListeners.add(listener);
            if (mRaveIsStarted) {
                // Since it's already started, call the listener immediately
                processRaveStartedListeners();
            }
        }
    }

    /**
     * Drains the queue in insertion order, then sets mRaveIsStarted, so listeners added later run
     * immediately.
     */
    private void processRaveStartedListeners() {
        synchronized (mRaveStartedListenersMutex) {
            RaveStartedListener listener = mRaveStartedListeners.poll();
            while (listener != null) {
                bfgLog.debug(TAG, String.format(Locale.US, "Calling RaveStarted listener for %s",
                        listener.toString()));
                listener.onComplete();
                listener = mRaveStartedListeners.poll();
            }
            mRaveIsStarted = true;
        }
    }

    /**
     * Set the listener to call once Rave is started/ready and we have an id (any id).
     * If it has already been started and we have an id the listener will be called immediately.
     */
    public void listenForRaveReady(@NonNull RaveReadyListener listener) {
        // A null listener is rejected through bfgAssert and never queued.
        if (!bfgAssert.isNotNull(listener, "listener param cannot be null in listenForRaveReady")) {
            return;
        }

        synchronized (mRaveReadyListenersMutex) {
            mRaveReadyListeners.add(listener);
            // Only a successful init triggers immediate delivery. Before that, or after a failed
            // init, the listener waits in the queue for the init callback or a pending retry.
            if (mIsInitialized) {
                // Since it's already initialized, call the listener immediately
                processRaveReadyListeners();
            }
        }
    }

    private void processRaveReadyListeners() {
        processRaveReadyListeners(false);
    }

    /**
     * Process any RaveReadyListeners
     * 
     * @param callError if true, report an error when no Rave id is available
     */
    private void processRaveReadyListeners(boolean callError) {
        synchronized (mRaveReadyListenersMutex) {
            // While a retry is pending, all callers return here; the timer's own pass handles
            // their listeners.
            if (mRaveReadyTimer != null) {
                return;
            }

            // The current user's id is preferred; the SDK's volatile id is used only when there is
            // no current user id.
            String raveId = sharedInstance().currentRaveId();
            if (raveId == null) {
                // Let's see if we have a volatile id
                raveId = RaveSocial.getVolatileRaveId();
            }
            
            if (sRaveReadyRetryCount > 0 && raveId == null) {
                // we need to retry in case we get an id very shortly
                sRaveReadyRetryCount--;
                bfgLog.debug(TAG, String.format(Locale.US, "Calling RaveReady with %d retries left", sRaveReadyRetryCount));
                retryRaveReady();
                return;
            }

            if (raveId == null && callError) {
                bfgLog.debug(TAG, "Attempted to report RaveReady event when Rave ID is not available");
                Hashtable<String, Object> data = new Hashtable<>();
                data.put("errorDescription", "Failed to acquire a rave id after Rave initialization.");
                data.put("errorCode", ERRORCODE_FAILED_TO_ACQUIRE_RAVE_ID);
                bfgReporting.sharedInstance().logGenericError("listenForRaveReadyError", data);
            }
            
            // A final copy so the posted runnable delivers the id that was found on this pass.
            final String finalRaveId = raveId;
            bfgManager.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Listeners are drained under the same mutex that listenForRaveReady uses, so
                    // a listener added during delivery is delivered by this pass or a later one.
                    synchronized (mRaveReadyListenersMutex) {
                        RaveReadyListener listener = mRaveReadyListeners.poll();
                        while (listener != null) {
                            bfgLog.debug(TAG, String.format(Locale.US, "Calling RaveReady listener for %s, have raveId: %s",
                                    listener.toString(), (finalRaveId == null) ? "NO" : "YES"));
                            listener.onComplete(finalRaveId);
                            listener = mRaveReadyListeners.poll();
                        }
                    }
                }
            });
            
            if (mRaveReadyTimer != null) {
                mRaveReadyTimer.cancel();
                mRaveReadyTimer = null;
            }
        }
    }

    /**
     * A one-shot timer. It clears mRaveReadyTimer before rechecking, so the early return in
     * processRaveReadyListeners does not block its own pass.
     */
    private void retryRaveReady() {
        mRaveReadyTimer = new Timer();
        mRaveReadyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mRaveReadyTimer.cancel();
                mRaveReadyTimer = null;
                processRaveReadyListeners(true);
            }
        }, RAVE_READY_RETRY_DELAY_MS);
    }
}
