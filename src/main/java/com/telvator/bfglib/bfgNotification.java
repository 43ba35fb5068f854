/*
 * Posts Android notifications and registers the app's notification channels from settings.
 * submitNotification builds a NotificationCompat notification; on Android 8.0+ it routes it to a
 * registered channel whose id matches the requested one case-insensitively, falling back to
 * "general". When the app ships a drawable named custom_notification_background, it also attaches
 * custom collapsed and expanded views. buildNotificationChannels works only on 8.0+ and only until
 * one run completes: it reads channel definitions from bfgSettings, deletes registered channels no
 * longer defined (except "general"), and creates only definitions not yet registered. Instances
 * are short-lived carriers of the Context for the private helpers; the only shared state is the
 * static built flag.
 */
package com.telvator.bfglib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class bfgNotification {

    /**
     * Resource type passed to getIdentifier when looking up the custom background drawable.
     */
    public static final String   NOTIFICATION_CUSTOM_IMAGE_TYPE = "drawable";
    /**
     * Id of the fallback channel: it is added to the definitions when absent, is never deleted as
     * obsolete, and is what findNotificationChannel returns when nothing matches.
     */
    public static final String   DEFAULT_NOTIFICATION_CHANNEL_NAME = "general";

    private static final String  TAG = bfgNotification.class.getSimpleName();
    /**
     * Drawable name whose presence switches submitNotification to the custom RemoteViews layouts.
     */
    private static final String  NOTIFICATION_CUSTOM_BACKGROUND = "custom_notification_background";

    /**
     * Keys read from each channel definition map returned by getNotificationChannelDefinitions.
     */
    private static final String  CHANNELDEF_ID = "id";
    private static final String  CHANNELDEF_NAME = "name";
    private static final String  CHANNELDEF_IMPORTANCE = "importance";
    private static final String  CHANNELDEF_DESCRIPTION = "description";
    private static final String  CHANNELDEF_SOUND = "sound";
    private static final String  CHANNELDEF_LIGHT_COLOR = "lightColor";
    private static final String  CHANNELDEF_VIBRATION = "vibration";
    private static final String  CHANNELDEF_LOCK_SCREEN_VISIBILITY = "lockScreenVisibility";
    private static final String  CHANNELDEF_SHOW_BADGE = "showBadge";



    /**
     * Set at the end of buildNotificationChannelsInternal; while true, later
     * buildNotificationChannels calls are skipped for the rest of the process.
     */
    private static boolean sNotificationChannelsHaveBeenDefined;

    /**
     * Used for system services, resources, localized strings and the package name.
     */
    private Context mContext;

    /**
     * Checks for the existence of a NOTIFICATION_CUSTOM_BACKGROUND and submits a built notification.
     *
     * @param context              the app context - must not be null
     * @param requestCode          the id under which this notification is posted
     * @param title                the notification title
     * @param messageText          the message text that should be displayed in the notification
     * @param smallIcon            the small icon resource displayed in the notification
     * @param largeIcon            the large icon resource displayed in the notification
     *                             (if it can't be decoded, the application icon is used)
     * @param soundUri             the sound to be played when the notification is delivered
     *                             on Android < 8.0 (optional)
     * @param groupKey             the notification group (optional)
     * @param channelId            the notification channel identifier (if null, defaults to "general")
     * @param pendingNotificationIntent the pending notification that should be fired when
     *                                  the user performs an action on the notification
     * @param autoCancel           flag to indicate whether the notification is dismissed when tapped
     */
    public static void submitNotification(@NonNull Context context,
                                          int requestCode,
                                          @Nullable String title,
                                          @Nullable String messageText,
                                          int smallIcon,
                                          int largeIcon,
                                          @Nullable Uri soundUri,
                                          @Nullable String groupKey,
                                          @Nullable String channelId,
                                          PendingIntent pendingNotificationIntent,
                                          boolean autoCancel) {
        // Returns without posting when the assert reports a null context.
        if (!bfgAssert.isNotNull(context, "Unable to submit notification. Context cannot be null"))
            return;
        // This instance is only needed for the channel lookup on Android 8.0+.
        bfgNotification notifier = new bfgNotification(context);
        NotificationManager notifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notifyMgr == null) {
            bfgLog.e(TAG,"Unable to submit notification " +
                    requestCode + ". Notification Manager instance cannot be null.");
            return;
        }
        // A null channel maps to "general"; an id that is not registered is resolved to "general"
        // by findNotificationChannel below.
        if (channelId == null) channelId = DEFAULT_NOTIFICATION_CHANNEL_NAME;
        // decodeResource yields null when the resource cannot be decoded as a bitmap; the app icon
        // is tried next, and if that also fails no large icon is set.
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        if (largeIconBitmap == null) {
            // The largeIcon resource could not be decoded. Try and load the application icon.
            ApplicationInfo appInfo = context.getApplicationInfo();
            largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), appInfo.icon);
        }
        NotificationCompat.Builder builder;
        // Channels do not exist before Android 8.0, so the builder without a channel id is used
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context);
        } else {
            // If the channel id passed in can't be found, we default back to the General channel.
            String foundChannel = notifier.findNotificationChannel(channelId);
            builder = new NotificationCompat.Builder(context, foundChannel);
        }
        // BigTextStyle repeats the message so the full text is visible when the notification is
        // expanded.
        builder.setContentTitle(title)
                .setContentText(messageText)
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingNotificationIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(messageText))
                .setAutoCancel(autoCancel);
        if(largeIconBitmap != null) builder.setLargeIcon(largeIconBitmap);
        // On 8.0+ the sound comes from the channel, set up in buildNotificationChannelsInternal,
        // so the per-notification sound is applied only on older versions.
        if(soundUri != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(soundUri);
        }
        // A null or empty group key leaves the notification ungrouped.
        if(!TextUtils.isEmpty(groupKey)) builder.setGroup(groupKey);
        // getIdentifier returns 0 when the drawable is absent, so only a positive id enables the
        // custom views.
        int customNotificationBackground = fetchCustomNotificationBackgroundId(context);
        if(customNotificationBackground > 0) {
            // Both views get the same icon, background and text; only the layout differs.
            RemoteViews contentView = createCustomNotificationView(context,
                    R.layout.layout_notification_collapsed,
                    largeIconBitmap,
                    smallIcon,
                    customNotificationBackground,
                    title,
                    messageText);
            RemoteViews expandedView = createCustomNotificationView(context,
                    R.layout.layout_notification_expanded,
                    largeIconBitmap,
                    smallIcon,
                    customNotificationBackground,
                    title,
                    messageText);
            builder.setCustomContentView(contentView)
                    .setCustomBigContentView(expandedView);
        } else {
            bfgLog.debug(TAG, "Custom background for notifications not found.");
        }
        // Posting again with the same requestCode replaces the notification already shown under
        // that id.
        Notification notification = builder.build();
        try {
            notifyMgr.notify(requestCode, notification);
        } catch (Exception e) {
            // We have trapped the exception here to prevent any crashes. It will be logged.
            bfgLog.e(TAG, "Exception while trying to send notification. Ignored.", e);
        }
    }

    /**
     * Creates the channels once per process on Android 8.0+. On older versions nothing is built
     * and the flag stays false, so every call takes the skip branch and logs the warning.
     */
    public static void buildNotificationChannels(@NonNull Context context) {
        if (!bfgAssert.isNotNull(context, "Unable to build notification channels. Context cannot be null"))
            return;
        bfgLog.debug(TAG, "STARTUP: buildNotificationChannels called");
        if (!sNotificationChannelsHaveBeenDefined && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bfgNotification notifier = new bfgNotification(context);
            notifier.buildNotificationChannelsInternal();
            bfgLog.debug(TAG, "STARTUP: buildNotificationChannels completed");
        } else {
            bfgLog.w(TAG, "STARTUP: buildNotificationChannels skipped - already built? " +
                    sNotificationChannelsHaveBeenDefined);
        }
    }

    /**************************************************************************************
     * private methods
     **************************************************************************************/

    private bfgNotification(@NonNull Context context) {
        // The assert's result is not used here; both static callers have already returned on a
        // null context before constructing.
        bfgAssert.isNotNull(context, "context param cannot be null");
        this.mContext = context;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void buildNotificationChannelsInternal() {
        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Vector<Hashtable<String, String>> definedChannels = getNotificationChannelDefinitions();
        List<NotificationChannel> existingChannels = notificationManager.getNotificationChannels();
        // The returned list holds only the channels that were kept, which is what the next step
        // compares against.
        existingChannels = deleteObsoleteNotificationChannels(definedChannels, existingChannels, notificationManager);
        definedChannels = removeExistingChannelsFromList(definedChannels, existingChannels);
        if(definedChannels.size() > 0) {
            ArrayList<NotificationChannel> newChannels = new ArrayList<>();
            for(Hashtable<String,String> definition : definedChannels) {
                // Ids are lowercased, so a definition id "Promo" creates the channel "promo".
                String id = standardizeChannelId(definition.get(CHANNELDEF_ID));
                String name = definition.get(CHANNELDEF_NAME);
                // Definitions whose id is empty, or whose name is missing or empty, are skipped
                // without a log.
                if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                    // A missing or unparsable importance falls back to the default importance.
                    int importance = bfgTextUtils.parseInt(definition.get(CHANNELDEF_IMPORTANCE), NotificationManager.IMPORTANCE_DEFAULT);
                    NotificationChannel channel = new NotificationChannel(id, name, importance);
                    // Go get channel attributes
                    String description = definition.get(CHANNELDEF_DESCRIPTION);
                    if(description != null) channel.setDescription(description);
                    // Go get optional channel attributes
                    int visibility = bfgTextUtils.parseInt(definition.get(CHANNELDEF_LOCK_SCREEN_VISIBILITY), Integer.MIN_VALUE);
                    if(visibility == Notification.VISIBILITY_PRIVATE ||
                            visibility == Notification.VISIBILITY_PUBLIC ||
                            visibility == Notification.VISIBILITY_SECRET) {
                        channel.setLockscreenVisibility(visibility);
                    }
                    String sound = definition.get(CHANNELDEF_SOUND);
                    if(!TextUtils.isEmpty(sound)) {
                        try {
                            Uri soundUri;
                            if (sound.equalsIgnoreCase("r.default")) {
                                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            } else {
                                soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + sound);
                            }
                            // The sound is tagged as notification usage, as channel sounds require
                            // AudioAttributes.
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build();
                            channel.setSound(soundUri, audioAttributes);
                        } catch (Exception e) {
                            bfgLog.w(TAG, String.format("Unable to find sound resource: %s. No sound defined for notification channel '%s'", sound, id));
                        }
                    }
                    // A missing or unparsable color gives 0, which leaves lights off; an actual
                    // color value of 0 can therefore not be configured.
                    int lightColor = bfgTextUtils.hexToInt(definition.get(CHANNELDEF_LIGHT_COLOR), 0);
                    if(lightColor != 0) {
                        channel.setLightColor(lightColor);
                        channel.enableLights(true);
                    }
                    // parseBoolean is true only for "true" in any case, and false for null;
                    // vibration is enabled when true and otherwise left at the channel default.
                    boolean vibrate = Boolean.parseBoolean(definition.get(CHANNELDEF_VIBRATION));
                    if(vibrate) channel.enableVibration(vibrate);
                    // Badge display is changed only when the key is present; otherwise the system
                    // default applies.
                    if(definition.containsKey(CHANNELDEF_SHOW_BADGE)) {
                        channel.setShowBadge(Boolean.parseBoolean(definition.get(CHANNELDEF_SHOW_BADGE)));
                    }
                    newChannels.add(channel);
                }
            }
            // All new channels are registered in one call.
            notificationManager.createNotificationChannels(newChannels);
        }
        // Set even when nothing was created, so a run that found every channel already registered
        // still counts as done.
        sNotificationChannelsHaveBeenDefined = true;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String findNotificationChannel(String origChannelId) {
        String result = DEFAULT_NOTIFICATION_CHANNEL_NAME;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> existingChannels = notificationManager.getNotificationChannels();
            String channelId = standardizeChannelId(origChannelId);
            for(NotificationChannel channel : existingChannels) {
                if(channel.getId().equalsIgnoreCase(channelId)) {
                    result = channel.getId();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The setting is expected to be a Vector of Hashtables with string values; the cast is
     * unchecked. The result always contains a "general" entry, and string-resource references in
     * it are resolved.
     */
    private Vector<Hashtable<String,String>> getNotificationChannelDefinitions() {
        Vector<Hashtable<String, String>> channelDefinitions;
        Object setting = bfgSettings.get("notification_channels");
        if (setting == null || JSONObject.NULL.equals(setting)) {
            bfgLog.w(TAG, "No notification channels (or null setting) found in Settings");
            channelDefinitions = new Vector<>();
        } else {
            channelDefinitions = (Vector<Hashtable<String, String>>) setting;
        }
        // Ensure that the default notification channel is present.
        boolean hasGeneral = false;
        for (Hashtable<String, String> map : channelDefinitions) {
            // The match ignores case, so a settings entry "General" counts as the default channel.
            if (map.get("id").equalsIgnoreCase(DEFAULT_NOTIFICATION_CHANNEL_NAME)) {
                hasGeneral = true;
                break;
            }
        }
        if (!hasGeneral) {
            Hashtable<String, String> defaultChannel = new Hashtable<>();
            defaultChannel.put("id", DEFAULT_NOTIFICATION_CHANNEL_NAME);
            defaultChannel.put("name", bfgTextUtils.getLocalizedString(mContext, R.string.default_notification_channel_title, "General Notifications"));
            // "3" is the numeric value of NotificationManager.IMPORTANCE_DEFAULT.
            defaultChannel.put("importance", "3");
            channelDefinitions.add(defaultChannel);
        }

        // Replace string resource references in every value with their localized strings.
        for (Hashtable<String, String> map : channelDefinitions) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // "R.string." has nine characters, so "R.string.promo_title" looks up
                // "promo_title"; an unknown name becomes the empty string. Updating a value
                // through the entry during iteration is allowed because it is not a structural
                // change.
                if (entry.getValue().startsWith("R.string.")) {
                    entry.setValue(bfgTextUtils.getLocalizedString(mContext, entry.getValue().substring(9), ""));
                }
                // Same lookup for the "R.strings." spelling, which has ten characters.
                if (entry.getValue().startsWith("R.strings.")) {
                    entry.setValue(bfgTextUtils.getLocalizedString(mContext, entry.getValue().substring(10), ""));
                }
            }
        }
        return channelDefinitions;
    }

    private String standardizeChannelId(String origId) {
        return origId.toLowerCase();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private List<NotificationChannel> deleteObsoleteNotificationChannels(Vector<Hashtable<String, String>> definedChannels, List<NotificationChannel> existingChannels, NotificationManager notificationManager) {
        ListIterator<NotificationChannel> iterator = existingChannels.listIterator();
        while(iterator.hasNext()) {
            NotificationChannel channel = iterator.next();
            if(!channel.getId().equals(DEFAULT_NOTIFICATION_CHANNEL_NAME)) {
                boolean deleteChannel = true;
                String existingChannelId = channel.getId();
                for(Hashtable<String,String> definition : definedChannels) {
                    if(definition.containsKey(CHANNELDEF_ID)) {
                        String definedChannelId = standardizeChannelId(definition.get(CHANNELDEF_ID));
                        if(definedChannelId.equalsIgnoreCase(existingChannelId)) {
                            deleteChannel = false;
                            break;
                        }
                    }
                }
                if(deleteChannel) {
                    try {
                        notificationManager.deleteNotificationChannel(existingChannelId);
                    } catch (Exception e) {
                        bfgLog.e(TAG, String.format(Locale.US, "Exception attempting to delete notification channel: %s", existingChannelId), e);
                    }
                    iterator.remove();
                }
            }
        }
        return existingChannels;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Vector<Hashtable<String, String>> removeExistingChannelsFromList(Vector<Hashtable<String, String>> definedChannels,
                                                                             List<NotificationChannel> existingChannels) {
        ListIterator<Hashtable<String,String>> iterator = definedChannels.listIterator();
        while(iterator.hasNext()) {
            Hashtable<String,String> defined = iterator.next();
            String id = standardizeChannelId(defined.get(CHANNELDEF_ID));
            for(NotificationChannel existing : existingChannels) {
                if(existing.getId().equalsIgnoreCase(id)) {
                    iterator.remove();
                    break;
                }
            }
        }
        return definedChannels;
    }

    /**
     * Fills the layout's background, icon, timestamp, title and text views. The timestamp is the
     * build time formatted by DateUtils, following the device's 12- or 24-hour setting. A failure
     * setting the icon is logged and the view is still returned.
     */
    private static RemoteViews createCustomNotificationView(Context context, int layoutId, Bitmap largeIconBitmap, int smallIconId, int customNotificationBackground, String title, String messageText) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutId);
        contentView.setImageViewResource(R.id.background_image, customNotificationBackground);
        try {
            contentView.setImageViewBitmap(R.id.big_icon, largeIconBitmap);
        } catch(Exception ex) {
            bfgLog.e(TAG, ex.getMessage());
        }
        long time = System.currentTimeMillis();
        contentView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME));
        contentView.setTextViewText(R.id.content_title, title);
        contentView.setTextViewText(R.id.content_text, messageText);
        return contentView;
    }

    /**
     * Retrieves the id of the notification background image.
     *
     * @param context              the android application context.
     */
    private static int fetchCustomNotificationBackgroundId(Context context) {
        // Stays 0 when the drawable is absent or the lookup throws; callers treat only a positive
        // value as found.
        int drawableIdentifier = 0;
        try {
            // Notification asset is found by referencing the NOTIFICATION_CUSTOM_BACKGROUND name and type (e.g. drawable)
            drawableIdentifier = context.getResources().getIdentifier(NOTIFICATION_CUSTOM_BACKGROUND, NOTIFICATION_CUSTOM_IMAGE_TYPE, context.getPackageName());
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception occurred while attempting to fetch custom notification background: " +
                    e.getLocalizedMessage());
        }
        return drawableIdentifier;
    }
}
