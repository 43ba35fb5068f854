package com.telvator.bfglib.bfgGdpr;

/**
 * Told when GDPR policies are about to be shown and when the player has gone through them (or the
 * check ended without them). Both calls come on the UI thread.
 */
public interface bfgPolicyListener {
    void willShowPolicies();

    void onPoliciesCompleted();
}
