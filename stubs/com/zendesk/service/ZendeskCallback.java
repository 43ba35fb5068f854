// Stand-in for the Zendesk SDK's answer callback (help-desk SDK).
package com.zendesk.service;

public abstract class ZendeskCallback<T>
{
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
