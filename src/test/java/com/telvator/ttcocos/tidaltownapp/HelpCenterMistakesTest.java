/*
 * Walks the contact form through each validation error in turn: a blank description, a malformed
 * email, no connection and a too-recent birth year. For each one it checks the dialog shown. It
 * also checks that the last error closes the activity and that no help-desk request is ever
 * created. setOnline sends a connectivity broadcast, and tapSend taps send and reads the dialog
 * shown.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** In its own class: the app's connectivity watch is set up by the first start in the JVM only. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterMistakesTest
{
    private static void setOnline(boolean online)
    {
        // The no-connectivity extra is the inverse of online.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
        // Idling delivers the broadcast to the app's receiver before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String tapSend(bfgHelpCenterActivity activity)
    {
        shadowOf(activity).clickMenuItem(3);
        return HelpCenterContactFormTest.dialogMessage();
    }

    @Test
    public void eachMistakeGetsItsDialogAndNoRequestIsCreated() throws Exception
    {
        bfgHelpCenterActivity activity = HelpCenterContactFormTest.openSupport(true, TestApp.STARTUP_SETTINGS).get();
        // A description of a single space counts as an empty field.
        HelpCenterContactFormTest.fill(activity, "Ann", "ann@mail.example", 30, "Lost coins", " ");
        assertEquals(activity.getString(R.string.empty_field_error_dialogue), tapSend(activity));
        HelpCenterContactFormTest.fill(activity, "Ann", "ann@mail", 30, "Lost coins", "My coins are gone");
        // An address with no dot after the @ gets the invalid-email warning.
        assertEquals(activity.getString(R.string.invalid_email_warning), tapSend(activity));

        setOnline(false);
        HelpCenterContactFormTest.fill(activity, "Ann", "ann@mail.example", 30, "Lost coins", "My coins are gone");
        assertEquals(activity.getString(R.string.no_connection), tapSend(activity));
        // Back online, so the next case gets past the connection check to the age check.
        setOnline(true);

        // A birth year 12 rows back fails the age check, while 30 rows back passed in the cases
        // above.
        HelpCenterContactFormTest.fill(activity, "Ann", "ann@mail.example", 12, "Lost coins", "My coins are gone");
        assertEquals(activity.getString(R.string.coppa_failure_dialogue), tapSend(activity));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the age dialog finishes the activity.
        assertTrue(activity.isFinishing());
        assertTrue(ZendeskConfig.INSTANCE.provider().requestProvider().getCreatedRequests().isEmpty());
    }
}
