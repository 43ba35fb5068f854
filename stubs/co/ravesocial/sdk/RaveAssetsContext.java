// Stand-in for the Rave Social SDK's localised asset strings (sign-in service). No Rave string
// assets are bundled, so every text is its own default.
package co.ravesocial.sdk;

import android.content.Context;

public class RaveAssetsContext
{
    private static final RaveAssetsContext sInstance = new RaveAssetsContext();

    public static RaveAssetsContext getInstance() { return sInstance; }

    public String getString(Context context, CharSequence defaultText)
    {
        return defaultText == null ? null : defaultText.toString();
    }
}
