// Stand-in for the Zendesk SDK's user identity (help-desk SDK).
package com.zendesk.sdk.model.access;

public interface Identity
{
}
