// Stand-in for the Zendesk SDK's upload answer (help-desk server): the token a request attaches.
package com.zendesk.sdk.model.request;

public class UploadResponse
{
    private final String mToken;

    public UploadResponse(String token)
    {
        mToken = token;
    }

    public String getToken() { return mToken; }
}
