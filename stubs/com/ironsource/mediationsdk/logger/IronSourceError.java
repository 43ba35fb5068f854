// Stand-in for the IronSource ad SDK's error (an ad service is not rebuilt).
package com.ironsource.mediationsdk.logger;

public class IronSourceError
{
    private final int mErrorCode;
    private final String mErrorMessage;

    public IronSourceError(int errorCode, String errorMessage)
    {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() { return mErrorMessage; }

    @Override
    public String toString()
    {
        return "errorCode:" + mErrorCode + ", errorMessage:" + mErrorMessage;
    }
}
