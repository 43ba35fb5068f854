// Stand-in for the Zendesk SDK's new support request (help-desk SDK): what the ticket carries; the
// server gives it its id when it is created.
package com.zendesk.sdk.model.request;

import java.util.List;
import java.util.Map;

/**
 * Each setter stores the reference it is given, with no copy or check. Unset fields stay null,
 * including the id the server assigns.
 */
public class CreateRequest
{
    private String mId;
    private String mSubject;
    private String mDescription;
    private Long mTicketFormId;
    private List<CustomField> mCustomFields;
    private Map<String, String> mMetadata;
    private List<String> mTags;
    private List<String> mAttachments;

    public String getId() { return mId; }

    public void setId(String id) { mId = id; }

    public String getSubject() { return mSubject; }

    public void setSubject(String subject) { mSubject = subject; }

    public String getDescription() { return mDescription; }

    public void setDescription(String description) { mDescription = description; }

    public Long getTicketFormId() { return mTicketFormId; }

    public void setTicketFormId(Long ticketFormId) { mTicketFormId = ticketFormId; }

    public List<CustomField> getCustomFields() { return mCustomFields; }

    public void setCustomFields(List<CustomField> customFields) { mCustomFields = customFields; }

    public Map<String, String> getMetadata() { return mMetadata; }

    public void setMetadata(Map<String, String> metadata) { mMetadata = metadata; }

    public List<String> getTags() { return mTags; }

    public void setTags(List<String> tags) { mTags = tags; }

    public List<String> getAttachments() { return mAttachments; }

    public void setAttachments(List<String> attachments) { mAttachments = attachments; }
}
