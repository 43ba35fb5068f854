// Stand-in for the Zendesk SDK's error answer (help-desk server): an HTTP status, 0 when the
// request never reached the server, and the reason.
package com.zendesk.service;

public class ErrorResponse
{
    private final int mStatus;
    private final String mReason;

    public ErrorResponse(int status, String reason)
    {
        mStatus = status;
        mReason = reason;
    }

    public int getStatus() { return mStatus; }

    public String getReason() { return mReason; }

    public boolean isHTTPError() { return mStatus > 0; }
}
