// Stand-in for the Zendesk SDK's ticket custom field (help-desk SDK): a field id and its value.
package com.zendesk.sdk.model.request;

public class CustomField
{
    private final Long mId;
    private final String mValue;

    public CustomField(Long id, String value)
    {
        mId = id;
        mValue = value;
    }

    public Long getId() { return mId; }

    public String getValue() { return mValue; }
}
