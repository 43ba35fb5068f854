// Stand-in for the Zendesk SDK's resource ids (help-desk SDK). As with a library's resources merged
// into the app, the id is the app's own (src/main/res/values/stubs_ids.xml).
package com.zendesk.sdk;

public final class R
{
    public static final class id
    {
        public static final int contact_fragment_attachments = com.telvator.bfglib.R.id.contact_fragment_attachments;
    }
}
