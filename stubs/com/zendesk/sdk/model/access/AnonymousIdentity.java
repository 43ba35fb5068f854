// Stand-in for the Zendesk SDK's anonymous identity (help-desk SDK): an optional name and e-mail.
package com.zendesk.sdk.model.access;

/**
 * Any Builder field left unset stays null in the built identity.
 */
public class AnonymousIdentity implements Identity
{
    private final String mName;
    private final String mEmail;

    private AnonymousIdentity(String name, String email)
    {
        mName = name;
        mEmail = email;
    }

    public String getName() { return mName; }

    public String getEmail() { return mEmail; }

    public static class Builder
    {
        private String mName;
        private String mEmail;

        public Builder withNameIdentifier(String name)
        {
            mName = name;
            return this;
        }

        public Builder withEmailIdentifier(String email)
        {
            mEmail = email;
            return this;
        }

        public Identity build()
        {
            return new AnonymousIdentity(mName, mEmail);
        }
    }
}
