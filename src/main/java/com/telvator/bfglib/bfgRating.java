/*
 * Prompts the player to rate the app through a singleton that decides whether a prompt may appear,
 * shows one of three dialog fragments, and records the answer. Callers run initialize() before
 * sharedInstance() can return, and userDidSignificantEvent runs the checks in
 * ratingConditionsHaveBeenMet before showRatingAlert. The static sRatingsPromptOpen flag is shared
 * by the singleton and the fragments so only one prompt is open at a time. The persisted
 * "rating_happened" setting stops later prompts once the player rates or declines. Answers go to
 * reporting as "yes", "no" or "later", and OPENED and CLOSED notifications are posted around the
 * prompt.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Locale;

/**
 * bfgRating is a class that provides basic ability to prompt the user to rate your app.
 *
 *<p>
 * Example:
 * <code>
 *     bfgRating rating = bfgRating.sharedInstance();
 * </code>
 */

public class bfgRating {
    private static final String TAG = "bfgRating";
    /**
     * Created during class initialization, before the static fields declared after it receive
     * their initializers, so the constructor runs while sGateway is still null and must not touch
     * it.
     */
    private static final bfgRating sSharedInstance = new bfgRating();

    /**
     * Set when the rating dialog is shown or starts; cleared by its onStop, by later(), by
     * rateApp() when a review URL exists, and by the thank-you and survey close buttons.
     */
    private static boolean sRatingsPromptOpen = false;
    /**
     * In-memory switch only. The persisted "rating_happened" setting blocks prompts on its own,
     * whatever this holds. The constructor sets it while sSharedInstance is built, so it has no
     * initializer of its own that would run afterwards and reset it.
     */
    private static boolean sRatingsPromptEnabled;
    /**
     * sharedInstance() calls waitUntilOpen() on this gateway, and initialize() is the only code in
     * this class that opens it.
     */
    private static final Gateway sGateway = new Gateway(TAG);

    public static final String BFG_RATING_BUTTON = "button";
    public static final String BFG_RATING_NO = "no";
    public static final String BFG_RATING_LATER = "later";
    public static final String BFG_RATING_YES = "yes";

    // show constants
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";

    @NonNull
    public static bfgRating sharedInstance() {
        // Every public entry that goes through sharedInstance(), including the dialog button
        // handlers below, passes this gateway first.
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    /**
     * Opens the gateway that sharedInstance() waits on, so it must run before the singleton can be
     * obtained.
     */
    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called and completed");
        sGateway.open();
    }

    private bfgRating() {
        bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        sRatingsPromptEnabled = false;

        // Only a stored "ratings_prompt" value of exactly 1 enables prompts; a missing setting
        // defaults to 1, so prompts start enabled, while a stored 0 or 2 leaves them disabled.
        if (bfgSettings.getInteger("ratings_prompt", 1) == 1) {
            sRatingsPromptEnabled = true;
        }
    }

    /**
     * Menu entry that skips every check in ratingConditionsHaveBeenMet and goes straight to
     * rateApp, recording a "yes" answer.
     */
    public void mainMenuRateApp() {
        rateApp();
    }

    /**
     * A null activity is resolved to the top-most activity separately in the check and in the show
     * step.
     */
    public void userDidSignificantEvent(@Nullable Activity activity) {
        if (ratingConditionsHaveBeenMet(activity)) {
            showRatingAlert(activity);
        }
    }

    public void mainMenuGiveFeedback(@Nullable Activity activity) {
        showSurvey(activity);
    }

    /**
     * Reads only the persisted flag, not sRatingsPromptEnabled, so prompts disabled in memory
     * still leave the menu button visible.
     */
    public boolean canShowMainMenuRateButton() {
        return !bfgSettings.getBoolean("rating_happened", false);
    }

    /**
     * Lasts only for this process; the constructor reads "ratings_prompt" again on the next start.
     */
    public void disableRatingsPrompt() {
        bfgLog.debug(TAG, "Disabling ratings prompt.");
        sRatingsPromptEnabled = false;
    }

    /**
     * Cannot override a persisted "rating_happened", because ratingConditionsHaveBeenMet checks
     * that flag before this switch.
     */
    public void enableRatingsPrompt() {
        bfgLog.debug(TAG, "Enabling ratings prompt.");
        sRatingsPromptEnabled = true;
    }

