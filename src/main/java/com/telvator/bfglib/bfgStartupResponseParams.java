/*
 * Holds startup settings that Gson fills from a JSON response, using the keys given in the
 * SerializedName annotations, and checks them through jsonIsValid before use. The check compares
 * the bundle id and app store against the running app, limits the reporting percentage to a range,
 * and turns null lists into empty ones. It then asks each notification entry and then each
 * tracking entry to check itself, and stops at the first one that fails.
 */
package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class bfgStartupResponseParams implements JsonValidator {
    private static final String TAG = bfgStartupResponseParams.class.getSimpleName();

    @SerializedName("appStore")
    @Expose
    private String appStore;

    /**
     * Has no getter or setter, so jsonIsValid is its only reader; there it must equal the app's
     * package name, ignoring case.
     */
    @SerializedName("bundleId")
    private String bundleId;

    @SerializedName("appStoreId")
    @Expose
    private String appStoreId;

    /**
     * Null is allowed and skips the range check; any other value must lie in 0..100 inclusive, so
     * 100 passes and 101 fails.
     */
    @SerializedName("reportingPercentage")
    @Expose
    private Integer reportingPercentage;

    @SerializedName("rating_url")
    @Expose
    private String ratingUrl;

    @SerializedName("reviewUrl")
    @Expose
    private String reviewUrl;

    @SerializedName("crashAnalytics")
    @Expose
    private Integer crashAnalytics;

    @SerializedName("ratingsPrompt")
    @Expose
    private Integer ratingsPrompt;

    @SerializedName("vModeOverride")
    @Expose
    private String vModeOverride;

    @SerializedName("gdnEnabled")
    @Expose
    private Integer gdnEnabled;


    /**
     * Starts as an empty list, but a setter or the JSON can still leave it null; jsonIsValid
     * replaces null with an empty list.
     */
    @SerializedName("tracking")
    @Expose
    private List<bfgStartupTrackingParams> vendors = new ArrayList<>();

    @SerializedName("notification")
    @Expose
    private List<bfgStartupNotificationParams> notifications = new ArrayList<>();

    public String getAppStoreId() {
        return appStoreId;
    }

    public void setAppStoreId(String appStoreId) {
        this.appStoreId = appStoreId;
    }

    public Integer getReportingPercentage() {
        return reportingPercentage;
    }

    public void setReportingPercentage(Integer reportingPercentage) {
        this.reportingPercentage = reportingPercentage;
    }

    public String getRatingUrl() {
        return ratingUrl;
    }

    public void setRatingUrl(String ratingUrl) {
        this.ratingUrl = ratingUrl;
    }

    public String getReviewUrl() {
        return reviewUrl;
    }

    public void setReviewUrl(String reviewUrl) {
        this.reviewUrl = reviewUrl;
    }

    public Integer getCrashAnalytics() {
        return crashAnalytics;
    }

    public void setCrashAnalytics(Integer crashAnalytics) {
        this.crashAnalytics = crashAnalytics;
    }

    public Integer getRatingsPrompt() {
        return ratingsPrompt;
    }

    public void setRatingsPrompt(Integer ratingsPrompt) {
        this.ratingsPrompt = ratingsPrompt;
    }

    public String getVModeOverride() {
        return vModeOverride;
    }

    public void setVModeOverride(String vModeOverride) {
        this.vModeOverride = vModeOverride;
    }

    public List<bfgStartupTrackingParams> getVendors() {
        return vendors;
    }

    public void setVendors(List<bfgStartupTrackingParams> vendors) {
        this.vendors = vendors;
    }

    public List<bfgStartupNotificationParams> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<bfgStartupNotificationParams> notifications) {
        this.notifications = notifications;
    }


    public Integer getGdnEnabled() {
        return gdnEnabled;
    }

    public void setGdnEnabled(Integer gdnEnabled) {
        this.gdnEnabled = gdnEnabled;
    }

    @Override
    public boolean jsonIsValid() {
        // When no base context is available, the package and store checks are skipped, so only the
        // range and nested checks decide the result.
        final Context context = bfgManager.getBaseContext();
        if (context != null) {
            // A null bundleId fails the check; otherwise case is ignored, so "Com.Example.App"
            // matches "com.example.app".
            if (bundleId == null || !bundleId.equalsIgnoreCase(context.getPackageName())) {
                bfgLog.e(TAG, String.format(Locale.US, "JSON does not pass basic sanity check. Package name (%s) does not match the actual package name (%s)", bundleId, context.getPackageName()));
                return false;
            }

            // Compared to bfgAppUtils.getAppStoreName() ignoring case; a missing appStore fails
            // the same way a mismatch does.
            if (appStore == null || !appStore.equalsIgnoreCase(bfgAppUtils.getAppStoreName())) {
                bfgLog.e(TAG, String.format(Locale.US, "JSON does not pass basic sanity check. AppStore (%s) does not match actual app store name (%s)", appStore, bfgAppUtils.getAppStoreName()));
                return false;
            }
        }

        if (reportingPercentage != null && (reportingPercentage < 0 || reportingPercentage > 100)) {
            bfgLog.e(TAG, String.format(Locale.US, "ReportingPercentage (%d) is outside the allowed range of 0..100", reportingPercentage));
            return false;
        }

        // This validation changes state: after it passes this point, getNotifications no longer
        // returns null, even if the result is false.
        if (notifications == null) {
            bfgLog.debug(TAG, "Creating empty notifications collection");
            notifications = new ArrayList<>();
        }

        // Notifications are checked before vendors, and the first failing entry returns false here
        // with no log at this level.
        for (bfgStartupNotificationParams notificationsParams : notifications) {
            if (!notificationsParams.jsonIsValid()) {
                return false;
            }
        }

        if (vendors == null) {
            bfgLog.debug(TAG, "Creating empty vendors collection");
            vendors = new ArrayList<>();
        }

        for (bfgStartupTrackingParams trackingParams : vendors) {
            if (!trackingParams.jsonIsValid()) {
                return false;
            }
        }

        // Reached only when every check above passed; empty notification and vendor lists pass.
        return true;
    }
}
