// Stand-in for the Rave scene pack (sign-in service): starts Rave with the app's configuration (a
// JSON object of Rave settings) and checks for a sign-in shared by another app of the same
// publisher, and keeps the newsletter's list of e-mails. No other such app is on the device, so the check finds none and changes nothing.
package co.ravesocial.bigfishscenepack;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.ravesocial.sdk.RaveCompletionListener;
import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.RaveSettings;
import co.ravesocial.sdk.RaveSocial;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BigFishScenePack
{
    public interface BFCALEventListener
    {
        void onEvent(String event);
    }

    private static final List<BFCALEventListener> sCALEventListeners = new CopyOnWriteArrayList<>();
    private static final Set<String> sNewsletterEmails = new CopyOnWriteArraySet<>();

    public static void initializeScenePackWithConfig(Context context, InputStream config, final RaveCompletionListener listener)
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = config.read()) != -1; )
                bytes.write(b);
            JSONObject json = new JSONObject(bytes.toString("ISO-8859-1"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                RaveSettings.set(key, json.get(key));
            }
        } catch (IOException | JSONException e) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(new RaveException("Invalid Rave configuration: " + e.getMessage())));
            return;
        }
        RaveSocial.initialize(context, listener);
    }

    public static void initializeScenePack(Context context, RaveCompletionListener listener)
    {
        RaveSocial.initialize(context, listener);
    }

    public static void registerCALEventListener(BFCALEventListener listener)
    {
        sCALEventListeners.add(listener);
    }

    public static void checkCrossAppLogin(final RaveCompletionListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!RaveSocial.isInitialized()) {
                listener.onComplete(new RaveException("Rave is not initialized"));
                return;
            }
            for (BFCALEventListener eventListener : sCALEventListeners)
                eventListener.onEvent("Cross app login: no shared sign-in found");
            listener.onComplete(null);
        });
    }

    /** The newsletter's list: e-mails signed up through the newsletter scene. */
    public static Set<String> getNewsletterEmails()
    {
        return sNewsletterEmails;
    }
}
