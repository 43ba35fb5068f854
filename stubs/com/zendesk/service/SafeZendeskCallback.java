// Stand-in for the Zendesk SDK's callback wrapper (help-desk SDK): passes answers on to the
// wrapped callback when there is one.
package com.zendesk.service;

public class SafeZendeskCallback<T> extends ZendeskCallback<T>
{
    private final ZendeskCallback<T> mCallback;

    public SafeZendeskCallback(ZendeskCallback<T> callback)
    {
        mCallback = callback;
    }

    @Override
    public void onSuccess(T result)
    {
        if (mCallback != null)
            mCallback.onSuccess(result);
    }

    @Override
    public void onError(ErrorResponse error)
    {
        if (mCallback != null)
            mCallback.onError(error);
    }
}
