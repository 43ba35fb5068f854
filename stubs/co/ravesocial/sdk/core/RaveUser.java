// Stand-in for the Rave Social SDK's user (sign-in service), kept in memory: rave id, display name,
// member id of the publisher's account, picture, account state, the access token of each plugin it is signed in with,
// and its app data keys (the selected one and those waiting for the user to choose).
package co.ravesocial.sdk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RaveUser
{
    public enum RaveUserState { ANONYMOUS, PERSONALIZED, AUTHENTICATED, NONE }

    final String raveId;
    volatile String displayName;
    volatile String thirdPartyId;
    volatile String pictureURL;
    volatile RaveUserState state = RaveUserState.ANONYMOUS;
    final Map<String, String> tokens = new HashMap<>();
    final List<String> appDataKeys = new ArrayList<>();
    final List<String> unresolvedAppDataKeys = new ArrayList<>();
    volatile String selectedAppDataKey;

    RaveUser(String raveId)
    {
        this.raveId = raveId;
        selectedAppDataKey = newId();
        appDataKeys.add(selectedAppDataKey);
    }

    static String newId()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String getRaveId() { return raveId; }

    public String getDisplayName() { return displayName; }

    public String getThirdPartyId() { return thirdPartyId; }

    public String getPictureURL() { return pictureURL; }

    public RaveUserState getAccountState() { return state; }
}
