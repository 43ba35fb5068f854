package com.telvator.bfglib;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.ravesocial.sdk.RaveAlreadyAuthenticatedException;
import co.ravesocial.sdk.RaveSocial;

import com.telvator.bfglib.bfgreporting.bfgRave;

/**
 * Static helpers for the newsletter sign-up flow that delegate to bfgRave.
 */
public class bfgSplash
{
    /** Constant for the game id string */
    public static final String VAR_GAME_ID = "VAR_GAME_ID";

    /** Constant for UDID string */
    public static final String VAR_UDID = "VAR_UDID";

    /**
     * Presents the newsletter sign up view unless the user has already signed up.
     * If the user is already authenticated with Rave, the user is marked as signed
     * up instead of being shown the view.
     * @param activity Reference to the current activity
     * @param initiation The type of prompt to show when launching view
    */
    public static void displayNewsletter(@NonNull Activity activity,
                                         @Nullable String initiation)
    {
        // Does nothing once the user is recorded as signed up.
        if (!bfgRave.sharedInstance().getNewsletterSignedUp())
        {
            if (!RaveSocial.isAuthenticated())
            {
                try
                {
                    bfgRave.sharedInstance().presentNewsletterSignUp(activity, initiation);
                }
                catch(Exception e)
                {
                    // Authentication may be detected only when the view is presented; that case
                    // also counts as signed up. Any other exception is ignored, and the status is
                    // left unchanged.
                    if (e instanceof RaveAlreadyAuthenticatedException)
                    {
                        setNewsletterSignedUp(true);
                    }
                }
            }
            else
            {
                // A user already authenticated with Rave is marked as signed up without being
                // shown the view.
                setNewsletterSignedUp(true);
            }
        }
    }

    /**
     * @deprecated Use {@link bfgRave#getNewsletterSignedUp()}
     * @return The newsletter signup status of the user
     */
    @Deprecated
    public static boolean getNewsletterSignedUp()
    { return bfgRave.sharedInstance().getNewsletterSignedUp(); }

    /**
     * @deprecated Use {@link bfgRave#setNewsletterSignedUp(boolean)}
     * @param isSignedUp true if the user has signed up
     */
    @Deprecated
    public static void setNewsletterSignedUp(boolean isSignedUp)
    {
        bfgRave.sharedInstance().setNewsletterSignedUp(isSignedUp);
    }
}
