/*
 * Acts as a one-shot latch: threads block in waitUntilOpen or register callbacks with
 * deferUntilOpen until some thread calls open, and nothing shown here closes it again. open sets a
 * volatile flag under mMutex, wakes every thread waiting on that mutex and, if callbacks were
 * queued, posts one runnable through bfgManager that drains the queue in FIFO order. Callbacks
 * registered after opening run at once on the registering thread. Static fields hold a deadlock
 * timeout and random slowdown limits, each loaded lazily from bfgSettings.
 */
package com.telvator.bfglib.bfgutils;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Gateway {
    private static final String TAG = "Gateway";
    private static final boolean SHOULD_LOG_VERBOSE = false;
    private static final boolean SHOULD_LOG_PENDING_OPEN_LISTENERS = false;

    /**
     * bfgSettings key read by getDeadlockTimeoutMs. DEFAULT_DEADLOCK_TIMEOUT_MS is used when the
     * key is absent or settings are not yet initialized.
     */
    private static final String DEADLOCK_TIMEOUT_SETTING = "gateway_deadlock_timeout_ms";
    // deadlock timeout = 1 minute
    private static final long DEFAULT_DEADLOCK_TIMEOUT_MS = 60000;
    /**
     * -1 means the timeout has not been loaded yet. It is shared by all gateways and loaded at
     * most once.
     */
    private static long sDeadlockTimeoutMs = -1;
    public static final String NOTIFICATION_DEADLOCK_SUSPECTED = "DEADLOCK_SUSPECTED";

    /**
     * Monitor for both the open transition and wait/notify. Checking mIsOpen and calling wait or
     * notifyAll must happen under this same lock so a waiter cannot miss the wake-up.
     */
    private final Object mMutex = new Object();
    /**
     * Volatile so isOpen can be read without taking mMutex.
     */
    private volatile boolean mIsOpen = false;
    private final ConcurrentLinkedQueue<GatewayOpenListener> mPendingOpenListeners = new ConcurrentLinkedQueue<>();
    /**
     * Serializes drains of mPendingOpenListeners, so two posted runnables never invoke listeners
     * concurrently.
     */
    private final Object mPendingOpenListenersMutex = new Object();
    private boolean mDeadlockWasReported = false;
    private long mWaitStartTime;
    private Timer mTimer;
    private String mGatewayName;
    private static final ArrayList<String> sActiveGateways = new ArrayList<>();

    public interface GatewayOpenListener {
        void onOpen();
    }

    public Gateway(@Nullable String gatewayName, boolean shouldSuspend) {
        // Appends the identity hash so gateways sharing a name are told apart in logs. A null name
        // yields "null@<hash>".
        mGatewayName = gatewayName + "@" + hashCode();
        if (shouldSuspend) {
            suspendForRandomTime(gatewayName);
        }
    }

    /**
     * Defaults shouldSuspend to true.
     */
    public Gateway(@Nullable String gatewayName) {
        this(gatewayName, true);
    }

    /* Public API */

    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Lock order is this, then mMutex, the same as deferUntilOpen. waitUntilOpen takes only
     * mMutex, so the two paths cannot deadlock on order.
     */
    public synchronized void open() {
        synchronized (mMutex) {
            if (!mIsOpen) {
                // Waiters wake only after this block releases mMutex, and by then mIsOpen is
                // already true, so their loop exits.
                mMutex.notifyAll();
                // open any pending listeners
                if(mPendingOpenListeners.size() > 0) {
                    bfgManager.postRunnable(new Runnable() {
                        public void run() {
                            synchronized (mPendingOpenListenersMutex) {
                                GatewayOpenListener listener;
                                try {
                                    listener = mPendingOpenListeners.poll();
                                    // An exception from a listener is logged and ends this drain.
                                    // Any listeners after it stay in the queue.
                                    while (listener != null) {
                                        listener.onOpen();
                                        listener = mPendingOpenListeners.poll();
                                    }
                                } catch (Exception e) {
                                    bfgLog.d(TAG, "Exception", e);
                                }
                            }
                        }
                    });
                }
                mIsOpen = true;
            } else {
                // A second open is logged and changes nothing; listeners are not re-run.
                bfgLog.debug(TAG, String.format(Locale.US, "Attempted to open gateway %s that was already open for thread %s", mGatewayName, threadName()));
            }
        }
    }

    public void waitUntilOpen() {
        synchronized (mMutex) {
            // Loop rather than if: it re-checks the flag after each wake-up, including spurious
            // ones.
            while (!isOpen()) {
                try {
                    bfgLog.debug(TAG, String.format(">>> Waiting for gateway %s to open for thread %s", mGatewayName, threadName()));
                    mWaitStartTime = SystemClock.elapsedRealtime();
                    mMutex.wait();
                    bfgLog.debug(TAG, String.format(">>> Released wait on gateway %s for thread %s after %dms", mGatewayName, threadName(), SystemClock.elapsedRealtime() - mWaitStartTime));
                } catch (InterruptedException e) {
                    // An interrupt does not abort the wait. The loop retries until the gateway
                    // opens, and the thread's interrupt status is not restored.
                    bfgLog.e(TAG, String.format(Locale.US, "Ignoring attempt to interrupt waiting for gateway %s to open for thread %s", mGatewayName, threadName()));
                }
            }
        }
    }

    /**
     * When already open, the listener runs synchronously on the calling thread while this thread
     * holds both this and mMutex. A listener that blocks there also blocks open and other
     * deferUntilOpen calls.
     */
    public synchronized void deferUntilOpen(@NonNull GatewayOpenListener openListener) {
        bfgAssert.isNotNull(openListener, "openListener param cannot be null in deferUntilOpen");
        synchronized (mMutex) {
            if (openListener != null) {
                if (mIsOpen) {
                    openListener.onOpen();
                } else {
                    mPendingOpenListeners.add(openListener);
                }
            }
        }
    }

    private long getDeadlockTimeoutMs() {
        // Before bfgSettings is initialized, the default is returned without caching, so a later
        // call can still pick up the configured value.
        if (sDeadlockTimeoutMs < 0) {
            if (bfgSettings.isInitialized()) {
                sDeadlockTimeoutMs = bfgSettings.getLong(DEADLOCK_TIMEOUT_SETTING, DEFAULT_DEADLOCK_TIMEOUT_MS);
            } else {
                return DEFAULT_DEADLOCK_TIMEOUT_MS;
            }
        }
        return sDeadlockTimeoutMs;
    }

    private String threadName() {
        return String.format(Locale.US, "%s@%d", Thread.currentThread().getName(), Thread.currentThread().getId());
    }

    private static ArrayList<String> sSuspendClassList = null;
    private void suspendForRandomTime(@Nullable final String gatewayName) {
    }

    /* Random slowdown settings for suspending threads through Gateway objects */

    private static volatile Integer sSuspendTimeMax = null;
    /**
     * Written together with sSuspendTimeMax under sSuspendTimeMaxLock and kept no larger than it.
     */
    private static int sSuspendTimeMin;
    private static final Object sSuspendTimeMaxLock = new Object();

    /**
     * Double-checked loading: the volatile sSuspendTimeMax being non-null marks the settings as
     * loaded. The inner re-check stops two threads from both loading.
     */
    private void loadRandomSlowdownSettings() {
        if (sSuspendTimeMax == null) {
            synchronized (sSuspendTimeMaxLock) {
                if (sSuspendTimeMax == null) {
                    // Comma-separated class names are stored lowercased. When the setting is
                    // absent, sSuspendClassList stays null.
                    String suspendClassListSetting = bfgSettings.getString("gateway_suspend_class_list", null);
                    if (suspendClassListSetting != null) {
                        sSuspendClassList = new ArrayList<>();
                        for (String className : bfgTextUtils.split(suspendClassListSetting, ",")) {
                            sSuspendClassList.add(className.toLowerCase());
                        }
                    }
                    sSuspendTimeMax = bfgSettings.getInteger("random_slowdown_max_ms", 0);
                    sSuspendTimeMin = bfgSettings.getInteger("random_slowdown_min_ms", 0);
                    // Clamps the minimum to the maximum. For example, max 50 and min 80 become min
                    // 50, giving a range of 50..50.
                    if (sSuspendTimeMin > sSuspendTimeMax) {
                        sSuspendTimeMin = sSuspendTimeMax;
                    }
                }
            }
        }
    }
}
