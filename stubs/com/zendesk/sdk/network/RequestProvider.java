// Stand-in for the Zendesk SDK's request service (help-desk server): creates the ticket when the SDK
// is set up, an identity is set, the description is not blank and every attachment token is a
// kept upload; the new ticket gets the next id. Answers on the main thread as the server's reply would.
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RequestProvider
{
    private final List<CreateRequest> mCreated = new ArrayList<>();

    public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ErrorResponse error = check(request);
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                synchronized (mCreated) {
                    mCreated.add(request);
                    request.setId(String.valueOf(mCreated.size()));
                }
                callback.onSuccess(request);
            }
        });
    }

    private ErrorResponse check(CreateRequest request)
    {
        ZendeskConfig config = ZendeskConfig.INSTANCE;
        if (!config.isInitialized())
            return new ErrorResponse(0, "Zendesk is not initialized");
        if (config.storage().identityStorage().getIdentity() == null)
            return new ErrorResponse(0, "No identity is set");
        if (!StringUtils.hasLength(request.getDescription()))
            return new ErrorResponse(422, "Description: cannot be blank");
        if (request.getAttachments() != null)
            for (String token : request.getAttachments())
                if (config.provider().uploadProvider().getUpload(token) == null)
                    return new ErrorResponse(422, "Attachment token is invalid: " + token);
        return null;
    }

    /** The tickets created so far, oldest first. */
    public List<CreateRequest> getCreatedRequests()
    {
        synchronized (mCreated) {
            return new ArrayList<>(mCreated);
        }
    }
}
