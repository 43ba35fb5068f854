package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.core.RaveUser;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * This class caches the current and prior Rave IDs, along with their authentication levels, in shared preferences,
 * so that a prior Rave ID is still known after a new Rave ID is assigned.
 */
public class CachedRaveIds {
    /**
     * The three-way level is persisted as an int, so these values must stay stable across
     * releases. A field that was never loaded is 0, which reads as guest.
     */
    private static final String TAG = CachedRaveIds.class.getSimpleName();
    private static final String PREF_NAME = "CachedRaveIds";
    private static final String CURRENT_RAVE_ID_KEY = "CurrentRaveId";
    private static final String CURRENT_AUTHENTICATION_KEY = "CurrentAuthentication";
    private static final String PRIOR_RAVE_ID_KEY = "PriorRaveId";
    private static final String PRIOR_AUTHENTICATION_KEY = "PriorAuthentication";
    private static final int AUTHENTICATION_GUEST = 0;
    private static final int AUTHENTICATION_PERSONALIZED = 1;
    private static final int AUTHENTICATION_AUTHENTICATED = 2;

    /**
     * Built eagerly when the class loads. If bfgManager has no base context at that moment, the
     * cache starts empty and is never reloaded from disk.
     */
    private static final CachedRaveIds sSharedInstance = new CachedRaveIds();


    private String mCurrentRaveId;
    private int mCurrentAuthentication;
    private String mPriorRaveId;
    private int mPriorAuthentication;

    /**
     * Constructs an instance of this object, fetching values cached from SharedPrefs, if they exist.
     */
    private CachedRaveIds() {
        if (bfgManager.getBaseContext() != null) {
            SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // A null ID here means nothing was ever saved, and getMissingRaveId may then fill it
            // from RaveSocial.
            mCurrentRaveId = prefs.getString(CURRENT_RAVE_ID_KEY, null);
            mCurrentAuthentication = prefs.getInt(CURRENT_AUTHENTICATION_KEY, AUTHENTICATION_GUEST);
            mPriorRaveId = prefs.getString(PRIOR_RAVE_ID_KEY, null);
            mPriorAuthentication = prefs.getInt(PRIOR_AUTHENTICATION_KEY, AUTHENTICATION_GUEST);
        } else {
            bfgLog.e(TAG, "No context defined for bfgManager. Can't load cached Rave IDs");
        }

        // This may already call setNewRaveId and schedule a disk write from inside the
        // constructor.
        getMissingRaveId();
    }

    /**
     * @return the shared instance of CachedRaveIds.
     */
    @NonNull
    public static CachedRaveIds getInstance() {
        return sSharedInstance;
    }

    /**
     * @return the Rave ID before the most recent Rave ID update; may be null.
     */
    @Nullable
    public String getPriorRaveId() {
        return mPriorRaveId;
    }

    /**
     * @return the current Rave ID (may be null if the Rave ID hasn't been assigned yet).
     */
    @Nullable
    public String getCurrentRaveId() {
        // Every getter first tries to fill a missing current ID from RaveSocial, so a read can
        // shift current into prior and trigger a save.
        getMissingRaveId();
        return mCurrentRaveId;
    }

    /**
     * @return true if the current user is a guest user.
     */
    public boolean isCurrentGuest() {
        getMissingRaveId();
        return (mCurrentAuthentication == AUTHENTICATION_GUEST);
    }

    /**
     * @return true if the user is not a guest, but is also not logged in.
     */
    public boolean isCurrentPersonalized() {
        getMissingRaveId();
        return (mCurrentAuthentication == AUTHENTICATION_PERSONALIZED);
    }

    /**
     * @return true if the current user is authenticated.
     */
    public boolean isCurrentAuthenticated() {
        getMissingRaveId();
        // The live RaveSocial state wins over the cached level whenever the SDK is initialized.
        return RaveSocial.isInitialized()
                ? RaveSocial.isAuthenticated()
                : mCurrentAuthentication == AUTHENTICATION_AUTHENTICATED;
    }

    /**
     * @return true if the previous user is a guest user.
     */
    public boolean isPriorGuest() {
        getMissingRaveId();
        return (mPriorAuthentication == AUTHENTICATION_GUEST);
    }

    /**
     * @param user The user to set as the new Rave ID; the previous Rave ID will be stored.
     */
    public void setNewRaveId(@NonNull RaveUser user) {
        if (!bfgAssert.isNotNull(user, "user param cannot be null in setNewRaveId")) {
            return;
        }
        String newRaveId = user.getRaveId();
        // The comparison ignores case, so "AbC" replacing "abc" changes nothing, not even the auth
        // level. A null new ID always counts as a change.
        if (mCurrentRaveId == null || !mCurrentRaveId.equalsIgnoreCase(newRaveId)) {
            // Prior must be copied before current is overwritten, or both would end up holding the
            // new ID.
            mPriorRaveId = mCurrentRaveId;
            mPriorAuthentication = mCurrentAuthentication;

            mCurrentRaveId = newRaveId;
            int authLevel = AUTHENTICATION_GUEST;
            RaveUser.RaveUserState accountState = user.getAccountState();
            if (accountState == RaveUser.RaveUserState.ANONYMOUS) {
                // the default value is good here
            } else if (accountState == RaveUser.RaveUserState.PERSONALIZED) {
                authLevel = AUTHENTICATION_PERSONALIZED;
            } else if (accountState == RaveUser.RaveUserState.AUTHENTICATED) {
                authLevel = AUTHENTICATION_AUTHENTICATED;
            } else if (accountState == RaveUser.RaveUserState.NONE) {
                // the default value is good here too
            }
            // ANONYMOUS, NONE and any unlisted state all end up as guest.
            mCurrentAuthentication = authLevel;

            saveCacheToDisk();
        }
    }

    /**
     * Saves the cache values in this class back to the disk in shared preferences.
     */
    private void saveCacheToDisk() {
        // The fields are read when the background task runs, not when it is scheduled, so it
        // writes whatever values are current at that point.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (bfgManager.getBaseContext() != null) {
                    SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(CURRENT_RAVE_ID_KEY, mCurrentRaveId);
                    editor.putInt(CURRENT_AUTHENTICATION_KEY, mCurrentAuthentication);
                    editor.putString(PRIOR_RAVE_ID_KEY, mPriorRaveId);
                    editor.putInt(PRIOR_AUTHENTICATION_KEY, mPriorAuthentication);
                    // commit() blocks, but only this worker thread.
                    editor.commit();
                } else {
                    bfgLog.e(TAG, "No context defined for bfgManager. Can't save cached Rave IDs");
                }
                return null;
            }
        }.execute();
    }

    private void getMissingRaveId() {
        // Runs only while no current ID is known and RaveSocial is initialized, so a cached ID is
        // never refreshed from here.
        if (TextUtils.isEmpty(mCurrentRaveId) && RaveSocial.isInitialized()) {
            setNewRaveId(RaveSocial.usersManager.getCurrent());
        }
    }
}
