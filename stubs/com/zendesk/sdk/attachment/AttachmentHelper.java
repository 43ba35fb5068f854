// Stand-in for the Zendesk SDK's attachment glue (help-desk SDK): shows each picked file in the
// attachment view and uploads it.
package com.zendesk.sdk.attachment;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.settings.SafeMobileSettings;

import java.util.List;

/**
 * Shows each file in the host, then uploads it, as application/octet-stream when MimeTypeMap
 * doesn't know its extension.
 */
public class AttachmentHelper
{
    public static void processAndUploadSelectedFiles(List<BelvedereResult> results, ImageUploadHelper imageUploadHelper,
                                                     Context context, AttachmentContainerHost host, SafeMobileSettings settings)
    {
        for (BelvedereResult result : results)
        {
            String name = result.getFile().getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            host.addAttachment(result.getFile());
            imageUploadHelper.uploadImage(result, mimeType == null ? "application/octet-stream" : mimeType);
        }
    }
}
