/*
 * Shows settings-driven startup alerts as dialogs, one at a time, and records which were shown.
 * initialize creates the single instance, which listens for
 * "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"; dataUpdated then picks the first alert inside its
 * date window that has not been recorded since its start, and displayAlert shows it on the UI
 * thread. If the branding screen is on top, display waits for the branding-completed notification
 * and retries 500 ms later. A button press or dismissal stores the alert's last-modified time in
 * the "notificationsshown.pb" pasteboard item, and the app is paused while the dialog is shown and
 * resumed when it is dismissed.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class bfgNotificationUI implements DialogInterface.OnDismissListener {

    /**
     * Posted when the dialog is shown and after a choice has been recorded.
     */
    public static final String                      BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
    public static final String                      BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";

    /**
     * Pasteboard item mapping each message id (as a string) to a table from bundle key to the
     * recorded last-modified time.
     */
    private static final String                     NOTIFICATIONS_SHOWN = "notificationsshown.pb";
    private static final String                     NOTIFICATIONS_MESSAGE_ID = "messageId";
    private static final String                     NOTIFICATIONS_MODIFIED_TIME = "modifiedDateTime";
    private static final String                     NOTIFICATIONS_SHOW_ONCE = "showOncePerUser";
    private static final String                     LINK_TYPE_INTERNAL = "internal";

    private static final String                     TAG = bfgNotificationUI.class.getSimpleName();
    /**
     * sharedInstance waits on this until initialize has opened it.
     */
    private static final Gateway                    sGateway = new Gateway(TAG);

    private static bfgNotificationUI                sSharedInstance;

    /**
     * Non-null from creation until a choice is recorded; while set, dataUpdated ignores updates.
     */
    private AlertDialog                             mAlertView;
    /**
     * The alert chosen by dataUpdated; null means nothing is pending.
     */
    private bfgStartupNotificationParams            mAlertData;
    private Runnable                                mDisplayAlertRunner;

    public bfgNotificationUI()
    {
        // The observer is invoked by the method name "dataUpdated".
        NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);

        mDisplayAlertRunner = new Runnable() {
            @Override
            public void run() {
                displayAlert();
            }
        };
    }

    /**
     * Blocks until initialize has opened the gateway, so callers never receive the instance before
     * it exists.
     */
    public static bfgNotificationUI sharedInstance()
    {
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    /**
     * Only the first call creates the instance; the gateway opens after it is assigned, so waiting
     * callers see a non-null value.
     */
    public static void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        if (sSharedInstance != null) {
            bfgLog.w(TAG, "STARTUP: XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n" + TAG + " was initialized elsewhere.");
        } else {
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            sSharedInstance = new bfgNotificationUI();
            bfgLog.debug(TAG, "STARTUP: initialize completed");
            sGateway.open();
        }
    }

    private String getBundleKey(boolean displayOncePerUser) {
        // Show-once alerts are recorded under the fixed key "showOncePerUser"; all others are
        // recorded under the app identifier.
        return displayOncePerUser ? NOTIFICATIONS_SHOW_ONCE : bfgUtils.getAppIdentifier();
    }

    /**
     * Called with null when retried after branding. The alert is reselected from scratch each
     * time, so a pending choice that is not displayed is discarded.
     */
    public void dataUpdated(NSNotification notif)
    {
        if(mAlertView != null) return;
        mAlertData = null;
        List<bfgStartupNotificationParams> alertsSet = getLocalizedNotificationsSet();

        if (alertsSet == null)
            return;

        // get global storage for pasteboard data
        Hashtable<String, Object> globalPB = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);

        bfgLog.debug("bfgNotificationUI", "notificationsshown.pb pasteboard = " + globalPB);

        Date now = new Date();
        // The pattern's Z expects an RFC 822 offset such as "+0000"; a string in any other form
        // throws ParseException and skips the alert.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        // The first alert in list order that passes all checks wins. The list comes from HashMap
        // values, so this order does not follow the settings order.
        for (bfgStartupNotificationParams note : alertsSet) {
            // if not viewed by this appId, then display this notification
            try {
                Date startDate = inputFormat.parse(note.getStartDateTime());
                Date endDate = inputFormat.parse(note.getEndDateTime());

                // skip the code below if this notification already has expired
                if (now.after(endDate))
                    continue;

                // if this notification is received prematurely, than skip
                if (now.before(startDate))
                    continue;

                boolean notificationAlreadyShown = false;
                // if item has been stored in the pasteboard
                String messageIdString = Integer.toString(note.getMessageId());
                if(globalPB.containsKey(messageIdString)) {

                    Hashtable<String, String> legacyAlertData = (Hashtable<String, String>) globalPB.get(messageIdString);
                    String itemForThisAppId = legacyAlertData.get(getBundleKey(note.getShowOnce() != 0));
                    // if an item for this application exists - check its last modification time
                    if(itemForThisAppId != null) {
                        // skip this notification if it was already shown since its start date
                        Date receivedNotificationDate = inputFormat.parse(itemForThisAppId);
                        // The alert counts as shown when the stored time is at or after the start
                        // date; moving the start past the stored time makes it eligible again.
                        if(receivedNotificationDate.compareTo(startDate) >= 0)
                            notificationAlreadyShown = true;
                    }
                }
                if(notificationAlreadyShown)
                    continue;

            } catch (ParseException e) {
                bfgLog.e(TAG, "Exception occurred parsing notification dates",e);
                continue;
            }
            mAlertData = note;
            break;
        }

        if (mAlertData != null) {
            // Display runs on the UI thread of the activity returned by
            // getSafeParentViewController.
            bfgManager.sharedInstance().getSafeParentViewController().runOnUiThread(mDisplayAlertRunner);
        }
    }

    public void _handleBrandingSequenceComplete(NSNotification notification)
    {
        final bfgNotificationUI self = this;

        bfgManager.postDelayed(new Runnable() {
            public void run() {
                NSNotificationCenter.defaultCenter().removeObserver(self, "BFGBRANDING_NOTIFICATION_COMPLETED", null);
                dataUpdated(null);
            }
        }, 500);
    }

    /**
     * Each early exit clears mAlertData, so the alert is dropped until the next dataUpdated. A
     * branding screen on top also registers for its completion notification.
     */
    public void displayAlert()
    {
        if(mAlertData != null) {
            Activity topViewController = bfgManager.sharedInstance().getTopMostViewController();
            if (null == topViewController) {
                mAlertData = null;
                return;
            }

            if (true == topViewController instanceof bfgBrandingViewController) {
                mAlertData = null;
                NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
                return;
            }

            if (topViewController.isFinishing()) {
                mAlertData = null;
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(topViewController);
            String title = mAlertData.getTitle();
            String message = mAlertData.getMessage();
            String cancelButtonTitle = mAlertData.getCancelButtonTitle();

            if (null != title) { builder.setTitle(title); }
            if (null != message) { builder.setMessage(message); }
            // The negative button always passes 0, meaning declined. The positive button passes
            // `which`, DialogInterface.BUTTON_POSITIVE (-1), which is non-zero and so follows the
            // link.
            if (null != cancelButtonTitle) { builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertView(dialog, 0);
                }
            }); }

            String otherButtonTitle = mAlertData.getOtherButtonTitle();
            // The second button is added only when its title is non-empty.
            if (false == TextUtils.isEmpty(otherButtonTitle)) {
                builder.setPositiveButton(otherButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertView(dialog, which);
                    }
                });
            }

            mAlertView = builder.create();
            mAlertView.setOwnerActivity(topViewController);
            // This object's onDismiss records back-dismissals and resumes the app.
            mAlertView.setOnDismissListener(this);

            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null), 0);
            bfgAlertUtils.showWithFixedSizeText(topViewController, mAlertView);
            // Paired with resumeApp in onDismiss.
            bfgManager.pauseApp();
        }
    }

    private void alertView(DialogInterface dialog, int buttonIndex)
    {
        Hashtable<String, String> dictionary = new Hashtable<String, String>();
        if (0 != buttonIndex) {
            String otherButtonLink = mAlertData.getOtherButtonLink();
            String otherButtonLinkType = mAlertData.getOtherButtonLinkType();
            if (null != otherButtonLink) {

                if (otherButtonLinkType.compareToIgnoreCase(LINK_TYPE_INTERNAL) == 0)
                    bfgManager.sharedInstance().showWebBrowser(otherButtonLink);
                else {
                    bfgManager.sharedInstance().setSessionEndEvent("notification");
                    bfgManager.sharedInstance().navigateToURL(otherButtonLink);
                }
            }
        }
        else {
            dictionary.put("button", "no");
        }

        // Clearing this lets dataUpdated pick a new alert and makes a later onDismiss for this
        // dialog only resume the game.
        mAlertView = null;

        // get global storage for pasteboard data
        Hashtable<String, Object> globalPB = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);

        // The existing per-message table is cloned so entries under other keys survive. Only this
        // bundle key is overwritten, e.g. {"<app id>": t1} becomes {"<app id>": t1,
        // "showOncePerUser": t2}.
        String messageIdString = Integer.toString(mAlertData.getMessageId());
        Object thisAlertObj = globalPB.get(messageIdString);
        Hashtable<String, String> thisAlert = new Hashtable<String, String>();
        if(thisAlertObj != null && thisAlertObj instanceof Hashtable)
            thisAlert = (Hashtable<String, String>)((Hashtable<String, String>)thisAlertObj).clone();
        boolean readOncePerUser = mAlertData.getShowOnce() > 0;
        String bundleKey = getBundleKey(readOncePerUser);
        // The stored value is the last-modified time, which dataUpdated later compares with the
        // start date.
        String lastModifiedDateTime = mAlertData.getLastModifiedDateTime();
        thisAlert.put(bundleKey, lastModifiedDateTime);
        globalPB.remove(messageIdString);
        globalPB.put(messageIdString, thisAlert);

        // save pasteboard
        bfgUtils.setPasteboardItem(NOTIFICATIONS_SHOWN, globalPB);

        bfgLog.debug("bfgNotificationUI", "notificationsshown.pb pasteboard saved = " + globalPB);

        // Posted only after the record has been saved.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null), 0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dismissal of the dialog still tracked (back) is recorded as declined; after a button
        // press alertView has already cleared mAlertView. The game resumes either way.
        if (null != mAlertView && mAlertView == dialog) {
            alertView(dialog, 0);
        }
        bfgManager.resumeApp();
    }

    /**
     * Keeps one alert per message id: the first one seen, unless a later entry's language matches
     * the user's preferred language, in which case that later entry replaces it. For example, id 7
     * in "en" then "fr" yields "fr" for a French user and "en" for a German one. Returns null when
     * the setting is absent, so dataUpdated does nothing.
     */
    private List<bfgStartupNotificationParams> getLocalizedNotificationsSet() {
        List<bfgStartupNotificationParams> alertsSet = (List<bfgStartupNotificationParams>)bfgSettings.get("notification");
        Map<Integer, bfgStartupNotificationParams> localizedAlerts = new HashMap<Integer, bfgStartupNotificationParams>();

        if (null != alertsSet)
        {
            for(bfgStartupNotificationParams alert: alertsSet) {
                int id = alert.getMessageId();
                if(!localizedAlerts.containsKey(id)) {
                    localizedAlerts.put(id, alert);
                } else {
                    if(alert.getLanguage().equalsIgnoreCase(bfgUtils.userPreferredLanguage()))
                        localizedAlerts.put(id, alert);
                }
            }

            return new ArrayList<bfgStartupNotificationParams>(localizedAlerts.values());
        }

        return null;
    }
}
