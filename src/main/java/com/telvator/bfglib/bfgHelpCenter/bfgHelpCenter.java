package com.telvator.bfglib.bfgHelpCenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

/**
 * Entry to the player support screens, which send tickets to the publisher's help desk. The help
 * desk is set up from the settings the first time support is asked for.
 */
public class bfgHelpCenter {
    private static final String TAG = bfgHelpCenter.class.getSimpleName();

    private static final String ZENDESK_URL_SETTING = "zendesk_url";
    private static final String ZENDESK_APP_ID_SETTING = "zendesk_app_id";
    private static final String ZENDESK_CLIENT_ID_SETTING = "zendesk_client_id";
    private static final String ZENDESK_TICKET_FORM_ID_SETTING = "zendesk_ticket_form_id";

    private static bfgHelpCenter sInstance;

    @NonNull
    public static synchronized bfgHelpCenter getInstance() {
        if (sInstance == null) {
            sInstance = new bfgHelpCenter(bfgManager.getBaseContext());
        }
        return sInstance;
    }

    private bfgHelpCenter(@NonNull Context context) {
        bfgLog.debug(TAG, "Setting up the help desk");
        ZendeskConfig.INSTANCE.init(context.getApplicationContext(),
                bfgSettings.getString(ZENDESK_URL_SETTING, null),
                bfgSettings.getString(ZENDESK_APP_ID_SETTING, null),
                bfgSettings.getString(ZENDESK_CLIENT_ID_SETTING, null));
        long ticketFormId = bfgSettings.getLong(ZENDESK_TICKET_FORM_ID_SETTING, 0L);
        if (ticketFormId != 0L) {
            ZendeskConfig.INSTANCE.setTicketFormId(ticketFormId);
        }

        // Tickets go out under an anonymous identity, with the email the player last sent from;
        // the contact form replaces it with the email entered there.
        ZendeskConfig.INSTANCE.setIdentity(new AnonymousIdentity.Builder()
                .withEmailIdentifier(bfgSettings.getString("help_center_last_used_email", null))
                .build());
    }

    /**
     * Opens the help center on its landing page, the contact form.
     */
    public void showHelpCenterLandingPage(@NonNull Activity activity) {
        activity.startActivity(new Intent(activity, bfgHelpCenterActivity.class));
    }
}
