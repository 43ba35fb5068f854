// Stand-in for the Zendesk SDK's app settings from the help-desk server: the tags that every
// "contact us" ticket gets.
package com.zendesk.sdk.model.settings;

import java.util.ArrayList;
import java.util.List;

public class SafeMobileSettings
{
    private final List<String> mContactZendeskTags;

    public SafeMobileSettings(List<String> contactZendeskTags)
    {
        mContactZendeskTags = new ArrayList<>(contactZendeskTags);
    }

    public List<String> getContactZendeskTags() { return mContactZendeskTags; }
}
