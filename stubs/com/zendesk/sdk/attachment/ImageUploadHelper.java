// Stand-in for the Zendesk SDK's attachment uploader (help-desk SDK): uploads each picked file once,
// tells the listener about every upload and when none is left pending, and drops an upload from the
// server when its file is removed. Its tokens are what a new request attaches.
package com.zendesk.sdk.attachment;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.UploadProvider;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageUploadHelper
{
    public interface ImageUploadProgressListener
    {
        void allImagesUploaded(Map<File, UploadResponse> uploadResponses);

        void imageUploaded(UploadResponse response, BelvedereResult file);

        void imageUploadError(ErrorResponse errorResponse, BelvedereResult file);
    }

    private final UploadProvider mUploadProvider;
    private ImageUploadProgressListener mListener;
    private final Set<File> mPending = new LinkedHashSet<>();
    private final Map<File, UploadResponse> mUploaded = new LinkedHashMap<>();

    public ImageUploadHelper(ImageUploadProgressListener listener, UploadProvider uploadProvider)
    {
        mListener = listener;
        mUploadProvider = uploadProvider;
    }

    public void setImageUploadProgressListener(ImageUploadProgressListener listener)
    {
        mListener = listener;
    }

    /** Files picked so far, pending or uploaded. */
    public List<File> getFiles()
    {
        List<File> files = new ArrayList<>(mUploaded.keySet());
        files.addAll(mPending);
        return files;
    }

    public boolean isUploaded(File file)
    {
        return mUploaded.containsKey(file);
    }

    public void uploadImage(final BelvedereResult result, String mimeType)
    {
        final File file = result.getFile();
        if (mPending.contains(file) || mUploaded.containsKey(file))
            return;
        mPending.add(file);
        mUploadProvider.uploadAttachment(file.getName(), file, mimeType, new ZendeskCallback<UploadResponse>() {
            @Override
            public void onSuccess(UploadResponse response) {
                // A file removed while it was uploading is dropped from the server again.
                if (!mPending.remove(file)) {
                    mUploadProvider.deleteAttachment(response.getToken());
                    return;
                }
                mUploaded.put(file, response);
                mListener.imageUploaded(response, result);
                if (mPending.isEmpty())
                    mListener.allImagesUploaded(new LinkedHashMap<>(mUploaded));
            }

            @Override
            public void onError(ErrorResponse error) {
                if (mPending.remove(file))
                    mListener.imageUploadError(error, result);
            }
        });
    }

    public void removeImage(File file)
    {
        mPending.remove(file);
        UploadResponse response = mUploaded.remove(file);
        if (response != null)
            mUploadProvider.deleteAttachment(response.getToken());
    }

    public List<String> getUploadTokens()
    {
        List<String> tokens = new ArrayList<>();
        for (UploadResponse response : mUploaded.values())
            tokens.add(response.getToken());
        return tokens;
    }
}