    /**
     * Checks run in order and the first failing one returns false, so an open prompt is detected
     * before the top-most activity is fetched. The FragmentActivity check matters because
     * showRatingAlert casts the activity to reach its support fragment manager.
     */
    public boolean ratingConditionsHaveBeenMet(@Nullable Activity activity) {
        if (sRatingsPromptOpen) {
            bfgLog.debug(TAG, "Not launching ratings: Attempting to display second instance of ratings dialog.");
            return false;
        }
        if (activity == null) {
            activity = bfgManager.sharedInstance().getTopMostViewController();
        }
        if (activity == null) {
            bfgLog.debug(TAG, "Not launching ratings: Null activity.");
            return false;
        }
        if (activity instanceof bfgBrandingViewController) {
            bfgLog.debug(TAG, "Not launching ratings: Branding is showing.");
            return false;
        }
        if (!(activity instanceof FragmentActivity)) {
            bfgLog.debug(TAG, "Not launching ratings: Activity is not a FragmentActivity.");
            return false;
        }
        // Any value other than BFG_NETWORK_NOT_REACHABLE counts as online.
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            bfgLog.debug(TAG, "Not launching ratings: No internet.");
            return false;
        }
        if (bfgSettings.getBoolean("rating_happened", false)) {
            bfgLog.debug(TAG, "Not launching ratings: user has already actioned on ratings prompt.");

            return false;
        }
        if (!sRatingsPromptEnabled) {
            bfgLog.debug(TAG, "Not launching ratings: Ratings disabled.");
            return false;
        }
        return true;
    }

    /**
     * Runs none of the checks in ratingConditionsHaveBeenMet; callers are expected to run them
     * first, as userDidSignificantEvent does, since the activity is cast to FragmentActivity
     * below.
     */
    public void showRatingAlert(@Nullable Activity activity) {
        if (activity == null)
        {
            activity = bfgManager.sharedInstance().getTopMostViewController();
        }
        if (activity == null) {
            return;
        }

        RatingsDialogFragment ratingAlert = new RatingsDialogFragment();
        ratingAlert.show(((FragmentActivity)activity).getSupportFragmentManager(), "tag");

        bfgLog.d(TAG, "BFG SDK - Displaying rating dialog.");
        // Set here right after show() as well as in the fragment's onStart, because show() commits
        // its fragment transaction later and a check in between would otherwise still see no open
        // prompt.
        sRatingsPromptOpen = true;
        // Paired with the CLOSED notification that showSurvey, rateApp or later posts when the
        // player answers.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null), 0);
    }

    /**
     * Reached from the rating dialog's negative button; opening the survey itself counts as the
     * player's "no".
     */
    public void showSurvey(@Nullable  Activity activity) {
        if (activity == null) {
            activity = bfgManager.sharedInstance().getTopMostViewController();
        }
        if (activity == null) {
            return;
        }

        SurveyDialogFragment survey = new SurveyDialogFragment();
        survey.show(((FragmentActivity)activity).getSupportFragmentManager(), "tag");

        bfgLog.d(TAG, "BFG SDK - Displaying survey dialog.");
        // The answer is recorded and ratings are disabled for good as soon as the survey appears,
        // whether or not the player later submits it.
        logForReporting("no");
        disableRatingsPermanently();

        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
    }

    /**
     * Records "yes" before reading the URL, so the answer is reported even when no "review_url"
     * setting exists; in that case nothing else happens here and ratings stay enabled.
     */
    public void rateApp() {
        logForReporting("yes");

        String reviewURL = bfgSettings.getString("review_url", null);
        if (reviewURL != null) {
            bfgLog.debug(TAG, "reviewURL:" + reviewURL);

            // Marks the session's end event before the app hands off to the review page.
            bfgManager.sharedInstance().setSessionEndEvent("rate");
            bfgManager.sharedInstance().navigateToURL(reviewURL);

            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
            sRatingsPromptOpen = false;

            disableRatingsPermanently();
        }
    }

    /**
     * Unlike rateApp and showSurvey, leaves "rating_happened" unset, so a later significant event
     * can show the prompt again.
     */
    public void later() {
        logForReporting("later");
        sRatingsPromptOpen = false;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
    }

    /**
     * The callers here pass the literals "yes", "no" and "later", which match the values of
     * BFG_RATING_YES, BFG_RATING_NO and BFG_RATING_LATER.
     */
    private void logForReporting(String userRating) {
        bfgReportingInternal.updateRatingType(userRating);
    }

    /**
     * write() persists the flag so the block survives a restart; sRatingsPromptEnabled alone resets
     * with the process.
     */
    private void disableRatingsPermanently() {
        sRatingsPromptEnabled = false;
        bfgSettings.set("rating_happened", true);
        bfgSettings.write();
    }

    /**
     * pauseApp in onStart is balanced by resumeApp in onStop, so a dialog that stops with its host
     * pauses the game again when it starts again. The thank-you and survey fragments follow the
     * same pairing.
     */
    public static class RatingsDialogFragment extends DialogFragment {
        /**
         * Each id is looked up by name at run time and the result is used without a null check, so
         * every one must exist in the ratings_prompt layout.
         */
        public Button positiveButton = null, neutralButton = null, negativeButton = null;

        @Override
        public void onStart() {
            super.onStart();
            // Reasserted on every start, so a dialog that starts again after its host stops keeps
            // blocking a second prompt.
            sRatingsPromptOpen = true;
            bfgManager.pauseApp();
        }
        @Override
        public void onStop() {
            super.onStop();
            sRatingsPromptOpen = false;
            bfgManager.resumeApp();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            LayoutInflater li = LayoutInflater.from(activity);
            // Layouts and view ids are resolved by name through bfgUtils.getResourceId rather than
            // through generated resource constants.
            View prompt = li.inflate(bfgUtils.getResourceId(activity, "layout", "ratings_prompt"), null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            alertDialogBuilder.setView(prompt);
            final AlertDialog androidAlert = alertDialogBuilder.create();
            // Touches outside the dialog do not dismiss it, so the player leaves it through one of
            // the buttons below.
            androidAlert.setCanceledOnTouchOutside(false);
            androidAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);

            TextView textview = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "ratings_alert_text"));
            // The alert string is a format pattern that receives the app's display name; Locale.US
            // keeps the formatting independent of the device locale.
            textview.setText(String.format(Locale.US, bfgUtils.getStringFromRes("bfgratings_alert_text"), bfgUtils.getAppDisplayName()));

            positiveButton = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "positive_button"));
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dismiss() comes first here while the other buttons record their answer
                    // first; either way onStop later clears the open flag and resumes the app.
                    dismiss();
                    bfgRating.sharedInstance().rateApp();
                }
            });

            neutralButton = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "neutral_button"));
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bfgRating.sharedInstance().later();
                    dismiss();
                }
            });

            negativeButton = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "negative_button"));
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes this fragment's activity, so the survey opens in the same activity as
                    // the prompt.
                    bfgRating.sharedInstance().showSurvey(getActivity());
                    dismiss();
                }
            });

            // The close icon counts as "later", same as the neutral button, so the prompt may come
            // back.
            ImageButton close_button = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
            close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bfgRating.sharedInstance().later();
                    dismiss();
                }
            });

            androidAlert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    // Runs once the dialog is shown, so fixFontSize receives a dialog whose window
                    // and views already exist.
                    bfgAlertUtils.fixFontSize(activity, (AlertDialog)dialog);
                }
            });
            return androidAlert;
        }
    }

    /**
     * Shown by the survey's submit button after any answers are sent; both of its buttons only
     * dismiss it and clear the open flag.
     */
    public static class ThankYouDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            LayoutInflater li = LayoutInflater.from(activity);
            View prompt = li.inflate(bfgUtils.getResourceId(activity, "layout", "ratings_thanks"), null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));

            alertDialogBuilder.setView(prompt);
            final AlertDialog androidAlert = alertDialogBuilder.create();
            androidAlert.setCanceledOnTouchOutside(false);
            androidAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Button positiveButton = prompt.findViewById(bfgUtils.getResourceId(getActivity(), "id", "positive_button"));
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    sRatingsPromptOpen = false;
                }
            });

            ImageButton closeButton = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sRatingsPromptOpen = false;
                    dismiss();
                }
            });

            return androidAlert;
        }


        @Override
        public void onStart() {
            super.onStart();
            bfgManager.pauseApp();
        }

        @Override
        public void onStop() {
            super.onStop();
            bfgManager.resumeApp();
        }
    }

    public static class SurveyDialogFragment extends DialogFragment {
        /**
         * Filled in onCreateDialog and read later by the touch and submit listeners.
         */
        public CheckBox checkBoxConfused = null, checkBoxNoReward = null, checkBoxTechIssue = null;

        public EditText editTextComments = null;
        public ScrollView sv = null;
        /**
         * Static, so its value is shared by every survey dialog and carries over from one dialog
         * to the next.
         */
        public static boolean softkeyboardIsUp = false;
        public Button buttonSubmit = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            LayoutInflater li = LayoutInflater.from(activity);
            final View prompt = li.inflate(bfgUtils.getResourceId(activity, "layout", "ratings_survey"), null);

            //Save a copy of the maximum layout height before the virtual keyboard is launched.
            ViewTreeObserver viewTreeObserver = prompt.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Tallest height seen so far; a later height below it means the layout was shrunk
                // for the keyboard. Example: a first layout of 1200 px sets it to 1200, a shrink
                // to 700 sets softkeyboardIsUp true, and a return to 1200 sets it false. A taller
                // height only raises the record and leaves the flag as it was.
                private int largestHeight = 0;

                @Override
                public void onGlobalLayout() {
                    int newHeight = prompt.getHeight();
                    if(newHeight > largestHeight) {
                        largestHeight = newHeight;
                    } else if (newHeight < largestHeight) {
                        softkeyboardIsUp = true;
                    } else {
                        softkeyboardIsUp = false;
                    }

                }
            });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            alertDialogBuilder.setView(prompt);
            final AlertDialog androidAlert = alertDialogBuilder.create();
            androidAlert.setCanceledOnTouchOutside(false);
            androidAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            androidAlert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // ADJUST_RESIZE makes the window shrink when the keyboard opens, which is the height
            // change the layout listener watches for.
            androidAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

            TextView detailRequestTextView = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "textview_detail_request"));
            String detailRequestPlaceholderTxt = bfgUtils.getStringFromRes("ratings_txtview_txt_detail_request_placeholder");
            int txtColor = bfgUtils.getColorFromRes("darkred");
            // The placeholder string is HTML that is formatted with the app name and the int from
            // getColorFromRes("darkred") before Html.fromHtml parses it.
            detailRequestTextView.setText(Html.fromHtml(String.format(Locale.US, detailRequestPlaceholderTxt, bfgUtils.getAppDisplayName(), txtColor)));

            checkBoxConfused = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_confused"));
            checkBoxNoReward = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_no_reward"));
            checkBoxTechIssue = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_tech_issue"));
            editTextComments = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "edittext_comments"));
            sv = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "survey_scrollview"));

            // scroll to the edittext view so we don't get white space and edittext covered by softkeyboard
            editTextComments.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Scrolls only while the keyboard is not yet up, after a 500 ms delay so the
                    // window can resize first. Returning false leaves the touch to the EditText,
                    // so it still takes focus and opens the keyboard.
                    if (!softkeyboardIsUp) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sv.smoothScrollTo(0, editTextComments.getTop());
                            }
                        }, 500);
                    }
                    return false;
                }
            });

            buttonSubmit = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "btnSubmit"));
            buttonSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String editTextTxt = editTextComments.getText().toString();

                    // matches("") is true only for an empty string, so whitespace-only comments
                    // count as an answer; with no box checked and no text, nothing is sent but the
                    // thank-you dialog still appears.
                    if (checkBoxConfused.isChecked() || checkBoxNoReward.isChecked() || checkBoxTechIssue.isChecked() || !editTextTxt.matches("")) {
                        bfgReporting.sharedInstance().sendSurveyData(checkBoxConfused.isChecked(),
                                checkBoxNoReward.isChecked(),
                                checkBoxTechIssue.isChecked(),
                                editTextComments.getText().toString());
                    }

                    ThankYouDialogFragment thankyou = new ThankYouDialogFragment();
                    // Shown through the same fragment manager before this dialog is dismissed, so
                    // the thank-you dialog takes the survey's place.
                    thankyou.show(getFragmentManager(), "tag");

                    dismiss();
                }
            });

            ImageButton close_button = prompt.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
            close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing the survey sends nothing; its "no" answer and the permanent disable
                    // already happened when showSurvey opened it.
                    dismiss();
                    sRatingsPromptOpen = false;
                }
            });

            return androidAlert;
        }


        @Override
        public void onStart() {
            super.onStart();
            // Unlike RatingsDialogFragment, this fragment and ThankYouDialogFragment only pause
            // and resume the app in onStart and onStop and leave sRatingsPromptOpen to their
            // buttons.
            bfgManager.pauseApp();
        }

        @Override
        public void onStop() {
            super.onStop();
            bfgManager.resumeApp();
        }
    }
}
