// Stand-in for the Java face of the game's C++ engine (a game engine is not rebuilt). The helpers
// compute for real; each call into the engine is logged and kept in calls, so a run can show it.
package com.telvator.ttcocos.tidaltownapp;

import android.util.Base64;
import android.util.Log;

import com.ironsource.mediationsdk.model.Placement;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Engine callbacks only record their name and arguments, as in "BuyItemCallback[sku, receipt,
 * true]", in the log and in the shared synchronized calls list, which keeps growing until a caller
 * clears it. Market checks go by prefix, so a market of "googleFree" counts as Google.
 */
public class NativeEngine
{
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void engine(String name, Object... args)
    {
        String call = name + Arrays.toString(args);
        Log.i("NativeEngine", call);
        calls.add(call);
    }

    public static void WriteLog(String message) { engine("WriteLog", message); }

    public static String md5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes, so %032x pads back to 32 hex digits; a digest
            // starting with 0x0a still prints as "0a…".
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static String toBase64(String text)
    {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The store market the game is built for, from BuildConfig.FLAVOR; a test of another store's build sets it. */
    public static String market = BuildConfig.FLAVOR;

    public static boolean isPlatformMarketGoogle() { return market.startsWith("google"); }

    public static boolean isPlatformMarketAmazon() { return market.startsWith("amazon"); }

    public static boolean IsDevelopmentBuild() { return BuildConfig.DEBUG; }

    public static CharSequence GetPlatformLocString(String key) { return bfgUtils.getStringFromRes(key); }

    public static void ValidateGooglePurchaseCallback(String productId, String packageName, String b64Receipt, String signature)
    {
        engine("ValidateGooglePurchaseCallback", productId, packageName, b64Receipt, signature);
    }

    public static void ValidateAmazonPurchaseCallback(String productId, String packageName, String receiptId, String userId)
    {
        engine("ValidateAmazonPurchaseCallback", productId, packageName, receiptId, userId);
    }

    public static void UpdatePrices() { engine("UpdatePrices"); }

    public static void BuyItemCallback(String productId, String receipt, boolean ok) { engine("BuyItemCallback", productId, receipt, ok); }

    public static void showRewardDialog(Placement placement) { engine("showRewardDialog", placement); }

    public static void OnWillShowAd() { engine("OnWillShowAd"); }

    public static void OnWillCloseAd() { engine("OnWillCloseAd"); }

    public static void OnWillCloseAdWithError(String error) { engine("OnWillCloseAdWithError", error); }

    public static void OnAdPlayableChanged(boolean playable) { engine("OnAdPlayableChanged", playable); }

    public static void OnAdPlayableEnded() { engine("OnAdPlayableEnded"); }

    public static void OnRecieveRewardForAd(String placementName, String rewardName, int amount)
    {
        engine("OnRecieveRewardForAd", placementName, rewardName, amount);
    }

    /** The engine hands this on to the library's game reporting. */
    public static void LogRewardedVideoSeenWithProvider(String provider, String placementName)
    {
        engine("LogRewardedVideoSeenWithProvider", provider, placementName);
        bfgGameReporting.sharedInstance().logRewardedVideoSeenWithProvider(provider, placementName);
    }
}
