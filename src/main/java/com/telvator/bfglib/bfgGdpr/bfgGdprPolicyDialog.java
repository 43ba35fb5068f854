/*
 * Shows one GDPR policy as a centered dialog fragment built from a serialized policy config passed
 * in its arguments: a title, linked policy text, one opt-in checkbox per configured line, an
 * optional birth-year picker and accept/decline buttons. onCreateView reads the arguments,
 * inflates and sizes the view, has decorateView build and wire the controls, and posts a shown
 * notification. After recreation, onActivityCreated reapplies the saved checkbox, birth-year and
 * highlight state. Checkbox toggles and year picks update an unchecked-box count and the birth
 * year, which setButtonStates uses to dim or undim accept. A click posts an accepted or declined
 * notification, at most once per policy id, guarded by a lock and an id shared by every instance;
 * a failed accept turns the instructions red instead.
 */
package com.telvator.bfglib.bfgGdpr;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.YearPickerDialog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.util.HashMap;

/**
 * Acts as its own click listener for both buttons and as the checked-change listener for every
 * opt-in checkbox, so the handlers tell sources apart by view id and by the index tag on each
 * checkbox.
 */
public class bfgGdprPolicyDialog extends bfgGdprBaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = bfgGdprPolicyDialog.class.getSimpleName();
    /**
     * Argument keys read in onCreateView; the config must be the serializable policy config type,
     * while the dialog number is optional text shown only when present.
     */
    static final String DIALOG_NUM_ARG = "dialog_num";
    static final String DIALOG_CONFIG_ARG = "config";
    /**
     * Keys in the info bundle carried by the accepted and declined notifications.
     */
    static final String NOTIFICATION_POLICY_ID_ARG = "policy_id";
    static final String NOTIFICATION_CONTROLS_ARG = "controls";
    /**
     * The shown notification carries the policy id itself as its object, while accepted and
     * declined carry a bundle keyed as above.
     */
    public static final String POLICY_SHOWN_NOTIFICATION = "gdpr_policy_shown";
    public static final String POLICY_ACCEPTED_NOTIFICATION = "gdpr_policy_accepted";
    public static final String POLICY_DECLINED_NOTIFICATION = "gdpr_policy_declined";
    private static final String SAVESTATE_CHECKED_CHECKBOXES = "SaveState_CheckedCheckboxes";
    private static final String SAVESTATE_BIRTH_YEAR = "SaveState_BirthYear";
    private static final String SAVESTATE_BIRTH_YEAR_SELECTED = "SaveState_BirthYearSelected";
    private static final String SAVESTATE_HIGHLIGHT_INSTRUCTIONS = "SaveState_HighlightInstructions";
    /**
     * Accept is never actually disabled; these alphas only dim it, and onClick checks the rules
     * again.
     */
    private static final float ENABLED_BUTTON_ALPHA = 1.0f;
    private static final float DISABLED_BUTTON_ALPHA = 0.4f;
    private static final int sInstructionsNormalBackgroundColor = Color.rgb(245, 245, 245);
    private static final int sInstructionsNormalTextColor = Color.rgb(42, 42, 42);
    private static final int sInstructionsErrorBackgroundColor = Color.rgb(208, 0, 27);
    private static final int sInstructionsErrorTextColor = Color.WHITE;

    private String mDialogNumber;
    private bfgGdprConfig.bfgGdprPolicyConfig mDialogConfig;
    /**
     * Keys are checkbox indexes, matching each checkbox's tag; only true is ever stored and
     * unchecking removes the key, so a present key means checked.
     */
    private HashMap<Integer, Boolean> mCheckedCheckboxes = new HashMap<>();
    /**
     * Starts at the number of opt-in lines and moves by one on each check change; zero means every
     * box is checked.
     */
    private int mUnselectedCheckboxCount;
    /**
     * Defaults to the current year, which fails the age check for any minimal age of zero or more,
     * since a difference of 0 is not greater than it.
     */
    private int mBirthYear = bfgUtils.getCurrentYear();
    /**
     * Set when the year picker is opened, or during setup when age verification is off; it gates
     * only the accept button's look.
     */
    private boolean mBirthYearHasBeenSelected = false;
    private boolean mInstructionTextIsHighlighted;
    /**
     * Static, so the lock and the last-handled id are shared by every instance of this dialog in
     * the process.
     */
    private static final Object sPolicyClickInputLock = new Object();
    private static String sLastHandledPolicyId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        mDialogNumber = args.getString(DIALOG_NUM_ARG);
        mDialogConfig = (bfgGdprConfig.bfgGdprPolicyConfig)args.getSerializable(DIALOG_CONFIG_ARG);

        View rootView = inflater.inflate(R.layout.gdpr_dialog, null);

        Point dialogSize = getLayoutSize(460, 290, 300, 450);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(dialogSize.x, dialogSize.y));

        // Place the dialog in the center of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        // Centers with integer division of the leftover space; e.g. a 1080-pixel-wide display and
        // a 460-pixel-wide dialog give x = 310.
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        rootView.setX((metrics.widthPixels - dialogSize.x) / 2);
        rootView.setY((metrics.heightPixels - dialogSize.y) / 2);

        // Restored before decorateView so the checkboxes it builds start checked and the unchecked
        // count is reduced to match.
        if (savedInstanceState != null)
            mCheckedCheckboxes = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable(SAVESTATE_CHECKED_CHECKBOXES);

        decorateView(rootView, inflater);

        // Posted on every view creation, so it is sent again after recreation.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICY_SHOWN_NOTIFICATION, mDialogConfig.id), 0);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The map is a HashMap and therefore Serializable; the other three fields are saved as
        // plain values.
        savedInstanceState.putSerializable(SAVESTATE_CHECKED_CHECKBOXES, mCheckedCheckboxes);
        savedInstanceState.putInt(SAVESTATE_BIRTH_YEAR, mBirthYear);
        savedInstanceState.putBoolean(SAVESTATE_BIRTH_YEAR_SELECTED, mBirthYearHasBeenSelected);
        savedInstanceState.putBoolean(SAVESTATE_HIGHLIGHT_INSTRUCTIONS, mInstructionTextIsHighlighted);
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView; decorateView already rebuilt the boxes from the restored map,
        // and this pass reapplies the checks, then the year, highlight and button looks.
        if (savedInstanceState != null)
        {
            mCheckedCheckboxes = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable(SAVESTATE_CHECKED_CHECKBOXES);
            setCheckboxStates();

            mBirthYear = savedInstanceState.getInt(SAVESTATE_BIRTH_YEAR);
            mBirthYearHasBeenSelected = savedInstanceState.getBoolean(SAVESTATE_BIRTH_YEAR_SELECTED);

            View rootView = getView();
            boolean highlightInstructions = savedInstanceState.getBoolean(SAVESTATE_HIGHLIGHT_INSTRUCTIONS);
            setInstructionalTextHighlighting(rootView, highlightInstructions);

            if (rootView != null)
            {
                // The year text and accept look must follow the restored year and flag, since
                // decorateView applied defaults for both.
                showBirthYear(rootView);
                setButtonStates(rootView);
            }
        }
    }

    /**
     * Only ever checks boxes whose index maps to true; boxes absent from the map are left as they
     * are. setChecked notifies the listener only on a real change, so boxes already checked by
     * decorateView are not counted twice.
     */
    private void setCheckboxStates()
    {
        View rootView = getView();
        LinearLayout checkboxContainer = (LinearLayout) rootView.findViewById(R.id.gdpr_checkbox_container);

        // An absent or empty opt-in list hides the checkbox container.
        if (mDialogConfig.optInText == null || mDialogConfig.optInText.size() == 0)
        {
            checkboxContainer.setVisibility(View.GONE);
        }
        else
        {
            checkboxContainer.setVisibility(View.VISIBLE);
            int childCount = checkboxContainer.getChildCount();
            for (int n = 0; n < childCount; n++)
            {
                CheckBox checkbox = (CheckBox) checkboxContainer.getChildAt(n);
                Boolean isChecked = mCheckedCheckboxes.get(n);
                if (isChecked != null && isChecked)
                {
                    checkbox.setChecked(true);
                }
            }
        }
    }

    /**
     * Dims accept unless every box is checked and a year has been chosen; the undimmed case also
     * clears the red instructions. Decline gets full alpha only for optional policies, since
     * otherwise it is hidden.
     */
    private void setButtonStates(View rootView)
    {
        Button acceptButton = (Button) rootView.findViewById(R.id.gdpr_accept_button);
        Button declineButton = (Button) rootView.findViewById(R.id.gdpr_decline_button);

        if (acceptButtonShouldBeEnabled())
        {
          acceptButton.setContentDescription("enabledButton");
          acceptButton.setAlpha(ENABLED_BUTTON_ALPHA);
          setInstructionalTextHighlighting(rootView, false);
        }
        else
        {
          acceptButton.setContentDescription("disabledButton");
          acceptButton.setAlpha(DISABLED_BUTTON_ALPHA);
        }

        if (mDialogConfig.config.optional)
        {
          declineButton.setAlpha(ENABLED_BUTTON_ALPHA);
        }
    }


    /**
     * Fills the layout from the config and wires every listener; mDialogConfig and any restored
     * mCheckedCheckboxes must be set first, and it ends by applying the button looks.
     */
    private void decorateView(@NonNull final View rootView, @NonNull LayoutInflater inflater)
    {
        TextView titleTextView = (TextView)rootView.findViewById(R.id.gdpr_title);
        titleTextView.setText(mDialogConfig.title);

        TextView messageTextView = (TextView)rootView.findViewById(R.id.gdpr_message);
        messageTextView.setText(mDialogConfig.spannedPolicyText);
        // Allow the message textbox (and its HTML links) to be scrolled if needed
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Button acceptButton = (Button)rootView.findViewById(R.id.gdpr_accept_button);
        acceptButton.setTypeface(bfgViewUtil.getMontserratMediumTypeface(getContext()));
        // A null transformation method shows the config's button text as given, without the
        // button's default all-caps transform.
        acceptButton.setTransformationMethod(null);
        acceptButton.setText(mDialogConfig.acceptButtonText);
        acceptButton.setOnClickListener(this);

        Button declineButton = (Button)rootView.findViewById(R.id.gdpr_decline_button);
        if (mDialogConfig.config.optional)
        {
            declineButton.setTypeface(bfgViewUtil.getMontserratMediumTypeface(getContext()));
            declineButton.setTransformationMethod(null);
            declineButton.setText(mDialogConfig.declineButtonText);
            declineButton.setOnClickListener(this);
        }
        else
        {
            // Don't show a "decline" button if the user is required to accept the policy
            declineButton.setVisibility(View.GONE);
        }

        TextView instructionsTextView = (TextView)rootView.findViewById(R.id.gdpr_instructions);
        if (mDialogConfig.instructionText != null)
        {
            instructionsTextView.setText(mDialogConfig.instructionText);
        }
        else
        {
            // Don't show any instructions if they're not included
            instructionsTextView.setVisibility(View.GONE);
        }

        final LinearLayout optInCheckboxContainer = (LinearLayout)rootView.findViewById(R.id.gdpr_checkbox_container);
        // Counts down from the list size as restored checked boxes are found; e.g. three lines
        // with index 1 restored leave a count of two.
        mUnselectedCheckboxCount= mDialogConfig.optInText.size();
        int checkboxIndex = 0;
        // Create a CheckBox for each entry in the optional text list
        for (String checkboxMessage : mDialogConfig.optInText)
        {
            final CheckBox checkbox = (CheckBox)inflater.inflate(R.layout.gdpr_checkbox, null);
            // The index tag links each box to its key in mCheckedCheckboxes for onCheckedChanged.
            checkbox.setTag(checkboxIndex);

            // The single-argument setTextAppearance exists only from API 23 (M); older versions
            // need the form taking a context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                checkbox.setTextAppearance(R.style.Gdpr_Light_CompoundButton_CheckBox);
            }
            else
            {
                checkbox.setTextAppearance(getContext(), R.style.Gdpr_Light_CompoundButton_CheckBox);
            }
            checkbox.setText(checkboxMessage);

            if (mCheckedCheckboxes.get(checkboxIndex) != null)
            {
                checkbox.setChecked(true);
                mUnselectedCheckboxCount--;
            }

            optInCheckboxContainer.addView(checkbox);
            // Attached after the restored check, so the setChecked(true) above does not reach
            // onCheckedChanged and decrement the count a second time.
            checkbox.setOnCheckedChangeListener(this);
            checkboxIndex++;
        }

        final LinearLayout ageVerificationContainer = (LinearLayout)rootView.findViewById(R.id.gdpr_age_verification_container);
        if (mDialogConfig.config.ageVerification)
        {
            ageVerificationContainer.setVisibility(View.VISIBLE);
            TextView ageVerificationTextView = (TextView)ageVerificationContainer.findViewById(R.id.gdpr_minimal_age_verification_text);
            ageVerificationTextView.setText(mDialogConfig.minimalAgeVerificationText);

            TextView ageVerificationButton = (TextView)ageVerificationContainer.findViewById(R.id.gdpr_year_button);
            // The container works as the lookup root because the year button sits inside it.
            showBirthYear(ageVerificationContainer);
            ageVerificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Marked selected as soon as the picker opens, before any year comes back, so
                    // accept can look enabled with the default year still set.
                    mBirthYearHasBeenSelected = true;
                    YearPickerDialog yearPickerDialog = new YearPickerDialog();
                    // Opens with the current birth year preselected.
                    yearPickerDialog.showYearPicker(getActivity(), mBirthYear,
                            new YearPickerDialog.YearPickerCallback()
                            {
                                @Override
                                public void onYearPicked(int year)
                                {
                                    // The picker callback may run after recreation, so it uses
                                    // getView() rather than a captured view, and updates no view
                                    // once this dialog's is gone.
                                    mBirthYear = year;
                                    if (getView() != null)
                                    {
                                        showBirthYear(getView());
                                        setInstructionalTextHighlighting(getView(), false);
                                        setButtonStates(getView());
                                    }
                                }
                            }
                    );
                }
            });
        }
        else
        {
            ageVerificationContainer.setVisibility(View.GONE);
            // AgeVerification is disabled, so the age verification test will be bypassed by
            // setting the birth year to a date that will always pass the minimal age test.
            // In addition, since there's no relevant date to display, the button that usually
            // shows the user's birth date will be hidden.
            mBirthYear = 1900;
            mBirthYearHasBeenSelected = true;
        }

        TextView dialogNumber = (TextView) rootView.findViewById(R.id.gdpr_dialog_number);
        // The dialog number is optional and its view is hidden without it.
        if (mDialogNumber != null)
        {
            dialogNumber.setText(mDialogNumber);
        }
        else
        {
            dialogNumber.setVisibility(View.GONE);
        }

        setButtonStates(rootView);
    }

    @Override
    public void onCheckedChanged(@NonNull CompoundButton buttonView, boolean isChecked)
    {
    	// Each change moves the unchecked count by one; e.g. with three boxes, checking two gives
    	// 1 and unchecking one gives 2. The accept look updates at once and any red instructions
    	// return to normal.
    	if (isChecked)
    	{
    		mUnselectedCheckboxCount--;
    		mCheckedCheckboxes.put((Integer)buttonView.getTag(), true);
    	}
    	else
    	{
    		mUnselectedCheckboxCount++;
    		mCheckedCheckboxes.remove((Integer)buttonView.getTag());
    	}

        setInstructionalTextHighlighting(getView(), false);
        setButtonStates(getView());
    }

    @Override
    public void onClick(@NonNull View view)
    {
        // Clicks from any instance serialize on the static lock; the first click for a policy id
        // records it, and later clicks for the same id, compared ignoring case, are dropped. An
        // empty id on either side never matches, so such policies are not deduplicated.
        synchronized (sPolicyClickInputLock)
        {
            String currentPolicyId = mDialogConfig.id;

            // Ensure that button events received on different UI threads are correctly responded to.
            if ( !TextUtils.isEmpty(sLastHandledPolicyId)
                    && !TextUtils.isEmpty(currentPolicyId)
                    && sLastHandledPolicyId.equalsIgnoreCase(currentPolicyId) )
            {
                bfgLog.debug(TAG, "An input event has already been received for this policy. Discarding duplicate/lagging event.");
            }
            else
            {
                // Recorded before the outcome is known; the failing paths below reset it to null
                // so a later click is handled.
                sLastHandledPolicyId = currentPolicyId;
                try
                {
                    if (view.getId() == R.id.gdpr_accept_button)
                    {
                        bfgLog.debug(TAG, "Accept button clicked");
                        // Acceptance needs every box checked and the age check passed, not merely
                        // the look set by setButtonStates.
                        if (acceptButtonBusinessRulesHaveBeenMet())
                        {
                            // Post a notification indicating that the policy was accepted (after clearing checkbox selections)
                            mCheckedCheckboxes.clear();
                            Bundle info = new Bundle();
                            info.putString(NOTIFICATION_POLICY_ID_ARG, currentPolicyId);
                            // Controls are added only when present, whereas the declined bundle
                            // below always puts them.
                            if (mDialogConfig.controls != null)
                            {
                                info.putSerializable(NOTIFICATION_CONTROLS_ARG, mDialogConfig.controls);
                            }

                            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICY_ACCEPTED_NOTIFICATION, info), 0);
                        }
                        else
                        {
                            // Rules not met: allow a later click and highlight the instructions
                            sLastHandledPolicyId = null;
                            // Red instructions show the user what is still missing.
                            setInstructionalTextHighlighting(getView(), true);
                            return;
                        }
                    }
                    else
                    {
                        // Any view other than accept is handled as decline; besides accept, only
                        // the decline button is given this listener.
                        bfgLog.debug(TAG, "Decline button clicked");
                        // Post a notification indicating that the policy was rejected
                        Bundle info = new Bundle();
                        info.putString(NOTIFICATION_POLICY_ID_ARG, currentPolicyId);
                        info.putSerializable(NOTIFICATION_CONTROLS_ARG, mDialogConfig.controls);
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICY_DECLINED_NOTIFICATION, info), 0);
                    }
                }
                catch (ClassCastException e1)
                {
                    // Clearing the recorded id lets a later click be handled after this failure.
                    bfgLog.e(TAG, "Unable to handle GDPR button click - context is not an activity");
                    sLastHandledPolicyId = null;
                }
            }
        }
    }

    /**
     * Takes the root view and finds the instructions in it; when they are hidden for lack of
     * instruction text, neither the colors nor the saved flag change.
     */
    private void setInstructionalTextHighlighting(View rootView, boolean highlighted)
    {
        TextView instructionsTextView = (TextView)rootView.findViewById(R.id.gdpr_instructions);

        // Bail out early if the instruction textview is not visible
        if (instructionsTextView.getVisibility() != View.VISIBLE)
            return;

        mInstructionTextIsHighlighted = highlighted;
        if (highlighted)
        {
            instructionsTextView.setBackgroundColor(sInstructionsErrorBackgroundColor);
            instructionsTextView.setTextColor(sInstructionsErrorTextColor);
        }
        else
        {
            instructionsTextView.setBackgroundColor(sInstructionsNormalBackgroundColor);
            instructionsTextView.setTextColor(sInstructionsNormalTextColor);
        }
    }


    private void showBirthYear(View containerView)
    {
        // Nothing is shown when age verification is off, so the placeholder year set then never
        // appears.
        if (!mDialogConfig.config.ageVerification || containerView == null)
            return;

        TextView selectedYearButton  = (TextView)containerView.findViewById(R.id.gdpr_year_button);
        if (selectedYearButton != null)
        {
            selectedYearButton.setText(String.valueOf(mBirthYear));
        }
    }

    private boolean allCheckboxesChecked()
    {
        return  mUnselectedCheckboxCount == 0;
    }

    /**
     * Passes when verification is off, or when current year minus birth year is strictly greater
     * than the minimal age; e.g. with minimal age 16, born 17 years before the current year passes
     * (17 > 16) and born 16 years before fails.
     */
    private boolean ageIsVerified()
    {
        int currentYear = bfgUtils.getCurrentYear();
        return (!mDialogConfig.config.ageVerification
                || (currentYear - mBirthYear) > mDialogConfig.config.minimalAge );
    }

    /**
     * Governs only the look: a year must have been selected, but the age itself need not pass.
     */
    private boolean acceptButtonShouldBeEnabled()
    {
        return allCheckboxesChecked() && mBirthYearHasBeenSelected;
    }

    /**
     * Checked on click: the box state plus the real age test, with no need for the year-selected
     * flag.
     */
    private boolean acceptButtonBusinessRulesHaveBeenMet()
    {
        return allCheckboxesChecked() && ageIsVerified();
    }
}
