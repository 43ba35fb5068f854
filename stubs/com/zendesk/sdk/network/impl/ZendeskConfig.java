// Stand-in for the Zendesk SDK's entry point (help-desk SDK and server): set up with init(), it
// holds the identity, the ticket form, the custom fields and the app's help-desk settings, and
// hands out the upload and request services that keep uploads and created tickets in memory.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.storage.StorageStore;

import java.util.ArrayList;
import java.util.List;

public enum ZendeskConfig
{
    INSTANCE;

    private final ProviderStore mProviderStore = new ProviderStore();
    private final StorageStore mStorageStore = new StorageStore();
    private volatile SafeMobileSettings mMobileSettings = new SafeMobileSettings(new ArrayList<String>());
    private volatile String mZendeskUrl;
    private volatile Long mTicketFormId;
    private volatile List<CustomField> mCustomFields = new ArrayList<>();

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId)
    {
        mZendeskUrl = zendeskUrl;
    }

    public boolean isInitialized() { return mZendeskUrl != null; }

    public ProviderStore provider() { return mProviderStore; }

    public StorageStore storage() { return mStorageStore; }

    public void setIdentity(Identity identity) { mStorageStore.identityStorage().storeIdentity(identity); }

    public SafeMobileSettings getMobileSettings() { return mMobileSettings; }

    /** Test-only: the settings the help-desk server holds for the app. */
    public void setMobileSettings(SafeMobileSettings mobileSettings) { mMobileSettings = mobileSettings; }

    public Long getTicketFormId() { return mTicketFormId; }

    public void setTicketFormId(Long ticketFormId) { mTicketFormId = ticketFormId; }

    public List<CustomField> getCustomFields() { return mCustomFields; }

    public void setCustomFields(List<CustomField> customFields) { mCustomFields = customFields; }
}
