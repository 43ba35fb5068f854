package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

/**
 * Outcome of an IabHelper operation: the billing service's response code (0 is success) or one
 * of the helper's own negative codes, with a message for logs.
 */
public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, @NonNull String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }

    @NonNull
    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }

    @NonNull
    @Override
    public String toString()
    {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
