/*
 * Tests NSNotificationCenter.defaultCenter delivery. Observers register with an object, a method
 * name and a notification name. Posting does not call observers inside postNotification; delivery
 * happens when the main looper runs. Only observers still registered for that name then receive
 * the notification's object, and one whose method throws does not stop the rest.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NSNotificationCenterTest
{
    /**
     * The center is handed these methods by name as strings, through addObserver.
     */
    public static class Observer
    {
        final List<Object> received = new ArrayList<>();

        public void heard(NSNotification notification)
        {
            received.add(notification.getObject());
        }

        public void fails(NSNotification notification)
        {
            throw new IllegalStateException("observer failed");
        }
    }

    @Test
    public void aPostedNotificationReachesEachObserverOfItsNameOnTheMainThread()
    {
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        Observer failing = new Observer(), first = new Observer(), removed = new Observer(), other = new Observer();
        // Registered ahead of first, so first receiving the object shows a thrown exception does
        // not end the dispatch.
        center.addObserver(failing, "fails", "level_done", null);
        center.addObserver(first, "heard", "level_done", null);
        center.addObserver(removed, "heard", "level_done", null);
        center.addObserver(other, "heard", "game_over", null);
        // removed was registered for level_done, so it shows removal takes effect before the post.
        center.removeObserver(removed, "level_done", null);

        center.postNotification(NSNotification.notificationWithName("level_done", "level 3"), 0);
        assertEquals("nothing is delivered inside the post", 0, first.received.size());
        // Running the main looper's queued work is what delivers the notification.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("level 3"), first.received);
        assertEquals(0, removed.received.size());
        assertEquals(0, other.received.size());
    }
}
