package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

/**
 * One server message of the startup response ("notification" list), shown once by
 * bfgNotificationUI while it is inside its date window. Serializable, because the list is kept in
 * the settings, which are written to disk with Java serialization.
 */
public class bfgStartupNotificationParams implements JsonValidator, Serializable {
    private static final String TAG = bfgStartupNotificationParams.class.getSimpleName();

    @SerializedName("messageId")
    @Expose
    private Integer messageId;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("cancelButtonTitle")
    @Expose
    private String cancelButtonTitle;

    @SerializedName("otherButtonTitle")
    @Expose
    private String otherButtonTitle;

    @SerializedName("otherButtonLink")
    @Expose
    private String otherButtonLink;

    @SerializedName("otherButtonLinkType")
    @Expose
    private String otherButtonLinkType;

    @SerializedName("startDateTime")
    @Expose
    private String startDateTime;

    @SerializedName("endDateTime")
    @Expose
    private String endDateTime;

    @SerializedName("lastModifiedDateTime")
    @Expose
    private String lastModifiedDateTime;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("showOnce")
    @Expose
    private Integer showOnce;

    public int getMessageId() {
        return messageId;
    }

    /**
     * An absent value counts as 0: the message is shown once per app, not once per user.
     */
    public int getShowOnce() {
        return showOnce == null ? 0 : showOnce;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCancelButtonTitle() {
        return cancelButtonTitle;
    }

    public String getOtherButtonTitle() {
        return otherButtonTitle;
    }

    public String getOtherButtonLink() {
        return otherButtonLink;
    }

    public String getOtherButtonLinkType() {
        return otherButtonLinkType;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * A message needs an id, its date window, its modification time and a language, and a link
     * needs its type: bfgNotificationUI reads all of them without null checks.
     */
    @Override
    public boolean jsonIsValid() {
        if (messageId == null || startDateTime == null || endDateTime == null || lastModifiedDateTime == null || language == null) {
            bfgLog.e(TAG, String.format(Locale.US, "Notification %s lacks its id, dates or language", messageId));
            return false;
        }

        if (otherButtonLink != null && otherButtonLinkType == null) {
            bfgLog.e(TAG, String.format(Locale.US, "Notification %d has a link without a link type", messageId));
            return false;
        }

        return true;
    }
}
