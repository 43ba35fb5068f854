// Stand-in for the Rave Social SDK's settings (sign-in service): key/value pairs set by the app or
// read from the configuration the scene pack is started with.
package co.ravesocial.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RaveSettings
{
    public static class General
    {
        public static final String ServerURL = "RaveSettings.General.ServerURL";
        public static final String AutoGuestLogin = "RaveSettings.General.AutoGuestLogin";
        public static final String AutoInstallConfigUpdates = "RaveSettings.General.AutoInstallConfigUpdates";
    }

    public static class Android
    {
        public static final String SkipPermissionChecks = "RaveSettings.Android.SkipPermissionChecks";
    }

    public static class GooglePlus
    {
        public static final String ClientID = "RaveSettings.GooglePlus.ClientID";
    }

    private static final Map<String, Object> sValues = new ConcurrentHashMap<>();

    public static void set(String key, Object value)
    {
        if (value == null)
            sValues.remove(key);
        else
            sValues.put(key, value);
    }

    public static String get(String key)
    {
        Object value = sValues.get(key);
        return value == null ? null : value.toString();
    }

    public static boolean getAsBoolean(String key)
    {
        return Boolean.parseBoolean(get(key));
    }
}
