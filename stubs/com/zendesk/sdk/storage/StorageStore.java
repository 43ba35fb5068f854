// Stand-in for the Zendesk SDK's storage store (help-desk SDK).
package com.zendesk.sdk.storage;

public class StorageStore
{
    private final IdentityStorage mIdentityStorage = new IdentityStorage();
    private final RequestStorage mRequestStorage = new RequestStorage();

    public IdentityStorage identityStorage() { return mIdentityStorage; }

    public RequestStorage requestStorage() { return mRequestStorage; }
}
