/*
 * Keeps GDPR consent state in the application's private "gdpr" SharedPreferences file: which
 * policy ids are completed, the last policy shown, whether consent is required, and two JSON-array
 * strings listing accepted and declined controls. loadSettings runs at most once per process and
 * sets static flags. Those flags decide whether stored controls are used at all, and whether
 * shown, accepted and declined events go to gdprReporting or are only logged while sample policies
 * are in use. Accepting or declining a policy marks its id completed and then passes its controls
 * to markPolicyControls, which moves them between the two lists. Each method that touches
 * preferences first checks for a null context, then logs and returns a default.
 */
package com.telvator.bfglib.bfgGdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class bfgGdprPolicyHelper {
    private static final String TAG = bfgGdprPolicyHelper.class.getSimpleName();

    /**
     * Starts true and only loadSettings changes it; while false, the accepted list is the fixed
     * default and the declined list is empty, whatever is stored.
     */
    private static boolean sModuleIsEnabled = true;
    private static boolean sUseSamplePolicies;
    /**
     * Snapshot of sUseSamplePolicies taken at the end of loadSettings; every reporting path checks
     * this copy.
     */
    private static boolean sUsingSamplePolicies;
    private static boolean sSettingsLoaded;
    /**
     * Held only in memory, so it resets with each process and limits the first-launch branch of
     * isConsentRequired to one pass per process.
     */
    private static boolean sHasGivenFirstLaunchConsent;

    private static final String LAST_SHOWN_KEY = "gdpr_last_shown_policy";
    /**
     * A completed policy is stored as a boolean under this prefix plus its id, e.g. id "terms" is
     * stored under "gdpr_id_terms".
     */
    private static final String COMPLETED_KEY_PREFIX = "gdpr_id_";
    private static final String CONSENT_REQUIRED_KEY = "gdpr_consent_required";

    static void loadSettings() {
        // only read the settings once per run
        if (sSettingsLoaded) return;
        sSettingsLoaded = true;

        // A "gdpr" setting that is not a Hashtable throws ClassCastException on this cast; the
        // catch below restores the defaults.
        try {
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> gdprSettings = (Hashtable<String, Object>) bfgSettings.get("gdpr");
            if (gdprSettings != null) {
                sModuleIsEnabled = !parseGdprIsDisabledInDebug(gdprSettings);
                if (sModuleIsEnabled) sUseSamplePolicies = parseGdprUseSamplePolicies(gdprSettings);
            }
        } catch (Exception e) {
            bfgLog.w(TAG, String.format("Exception (%s) while attempting to load GDPR settings; using defaults", e.getMessage()));
            sModuleIsEnabled = true;
            sUseSamplePolicies = false;
        }

        // Copied after both the normal and the exception path, so it always matches the value that
        // was settled on.
        sUsingSamplePolicies = sUseSamplePolicies;
    }

    private static boolean parseGdprIsDisabledInDebug(Hashtable<String, Object> gdprSettings) {
        // the setting is read but never honoured in this build
        gdprSettings.get("isDisabledInDebug");
        return false;
    }

    private static boolean parseGdprUseSamplePolicies(Hashtable<String, Object> gdprSettings) {
        // the setting is read but never honoured in this build
        gdprSettings.get("useSamplePolicies");
        return false;
    }

    static boolean useSamplePolicies() {
        return sUseSamplePolicies;
    }

    static boolean moduleIsEnabled() {
        // Also requires the age gate, so while the age requirement is unmet this and
        // moduleIsDisabled can both return false.
        return sModuleIsEnabled && bfgAgeGate.ageRequirementHasBeenMet();
    }

    static boolean moduleIsDisabled() {
        return !sModuleIsEnabled;
    }

    @NonNull
    public static ArrayList<String> getAcceptedPolicyControls() {
        // A null context yields an empty list even when the module is disabled, so the default
        // control only comes back when a context exists.
        if (getApplicationContext() == null) {
            bfgLog.e(TAG, "Unable to load accepted policy controls - context is null");
            return new ArrayList<>();
        }

        return sModuleIsEnabled ? loadPolicyControlsFromPrefs("gdpr_accepted_policy_controls") : defaultThirdPartyAdvertisingPolicies();
    }

    @NonNull
    public static ArrayList<String> getDeclinedPolicyControls() {
        return sModuleIsEnabled ? loadPolicyControlsFromPrefs("gdpr_declined_policy_controls") : new ArrayList<String>();
    }

    /**
     * Nothing is cached: each check reloads and reparses the stored JSON list.
     */
    public static boolean didAcceptPolicyControl(@Nullable String control) {
        return getAcceptedPolicyControls().contains(control);
    }

    public static boolean didDeclinePolicyControl(@Nullable String control) {
        return getDeclinedPolicyControls().contains(control);
    }

    static void markPolicyAsAccepted(@NonNull String policyId, @Nullable ArrayList<String> controls) {
        if (bfgAssert.nullParameter(policyId)) return;

        markPolicyAsAccepted(policyId, controls, true);
    }

    static void markPolicyAsAccepted(String policyId, ArrayList<String> controls, boolean reportToServer) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save policy consent - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        String key = COMPLETED_KEY_PREFIX + policyId;
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads right after this already see the flag.
        editor.putBoolean(key, true);
        editor.apply();

        // With null or empty controls only the completed flag changes; neither control list is
        // rewritten.
        if (controls != null && !controls.isEmpty()) {
            markPolicyControls(controls, true);
        }

        if (reportToServer) {
            if (!sUsingSamplePolicies) {
                gdprReporting.getInstance().reportEvent(policyId, "accepted");
            } else {
                bfgLog.debug(TAG, "Not reporting policy acceptance - using sample policies");
            }
        }
    }

    static void markPolicyAsDeclined(@NonNull String policyId, @NonNull ArrayList<String> controls) {
        markPolicyAsDeclined(policyId, controls, true);
    }

    static void markPolicyAsDeclined(@NonNull String policyId, @NonNull ArrayList<String> controls, boolean reportToServer) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save policy consent - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        String key = COMPLETED_KEY_PREFIX + policyId;
        // A declined policy is also stored as completed, so it drops out of
        // getUncompletedPolicyList and hasAnUncompletedPolicy.
        editor.putBoolean(key, true);
        editor.apply();

        // controls must not be null here; unlike the accept path there is no null check before
        // isEmpty.
        if (!controls.isEmpty()) {
            markPolicyControls(controls, false);
        }

        if (reportToServer && !sUsingSamplePolicies) {
            gdprReporting.getInstance().reportEvent(policyId, "declined");
        } else {
            bfgLog.debug(TAG, "Not reporting policy rejection - using sample policies");
        }
    }

    static void markPolicyControls(@NonNull ArrayList<String> controls, boolean allowed) {
        ArrayList<String> targetControls;
        ArrayList<String> oppositeControls;
        String listKeyToSave;
        String oppositeListKeyToSave;

        if (allowed) {
            targetControls = getAcceptedPolicyControls();
            oppositeControls = getDeclinedPolicyControls();
            listKeyToSave = "gdpr_accepted_policy_controls";
            oppositeListKeyToSave = "gdpr_declined_policy_controls";
        } else {
            targetControls = getDeclinedPolicyControls();
            oppositeControls = getAcceptedPolicyControls();
            listKeyToSave = "gdpr_declined_policy_controls";
            oppositeListKeyToSave = "gdpr_accepted_policy_controls";
        }

        // append each control to the target list and remove it from the opposite list,
        // so later calls can undo what earlier calls did
        for (int i = 0; i < controls.size(); i++) {
            String controlName = controls.get(i);

            // Example: accepted [A], declined [B]; marking [B, C] as allowed leaves accepted [A,
            // B, C] and declined [].
            oppositeControls.remove(controlName);
            // The contains check keeps the target list free of duplicates, even when the input
            // repeats a control such as [C, C].
            if (!targetControls.contains(controlName)) {
                targetControls.add(controlName);
            }
        }

        // Both lists are written every time. Both come from the public getters, so when the module
        // is disabled the default lists are what get saved here.
        savePolicyControlsToPrefs(targetControls, listKeyToSave);
        savePolicyControlsToPrefs(oppositeControls, oppositeListKeyToSave);
    }

    private static void savePolicyControlsToPrefs(@NonNull ArrayList<String> controlsToSave, @NonNull String key) {
        JSONArray controls = new JSONArray();
        for (String control : controlsToSave) {
            controls.put(control.toString());
        }

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to save policy controls - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        // Stored as JSON text, e.g. ["A","B"], which loadPolicyControlsFromPrefs reads back.
        editor.putString(key, controls.toString());
        editor.apply();
    }

    @NonNull
    private static ArrayList<String> loadPolicyControlsFromPrefs(@NonNull String key) {
        ArrayList<String> policyControlList = new ArrayList<>();

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to load policy controls - context is null");
            return policyControlList;
        }

        SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        // A missing key defaults to "[]", which yields an empty list.
        String storedControls = prefs.getString(key, "[]");

        try {
            JSONArray controls = new JSONArray(storedControls);
            for (int i = 0; i < controls.length(); i++) {
                String control = controls.getString(i);
                policyControlList.add(control);
            }
        } catch (JSONException e) {
            bfgLog.e(TAG, "Unable to parse serialized policy controls");
        }

        return policyControlList;
    }

    static void markPolicyAsShown(@NonNull String policyId) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to save policy show - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        // Only one id is kept, so each call overwrites the previous last-shown policy.
        editor.putString(LAST_SHOWN_KEY, policyId);
        editor.apply();

        if (!sUsingSamplePolicies) {
            gdprReporting.getInstance().reportEvent(policyId, "shown");
        } else {
            bfgLog.debug(TAG, "Not reporting policy shown - using sample policies");
        }
    }

    @Nullable
    static Context getApplicationContext() {
        Context context = bfgManager.getBaseContext();
        // Returns null when bfgManager has no base context; every caller treats that as storage
        // being unavailable.
        return context == null ? null : context.getApplicationContext();
    }

    @Nullable
    static String getLastShownPolicyId() {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to get last shown policy ID - context is null");
            return null;
        }

        return  context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).getString(LAST_SHOWN_KEY, null);
    }

    /**
     * Only the last shown policy is checked: true when it was shown but never accepted or
     * declined, false when nothing was ever shown.
     */
    static boolean hasAnUncompletedPolicy() {
        String lastShownPolicy = getLastShownPolicyId();
        if (lastShownPolicy == null) return false;
        return !hasCompletedPolicy(lastShownPolicy);
    }

    static boolean isConsentRequired() {
        if (bfgAppUtils.isFirstLaunchSession() && !sHasGivenFirstLaunchConsent && moduleIsEnabled()) {
            // on the first launch session, require consent once and persist the flag
            sHasGivenFirstLaunchConsent = true;
            // Persisting true makes later calls, which skip this branch once the in-memory flag is
            // set, still answer true through the stored flag below.
            setConsentRequired(true);
            return true;
        }

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to check if consent is required - context is null");
            return false;
        }

        // The stored flag counts only while the age requirement is met, and it defaults to false
        // when it was never set.
        return bfgAgeGate.ageRequirementHasBeenMet() && context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).getBoolean(CONSENT_REQUIRED_KEY, false);
    }

    static void setConsentRequired(boolean required) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to set consent required - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        editor.putBoolean(CONSENT_REQUIRED_KEY, required);
        editor.apply();
    }

    static void clearGdprConsents() {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to clear GDPR consents - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        // Wipes every key in the file: completed ids, last shown policy, the consent-required flag
        // and both control lists.
        editor.clear().apply();
    }

    /**
     * Merges into existing state rather than replacing it: earlier completed ids stay, and each
     * null argument is skipped.
     */
    static void setGdprConsents(@Nullable Vector<String> completedPolicyIds, @Nullable Vector<String> approvedControls, @Nullable Vector<String> blockedControls, @Nullable String lastShownPolicy) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to set GDPR consents - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        if (completedPolicyIds != null) {
            for (String policyId : completedPolicyIds) {
                String key = COMPLETED_KEY_PREFIX + policyId;
                editor.putBoolean(key, true);
            }
        }
        if (lastShownPolicy != null) {
            editor.putString(LAST_SHOWN_KEY, lastShownPolicy);
        }
        // Policy ids and the last shown id are committed here. The control lists are written
        // afterwards through markPolicyControls, which uses its own editors.
        editor.apply();

        // Approved controls are applied before blocked ones, so a control in both ends up
        // declined: X is first added to accepted, then moved to declined.
        if (approvedControls != null && !approvedControls.isEmpty()) {
            markControlsVector(approvedControls, true);
        }

        if (blockedControls != null && !blockedControls.isEmpty()) {
            markControlsVector(blockedControls, false);
        }
    }

    private static void markControlsVector(@NonNull Vector<String> controls, boolean enabled) {
        if (controls == null || controls.isEmpty()) return;

        // Copied into an ArrayList because markPolicyControls accepts only that type.
        ArrayList<String> controlsArray = new ArrayList<>();
        for (String control : controls) {
            controlsArray.add(control);
        }

        markPolicyControls(controlsArray, enabled);
    }

    private static boolean hasCompletedPolicy(@NonNull String policyId) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to check policy consent - context is null");
            return false;
        }

        String key = COMPLETED_KEY_PREFIX + policyId;
        // A missing key reads as false, so any unknown id counts as uncompleted.
        return context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    @NonNull
    static Vector<bfgGdprConfig.bfgGdprPolicyConfig> getUncompletedPolicyList(@NonNull ArrayList<bfgGdprConfig.bfgGdprPolicyConfig> policyConfigs) {
        Vector<bfgGdprConfig.bfgGdprPolicyConfig> uncompletedPolicies = new Vector<>();
        for (bfgGdprConfig.bfgGdprPolicyConfig policyConfig : policyConfigs) {
            if (!hasCompletedPolicy(policyConfig.id)) {
                uncompletedPolicies.add(policyConfig);
            }
        }
        return uncompletedPolicies;
    }

    static ArrayList<String> defaultThirdPartyAdvertisingPolicies() {
        ArrayList<String> controls = new ArrayList<>();
        controls.add("THIRDPARTYTARGETEDADVERTISING");
        return controls;
    }

    /**
     * Returns on the first optional policy; an empty list gives false.
     */
    static boolean hasOptionalPolicies(@NonNull ArrayList<bfgGdprConfig.bfgGdprPolicyConfig> policyConfigs) {
        for (bfgGdprConfig.bfgGdprPolicyConfig policyConfig : policyConfigs) {
            if (policyConfig.config.optional) return true;
        }
        return false;
    }
}
