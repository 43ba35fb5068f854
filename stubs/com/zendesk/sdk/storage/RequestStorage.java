// Stand-in for the Zendesk SDK's store of seen comment counts per request (help-desk SDK), in memory.
package com.zendesk.sdk.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestStorage
{
    private final Map<String, Integer> mCommentCounts = new ConcurrentHashMap<>();

    public void setCommentCount(String requestId, int commentCount) { mCommentCounts.put(requestId, commentCount); }

    public Integer getCommentCount(String requestId) { return mCommentCounts.get(requestId); }
}
