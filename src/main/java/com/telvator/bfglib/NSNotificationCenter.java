package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**************************************************************************************************
 * <b>Important</b>
 * <p>
 * 		Notifications will be handled on the main thread.
 * <p>
 * <b>Usage:</b>
 * <p>
 * This class uses a publish -> subscribe model of messaging between 2 entities that wish to talk to each other.
 * <p>
 * <b>1.  Notification</b>
 * <p>
 * 		A notification is identified by its name. Posting a notification delivers it to every
 * 		observer registered for that name.
 *
 * <p>
 * <b>2.  Observer</b>
 * <p>
 * 		An observer registers for a notification by describing the following:
 * 		<ul>
 * 			<li> The object that should receive the notification.
 * 			<li> The name of a public method on that object taking exactly one NSNotification parameter.
 * 			<li> The name of the notification.
 * 			<li> A deprecated sender, which should be null.
 * 		</ul>
 *
 * <pre>{@code
 * class MyNotificationWatcher
 * {
 * 		public void callHere(NSNotification notification)
 * 		{
 * 			someOtherMethodToCall();
 * 		}
 * 	
 * 		public void register()
 * 		{	
 * 			NSNotificationCenter.AddObserver(this, "callHere", NSNotificationCenter.BFG_NOTIFICATION_APP_RESUME, null); 
 * 		}
 * 	}}
 * </pre>
 *
 * <p>
 * Observers can (and should) un-register with the notification center using the RemoveObserver() method.
 * 
 */
public class NSNotificationCenter
{
	/**
	 * Only one instance ever exists, created by the static block below. The constructor is
	 * private, so the static handler is assigned exactly once.
	 */
	private static final String TAG = "NSNotificationCenter";
	
	private static NSNotificationCenter sDefaultCenter;
	/**
	 * Maps a notification name to the observers registered for it. A name with no entry has no
	 * observers.
	 */
	private ConcurrentHashMap<String,bfgObserverList> mEventObservers;
	/**
	 * Bound to the main looper, so delayed posts are delivered on the main thread whichever thread
	 * posted them.
	 */
	private static Handler sHandler;

	public static final String BFG_NOTIFICATION_ACTIVITY_START = "bfg_activity_start";
	public static final String BFG_NOTIFICATION_ACTIVITY_CREATED = "bfg_activity_created";
	public static final String BFG_NOTIFICATION_ACTIVITY_RESUME = "bfg_activity_resume";
	public static final String BFG_NOTIFICATION_ACTIVITY_PAUSE = "bfg_activity_pause";
	public static final String BFG_NOTIFICATION_SESSION_START = "bfg_session_start";
	public static final String BFG_NOTIFICATION_NEW_PLAY_SESSION = "bfg_new_play_session";
	public static final String BFG_NOTIFICATION_SESSION_AFTER_STARTUP = "bfg_session_after_startup";
	public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
	public static final String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
	public static final String BFG_NOTIFICATION_APP_STOP = "bfg_app_stop";

	static
	{
		// Built when the class loads, so the handler is attached to the main looper even if the
		// first use happens off the main thread.
		sDefaultCenter = new NSNotificationCenter();
	}
	
