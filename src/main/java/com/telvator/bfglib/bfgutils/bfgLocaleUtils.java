/*
 * Builds and caches Resources objects for a chosen locale so strings can be read in a language
 * other than the device's. getLocaleBasedResources maps a null locale to Locale.US and returns
 * cached resources when present. Otherwise it builds them through a configuration context on API
 * 17+, or as a hand-built Resources on older APIs.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;

/**
 * Utility class used to determine the locale of the user's device.
 */
public class bfgLocaleUtils {

    private static final String TAG = "bfgLocaleUtils";
    /**
     * Index into the API 24+ locale list; entry 0 is the primary locale.
     */
    private static final int BFG_CURRENT_LOCALE_INDEX = 0;
    private static final bfgLocaleUtils sSharedInstance = new bfgLocaleUtils();

    /**
     * One entry per Locale for the life of the process. The first context passed in for a locale
     * decides what every later caller gets, and entries are never removed.
     */
    private static final HashMap<Locale, Resources> sLocaleResourcesMap = new HashMap<>();

    private bfgLocaleUtils() {
    }

    public static bfgLocaleUtils getInstance() {
        return sSharedInstance;
    }

    /**
     * Get resources for a locale other than the default.
     *
     * @param context The application's context.
     * @param locale The desired locale. A null value falls back to US English.
     * @return The {@link Resources} used to find file resources based on the desired locale.
     */
    @Nullable
    public Resources getLocaleBasedResources(Context context, Locale locale) {
        if (locale == null) {
            bfgLog.e(TAG, "Null locale received. Returning default (English) locale resources");
            locale = Locale.US;
        }
        if (context == null) {
            bfgLog.e(TAG, "Unable to retrieve " + locale.getLanguage() + " resources. Null Context received.");
            return null;
        }
        // A cache hit returns before the context is touched again.
        if (sLocaleResourcesMap.containsKey(locale)) {
            return sLocaleResourcesMap.get(locale);
        }
        Configuration configuration;
        Resources localeResources;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration originalConfig = context.getResources().getConfiguration();
            Locale originalLocale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                originalLocale = context.getResources().getConfiguration().getLocales().get(BFG_CURRENT_LOCALE_INDEX);
            } else {
                originalLocale = context.getResources().getConfiguration().locale;
            }
            originalConfig.setLocale(locale);
            Context locContext = context.createConfigurationContext(originalConfig);
            localeResources = locContext.getResources();
            originalConfig.setLocale(originalLocale);
            context.createConfigurationContext(originalConfig);
        } else {
            // Before API 17 the Resources are built from default configuration values plus the
            // locale and an empty DisplayMetrics, not from the device's real display settings.
            configuration = new Configuration();
            configuration.setToDefaults();
            configuration.locale = locale;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            localeResources = new Resources(context.getAssets(), displayMetrics, configuration);
        }
        sLocaleResourcesMap.put(locale, localeResources);
        return localeResources;
    }

    public static String getFormattedLocale() {
        Locale devDefaultLocale = Locale.getDefault();
        // The language is joined to the upper-cased country, for example "en" and "us" give
        // "en_US". A locale with no country gives "en_".
        return devDefaultLocale.getLanguage() + "_" + devDefaultLocale.getCountry().toUpperCase();
    }
}
