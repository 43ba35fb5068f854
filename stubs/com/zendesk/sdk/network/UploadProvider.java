// Stand-in for the Zendesk SDK's attachment upload service (help-desk server): keeps each uploaded
// file under a new token until it is deleted; answers on the main thread as the server's reply would.
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UploadProvider
{
    private final Map<String, File> mUploads = new ConcurrentHashMap<>();

    public void uploadAttachment(String fileName, final File file, String mimeType, final ZendeskCallback<UploadResponse> callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!file.isFile() || !file.canRead()) {
                    callback.onError(new ErrorResponse(0, "Cannot read " + file));
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                mUploads.put(token, file);
                callback.onSuccess(new UploadResponse(token));
            }
        });
    }

    public void deleteAttachment(String token)
    {
        mUploads.remove(token);
    }

    /** The uploaded file kept under that token, or null. */
    public File getUpload(String token)
    {
        return mUploads.get(token);
    }
}
