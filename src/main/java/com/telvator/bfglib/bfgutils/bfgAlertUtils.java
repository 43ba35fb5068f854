/*
 * Shows modal alert dialogs and normalizes their text size. showCustomAlert hops onto the UI
 * thread through bfgManager's safe parent activity, then builds a non-cancelable dialog on the
 * top-most activity. That dialog has one OK button that dismisses it and then forwards the click.
 * showGenericErrorAlert does the same with a stock error message. The
 * showWithFixedSizeText/fixFontSize pairs exist for both the platform and the support-library
 * AlertDialog. They must run on the UI thread and set the title, message and each present button
 * to the medium_text_size resource in dp.
 */
package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;

public class bfgAlertUtils {
    private static final String TAG = "bfgAlertUtils";

    /**
     * The message text comes from the "generic_error_dialogue" string resource. A null title
     * produces a dialog with no title area.
     */
    public static void showGenericErrorAlert(@Nullable String title, @Nullable DialogInterface.OnClickListener listener) {
        showCustomAlert(title, bfgUtils.getStringFromRes("generic_error_dialogue"), listener);
    }

    public static void showCustomAlert(@Nullable final String title, @NonNull final String message, @Nullable final DialogInterface.OnClickListener listener) {
        // The bfgAssert checks only log and return false, so on failure nothing is shown, no
        // exception is thrown and the listener is never called. Because of short-circuiting,
        // initialization is not checked when message is null.
        if (bfgAssert.isNotNull(message, "message param cannot be null in showCustomAlert") && bfgAssert.isTrue(bfgManager.isInitialized(), "bfgManager must be initialized before calling showCustomAlert")) {
            // Only the UI-thread hop uses the safe parent. The dialog itself is attached to the
            // top-most activity, which is looked up inside the runnable, at display time rather
            // than at call time.
            bfgManager.sharedInstance().
                    getSafeParentViewController()
                    .runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String btnText = bfgUtils.getStringFromRes("ok");
                            Activity topMostViewController = bfgManager.sharedInstance().getTopMostViewController();
                            // With no top-most activity the alert is dropped after logging, and
                            // the caller's listener never fires.
                            if (topMostViewController == null) {
                                bfgLog.e(TAG, "Top Most View Controller is null, cannot display alert.");
                                return;
                            }
                            final AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(topMostViewController);
                            // Back presses and outside touches cannot close the dialog, so the OK
                            // button is the only way out and always reaches the listener path.
                            builder.setCancelable(false);
                            if (title != null)
                                builder.setTitle(title);
                            builder.setMessage(message);
                            // The button label is the "ok" string resource. This single positive
                            // button is the only one added.
                            builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NonNull DialogInterface dialogInterface, int which) {
                                    // Dismisses before forwarding, so the caller's listener sees a
                                    // closed dialog. A null dialogInterface skips both the dismiss
                                    // and the listener.
                                    if (bfgAssert.isNotNull(dialogInterface, "Unable to dismiss custom dialog. Dialog Interface cannot be null")) {
                                        dialogInterface.dismiss();
                                        if (listener != null) {
                                            listener.onClick(dialogInterface, which);
                                        }
                                    }
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            // Requested after create but before show, because window features must
                            // be requested before the dialog's content is installed, which happens
                            // when it is first shown.
                            if (title == null) {
                                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            }
                            // Ties the dialog to the same activity used to build it.
                            alertDialog.setOwnerActivity(topMostViewController);
                            alertDialog.show();
                        }
                    });
        }
    }

    /**
     * Shows first, then resizes. The title, message and button views are only created once the
     * dialog is shown, so resizing before show would find nothing.
     */
    public static void showWithFixedSizeText(@NonNull Activity activity, @NonNull AlertDialog dialog) {
        if (bfgAssert.isNotNull(activity,"activity param cannot be null") &&
                bfgAssert.isNotNull(dialog,"dialog param cannot be null in showWithFixedSizeText")) {
            // Off the UI thread the dialog is neither shown nor resized; the call only logs.
            if (!bfgUtils.onUiThread()) {
                bfgLog.e(TAG, "showWithFixedSizeText must be called from the UI thread");
                return;
            }
            dialog.show();
            fixFontSize(activity, dialog);
        }
    }

    /**
     * Can also be called alone on a dialog that is already showing; on an unshown dialog the
     * lookups below return null and are skipped.
     */
    public static void fixFontSize(@NonNull Activity activity, @NonNull AlertDialog dialog) {
        if (bfgAssert.isNotNull(activity, "activity param cannot be null in fixFontSize") && bfgAssert.isNotNull(dialog, "dialog param cannot be null in fixFontSize")) {
            if (!bfgUtils.onUiThread()) {
                bfgLog.e(TAG, "fixFontSize must be called from the UI thread");
                return;
            }
            Resources res = activity.getResources();
            // The integer resource is applied as a dp size, not sp, so the system font-scale
            // setting does not enlarge these texts.
            int mediumTextSize = res.getInteger(R.integer.medium_text_size);
            // Looks up the framework's internal "alertTitle" id by name at runtime. If that id or
            // view is missing, title is null and left unchanged.
            int alertTitleId = res.getIdentifier("alertTitle", "id", "android");
            TextView title = (TextView) dialog.getWindow().findViewById(alertTitleId);
            if (title != null) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            }
            TextView message = (TextView) dialog.getWindow().findViewById(android.R.id.message);
            if (message != null) {
                message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            }
            // Each button is resized only if present. A dialog built with only a positive button
            // leaves the negative and neutral lookups null.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            }

            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            }

            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            }
        }
    }

    /**
     * Same flow as the platform overload, for the support-library dialog type.
     */
    public static void showWithFixedSizeText(@NonNull Activity activity, @NonNull android.support.v7.app.AlertDialog dialog) {
        if (bfgAssert.isNotNull(activity, "activity param cannot be null in showWithFixedSizeText") && bfgAssert.isNotNull(dialog, "dialog param cannot be null in showWithFixedSizeText")) {
            if (!bfgUtils.onUiThread()) {
                bfgLog.e(TAG, "showWithFixedSizeText must be called from the UI thread");
                return;
            }
            dialog.show();
            fixFontSize(activity, dialog);
        }
    }

    /**
     * Mirrors the platform overload. The BUTTON_* constants come from DialogInterface, the same
     * values the support dialog's getButton expects.
     */
    public static void fixFontSize(@NonNull Activity activity, @NonNull android.support.v7.app.AlertDialog dialog) {
        if (bfgAssert.isNotNull(activity, "activity param cannot be null in fixFontSize") && bfgAssert.isNotNull(dialog, "dialog param cannot be null in fixFontSize")) {
            if (!bfgUtils.onUiThread()) {
                bfgLog.e(TAG, "fixFontSize must be called from the UI thread");
                return;
            }
            Resources res = activity.getResources();
            int mediumTextSize = res.getInteger(R.integer.medium_text_size);
            int alertTitleId = res.getIdentifier("alertTitle", "id", "android");
            TextView title = (TextView) dialog.getWindow().findViewById(alertTitleId);
            if (title != null) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            }
            TextView message = (TextView) dialog.getWindow().findViewById(android.R.id.message);
            if (message != null) {
                message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            }
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            }

            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            }

            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            }
        }
    }
}
