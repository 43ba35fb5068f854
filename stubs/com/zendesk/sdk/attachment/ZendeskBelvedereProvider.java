// Stand-in for the Zendesk SDK's holder of its file picker (help-desk SDK).
package com.zendesk.sdk.attachment;

import android.content.Context;

import com.zendesk.belvedere.Belvedere;

public enum ZendeskBelvedereProvider
{
    INSTANCE;

    public Belvedere getBelvedere(Context context)
    {
        return new Belvedere(context);
    }
}