	private NSNotificationCenter()
	{
		mEventObservers = new ConcurrentHashMap<String,bfgObserverList>();
		sHandler = new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message msg)
			{
				// Messages that do not carry an NSNotification are dropped.
				if(msg.obj instanceof NSNotification)
				{
					final NSNotification notification = (NSNotification) msg.obj;
					NSNotificationCenter.defaultCenter().handleNotification(notification);
				}
			}
		};
	}
	
	/**
	 * Calling this triggers class initialization, which creates the default center.
	 */
	public static void initialize()
	{
	
	}
	
	public static NSNotificationCenter defaultCenter()
	{
		return sDefaultCenter;
	}
	
	/**
	* Removes all observers from the default notification center.
	*/
	@Deprecated
	synchronized public static void destroy()
	{
		if(sDefaultCenter != null)
		{
			sDefaultCenter.clearAllObservers();		
		}
	}
	/**
	 * Delivers at once instead of going through the handler queue. Observers are still invoked
	 * through runOnUiThread.
	 */
	public static void dispatchNotification(@NonNull final NSNotification notification)
	{
		if(!bfgAssert.isNotNull(notification, "notification param cannot be null in dispatchNotification"))
		{
			return;
		}

		final NSNotificationCenter instance = NSNotificationCenter.sDefaultCenter;
		if (instance != null)
		{
			instance.handleNotification(notification);
		}
	}

	
	/** 
	 * Clear all registered observer list
	 */
	@Deprecated
	private void clearAllObservers()
	{
		for(final Map.Entry<String, bfgObserverList> entry : mEventObservers.entrySet())
		{
			final bfgObserverList tempList = entry.getValue();
			if(bfgAssert.isNotNull(tempList, "NullPointerException: Discarding clear observer list request."))
			{
				tempList.removeAllObservers();
			}
		}
		mEventObservers.clear();
	}
	
	/**
	 * The observers registered for one notification name.
	 */
	private static class bfgObserverList
	{
		private ConcurrentLinkedQueue<bfgObserverRec> mListeners;

		public bfgObserverList()
		{
			mListeners = new ConcurrentLinkedQueue<bfgObserverRec>();
		}

		/**
		 * Use this method to add an observer into the observer list.
		 * @param observer The instance of the registering object.
		 * @param method The instance of the register method.
		 * @param sender  Deprecated
		 */
		public void addObserver(@NonNull final Object observer, @NonNull final Method method, @Nullable final Object sender)
		{
			if(!bfgAssert.isNotNull(observer, "'observer' param cannot be null in addObserver"))
			{
				return;
			}
			
			if(!bfgAssert.isNotNull(method, "'method' param cannot be null in addObserver"))
			{
				return;
			}

			// There is one record per observer object per name, matched by identity. A second
			// registration for the same name with another selector is ignored, and the first
			// method stays.
			final bfgObserverRec oldObserver = findObserver(observer);
			
			if(oldObserver == null)
			{
				mListeners.add(new bfgObserverRec(observer, method, sender));
			}
		}
		/**
		* Use this method To remove an observer from the observer list.
		* @param observer The instance of the registering object.
		* @param sender  Deprecated
		*/
		public void removeObserver(@NonNull final Object observer, @Nullable final Object sender)
		{
			if(!bfgAssert.isNotNull(observer, "observer param cannot be null in removeObserver"))
			{
				return;
			}
			
			final bfgObserverRec rec = findObserver(observer);
			
			if(rec != null)
			{
				// A null sender removes the record whatever sender it was added with. A non-null
				// sender must be the very same object.
				if(sender == null || rec.Sender == sender)
				{
					mListeners.remove(rec);
				}
			}
		}
		
		/** 
		 * Clear all observers from the list
		 */
		@Deprecated
		public void removeAllObservers() 
		{
			mListeners.clear();
		}
		
		/**
		 * Use this method to find an object in the observer list.
		 * @param observer The instance of the registering object.
		 * @return The record of the registering object or null if not found. 
		 */
		private bfgObserverRec findObserver(@Nullable final Object observer)
		{
			bfgObserverRec rv = null;
			for(final bfgObserverRec rec : mListeners)
			{
				// This is an identity comparison, so two equal but distinct objects count as
				// separate observers.
				if(rec.Observer == observer)
				{
					rv = rec;
					break;
				}
			}
			return rv;
		}
		
		private class bfgObserverRec
		{
			public Object Observer;
			public Method Method;
			@Deprecated public Object Sender;
			
			public bfgObserverRec(final Object observer, final Method method, final Object sender)
			{
				this.Observer = observer;
				this.Method = method;
				this.Sender = sender;
				// A non-null sender is still stored, but it is logged as a warning.
				if (sender != null)
				{
					bfgLog.w(TAG, String.format("BUG: Used non-null value for deprecated sender parameter for observer='%s', method='%s'", observer.getClass().getSimpleName(), method.getName()));
				}
			}
		}

		/** 
		 * Notify Observers of a Notification 
		 * @param notification The instance of the notification object
		 */
		public void notifyObservers(@NonNull final NSNotification notification)
		{
			if (bfgAssert.isNotNull(notification, "Unable to Notify Observers. Notification instance cannot be null."))
			{
				bfgUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The list is read when the runnable runs, not when the notification is
						// posted. An observer removed in between is not called, and one added in
						// between is.
						for (final bfgObserverRec rec : mListeners)
						{
							if (rec != null)
							{
								try
								{
									// An exception from one observer is logged, and the loop goes
									// on to the next observer.
									rec.Method.invoke(rec.Observer, notification);
								} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
								{
									bfgLog.e(TAG, String.format("Observer '%s' failed to handle notification '%s'", rec.Observer.getClass().getSimpleName(), notification.getName()), e instanceof InvocationTargetException ? e.getCause() : e);
								}
							}
						}
					}
				});
			}
		}
	}
	
	/** 
	 * This method will broadcast that a notification has occurred. 
	 * @param notification The instance of the notification object.
	 */
	public void handleNotification(@NonNull final NSNotification notification)
	{
		final String name = notification.getName();
		// A notification without a name reaches no one.
		if(name != null)
		{
			final bfgObserverList observers = mEventObservers.get(name);

			//Notify each of the observers.
			if(observers != null)
			{
				observers.notifyObservers(notification);
			}
		}
	}
	
	/** 
	 * This method will request that a notification be posted.
	 * @param notification The notification object
	 * @param delaySeconds Delay before posting, in seconds
	 */
	public static void PostNotification(@NonNull final NSNotification notification, final long delaySeconds)
	{
		NSNotificationCenter.defaultCenter().postNotification(notification, delaySeconds);
	}
	public void postNotification(@NonNull final NSNotification notification, final long delaySeconds)
	{
		if(!bfgAssert.isNotNull(notification, "notification param cannot be null in postNotification"))
		{
			return;
		}

		// The delay is taken in seconds and converted to milliseconds, so 2 gives 2000 ms. A delay
		// of 0 still goes through the main message queue, so observers run later, not inside this
		// call.
		sHandler.sendMessageDelayed(notification.getMessage(), delaySeconds*1000);
	}

	/** 
	 * This method will add an observer to the list
	 * @param observer The instance of the object
	 * @param selector The public method name (without the parameters) as a string.
	 * @param name The 'named' notification
	 * @param sender Deprecated
	 */
	public static void AddObserver(@NonNull final Object observer, @NonNull final String selector, @NonNull final String name, @Nullable final Object sender)
	{
		NSNotificationCenter.defaultCenter().addObserver(observer, selector, name, sender);
	}
	public void addObserver(@NonNull final Object observer, @NonNull final String selector, @NonNull final String name, @Nullable final Object sender)
	{
		if(!bfgAssert.isNotNull(observer, "notificationObserver param cannot be null in addObserver"))
			return;

		if(!bfgAssert.isNotNull(selector, "notificationSelector param cannot be null in addObserver"))
			  return;
		
		if(!bfgAssert.isNotNull(name, "notificationName param cannot be null in addObserver"))
			  return;
		
		// If no matching method exists, the failure is logged and nothing is registered.
		try
		{
			// The selector must name a public method taking exactly one NSNotification. getMethod
			// also finds inherited public methods.
			final Class<?>[] params = new Class<?>[1];
			params[0] = NSNotification.class;

			// Lookup, creation and put happen under one lock. This stops two first registrations
			// for the same name from each creating a list and losing one of them.
			synchronized (mEventObservers)
			{
				final Method method = observer.getClass().getMethod(selector, params);
				if (method != null)
				{
					// A public method of a class that is not public (PurchaseController) is
					// callable on a device; the JVM needs it made accessible.
					method.setAccessible(true);
					bfgObserverList observers = mEventObservers.get(name);
					if (observers == null)
					{
						observers = new bfgObserverList();
					}

					observers.addObserver(observer, method, sender);
					// Putting an existing list back changes nothing. For a new list, this put is
					// what makes it visible.
					mEventObservers.put(name, observers);
				}
			}
		}
		
		catch(Exception e)
		{
			bfgLog.e(TAG, String.format("Unable to add observer='%s' with selector '%s' for notification '%s'", observer.getClass().getSimpleName(), selector, name), e);
		}
	}
	
	/**
	 * This method will remove an observer from all notification types and senders tied to that object
	 *
	 **/
	public static void RemoveObserver(@NonNull final Object observer)
	{
		NSNotificationCenter.defaultCenter().removeObserver(observer);
	}
	public void removeObserver(@NonNull final Object observer)
	{
		if(!bfgAssert.isNotNull(observer, "notificationObserver param cannot be null in removeObserver"))
		{
  			return;
		}

		// ConcurrentHashMap iteration tolerates removing entries during the loop. Names whose
		// lists become empty are dropped from the map.
		for(final Map.Entry<String, bfgObserverList> entry : mEventObservers.entrySet())
        {
            final bfgObserverList observers = entry.getValue();
            observers.removeObserver(observer, null);
            if(observers.mListeners.size() == 0)
            {
                mEventObservers.remove(entry.getKey());
            }
        }
	}
	
	/** 
	 * This method will remove an observer from the List
	 * @param observer The instance of the object
	 * @param name The 'named' notification
	 * @param sender Deprecated 
	 */
	public static void RemoveObserver(@NonNull final Object observer, @NonNull final String name, @Nullable final Object sender)
	{
		NSNotificationCenter.defaultCenter().removeObserver(observer, name, sender);
	}
	public void removeObserver(@NonNull final Object observer, @NonNull final String name, @Nullable final Object sender)
	{
		if(!bfgAssert.isNotNull(observer, "notificationObserver param cannot be null"))
			  return;
		
		if(!bfgAssert.isNotNull(name, "notificationName param cannot be null in removeObserver"))
			  return;

		// Unlike the single-argument form, this leaves an emptied list in the map.
		final bfgObserverList observers = mEventObservers.get(name);
		if(observers != null)
		{
			observers.removeObserver(observer, sender);
		}
	}
	
}
