/*
 * Drives the help-center contact form under Robolectric. openSupport launches the app and opens
 * support the way the game does, fill types the fields and picks a birth year, and send taps the
 * send item and waits until the help desk's request provider records a new request. Attachments
 * arrive as chooser results and show as rows in the form's preview list. The tests inspect that
 * list after duplicate picks, removals, failed uploads and activity recreation. openSupport, fill
 * and dialogMessage are static so other test classes reuse them.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterMyRequestsFragment;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpCenterContactFormTest
{
    /**
     * The provider whose recorded requests send and the tests read. It is fetched from the help
     * desk's config when each test instance is built.
     */
    private final RequestProvider mRequests = ZendeskConfig.INSTANCE.provider().requestProvider();
    private ActivityController<bfgHelpCenterActivity> mController;
    private bfgHelpCenterActivity mActivity;

    /** Starts the app with its own help-desk settings, or without the help desk's address, and opens support as the game would. */
    static ActivityController<bfgHelpCenterActivity> openSupport(boolean helpDeskAddress, String... mockControlEntries) throws Exception
    {
        TestApp.launch(mockControlEntries);
        // Support is opened only after startup has stored a session id; the send test compares a
        // request field with that id.
        TestApp.runUntil(() -> bfgSettings.get("session_id") != null);
        if (!helpDeskAddress)
            bfgSettings.set("zendesk_url", null);
        bfgManager.sharedInstance().showSupport();
        // Robolectric records the activity that showSupport starts instead of launching it. The
        // activity is therefore built here from that same intent and driven through setup to the
        // resumed, visible state.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(bfgHelpCenterActivity.class, intent).setup();
    }

    static EditText field(Activity activity, int id)
    {
        // Each form field is a wrapper layout; the editable text is its child with the field_entry
        // id.
        return (EditText) activity.findViewById(id).findViewById(R.id.field_entry);
    }

    /** Fills the form; the birth year is picked in the year picker, birthYearsAgo rows down from this year. */
    static void fill(Activity activity, String name, String email, int birthYearsAgo, String subject, String description)
    {
        field(activity, R.id.name_field).setText(name);
        field(activity, R.id.email_field).setText(email);
        field(activity, R.id.subject_field).setText(subject);
        field(activity, R.id.description_field).setText(description);
        // Tapping the birth-year field opens a list dialog, and row birthYearsAgo is clicked. For
        // example, row 30 picks the year 30 before the current one, as the first test checks.
        field(activity, R.id.birth_year_field).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, birthYearsAgo, birthYearsAgo);
    }

    /** The message of the dialog shown now, or null. */
    static String dialogMessage()
    {
        // Running pending main-looper work first lets a dialog posted from a callback be shown
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog has been dismissed, so callers can tell that no message is
        // showing.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private void open() throws Exception
    {
        mController = openSupport(true, TestApp.STARTUP_SETTINGS);
        mActivity = mController.get();
    }

    private CreateRequest send()
    {
        // The count before the tap lets the wait detect exactly one new request. For example, with
        // 0 requests before, the method waits for 1 and returns request 0.
        int before = mRequests.getCreatedRequests().size();
        // Menu item 3 is the send action in every test here.
        shadowOf(mActivity).clickMenuItem(3);
        try { TestApp.runUntil(() -> mRequests.getCreatedRequests().size() > before); }
        catch (InterruptedException e) { throw new AssertionError(e); }
        return mRequests.getCreatedRequests().get(before);
    }

    /** Taps "add attachments" and returns the file from the chooser. */
    private void attach(File file)
    {
        // Menu item 2 opens the attachment chooser; the chooser intent must be what was started.
        shadowOf(mActivity).clickMenuItem(2);
        ShadowActivity.IntentForResult chooser = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Delivers the file's uri as if the chooser returned RESULT_OK.
        shadowOf(mActivity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling lets the upload and the preview update run before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File image(String name, boolean written) throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // When written is false the file stays absent, so its upload fails. Writing it later makes
        // the same path uploadable again.
        if (written)
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'}); }
        return file;
    }

    private ViewGroup preview()
    {
        // One row per attachment; in each row, child 0 shows the file name and child 1 is the
        // remove button, as the tests use them.
        return mActivity.findViewById(com.zendesk.sdk.R.id.contact_fragment_attachments);
    }

    private String previewName(int row)
    {
        return ((TextView) ((ViewGroup) preview().getChildAt(row)).getChildAt(0)).getText().toString();
    }

    @Test
    public void sendsTheRequestUnderThePlayersEmail() throws Exception
    {
        open();
        fill(mActivity, "Ann", "Ann@Mail.example", 30, "Lost coins", "My coins are gone");
        // With current year Y, the field shows Y minus 30.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 30), field(mActivity, R.id.birth_year_field).getText().toString());
        CreateRequest request = send();

        assertEquals("Lost coins", request.getSubject());
        assertEquals("My coins are gone", request.getDescription());
        // The request carries the configured ticket form id.
        assertEquals(Long.valueOf(360000123L), request.getTicketFormId());
        // Custom fields are read by position: the name at 0, the session id at 2 and the app
        // version at 5.
        assertEquals("Ann", request.getCustomFields().get(0).getValue());
        assertEquals(bfgSettings.get("session_id"), request.getCustomFields().get(2).getValue());
        assertEquals("1.10.229", request.getCustomFields().get(5).getValue());
        // The email is lowercased both for the anonymous identity and for the saved last-used
        // email.
        assertEquals("ann@mail.example", ((AnonymousIdentity) ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity()).getEmail());
        assertEquals("ann@mail.example", bfgSettings.get("help_center_last_used_email"));
        // After a successful send, the form is replaced by the my-requests screen.
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof bfgHelpCenterMyRequestsFragment);
    }

    @Test
    public void attachesUploadedImagesAndDropsARemovedOne() throws Exception
    {
        open();
        File kept = image("kept.png", true);
        attach(kept);
        attach(image("removed.png", true));
        // A second pick of kept.png is refused with a toast and adds no row, so two rows remain
        // and row 1 is removed.png.
        attach(kept);
        assertEquals(mActivity.getString(R.string.attachment_upload_error_file_already_added), ShadowToast.getTextOfLatestToast());
        assertEquals(2, preview().getChildCount());
        assertEquals("removed.png", previewName(1));
        ((ViewGroup) preview().getChildAt(1)).getChildAt(1).performClick();
        // Tapping the remove button in row 1 leaves only kept.png listed.
        assertEquals(1, preview().getChildCount());

        fill(mActivity, "Ann", "ann@mail.example", 30, "Screens", "See the picture");
        List<String> tokens = send().getAttachments();
        assertEquals(1, tokens.size());
        // Only the kept upload's token is sent, and the upload provider maps that token back to
        // the kept file.
        assertEquals(kept, ZendeskConfig.INSTANCE.provider().uploadProvider().getUpload(tokens.get(0)));
    }

    @Test
    public void aFailedUploadIsDroppedAndTheFileCanBePickedAgain() throws Exception
    {
        open();
        File unreadable = image("later.png", false);
        // The file does not exist yet, so the upload fails: the generic error dialog shows and no
        // row is kept.
        attach(unreadable);
        assertEquals(mActivity.getString(R.string.generic_error_dialogue), dialogMessage());
        assertEquals(0, preview().getChildCount());

        image("later.png", true);
        // Once written, the same file is accepted. There is no duplicate toast, because the failed
        // pick was not kept as added, and row 0 shows it.
        attach(unreadable);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("later.png", previewName(0));
    }

    @Test
    public void attachmentsStayListedAndRemovableAfterRotation() throws Exception
    {
        open();
        File kept = image("kept.png", true);
        attach(kept);
        // recreate rebuilds the activity as a rotation would; the attachment list must carry over
        // to the new activity.
        mActivity = mController.recreate().get();
        assertEquals("kept.png", previewName(0));

        ((ViewGroup) preview().getChildAt(0)).getChildAt(1).performClick();
        fill(mActivity, "Ann", "ann@mail.example", 30, "Screens", "See the picture");
        // The attachment removed on the new activity is not sent.
        assertTrue(send().getAttachments().isEmpty());
    }

    @Test
    public void afterRotationTheLoadingIndicatorShowsOverTheNewActivity() throws Exception
    {
        open();
        attach(image("kept.png", true));
        mActivity = mController.recreate().get();

        // Opening the chooser again shows the loading dialog, which must belong to the recreated
        // activity.
        shadowOf(mActivity).clickMenuItem(2);
        Dialog indicator = ShadowDialog.getLatestDialog();
        assertTrue(indicator.isShowing());
        Context context = indicator.getContext();
        // The dialog's context may be wrapped, so it is unwrapped layer by layer down to the
        // activity.
        while (!(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        assertEquals(mActivity, context);
    }
}
