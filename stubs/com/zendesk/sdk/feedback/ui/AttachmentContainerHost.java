// Stand-in for the Zendesk SDK's attachment preview view (help-desk SDK): one row per attached file
// with its name, "uploading…" until its upload is done, and a remove button while attachments are
// deletable; removing tells the listener.
package com.zendesk.sdk.feedback.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.R;
import com.zendesk.sdk.attachment.ImageUploadHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each file gets one vertical row, keyed by its File, so adding the same file again is ignored. In
 * each row, child 0 is the name label and child 1 the remove button; setAttachmentUploaded and
 * setAttachmentsDeletable rely on that order. A click removes the row and then tells the listener,
 * while a direct removeAttachment call tells no one.
 */
public class AttachmentContainerHost extends LinearLayout
{
    public interface AttachmentContainerListener
    {
        void attachmentRemoved(File file);
    }

    private final Map<File, LinearLayout> mRows = new LinkedHashMap<>();
    private AttachmentContainerListener mListener;
    private boolean mDeletable = true;

    public AttachmentContainerHost(Context context)
    {
        this(context, null);
    }

    public AttachmentContainerHost(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (getId() == NO_ID)
            setId(R.id.contact_fragment_attachments);
    }

    public void setAttachmentContainerListener(AttachmentContainerListener listener)
    {
        mListener = listener;
    }

    /** Shows the files the uploader already holds, e.g. after the screen was rebuilt. */
    public void setState(ImageUploadHelper imageUploadHelper)
    {
        removeAllViews();
        mRows.clear();
        if (imageUploadHelper != null)
            for (File file : imageUploadHelper.getFiles())
            {
                addAttachment(file);
                if (imageUploadHelper.isUploaded(file))
                    setAttachmentUploaded(file);
            }
    }

    public void addAttachment(final File file)
    {
        if (mRows.containsKey(file))
            return;
        LinearLayout row = new LinearLayout(getContext());
        TextView name = new TextView(getContext());
        name.setText(file.getName() + " (uploading…)");
        Button remove = new Button(getContext());
        remove.setText("✕");
        remove.setVisibility(mDeletable ? VISIBLE : GONE);
        remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAttachment(file);
                if (mListener != null)
                    mListener.attachmentRemoved(file);
            }
        });
        row.addView(name);
        row.addView(remove);
        mRows.put(file, row);
        addView(row);
    }

    public void setAttachmentUploaded(File file)
    {
        LinearLayout row = mRows.get(file);
        if (row != null)
            ((TextView) row.getChildAt(0)).setText(file.getName());
    }

    public void removeAttachment(File file)
    {
        LinearLayout row = mRows.remove(file);
        if (row != null)
            removeView(row);
    }

    public void setAttachmentsDeletable(boolean deletable)
    {
        mDeletable = deletable;
        for (LinearLayout row : mRows.values())
            row.getChildAt(1).setVisibility(deletable ? VISIBLE : GONE);
    }
}
