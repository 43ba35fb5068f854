package com.telvator.bfglib.bfgGdpr;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Translucent screen that bfgGdprManager starts when consent is required. It shows a progress
 * indicator until the policies arrive, then one bfgGdprPolicyDialog per policy in order. When the
 * last one is answered it posts "gdpr_policies_completed"; it closes when the manager posts
 * "gdpr_finish_dialog".
 */
public class bfgGdprDialogHost extends bfgActivity {
    private static final String TAG = bfgGdprDialogHost.class.getSimpleName();
    private static final String SAVESTATE_POLICIES = "SaveState_Policies";
    private static final String SAVESTATE_POLICY_INDEX = "SaveState_PolicyIndex";

    private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mPolicies = new Vector<>();
    private int mPolicyIndex;
    private ProgressBar mProgressBar;
    private boolean mFinishRequested;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressBar = new ProgressBar(this);
        setContentView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        NSNotificationCenter.defaultCenter().addObserver(this, "on_show_policies", "gdpr_show_policies", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_finish_dialog", "gdpr_finish_dialog", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_answered", bfgGdprPolicyDialog.POLICY_ACCEPTED_NOTIFICATION, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_answered", bfgGdprPolicyDialog.POLICY_DECLINED_NOTIFICATION, null);

        if (bfgSettings.getBoolean("gdpr_finish_dialog", false)) {
            // The flow ended before this screen came up
            mFinishRequested = true;
            finish();
        } else if (savedInstanceState != null) {
            // Recreated: the fragment manager restores the dialog that was showing
            mPolicies = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) savedInstanceState.getSerializable(SAVESTATE_POLICIES);
            mPolicyIndex = savedInstanceState.getInt(SAVESTATE_POLICY_INDEX);
            mProgressBar.setVisibility(mPolicies.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) bfgSettings.get("gdpr_show_policies");
            if (policies != null) {
                showPolicies(policies);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVESTATE_POLICIES, mPolicies);
        outState.putInt(SAVESTATE_POLICY_INDEX, mPolicyIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NSNotificationCenter.defaultCenter().removeObserver(this);
        // A rotation recreates this screen, so the flow goes on. A close the manager asked for is
        // one it has already settled; any other (back, system) leaves consent required for later.
        if (!isChangingConfigurations()) {
            bfgGdprManager.onDialogHostDestroyed(mFinishRequested);
        }
    }

    @SuppressWarnings("unchecked")
    public void on_show_policies(NSNotification notification) {
        Bundle info = (Bundle) notification.getObject();
        showPolicies((Vector<bfgGdprConfig.bfgGdprPolicyConfig>) info.getSerializable("gdpr_dialog_configs"));
    }

    public void on_finish_dialog(NSNotification notification) {
        mFinishRequested = true;
        finish();
    }

    public void on_policy_answered(NSNotification notification) {
        if (mPolicyIndex < mPolicies.size()) {
            mPolicyIndex++;
            showCurrentPolicy();
        }
    }

    /**
     * Starts over with the given policies, leaving out any the player has already answered (the
     * stored list may be from an earlier check).
     */
    private void showPolicies(Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies) {
        mPolicies = bfgGdprPolicyHelper.getUncompletedPolicyList(new ArrayList<>(policies));
        mPolicyIndex = 0;
        bfgLog.debug(TAG, "Showing " + mPolicies.size() + " policies");
        if (!mPolicies.isEmpty()) {
            showCurrentPolicy();
        }
    }

    private void showCurrentPolicy() {
        if (mPolicyIndex < mPolicies.size()) {
            Bundle args = new Bundle();
            // "2/3" tells the player how far along they are; a single policy has no number
            args.putString(bfgGdprPolicyDialog.DIALOG_NUM_ARG, mPolicies.size() > 1 ? (mPolicyIndex + 1) + "/" + mPolicies.size() : null);
            args.putSerializable(bfgGdprPolicyDialog.DIALOG_CONFIG_ARG, mPolicies.get(mPolicyIndex));
            bfgGdprPolicyDialog dialog = new bfgGdprPolicyDialog();
            dialog.setArguments(args);

            mProgressBar.setVisibility(View.GONE);
            // Policies may arrive while this screen is stopped, after its state was saved
            getFragmentManager().beginTransaction().replace(android.R.id.content, dialog).commitAllowingStateLoss();
        } else {
            NSNotificationCenter.defaultCenter().postNotification(
                    NSNotification.notificationWithName("gdpr_policies_completed", null), 0);
        }
    }
}
