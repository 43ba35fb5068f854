/*
 * Picks a cross-sell button for the game to draw, hands it over as a JSON string, and turns the
 * game's shown, removed and clicked calls into reports and an interstitial placement. The single
 * enum instance builds a CsbList and subscribes to new play sessions when the enum class is
 * loaded. getCsbButtonInfo sets mCurrentButton, which the event methods then read. A click moves
 * the button to mPlacementButton and clears mCurrentButton, so the next getCsbButtonInfo call
 * picks a fresh one, and the placement listener reads and clears mPlacementButton as the
 * interstitial reports back.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

public enum bfgCrossSellButton {
    INSTANCE;

    /**
     * The body is empty, but calling it through INSTANCE loads the enum and runs the constructor,
     * so the CsbList is built and the play-session observer registered before any other call.
     */
    public void initialize() {  }

    private static final String TAG = bfgCrossSellButton.class.getSimpleName();

    private CsbReporting mCsbReporting = new CsbReporting();
    private CsbButton mCurrentButton = null;
    /**
     * Holds the clicked button while its interstitial is open, so onShown can still report it
     * after mCurrentButton has been cleared.
     */
    private CsbButton mPlacementButton;

    private static final String NO_CSB_BUTTON_AVAILABLE = "";

    private bfgCrossSellButton() {
        mCsbList = new CsbList();
        mCsbList.initialize();

        // NSNotificationCenter calls onPlaySession by name whenever "bfg_new_play_session" is
        // posted.
        NSNotificationCenter.defaultCenter().addObserver(this, "onPlaySession", "bfg_new_play_session", null);
    }

    public static String getCsbButtonInfo() {
        bfgLog.d(TAG, "getCsbButtonInfo() called");

        if (testModeEnabled()) {
            String payload = csbLocalDebugPayload();
            bfgLog.d(TAG, String.format("CSB Test Mode Enabled. Call to getCsbButtonInfo was made and returning sample button information: %s", payload));
            return payload;
        }

        // Without a network no button is offered, even if one is already chosen.
        if (!bfgConnectivity.networkIsAvailable()) {
            return NO_CSB_BUTTON_AVAILABLE;
        }

        // A new button is drawn when none is held, the held one is marked obsolete, or it is no
        // longer in the white list.
        if (INSTANCE.mCurrentButton == null || INSTANCE.mCurrentButton.isObsolete ||
                !INSTANCE.mCurrentButton.isInWhiteList) {
            if (INSTANCE.mCurrentButton != null) {
                // Clears the flag on the outgoing button object, so it does not read as obsolete
                // if the list hands it out again.
                INSTANCE.mCurrentButton.isObsolete = false;
            }

            INSTANCE.mCurrentButton = INSTANCE.mCsbList.getNextPlacementButton();
        }

        // A button whose image file is missing is swapped once; the replacement is not checked
        // here and is returned only if it passes the test below.
        if (INSTANCE.mCurrentButton != null && !INSTANCE.imageIsInCache(INSTANCE.mCurrentButton)) {
            INSTANCE.mCurrentButton = INSTANCE.mCsbList.getNextPlacementButton();
        }

        // The JSON is returned only when the button has a cached placement and its image exists;
        // otherwise the game gets the no-button reply and mCurrentButton is kept for the next
        // call.
        if (INSTANCE.mCurrentButton != null && INSTANCE.mCurrentButton.hasCachedPlacement && INSTANCE.imageIsInCache(INSTANCE.mCurrentButton)) {
                bfgLog.d(TAG, "getCsbButtonInfo() returned: " + INSTANCE.mCurrentButton.toJson());
                return INSTANCE.mCurrentButton.toJson();
        }

        bfgLog.d(TAG, "getCsbButtonInfo() returned: \"\"");
        return NO_CSB_BUTTON_AVAILABLE;
    }

    public static void csbButtonShownWithGameLocation(@NonNull String gameLocation) {
        bfgLog.d(TAG, "csbButtonShownWithGameLocation() called with: gameLocation = [" + gameLocation + "]");

        if (testModeEnabled()) {
            bfgLog.d(TAG, String.format("CSB Test Mode Enabled. Call to csbButtonShownWithGameLocation with gameLocation = %s was made.", gameLocation));
            return;
        }

        if (TextUtils.isEmpty(gameLocation)) {
            gameLocation = "unknown";
        }

        CsbButton currentButton = INSTANCE.mCurrentButton;

        if (currentButton == null) {
            bfgLog.w(TAG, "Attempt to report showing a button when no button is currently selected");
            return;
        }

        // The shown report is sent only when setCurrentLocation returns true; the displayed flag
        // below is set either way.
        if (currentButton.setCurrentLocation(gameLocation)) {
            INSTANCE.mCsbReporting.reportButtonShown(currentButton);
        }
        currentButton.currentlyDisplayed = true;
    }

    public static void csbButtonRemoved() {
        bfgLog.d(TAG, "csbButtonRemoved() called");

        if (testModeEnabled()) {
            bfgLog.d(TAG, "CSB Test Mode Enabled. Call to csbButtonRemoved was made.");
            return;
        }

        CsbButton currentButton = INSTANCE.mCurrentButton;

        if (currentButton == null) {
            bfgLog.debug(TAG, "No current button set when one was reported as removed");
            return;
        }

        // Removing a button that was never marked displayed only logs and leaves the flag
        // unchanged.
        if (!currentButton.currentlyDisplayed) {
            bfgLog.d(TAG, String.format("Attempt to remove a button is not currently displayed (%s). Probable game bug", currentButton.getPlacementName()));
            return;
        }

        currentButton.currentlyDisplayed = false;
    }

    public static void csbButtonClicked() {
        bfgLog.d(TAG, "csbButtonClicked() called");

        if (testModeEnabled()) {
            bfgLog.d(TAG, "CSB Test Mode Enabled. Call to csbButtonClicked was made.");
            return;
        }

        CsbButton currentButton = INSTANCE.mCurrentButton;

        if (currentButton == null) {
            bfgLog.debug(TAG, "No current button when one was reported as clicked");
            return;
        }

        // Only a click on a displayed button whose wasClicked flag is clear counts: it is
        // reported, the button is shown as a placement, and mCurrentButton is cleared so
        // getCsbButtonInfo selects another one.
        if (currentButton != null && !currentButton.wasClicked) {
            if (!currentButton.currentlyDisplayed) {
                bfgLog.w(TAG, String.format("Reported a clicked event for a button (%s) that is not currently displayed. Probable game bug.", currentButton.getPlacementName()));
                return;
            }

            INSTANCE.mCsbReporting.reportButtonClicked(currentButton);
            // Stored before showPlacement, because the listener's onShown reads it.
            INSTANCE.mPlacementButton = currentButton;
            bfgInterstitialManager.showPlacement(currentButton.getPlacementName(), INSTANCE.placementEventListener);
            INSTANCE.mCurrentButton = null;

            return;
        }

        bfgLog.debug(TAG, String.format("Button clicked multiple times: %s", currentButton.getPlacementName()));
    }

    public void onPlaySession(NSNotification note) {
        // The location is read before the reset and written back to the button after it. A button
        // still on screen is then reported as shown again, so it is counted in the new session
        // too.
        String currentLocation = mCurrentButton != null ? mCurrentButton.getCurrentLocation() : null;

        mCsbList.resetPreviouslyReportedLocations();

        if (currentLocation != null) {
            mCurrentButton.setCurrentLocation(currentLocation);
        }

        if (mCurrentButton != null && mCurrentButton.currentlyDisplayed && currentLocation != null) {
            mCsbReporting.reportButtonShown(mCurrentButton);
        }
    }

    private static boolean testModeEnabled() {
        return false;
    }

    private static String csbLocalDebugPayload() {
        String cachedImagePath;

        bfgLog.debug(TAG, "CSB Debug mode enabled, returning placeholder data for testing.");

        if (bfgManager.sharedInstance() == null || bfgManager.sharedInstance().getSafeParentViewController() == null) {
            bfgLog.e(TAG, "bfgManager is in a bad state, cannot access valid context to return CSB image.");
            return "";
        }

        cachedImagePath = bfgManager.getBaseContext().getCacheDir() + "/" + "SampleButton.png";

        if (!new File(cachedImagePath).exists() && !INSTANCE.cacheSampleButtonImage(cachedImagePath)) {
            return "";
        }

        return String.format("{\"imageSourceUri\": \"file://%s\", \"animationType\": \"bounce\", \"animationFrequency\": 10}", cachedImagePath);
    }

    private boolean cacheSampleButtonImage(String cachedImagePath) {
        Bitmap testButtonBitmap = BitmapFactory.decodeResource(bfgManager.getBaseContext().getResources(), R.drawable.bfg_ccs_sample_button);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(cachedImagePath);
            testButtonBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            return true;
        } catch (Exception e) {
            bfgLog.w(TAG, "Exception while saving sample button image", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                bfgLog.e(TAG, "Exception while closing sample button image file");
            }
        }
        return false;
    }

    /**
     * URI.create rejects malformed strings, and new File(URI) rejects any URI that is not an
     * absolute file: URI. An http address therefore yields false instead of an exception.
     */
    private boolean imageIsInCache(CsbButton button) {
        String cachedUri = button.getCachedImageUri();

        if (cachedUri == null) {
            return false;
        }

        File imageFile;

        try {
            imageFile = new File(URI.create(cachedUri));
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception while parsing an invalid URI", e);
            return false;
        }

        return imageFile.exists();
    }

    /**
     * Callbacks for the interstitial opened by a click. onShown reports the ad against
     * mPlacementButton and leaves it set, while the click, dismiss and error callbacks drop the
     * reference.
     */
    private bfgInterstitialManager.PlacementListener placementEventListener = new bfgInterstitialManager.PlacementListener() {
        @Override
        public void onShown(String placementName, String channelSourceId) {
            bfgLog.debug(TAG, String.format("Placement '%s' shown with channelSourceId='%s'", placementName, channelSourceId));
            mCsbReporting.reportAdShown(mPlacementButton);
        }

        @Override
        public void onClicked(String placementName, String channelSourceId) {
            bfgLog.debug(TAG, String.format("Placement '%s' clicked with channelSourceId='%s'", placementName, channelSourceId));
            mPlacementButton = null;
        }

        @Override
        public void onDismissed(String placementName, String channelSourceId) {
            bfgLog.debug(TAG, String.format("Dismissed placement '%s'", placementName));
            mPlacementButton = null;
        }

        @Override
        public void onError(String placementName, Exception e) {
            bfgLog.debug(TAG, String.format("Exception while processing placement (%s): %s", placementName, e.getMessage()));
            mPlacementButton = null;
        }
    };

    private CsbList mCsbList;
}
