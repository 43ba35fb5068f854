/*
 * Eager singleton that acts as the IronSource listener for rewarded video, offerwall and
 * interstitial events and forwards rewarded video events to NativeEngine. Rewarded, close,
 * availability and failure callbacks become NativeEngine calls, and the rewarded placement is kept
 * until the ad closes. The interstitial and offerwall callbacks have empty bodies, and
 * onOfferwallAdCredited returns true. The helper methods check the public isIronSourceIsInited
 * flag, which nothing in this class sets; while it is false they do nothing or return false, an
 * empty string or 0.
 */
package com.telvator.ttcocos.tidaltownapp;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Holds Iron Source SDK instance and related info.
 * Used for querying certain properties and registration of callbacks.
 */
public class IronSourceSDKUtils implements RewardedVideoListener, OfferwallListener, InterstitialListener
{
    /**
     * Created once when the class loads; getInstance returns this same object.
     */
    public static IronSourceSDKUtils mSingleton;
    public boolean isIronSourceIsInited;
    /**
     * Passes the placement from the rewarded callback to the close callback, so the reward dialog
     * is shown only after the ad has gone.
     */
    private Placement mPlacement;


    static
    {
        try
        {
            mSingleton = new IronSourceSDKUtils();
        }
        catch( Exception e )
        {
            // An exception here fails class initialization, so the class cannot be used
            // afterwards.
            throw new RuntimeException("Exception occured in creating singleton instance");
        }
    }

    private IronSourceSDKUtils()
    {
    }

    public static IronSourceSDKUtils getInstance()
    {
        return mSingleton;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        NativeEngine.WriteLog("onRewardedVideoAdOpened");

        NativeEngine.OnWillShowAd();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        NativeEngine.WriteLog("onRewardedVideoAdClosed");

        NativeEngine.OnWillCloseAd();

        // The dialog appears only if the rewarded callback came before the close; clearing the
        // field stops a second close from showing it again.
        if( mPlacement != null )
        {
            NativeEngine.showRewardDialog( mPlacement );
            mPlacement = null;
        }
    }


    @Override
    public void onRewardedVideoAvailabilityChanged( boolean available ) {
        NativeEngine.WriteLog("onRewardedVideoAvailabilityChanged to " + available);
        NativeEngine.OnAdPlayableChanged(available);
    }



    @Override
    public void onRewardedVideoAdStarted() {
        NativeEngine.WriteLog("onRewardedVideoAdStarted");

    }

    @Override
    public void onRewardedVideoAdEnded() {
        NativeEngine.WriteLog("onRewardedVideoAdEnded");

    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        NativeEngine.WriteLog("onRewardedVideoAdRewarded " + placement);

        // Kept for onRewardedVideoAdClosed; a second reward before a close overwrites the first
        // placement.
        mPlacement = placement;

        NativeEngine.LogRewardedVideoSeenWithProvider("IronSource", placement.getPlacementName() );

        NativeEngine.OnAdPlayableEnded();

        // Passes the placement name, reward name and reward amount taken from the SDK's placement
        // data.
        NativeEngine.OnRecieveRewardForAd(placement.getPlacementName(), placement.getRewardName(), placement.getRewardAmount() );

    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        NativeEngine.WriteLog("onRewardedVideoAdShowFailed " + error.getErrorMessage());

        // The SDK's error message is passed on as the reason for closing.
        NativeEngine.OnWillCloseAdWithError(error.getErrorMessage());
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        NativeEngine.WriteLog("onRewardedVideoAdClicked " + placement);
    }

    // RewardedVideoListener End


    // InterstitialListener Start

    @Override
    public void onInterstitialAdReady() {

    }


    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error) {

    }

    @Override
    public void onInterstitialAdOpened() {

    }

    @Override
    public void onInterstitialAdClosed() {

    }

    @Override
    public void onInterstitialAdShowSucceeded() {

    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError error) {

    }

    @Override
    public void onInterstitialAdClicked() {

    }

    // InterstitialListener End



    // Offerwall Listener Start
    @Override
    public void onOfferwallAvailable(boolean isAvailable) {

    }

    /**
     * Offerwall events are ignored; credits are not passed on anywhere.
     */
    @Override
    public void onOfferwallOpened() {

    }

    @Override
    public void onOfferwallShowFailed(IronSourceError error) {

    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        return true;
    }

    @Override
    public void onGetOfferwallCreditsFailed(IronSourceError error) {

    }

    @Override
    public void onOfferwallClosed() {

    }

    // Offerwall Listener End



    // Helper methods

    void showRewardedVideo( String placement )
    {
        // Does nothing, with no log or callback, if the SDK is not marked as initialised, no video
        // is available or the placement is capped.
        if(false == isIronSourceIsInited)
        {
            return;
        }

        if( IronSource.isRewardedVideoAvailable() && IronSource.isRewardedVideoPlacementCapped(placement) == false )
        {
            NativeEngine.WriteLog("Rewarded Video is available and not capped at " + placement );
            IronSource.showRewardedVideo(placement);
        }
    }

    boolean isVideoAvailable( String placement )
    {
        if(false == isIronSourceIsInited)
        {
            return false;
        }

        // Uses the same test as showRewardedVideo, so a true result means a show call for this
        // placement will reach the SDK.
        return IronSource.isRewardedVideoAvailable() && IronSource.isRewardedVideoPlacementCapped(placement) == false;
    }

    String getRewardNameByPlacement(String placement)
    {
        if(false == isIronSourceIsInited) {
          return "";
        }

        String result = "";
        // Unknown placements give null info and thus an empty name.
        Placement data = IronSource.getRewardedVideoPlacementInfo( placement );

        if( data != null )
        {
            result = data.getRewardName();
            NativeEngine.WriteLog("Rewarded Video at " + placement + " has reward with name " + result );
        }
        return result;
    }


    int getRewardAmountByPlacement( String placement )
    {
        if (false == isIronSourceIsInited) {
          return 0;
        }

        int result = 0;

        // Unknown placements give null info and thus an amount of 0.
        Placement data = IronSource.getRewardedVideoPlacementInfo( placement );
        if( data != null )
        {
            result = data.getRewardAmount();
            NativeEngine.WriteLog("Rewarded Video at " + placement + " has reward with amount " + result );
        }

        return result;
    }
}
