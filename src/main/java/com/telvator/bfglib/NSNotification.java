package com.telvator.bfglib;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A named notification with an optional object, delivered by NSNotificationCenter. Name and
 * object are fixed when the notification is made.
 */
public class NSNotification
{
	private final String mName;
	private final Object mObject;

	private NSNotification(@Nullable String name, @Nullable Object object)
	{
		mName = name;
		mObject = object;
	}

	@NonNull
	public static NSNotification notificationWithName(@Nullable String name, @Nullable Object object)
	{
		return new NSNotification(name, object);
	}

	@Nullable
	public String getName()
	{
		return mName;
	}

	@Nullable
	public Object getObject()
	{
		return mObject;
	}

	/**
	 * A new Message on each call, carrying this notification as its obj, so a notification can be
	 * posted more than once.
	 */
	@NonNull
	public Message getMessage()
	{
		Message message = Message.obtain();
		message.obj = this;
		return message;
	}
}
