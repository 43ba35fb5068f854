// Stand-in for the Rave Social SDK's contact (sign-in service): a friend entry and its Rave user.
package co.ravesocial.sdk.core;

public class RaveContact
{
    private final RaveUser mUser;

    public RaveContact(RaveUser user)
    {
        mUser = user;
    }

    public RaveUser getUser() { return mUser; }
}
