package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The policies of one consent-server answer: a JSON array of policy objects, kept in server order.
 */
public class bfgGdprConfig {
    private static final String TAG = bfgGdprConfig.class.getSimpleName();

    static final int VALID = 1;
    static final int INVALID_OBJECT = 2;
    static final int FAILED_REQUIREMENTS = 3;

    private final ArrayList<bfgGdprPolicyConfig> mPolicyConfigs = new ArrayList<>();

    /**
     * Reads every element as a policy. Returns VALID (1); INVALID_OBJECT (2) when an element is not
     * an object or lacks a required field; FAILED_REQUIREMENTS (3) when two policies share an id
     * (ignoring case, as the policy dialog compares ids).
     */
    public int setValuesFromJson(@NonNull JSONArray policies) {
        mPolicyConfigs.clear();
        try {
            for (int i = 0; i < policies.length(); i++) {
                mPolicyConfigs.add(new bfgGdprPolicyConfig(policies.getJSONObject(i)));
            }
        } catch (JSONException e) {
            bfgLog.e(TAG, "Invalid policy object in server response: " + e.getMessage());
            return INVALID_OBJECT;
        }
        return getDuplicatePolicyId(true) == null ? VALID : FAILED_REQUIREMENTS;
    }

    @NonNull
    public ArrayList<bfgGdprPolicyConfig> getPolicyConfigs() {
        return mPolicyConfigs;
    }

    /**
     * The first policy id that an earlier policy already used, or null when all ids are unique.
     */
    @Nullable
    public String getDuplicatePolicyId(boolean ignoreCase) {
        HashSet<String> ids = new HashSet<>();
        for (bfgGdprPolicyConfig policyConfig : mPolicyConfigs) {
            if (!ids.add(ignoreCase ? policyConfig.id.toLowerCase(Locale.US) : policyConfig.id)) {
                return policyConfig.id;
            }
        }
        return null;
    }

    /**
     * One policy as the dialog shows it. The policy text is HTML; its Spanned form is not
     * Serializable, so it is rebuilt from the text after deserialization.
     */
    public static class bfgGdprPolicyConfig implements Serializable {
        public String id;
        public String title;
        public String policyText;
        public transient CharSequence spannedPolicyText;
        public String acceptButtonText;
        public String declineButtonText;
        public String instructionText;
        public String minimalAgeVerificationText;
        // Never null: the dialog makes one checkbox per entry and reports the controls as they are.
        public ArrayList<String> optInText;
        public ArrayList<String> controls;
        public bfgGdprPolicyRules config;

        bfgGdprPolicyConfig(@NonNull JSONObject json) throws JSONException {
            id = json.getString("id");
            title = json.getString("title");
            policyText = json.getString("policyText");
            acceptButtonText = json.getString("acceptButtonText");
            config = new bfgGdprPolicyRules(json.getJSONObject("config"));
            // The decline button and the age text are shown only when the rules ask for them.
            declineButtonText = config.optional ? json.getString("declineButtonText") : optString(json, "declineButtonText");
            minimalAgeVerificationText = config.ageVerification ? json.getString("minimalAgeVerificationText") : optString(json, "minimalAgeVerificationText");
            instructionText = optString(json, "instructionText");
            optInText = stringList(json.optJSONArray("optInText"));
            controls = stringList(json.optJSONArray("controls"));
            spannedPolicyText = Html.fromHtml(policyText);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            spannedPolicyText = Html.fromHtml(policyText);
        }

        @Nullable
        private static String optString(@NonNull JSONObject json, @NonNull String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        @NonNull
        private static ArrayList<String> stringList(@Nullable JSONArray array) throws JSONException {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        }
    }

    /**
     * How a policy must be answered: whether it may be declined, and whether the player must give a
     * birth year older than minimalAge years.
     */
    public static class bfgGdprPolicyRules implements Serializable {
        public boolean optional;
        public boolean ageVerification;
        public int minimalAge;

        bfgGdprPolicyRules(@NonNull JSONObject json) throws JSONException {
            optional = json.getBoolean("optional");
            ageVerification = json.optBoolean("ageVerification");
            minimalAge = json.optInt("minimalAge");
        }
    }
}
