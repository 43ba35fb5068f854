/*
 * Fans placement events out to registered PlacementProvider instances, gated by the activity
 * lifecycle and by a suppression counter. initialize must run first. It raises suppression until
 * Rave, and optionally the GDPR policy flow, report completion, subscribes to app-resume
 * notifications, and opens the gateway that sharedInstance and the lifecycle callbacks wait on.
 * onResume and onPause toggle mResumed and forward to enabled providers. Placements deferred while
 * suppressed are flushed once the count returns to zero and the app is resumed. Game launch and
 * resume events become placements through logGameResume.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bfgPlacementsInternal extends bfgPlacements
{
	private static final String TAG = "bfgPlacementsInternal";
	private static bfgPlacementsInternal sSharedInstance = new bfgPlacementsInternal();
	/**
	 * Stays closed until initialize finishes. sharedInstance blocks on it, and lifecycle callbacks
	 * queue behind it.
	 */
	private static final Gateway sGateway = new Gateway(TAG);
	/**
	 * Counts outstanding suppression requests. Placements are suppressed while it is above zero,
	 * and setSuppressPlacement clamps it so it never goes negative.
	 */
	private static int mSuppressionRequestCnt = 0;

	public interface PlacementProvider
	{
		boolean isEnabled();
		boolean isPresenting();
		void onResume(Activity resumingActivity);
		void onPause();
		void logPlacement(String placement);
	}

	private boolean mResumed = false;
	private boolean mLogGameOnResume = false;
	/**
	 * Set when suppression ends while paused, so the deferred placements are flushed on the next
	 * resume instead.
	 */
	private boolean mFlushDeferredOnResume = false;
	/**
	 * Holds the first non-null UDID seen. Filling it is what makes the first game event
	 * game_launched.
	 */
	private String mCurrBFGUDID = null;

	private List<PlacementProvider> mProviders = new ArrayList<PlacementProvider>();
	/**
	 * Maps each placement name to the providers that asked to log it later. A provider appears at
	 * most once per name.
	 */
	private Map<String, List<PlacementProvider>> mDeferredPlacements = new HashMap<String, List<PlacementProvider>>();

	private bfgPlacementsInternal()
	{
	}

	public static void initialize(boolean disableInterstitialsUntilGdprCompleted)
	{
		bfgLog.debug(TAG, "STARTUP: initialize called");
		bfgInterstitialManager.getInstance();
		// Suppression starts with one request, released when Rave reports ready. With the GDPR
		// flag, a second request is held until policies complete. Example: the count is 2, Rave
		// ready drops it to 1, and policy completion drops it to 0, which triggers the flush.
		sSharedInstance.setSuppressPlacement(true);
		bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
			@Override
			public void onComplete(String status)
			{
				sSharedInstance.setSuppressPlacement(false);
			}
		});

		if (disableInterstitialsUntilGdprCompleted)
		{
			sSharedInstance.setSuppressPlacement(true);

			bfgGdprManager.addPolicyListener(new bfgPolicyListener()
			{
				@Override
				public void willShowPolicies()
				{
				}

				@Override
				public void onPoliciesCompleted()
				{
					sSharedInstance.setSuppressPlacement(false);
					// The listener removes itself, so a later policy completion cannot release
					// suppression a second time.
					bfgGdprManager.removePolicyListener(this);
				}
			});
		}

		// Both notification names are routed to notification_app_resume, whose name is passed
		// here.
		NSNotificationCenter
				.defaultCenter()
				.addObserver(sSharedInstance,
						"notification_app_resume",
						"BFGPROMODASHBOARD_NOTIFICATION_CONTINUE",
						null);
		NSNotificationCenter
				.defaultCenter()
				.addObserver(sSharedInstance,
						"notification_app_resume",
						"BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED",
						null);
		bfgLog.debug(TAG, "STARTUP: initialize completed");
		// Opened last, so code waiting on the gateway finds suppression and observers already in
		// place.
		sGateway.open();
	}

	@NonNull
	public static bfgPlacementsInternal sharedInstance()
	{
		sGateway.waitUntilOpen();
		return sSharedInstance;
	}

	public static void registerProvider(final PlacementProvider provider)
	{
		// There is no duplicate check, so a provider registered twice receives each event twice.
		sSharedInstance.mProviders.add(provider);
	}

	public static void deferPlacement(final String placement, final PlacementProvider provider)
	{
		List<PlacementProvider> providers = sSharedInstance.mDeferredPlacements.get(placement);
		if (providers == null)
		{
			providers = new ArrayList<PlacementProvider>();
			sSharedInstance.mDeferredPlacements.put(placement, providers);
		}
		// Deferring the same provider for the same placement again does nothing.
		if (providers.contains(provider))
		{
			return;
		}
		providers.add(provider);
	}

	public static boolean isPresentingPlacement()
	{
		for (PlacementProvider provider : sSharedInstance.mProviders)
		{
			if (provider.isPresenting())
			{
				return true;
			}
		}
		return false;
	}

	public static void onResume(final Activity resumingActivity)
	{
		// We don't want to forward the InterstitialActivity's onResume() to providers
		if (resumingActivity instanceof bfgInterstitialActivity)
		{
			return;
		}
		// Held weakly so the queued callback does not keep the activity alive. A provider may
		// receive null if the activity was collected first.
		final WeakReference<Activity> savedResumingActivity = new WeakReference<Activity>(resumingActivity);
		sGateway.deferUntilOpen(new Gateway.GatewayOpenListener() {
			@Override
			public void onOpen()
			{
				// Only the first resume after a pause acts, so repeated resumes are ignored until
				// onPause clears the flag. Providers resume before the pending game event is
				// logged and before deferred placements flush.
				if (!sSharedInstance.mResumed)
				{
					sSharedInstance.mResumed = true;

					for (PlacementProvider provider : sSharedInstance.mProviders)
					{
						if (provider.isEnabled() && savedResumingActivity != null)
						{
							provider.onResume(savedResumingActivity.get());
						}
					}
					if (sSharedInstance.mLogGameOnResume) {
						sSharedInstance.logGameResume();
					}

					if (sSharedInstance.mFlushDeferredOnResume) {
						sSharedInstance.flushDeferred();
					}
				}
			}
		});
	}

	public static void onPause(final Activity pausingActivity)
	{
		// We don't want to forward the InterstitialActivity's onPause() to providers
		if (pausingActivity instanceof bfgInterstitialActivity)
		{
			return;
		}
		sGateway.deferUntilOpen(new Gateway.GatewayOpenListener() {
			public void onOpen() {
				// Ignored unless resumed, so consecutive pauses reach providers only once.
				if (sSharedInstance.mResumed)
				{
					sSharedInstance.mResumed = false;

					for (PlacementProvider provider : sSharedInstance.mProviders)
					{
						if (provider.isEnabled())
						{
							provider.onPause();
						}
					}
				}
			}
		});
	}

	public static boolean placementsAreSuppressed()
	{
		return (sSharedInstance.mSuppressionRequestCnt > 0);
	}

	// The setting is read, but debug mode is always reported as off.
	public static boolean getDebugMode() {
		((Boolean)bfgSettings.get("placementDebugMode", false)).booleanValue();
		return false;
	}

	private void flushDeferred()
	{
		mFlushDeferredOnResume = false;
		// The map is copied and the live one cleared before logging. A provider that defers again
		// during logPlacement then adds to the fresh map, not the one being iterated.
		Map<String, List<PlacementProvider>> placementsToFlush = new HashMap<String, List<PlacementProvider>>(sSharedInstance.mDeferredPlacements);
		sSharedInstance.mDeferredPlacements.clear();
		for (Map.Entry<String, List<PlacementProvider>> providersForPlacement : placementsToFlush.entrySet())
		{
			for (PlacementProvider provider : providersForPlacement.getValue())
			{
				provider.logPlacement(providersForPlacement.getKey());
			}
		}
	}

	private void logGameResume()
	{
		mLogGameOnResume = false;

		// The first call after a UDID becomes available reports game_launched. Later calls, and
		// calls while the UDID is still null, report game_resumed.
		String placement = "game_resumed";
		String bfgUDID = bfgUtils.bfgUDID();
		if (mCurrBFGUDID == null && bfgUDID != null)
		{
			mCurrBFGUDID = bfgUDID;
			placement = "game_launched";
		}
		logPlacement(placement);
	}

	public void notification_app_resume(NSNotification notification)
	{
		// While paused, the event is held in mLogGameOnResume and logged by the next onResume.
		if (!mResumed)
		{
			mLogGameOnResume = true;
		}
		else
		{
			logGameResume();
		}
	}

	@Override
	public synchronized void setSuppressPlacement(boolean suppress) {
		boolean wasPlacementsSuppressed = placementsAreSuppressed();

		// An unmatched release is logged and then clamped, leaving the count at zero.
		if (suppress == false && mSuppressionRequestCnt == 0) {
			bfgLog.e(TAG, "Attempting to unsuppress placement when placements are not currently suppressed");
		}

		mSuppressionRequestCnt += suppress ? 1 : -1;
		mSuppressionRequestCnt = Math.max(mSuppressionRequestCnt, 0);
		bfgLog.debug(TAG, "Placement suppress count updated: " + mSuppressionRequestCnt);

		// Only the change from suppressed to unsuppressed flushes. It happens at once if resumed,
		// otherwise on the next onResume.
		if (wasPlacementsSuppressed && !placementsAreSuppressed()) {
			if (mResumed) {
				flushDeferred();
			} else {
				mFlushDeferredOnResume = true;
			}
		}
	}

	@Override
	public void logPlacement(@NonNull String placement)
	{
		// Null or empty names are rejected before any provider sees them.
		if (TextUtils.isEmpty(placement))
		{
			bfgLog.e(TAG, "Attempt to log empty placement");
			return;
		}

		// Suppression is not checked here, and only enabled providers receive the placement.
		for (PlacementProvider provider : mProviders)
		{
			if (provider.isEnabled())
			{
				provider.logPlacement(placement);
			}
		}
	}

}
