/*
 * Builds the confirmation screen shown after a help request is sent: one padded, horizontally
 * centred text view whose message includes the email address last used in the help center, read
 * from the settings store.
 */
package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgSettings;

/**
 * Shown after a request was sent: confirms it and names the email the reply will go to.
 */
public class bfgHelpCenterMyRequestsFragment extends Fragment {
    private static final int PADDING_DP = 24;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView message = new TextView(inflater.getContext());
        // Converts the 24 dp padding to pixels for this screen, so a density of 2.0 gives 48 px on
        // each side.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP, getResources().getDisplayMetrics()));
        message.setPadding(padding, padding, padding, padding);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        // Falls back to an empty string when no email was stored, so the message is still
        // formatted.
        message.setText(getString(R.string.help_center_request_sent, bfgSettings.getString("help_center_last_used_email", "")));
        return message;
    }
}
