// Stand-in for the Rave Social SDK's authentication manager (sign-in service): the current user's
// access token for a plugin, null when not signed in with it.
package co.ravesocial.sdk.core;

import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.connect.RaveConnectPlugin;

public class RaveAuthenticationManager
{
    public String getCurrentTokenFrom(String pluginKey, RaveConnectPlugin.RaveTokenType tokenType)
    {
        RaveUser user = RaveSocial.getCurrentUser();
        return user == null ? null : user.tokens.get(pluginKey);
    }
}
