/*
 * Builds the help-center "contact us" form, checks its input, and files a Zendesk support request
 * with device and game data attached. onCreateView inflates the layout and calls initializeViews,
 * which labels the five field rows, wires their listeners, sets up image attachments and registers
 * for the activity's menu clicks. The attach menu item opens a system image chooser;
 * onActivityResult hands the picked files to Belvedere, and the upload helper's listener updates
 * the attachment strip. The send menu item validates the form, updates the anonymous identity and
 * calls sendFeedback, whose error callback retries at most once, using the mShouldRetrySubmission
 * flag. The fragment is retained, so attachment state, listeners and the picked birth year survive
 * a rebuilt view.
 */
package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterConst;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.YearPickerDialog;
import com.zendesk.belvedere.BelvedereCallback;
import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.attachment.AttachmentHelper;
import com.zendesk.sdk.attachment.ImageUploadHelper;
import com.zendesk.sdk.attachment.ZendeskBelvedereProvider;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.impl.DeviceInfo;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.SafeZendeskCallback;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class bfgHelpCenterContactUsFragment extends Fragment {
    private static final String TAG = bfgHelpCenterContactUsFragment.class.getSimpleName();
    /**
     * Read once when the instance is created; it seeds the default birth year and is the reference
     * year for the under-13 check on send.
     */
    private final int mCurrentYear = bfgUtils.getCurrentYear();
    /**
     * Keyed by attachment file name, so two picks with the same name count as one; upload errors
     * and removals delete the key so that file can be picked again.
     */
    private final Map<String, BelvedereResult> mCurrentSelectedAttachments = new HashMap<>();
    private Context mContext;
    private View mRootView;
    private ProgressDialog mLoadingIndicator;
    private View mNameFieldContainer, mEmailFieldContainer, mBirthYearFieldContainer, mSubjectFieldContainer, mDescriptionFieldContainer;
    private EditText mNameField, mEmailField, mBirthYearField, mSubjectField, mDescriptionField;
    /**
     * Kept as a string because it feeds the field text directly; it is parsed back to an int for
     * the year picker and the age check.
     */
    private String mBirthYear;
    /**
     * Resource id of the field row (not of the EditText) whose entry should get focus on resume,
     * or -1 to keep the soft keyboard hidden.
     */
    private int mCurrentFocusedContainerId;
    /**
     * One-shot retry permit: the send action sets it true, and the first submission error reads
     * and clears it, so a second failure shows the error dialog instead of retrying again.
     */
    private boolean mShouldRetrySubmission = false;
    private ImageUploadHelper imageUploadService;
    private ImageUploadHelper.ImageUploadProgressListener imageUploadProgressListener;
    private AttachmentContainerHost attachmentContainerHost;
    private BelvedereCallback<List<BelvedereResult>> imagesExtracted;
    private AttachmentContainerHost.AttachmentContainerListener attachmentContainerListener;

    /**
     * Because the instance is retained, fields persist across a configuration change while the
     * view is rebuilt, and initializeViews rebinds the new views to the existing state; the first
     * focus target is set only on a fresh start (null saved state), so a restored instance keeps
     * its last recorded container.
     */
    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_help_center_contact_us, container, false);
        mContext = mRootView.getContext();
        setRetainInstance(true);
        initializeViews();
        if (savedInstanceState == null) {
            mCurrentFocusedContainerId = R.id.name_field;
        }
        return mRootView;
    }

    /**
     * Every row uses the same inner layout, so each container is located first and later searched
     * for its own field_label and field_entry children.
     */
    private void initializeViews() {
        // view container stubs
        mNameFieldContainer = mRootView.findViewById(R.id.name_field);
        mEmailFieldContainer = mRootView.findViewById(R.id.email_field);
        mBirthYearFieldContainer = mRootView.findViewById(R.id.birth_year_field);
        mSubjectFieldContainer = mRootView.findViewById(R.id.subject_field);
        mDescriptionFieldContainer = mRootView.findViewById(R.id.description_field);

        // Rows must be bound before attachMenuOptionsEventListener, because the send handler reads
        // the EditText fields it assigns.
        initializeContactUsRows();
        initializeAttachmentsTool();
        attachMenuOptionsEventListener();
    }

    private void initializeContactUsRows() {
        // view containers with inner text
        setContactUsFieldLabel(mNameFieldContainer, getResources().getString(R.string.name_label));
        setContactUsFieldLabel(mEmailFieldContainer, getResources().getString(R.string.email_label));
        setContactUsFieldLabel(mBirthYearFieldContainer, getResources().getString(R.string.pick_birth_year_title));
        setContactUsFieldLabel(mSubjectFieldContainer, getResources().getString(R.string.subject_label));
        setContactUsFieldLabel(mDescriptionFieldContainer, getResources().getString(R.string.description_label));

        initializeContactUsEntryFields();
    }

    /**
     * Appends a colon to the label text, e.g. "Name" becomes "Name:"; a missing container or label
     * view is skipped silently.
     */
    private void setContactUsFieldLabel(View viewContainer, String label) {
        if (viewContainer != null) {
            TextView viewContainerTextView = (TextView) viewContainer.findViewById(R.id.field_label);
            if (viewContainerTextView != null) {
                viewContainerTextView.setText(label.concat(":"));
            }
        }
    }

    /**
     * Each lookup is scoped to its own container because all five entries share the id
     * field_entry. The editor-action listeners chain focus name to email to birth year, and
     * subject to description; the description has none because it is multi-line.
     */
    private void initializeContactUsEntryFields() {
        mNameField = (EditText) mNameFieldContainer.findViewById(R.id.field_entry);
        mEmailField = (EditText) mEmailFieldContainer.findViewById(R.id.field_entry);
        mBirthYearField = (EditText) mBirthYearFieldContainer.findViewById(R.id.field_entry);
        mSubjectField = (EditText) mSubjectFieldContainer.findViewById(R.id.field_entry);
        mDescriptionField = (EditText) mDescriptionFieldContainer.findViewById(R.id.field_entry);

        if (mNameField != null) {
            mNameField.setHint(getString(R.string.name_label));
            mNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mNameField.setOnTouchListener(generateCustomFieldTouchListener(R.id.name_field));
            mNameField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.email_field));
        }

        if (mEmailField != null) {
            mEmailField.setHint(getString(R.string.email_label));
            mEmailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEmailField.setOnTouchListener(generateCustomFieldTouchListener(R.id.email_field));
            mEmailField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.birth_year_field));
        }

        // The birth year is a picker rather than a typed field: it cannot take focus or show a
        // cursor, and a click opens YearPickerDialog at the currently stored year. Since
        // mBirthYear survives view rebuilds, only an empty value falls back to the current year.
        if (mBirthYearField != null) {
            if (TextUtils.isEmpty(mBirthYear)) {
                mBirthYear = Integer.toString(mCurrentYear);
            }
            mBirthYearField.setText(mBirthYear);
            mBirthYearField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
            mBirthYearField.setFocusable(false);
            mBirthYearField.setClickable(true);
            mBirthYearField.setCursorVisible(false);
            mBirthYearField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    YearPickerDialog yearPicker = new YearPickerDialog();
                    yearPicker.showYearPicker(getActivity(), Integer.parseInt(mBirthYear), new YearPickerDialog.YearPickerCallback() {
                        @Override
                        public void onYearPicked(int year) {
                            // Both the retained string and the visible text are updated, so the
                            // age check on send sees the picked year.
                            mBirthYear = String.valueOf(year);
                            mBirthYearField.setText(mBirthYear);
                        }
                    });
                }
            });
        }

        if (mSubjectField != null) {
            mSubjectField.setHint(getString(R.string.subject_label));
            mSubjectField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mSubjectField.setOnTouchListener(generateCustomFieldTouchListener(R.id.subject_field));
            mSubjectField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.description_field));
        }

        if (mDescriptionField != null) {
            mDescriptionField.setHint(getString(R.string.description_label));
            // Weight 1.0 lets the description grow into space left over by the other rows in its
            // LinearLayout parent.
            LinearLayout.LayoutParams descriptionFieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                             LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            mDescriptionField.setLayoutParams(descriptionFieldParams);
            mDescriptionField.setOnTouchListener(generateCustomFieldTouchListener(R.id.description_field));
            mDescriptionField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    /**
     * Listeners and the upload helper are created once and reused after a view rebuild; the helper
     * gets the current progress listener again, so uploads started before rotation still report to
     * this fragment.
     */
    private void initializeAttachmentsTool() {

        // Listen for removed attachments
        if (attachmentContainerListener == null) {
            attachmentContainerListener = new AttachmentContainerHost.AttachmentContainerListener() {

                @Override
                public void attachmentRemoved(File attachment) {
                    // Drops the file from both the upload helper and the name map, so it leaves
                    // the request and can be picked again.
                    imageUploadService.removeImage(attachment);
                    mCurrentSelectedAttachments.remove(attachment.getName());
                }
            };
        }

        // Bind the host of the current view: the retained fragment gets a new view after rotation
        attachmentContainerHost = (AttachmentContainerHost) mRootView.findViewById(com.zendesk.sdk.R.id.contact_fragment_attachments);
        attachmentContainerHost.setState(imageUploadService);
        attachmentContainerHost.setAttachmentContainerListener(attachmentContainerListener);

        // Listen for progress of uploads and update the UI accordingly
        if (imageUploadProgressListener == null) {
            imageUploadProgressListener = new ImageUploadHelper.ImageUploadProgressListener() {
                @Override
                public void allImagesUploaded(final Map<File, UploadResponse> uploadResponses) {
                    // Closes the indicator shown when the chooser was launched, once every pending
                    // upload has finished.
                    dismissLoadingIndicator();
                }

                @Override
                public void imageUploaded(UploadResponse response, BelvedereResult file) {
                    // Marks the file as uploaded in the attachment strip.
                    attachmentContainerHost.setAttachmentUploaded(file.getFile());
                }

                @Override
                public void imageUploadError(ErrorResponse errorResponse, BelvedereResult file) {
                    bfgLog.e(this.getClass().getSimpleName(),
                             String.format(
                                     Locale.US,
                                     "Image upload error; Reason: %s, Status: %s, isHttpError: %s",
                                     errorResponse.getReason(),
                                     errorResponse.getStatus(),
                                     errorResponse.isHTTPError()
                             ));
                    // A failed upload is undone everywhere: indicator closed, name freed in the
                    // map, thumbnail removed, then an error dialog is shown.
                    dismissLoadingIndicator();
                    mCurrentSelectedAttachments.remove(file.getFile().getName());
                    if (attachmentContainerHost != null) {
                        attachmentContainerHost.removeAttachment(file.getFile());
                    }
                    ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.generic_error_dialogue));
                }
            };
        }
        // Create the upload service
        if (imageUploadService == null) {
            imageUploadService = new ImageUploadHelper(
                    imageUploadProgressListener,
                    ZendeskConfig.INSTANCE.provider().uploadProvider()
            );
        } else {
            imageUploadService.setImageUploadProgressListener(imageUploadProgressListener);
        }

        // handle the photos/files chosen from belvedere (this may include multiple)
        imagesExtracted = new BelvedereCallback<List<BelvedereResult>>() {
            @Override
            public void success(List<BelvedereResult> result) {
                int previousAttachmentsCount = mCurrentSelectedAttachments.size();
                List<BelvedereResult> newAttachments = new ArrayList<>();
                for (BelvedereResult belvedereResult : result) {
                    if (!mCurrentSelectedAttachments.containsKey(belvedereResult.getFile().getName())) {
                        mCurrentSelectedAttachments.put(belvedereResult.getFile().getName(), belvedereResult);
                        newAttachments.add(belvedereResult);
                    }
                }
                if (mCurrentSelectedAttachments.size() > previousAttachmentsCount) {
                    final SafeMobileSettings safeMobileSettings = ZendeskConfig.INSTANCE.getMobileSettings();
                    AttachmentHelper.processAndUploadSelectedFiles(newAttachments, imageUploadService, getActivity(), attachmentContainerHost, safeMobileSettings);
                } else {
                    dismissLoadingIndicator();
                    Toast.makeText(mContext, mContext.getString(R.string.attachment_upload_error_file_already_added), Toast.LENGTH_SHORT).show();
                    bfgLog.w("FacebookSDK", "Selected files are already added.");
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only the request code used when launching the attachment chooser, and only a
        // successful result with data; a cancelled or empty pick closes the loading indicator that
        // the attach action opened.
        if (requestCode == 1602 && resultCode == Activity.RESULT_OK && data != null) {
            ZendeskBelvedereProvider.INSTANCE
                    .getBelvedere(getContext())
                    .getFilesFromActivityOnResult(requestCode, resultCode, data, imagesExtracted);
        } else {
            dismissLoadingIndicator();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The indicator belongs to the activity of this view; the next view makes its own.
        dismissLoadingIndicator();
        mLoadingIndicator = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((bfgHelpCenterActivity) getActivity()).setIsShowingNonBfgActivity(false);
        requestCurrentFocus();
    }

    /**
     * Only an anonymous identity is rebuilt: the new one carries the lowercased email plus the
     * stored name if it is non-empty. Any other identity type, or none, is left unchanged and only
     * logged.
     */
    private void updateIdentity(String email) {
        bfgLog.d(TAG, "Updating existing anonymous identity with an email address");
        Identity identity = ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity();
        if (identity != null && identity instanceof AnonymousIdentity) {
            AnonymousIdentity.Builder anonymousIdentityBuilder = new AnonymousIdentity.Builder();
            AnonymousIdentity anonymousIdentity = (AnonymousIdentity) identity;
            anonymousIdentityBuilder.withEmailIdentifier(email);
            if (StringUtils.hasLength(anonymousIdentity.getName())) {
                anonymousIdentityBuilder.withNameIdentifier(anonymousIdentity.getName());
            }
            Identity updatedIdentity = anonymousIdentityBuilder.build();
            ZendeskConfig.INSTANCE.setIdentity(updatedIdentity);
        } else {
            bfgLog.d("FacebookSDK", "No valid identity found ");
        }
    }

    /**
     * Builds and submits the request from the current field values, device metadata, configured
     * tags and the upload helper's tokens. removeCustomFields reduces the custom fields to the
     * name entry alone, for the retry after a rejected field set; otherwise the full list from
     * addCustomFields is sent.
     */
    private void sendFeedback(boolean removeCustomFields) {
        // build request
        CreateRequest request = new CreateRequest();
        if (removeCustomFields) {
            List<CustomField> reducedCustomFields = new ArrayList<>();
            reducedCustomFields.add(new CustomField(47912927L,
                                                    mNameField.getText().toString().trim())
            );
            request.setCustomFields(reducedCustomFields);
        } else {
            request.setCustomFields(addCustomFields());
        }
        request.setDescription(mDescriptionField.getText().toString().trim());
        request.setSubject(mSubjectField.getText().toString().trim());
        request.setTicketFormId(ZendeskConfig.INSTANCE.getTicketFormId());

        // Add meta data
        request.setMetadata(new DeviceInfo(mContext).getDeviceInfoAsMapForMetaData());

        // Tag the ticket
        if (ZendeskConfig.INSTANCE.getMobileSettings().getContactZendeskTags().size() > 0) {
            request.setTags(ZendeskConfig.INSTANCE.getMobileSettings().getContactZendeskTags());
        }

        // Add uploaded tokens as attachments
        List<String> attachmentTokens = imageUploadService.getUploadTokens();
        if (attachmentTokens != null) {
            request.setAttachments(attachmentTokens);
        }

        // submit request to Zendesk
        ZendeskConfig.INSTANCE.provider().requestProvider()
                .createRequest(request, new SafeZendeskCallback<CreateRequest>(
                        new ZendeskCallback<CreateRequest>() {
                            @Override
                            public void onSuccess(CreateRequest result) {
                                bfgLog.d(TAG, "Feedback submitted successfully");
                                // Records a comment count of 1 for the new request id in request
                                // storage; a result without an id only logs.
                                if (result != null && result.getId() != null) {
                                    ZendeskConfig.INSTANCE.storage().requestStorage().setCommentCount(result.getId(), 1);
                                } else {
                                    bfgLog.e(TAG, "Attempted to store a null request in callback");
                                }

                                // Save the last used email address
                                bfgSettings.set("help_center_last_used_email", mEmailField.getText().toString().trim().toLowerCase());
                                bfgSettings.write();

                                ((bfgHelpCenterActivity) getActivity()).launchHelpCenterFragment(bfgHelpCenterConst.HELP_CENTER_MY_REQUESTS_TAG, true);
                                dismissLoadingIndicator();
                                mShouldRetrySubmission = true;
                            }

                            @Override
                            public void onError(ErrorResponse error) {
                                // The flag is copied and cleared before any retry, so the retried
                                // call's own onError sees false and ends in the error dialog
                                // instead of looping.
                                boolean shouldRetrySubmission = mShouldRetrySubmission;
                                mShouldRetrySubmission = false;

                                if (error != null) {
                                    Integer errorStatus = error.getStatus();
                                    String errorReason = (error.getReason() == null) ? "" : error.getReason();
                                    String errorBody = getResources().getString(R.string.zendesk_generic_submission_error);

                                    bfgLog.e(TAG, "Error occurred while submitting feedback: "
                                            + "\nError Status: " + errorStatus
                                            + "\nError Reason: " + errorReason
                                            + "\nError Body: " + errorBody
                                    );

                                    // A 422 status retries with only the name field; any other
                                    // status is logged to reporting and retried with the full
                                    // field set. E.g. 422 then 500 gives one reduced retry
                                    // followed by the error dialog.
                                    if (shouldRetrySubmission) {
                                        boolean removeCustomFields = false;
                                        if (errorStatus == 422) {
                                            removeCustomFields = true; // error occurred with fields, retry without custom fields
                                            bfgLog.w(TAG, "Invalid custom feedback fields - removing and retrying");
                                        } else {
                                            logZendeskSubmissionError(errorStatus, errorReason, errorBody);
                                        }
                                        sendFeedback(removeCustomFields); // retry once
                                    } else {
                                        dismissLoadingIndicator();
                                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.generic_error_dialogue));
                                    }
                                } else { // no error response available
                                    // With no error response there is no status to inspect, so the
                                    // generic message is reported and the full request is sent
                                    // again once.
                                    logZendeskSubmissionError(getResources().getString(R.string.zendesk_generic_submission_error));
                                    if (shouldRetrySubmission) {
                                        sendFeedback(false); // retry once with all custom fields
                                    } else {
                                        dismissLoadingIndicator();
                                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.generic_error_dialogue));
                                    }
                                }
                            }
                        }
                ));
    }

    /**
     * Reports a failure that has no status code, under the same "zendeskError" event as the
     * three-argument version.
     */
    private void logZendeskSubmissionError(String errorInfo) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("errorDescription", errorInfo);
        bfgReporting.sharedInstance().logGenericError("zendeskError", data);
    }

    private void logZendeskSubmissionError(int errorCode, String zendeskError, String errorDescription) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("errorCode", errorCode);
        data.put("zendeskErrorResponse", zendeskError);
        data.put("errorDescription", errorDescription);
        bfgReporting.sharedInstance().logGenericError("zendeskError", data);
    }

    /**
     * Records which row was touched, so focus can return to it after the activity resumes;
     * returning false leaves normal touch handling in place.
     */
    private View.OnTouchListener generateCustomFieldTouchListener(final int containerId) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mCurrentFocusedContainerId = containerId;
                return false; // Allow default behavior to continue
            }
        };
    }

    /**
     * Tab or the IME "next" action records the next row to focus. If that row is the birth year,
     * the picker opens and the event is consumed, since that field cannot take focus; any other
     * case returns false so the default focus move still happens.
     */
    private TextView.OnEditorActionListener generateCustomFieldEditorActionListener(final int focusContainerId) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    mCurrentFocusedContainerId = focusContainerId;
                    if (mCurrentFocusedContainerId == R.id.birth_year_field && mBirthYearField != null) {
                        mBirthYearField.performClick();
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * A negative id, set before leaving for the chooser or sending, forces the keyboard hidden.
     * Otherwise the recorded row's entry gets focus and the keyboard, except the birth year, which
     * opens a picker instead.
     */
    private void requestCurrentFocus() {
        if (mCurrentFocusedContainerId < 0) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            return;
        }
        View currentFieldContainer = mRootView.findViewById(mCurrentFocusedContainerId);
        if (currentFieldContainer != null) {
            EditText currentField = (EditText) currentFieldContainer.findViewById(R.id.field_entry);
            if (currentField != null && mCurrentFocusedContainerId != R.id.birth_year_field) {
                currentField.requestFocus();
                bfgKeyboardUtils.showSoftKeyboard(getActivity());
            }
        }
    }

    /**
     * Assembles the full custom-field list from the name entry and from game, device, settings and
     * timing data; the list is also stored in ZendeskConfig before it is returned.
     */
    private List<CustomField> addCustomFields() {
        Float totalSales = bfgGameReporting.sharedInstance().getPlayerSpend();
        String lastLevelPlayed = bfgGameReporting.sharedInstance().getLastLevelPlayed();
        // Divides the stored longs as doubles, e.g. session_duration 90000 gives "1.5" and
        // game_playtime 5400 gives "1.5"; a missing key gives "0.0".
        String sessionDuration = String.valueOf(bfgSettings.getLong("session_duration", 0L) / 60000.0);
        String totalGamePlaytime = String.valueOf(bfgSettings.getLong("game_playtime", 0L) / 3600.0);
        Date firstLaunchDate = new Date(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());

        List<CustomField> customFields = new ArrayList<>();
        customFields.add(new CustomField(47912927L,
                                         mNameField.getText().toString().trim())
        );
        customFields.add(new CustomField(42265087L,
                                         bfgRave.sharedInstance().currentRaveId())
        );
        customFields.add(new CustomField(114097378474L,
                                         bfgSettings.getString("session_id", ""))
        );
        customFields.add(new CustomField(114094160994L,
                                         "android " + Build.VERSION.RELEASE)
        );
        customFields.add(new CustomField(114094159133L,
                                         Build.MODEL)
        );
        customFields.add(new CustomField(114094159153L,
                                         bfgUtils.getAppVersionName())
        );
        customFields.add(new CustomField(48932648L,
                                         String.valueOf(bfgUtils.uid()))
        );
        customFields.add(new CustomField(114094161034L,
                                         bfgHelpCenterConst.BFG_INSTALL_TIME_FORMAT.format(firstLaunchDate))
        );
        // Player spend is added only when known, and the last level only when non-empty, so the
        // list length varies with game state.
        if (totalSales != null) {
            customFields.add(new CustomField(114094159393L,
                                             Float.toString(totalSales))
            );
        }
        customFields.add(new CustomField(114094159193L,
                                         bfgRave.sharedInstance().getCurrentAuthenticatedPlugin())
        );

        if (!TextUtils.isEmpty(lastLevelPlayed)) {
            customFields.add(new CustomField(114094161074L,
                                             lastLevelPlayed)
            );
        }
        customFields.add(new CustomField(114094161094L,
                                         sessionDuration)
        );
        customFields.add(new CustomField(114094159213L,
                                         totalGamePlaytime)
        );

        // Extra field ids and values supplied by game reporting are appended after the fixed
        // fields, one entry per map entry.
        Map<Long, String> contactZendeskCustomFields = bfgGameReporting.sharedInstance().getCustomData();
        if (contactZendeskCustomFields != null) {
            for (Map.Entry<Long, String> entry : contactZendeskCustomFields.entrySet()) {
                customFields.add(new CustomField(entry.getKey(), entry.getValue()));
            }
        }

        ZendeskConfig.INSTANCE.setCustomFields(customFields);
        return customFields;
    }

    private void onYearPickerDismissed() {
        if (mSubjectField != null) {
            mCurrentFocusedContainerId = R.id.subject_field;
            requestCurrentFocus();
        }
    }

    /**
     * Both dismissing and pressing the age-check dialog's button close it and back out of the
     * form; nothing happens once the fragment is detached.
     */
    private void onCoppaDialogDismissed(DialogInterface dialogInterface) {
        if (getActivity() != null) {
            dialogInterface.dismiss();
            getActivity().onBackPressed();
        }
    }

    /**
     * The dialog is created lazily and reused until onDestroyView clears it; it cannot be
     * cancelled and has a transparent window background.
     */
    private void showLoadingIndicator() {
        if (mLoadingIndicator == null) {
            mLoadingIndicator = new ProgressDialog(mContext);
            mLoadingIndicator.setCancelable(false);
            Window window = mLoadingIndicator.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        mLoadingIndicator.show();
        // The custom layout is set after show(), so it replaces the layout ProgressDialog installs
        // when first shown, and the window is handed to the activity after that.
        mLoadingIndicator.setContentView(R.layout.bfg_transparent_progress_bar);
        ((bfgHelpCenterActivity) getActivity()).encapsulateDialogWindow(mLoadingIndicator);
    }

    /**
     * Does nothing if the indicator was never created or is already hidden, so every callback path
     * can call it freely.
     */
    private void dismissLoadingIndicator() {
        if (mLoadingIndicator != null && mLoadingIndicator.isShowing()) {
            mLoadingIndicator.dismiss();
        }
    }

    /**
     * Registers this fragment's handler for the activity's menu items; each view rebuild registers
     * a fresh handler.
     */
    private void attachMenuOptionsEventListener() {
        ((bfgHelpCenterActivity) getActivity()).setBfgHelpCenterMenuOptionsClickListener(new bfgHelpCenterActivity.bfgHelpCenterMenuOptionsClickListener() {
            @Override
            public void onMenuOptionClicked(int menuItemId) {
                if (menuItemId == 0) {
                    mShouldRetrySubmission = true;
                } else if (menuItemId == bfgHelpCenterActivity.MENU_ITEM_ATTACH) {
                    // If we've landed here, the activity shown is NOT a BFG Activity, therefore, we shouldn't
                    // handle activities launched from this point.
                    bfgManagerInternal.setIsShowingNonBfgActivity(true);
                    // Hides the keyboard and sets focus to -1 before leaving, so onResume keeps it
                    // hidden after the chooser returns.
                    bfgKeyboardUtils.hideSoftKeyboard(getActivity());
                    mCurrentFocusedContainerId = -1;

                    // Asks for any image type and, on API 18 and later, allows picking several at
                    // once; the indicator stays up until onActivityResult or the upload listener
                    // closes it.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Add Attachments"), 1602);
                    showLoadingIndicator();
                } else if (menuItemId == bfgHelpCenterActivity.MENU_ITEM_SEND) {
                    // Checks run in order and the first failure shows its dialog: connectivity,
                    // then the four required text fields (birth year always has a value), then the
                    // email pattern, then age.
                    mShouldRetrySubmission = true;
                    bfgKeyboardUtils.hideSoftKeyboard(getActivity());
                    mCurrentFocusedContainerId = -1;
                    // Check if we are connected to the Internet
                    int reachability = bfgReachability.reachabilityForInternetConnection();
                    if (reachability == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(
                                getString(R.string.error_header),
                                getString(R.string.no_connection),
                                null, null
                        );
                    } else if (mNameField == null || TextUtils.isEmpty(mNameField.getText().toString().trim()) ||
                            mEmailField == null || TextUtils.isEmpty(mEmailField.getText().toString().trim()) ||
                            mSubjectField == null || TextUtils.isEmpty(mSubjectField.getText().toString().trim()) ||
                            mDescriptionField == null || TextUtils.isEmpty(mDescriptionField.getText().toString().trim())) {
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.empty_field_error_dialogue));
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmailField.getText().toString().trim()).matches()) {
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getString(R.string.invalid_email_warning));
                    } else if (mCurrentYear - Integer.valueOf(mBirthYear) < 13) {
                        // Age is the year difference only: a birth year 12 years before the
                        // current year gives 12 < 13 and blocks sending, while 13 years before
                        // passes. The default birth year (the current year) gives 0, so the user
                        // must pick a year first.
                        DialogInterface.OnDismissListener coppaDialogOnDismissListener = new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                onCoppaDialogDismissed(dialogInterface);
                            }
                        };
                        DialogInterface.OnClickListener coppaDialogSingleButtonClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onCoppaDialogDismissed(dialogInterface);
                            }
                        };
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(
                                getString(R.string.error_header),
                                getResources().getString(R.string.coppa_failure_dialogue),
                                coppaDialogOnDismissListener, coppaDialogSingleButtonClickListener
                        );
                    } else {
                        // Attachment removal is locked before submission so the uploaded tokens
                        // cannot change while the request is built and sent.
                        attachmentContainerHost.setAttachmentsDeletable(false);
                        showLoadingIndicator();
                        updateIdentity(mEmailField.getText().toString().trim().toLowerCase());
                        sendFeedback(false);
                    }
                }
            }
        });
    }
}
