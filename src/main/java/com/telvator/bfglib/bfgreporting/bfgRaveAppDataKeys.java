/*
 * Exposes Rave app data key operations as static methods backed by one private instance that holds
 * the callbacks. listenForStateChange stores a listener and registers the inner delegate with
 * bfgRave. selectRaveAppDataKey and fetchCurrentAppDataKey each store a one-shot completion
 * callback and then start the request on bfgRave. The delegate's result methods pass each outcome
 * to the matching stored callback. In this class, that delegate is registered with bfgRave only
 * inside listenForStateChange.
 */
package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.ravesocial.sdk.RaveException;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.List;

public class bfgRaveAppDataKeys {

    private static final String TAG = bfgRaveAppDataKeys.class.getSimpleName();

    /**
     * A null delegate only clears the listener; the inner delegate is still registered with
     * bfgRave, so select and fetch results keep reaching their completion callbacks.
     */
    public static synchronized void listenForStateChange(@Nullable Callback delegate) {
        sInstance.mListenForStateChangeCallback = delegate;
        bfgRave.setRaveAppDataKeyDelegate(sInstance.mRaveAppDataKeyDelegate);
    }

    public static synchronized void selectRaveAppDataKey(
        @NonNull String newAppDataKey, @NonNull Callback completionCallback
    ) {
        if (!bfgAssert.isNotNull(newAppDataKey, "newAppDataKey param cannot be null in selectRaveAppDataKey")) {
            return;
        }
        // Allows one pending request per operation. A different callback while one is pending is
        // refused with an error, and the pending request is kept.
        if (!isValid(sInstance.mSelectRaveAppDataKeyCallback, completionCallback)) {
            return;
        }
        sInstance.mSelectRaveAppDataKeyCallback = completionCallback;
        // Stored because the select success event carries no key; the delegate reports this value
        // to the completion callback.
        sInstance.mCurrentAppDataKey = newAppDataKey;
        bfgRave.selectRaveAppDataKey(newAppDataKey);
    }

    public static synchronized void fetchCurrentAppDataKey(@NonNull Callback completionCallback) {
        if (!isValid(sInstance.mFetchCurrentAppDataKeyCallback, completionCallback)) {
            return;
        }
        sInstance.mFetchCurrentAppDataKeyCallback = completionCallback;
        bfgRave.fetchCurrentAppDataKey();
    }

    /**
     * Created eagerly, so every static entry point can use the instance fields without a null
     * check.
     */
    private static bfgRaveAppDataKeys sInstance = new bfgRaveAppDataKeys();

    private bfgRaveAppDataKeys() { }

    private RaveAppDataKeyDelegate mRaveAppDataKeyDelegate = new RaveAppDataKeyDelegate();
    private Callback mListenForStateChangeCallback = null;
    private Callback mSelectRaveAppDataKeyCallback = null;
    private Callback mFetchCurrentAppDataKeyCallback = null;
    private String mCurrentAppDataKey;

    /**
     * Returns true when the new callback may start a request. Example: with callback A pending, a
     * call with B gets onComplete(null, null, null, UnsupportedOperationException) at once and
     * returns false. A repeated call with A itself returns true and restarts the request.
     */
    private static boolean isValid(Callback priorCallback, Callback newCallback) {
        if (newCallback == null) {
            bfgLog.w(TAG, "Required callback was not defined");
            return false;
        }
        if (priorCallback != null && newCallback != priorCallback) {
            newCallback.onComplete(null, null, null, new UnsupportedOperationException("Prior processing has not completed yet"));
            return false;
        }
        return true;
    }

    /**
     * Shared by all three operations. State changes fill appDataKey and previousAppDataKey.
     * Unresolved keys arrive in unresolvedKeys. Select and fetch results fill only appDataKey or
     * error.
     */
    public interface Callback {
        void onComplete(
                String appDataKey,
                String previousAppDataKey,
                List<String> unresolvedKeys,
                Exception error
        );
    }

    /**
     * Non-static, so its methods read and clear the fields of the outer sInstance.
     */
    private class RaveAppDataKeyDelegate implements bfgRaveAppDataKeyDelegate {
        @Override
        public void bfgRaveAppDataKeyDidChange(String appDataKey, String previousAppDataKey) {
            if (mListenForStateChangeCallback != null) {
                mListenForStateChangeCallback.onComplete(appDataKey, previousAppDataKey, null, null);
            }
        }

        @Override
        public void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> unresolvedKeys, String appDataKey) {
            if (mListenForStateChangeCallback != null) {
                // The key that came with the unresolved list is passed in the previousAppDataKey
                // position.
                mListenForStateChangeCallback.onComplete(null, appDataKey, unresolvedKeys, null);
            }
        }

        @Override
        public void bfgRaveFetchCurrentAppDataKeyDidSucceed(String appDataKey) {
            if (mFetchCurrentAppDataKeyCallback != null) {
                Callback callback = mFetchCurrentAppDataKeyCallback;
                // Cleared before onComplete, so a fetch started from inside onComplete is pending
                // on its own.
                mFetchCurrentAppDataKeyCallback = null;
                callback.onComplete(appDataKey, null, null, null);
            }
        }

        @Override
        public void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException error) {
            if (mFetchCurrentAppDataKeyCallback != null) {
                Callback callback = mFetchCurrentAppDataKeyCallback;
                // Cleared before notifying, as in the success path, so a retry from inside
                // onComplete passes isValid.
                mFetchCurrentAppDataKeyCallback = null;
                callback.onComplete(null, null, null, error);
            }
        }

        @Override
        public void bfgRaveSelectAppDataKeyDidSucceed() {
            if (mSelectRaveAppDataKeyCallback != null) {
                Callback callback = mSelectRaveAppDataKeyCallback;
                // Cleared first, so the next selectRaveAppDataKey call is accepted even from
                // within this callback.
                mSelectRaveAppDataKeyCallback = null;
                callback.onComplete(mCurrentAppDataKey, null, null, null);
            }
        }

        @Override
        public void bfgRaveSelectAppDataKeyDidFailWithError(RaveException error) {
            if (mSelectRaveAppDataKeyCallback != null) {
                Callback callback = mSelectRaveAppDataKeyCallback;
                mSelectRaveAppDataKeyCallback = null;
                callback.onComplete(null, null, null, error);
            }
        }
    }
}
