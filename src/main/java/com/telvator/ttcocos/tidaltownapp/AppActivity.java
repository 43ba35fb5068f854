/*
 * Runs the game's main activity on top of Cocos2dxActivity. On create it starts the library with
 * the launch extras, sets the Rave delegate, sets up purchases with the product ids from the
 * string-array resource, and registers the rewarded-video listener. Each later lifecycle step is
 * forwarded to bfgManager and, where it has a matching call, to PurchaseController. The static
 * field keeps the last created instance for code that has no reference to the activity.
 */
package com.telvator.ttcocos.tidaltownapp;

import android.content.Intent;
import android.os.Bundle;

import com.ironsource.mediationsdk.IronSource;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgRave;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.Arrays;

/**
 * The game's main activity: starts the library, the purchase glue and the rewarded-video glue, and
 * hands its lifecycle to bfgManager and PurchaseController.
 */
public class AppActivity extends Cocos2dxActivity
{
    /**
     * Assigned in onCreate and never cleared here, so it still points at the activity after
     * onDestroy.
     */
    static AppActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSingleton = this;

        bfgManager.initializeWithActivity(this, getIntent().getExtras());
        bfgManager.activityCreated(this);
        bfgRave.sharedInstance().setDelegate(new blRaveDelegate());

        PurchaseController purchases = PurchaseController.getInstance();
        purchases.setupService(Arrays.asList(getResources().getStringArray(R.array.product_ids)));
        purchases.startUsingService();

        IronSource.setRewardedVideoListener(IronSourceSDKUtils.getInstance());
        // The flag is raised only after the listener is registered, so code that checks it finds
        // the listener already in place.
        IronSourceSDKUtils.getInstance().isIronSourceIsInited = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        bfgManager.start(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        bfgManager.resume(this);
        PurchaseController.getInstance().resumeUsingService();
    }

    @Override
    protected void onPause()
    {
        // On the way down the library is told before super runs; on the way up, in onStart and
        // onResume, super runs first.
        bfgManager.pause(this);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        bfgManager.stop(this);
        PurchaseController.getInstance().stopUsingService();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Purchases are cleaned up before the library hears the activity finished.
        PurchaseController.getInstance().cleanupService();
        bfgManager.activityFinished(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super so the purchase flow can read results for its own request codes.
        PurchaseController.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
