// Stand-in for the Zendesk SDK's provider store (help-desk SDK).
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.UploadProvider;

public class ProviderStore
{
    private final UploadProvider mUploadProvider = new UploadProvider();
    private final RequestProvider mRequestProvider = new RequestProvider();

    public UploadProvider uploadProvider() { return mUploadProvider; }

    public RequestProvider requestProvider() { return mRequestProvider; }
}
