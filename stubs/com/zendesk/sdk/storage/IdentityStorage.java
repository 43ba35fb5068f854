// Stand-in for the Zendesk SDK's identity store (help-desk SDK), kept in memory.
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.access.Identity;

public class IdentityStorage
{
    private volatile Identity mIdentity;

    public Identity getIdentity() { return mIdentity; }

    public void storeIdentity(Identity identity) { mIdentity = identity; }
}
