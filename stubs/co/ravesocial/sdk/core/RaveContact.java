// Stand-in for the Rave Social SDK's contact (sign-in service): a friend entry and its Rave user.
package co.ravesocial.sdk.core;

public class RaveContact
{
    private final RaveUser mUser;

    public RaveContact(RaveUser user)
    {
        mUser = user;
    }

    /** A friend's contact: a Rave user with its display name and picture. */
    public RaveContact(String raveId, String displayName, String pictureURL)
    {
        this(new RaveUser(raveId));
        mUser.displayName = displayName;
        mUser.pictureURL = pictureURL;
    }

    public RaveUser getUser() { return mUser; }
}
