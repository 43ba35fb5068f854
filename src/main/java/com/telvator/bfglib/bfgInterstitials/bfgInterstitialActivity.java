/*
 * Shows one cached interstitial image full screen for bfgInterstitialManager, which passes the
 * placement name, image path and click URL as intent extras. onCreate reports a failure and
 * finishes when the image can't be decoded. Otherwise it wires the image and close taps, then on a
 * first creation pauses the game and reports the show. onDestroy resumes the game and reports the
 * dismissal, but only for a shown instance that is not being recreated, so the manager hears
 * exactly one dismissal per show.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;

import java.io.IOException;

/**
 * Full-screen interstitial: the cached image of a placement and a close button. Tapping the image
 * opens the placement's click URL. The game is paused while it is up. bfgInterstitialManager hears
 * when it is shown, clicked and dismissed; a recreation (e.g. rotation) counts as neither.
 */
public class bfgInterstitialActivity extends bfgActivity
{
    private String mPlacementName;
    /**
     * Set only after the views are in place, so an instance that finished because its image was
     * unreadable neither resumes the app nor reports a dismissal.
     */
    private boolean mIsShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mPlacementName = getIntent().getStringExtra(bfgInterstitialManager.EXTRA_PLACEMENT_NAME);
        final String clickUrl = getIntent().getStringExtra(bfgInterstitialManager.EXTRA_CLICK_URL);
        // decodeFile yields null for a missing or unreadable file; the manager then drops the
        // cache entry and moves to the next waiting placement.
        Bitmap image = BitmapFactory.decodeFile(getIntent().getStringExtra(bfgInterstitialManager.EXTRA_IMAGE_PATH));
        if (image == null)
        {
            bfgInterstitialManager.getInstance().onInterstitialFailed(mPlacementName, new IOException("Unable to read the interstitial image"));
            finish();
            return;
        }

        setContentView(R.layout.bfg_interstitial);

        ImageView imageView = (ImageView) findViewById(R.id.bfg_interstitial_image);
        imageView.setImageBitmap(image);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                bfgInterstitialManager.getInstance().onInterstitialClicked(mPlacementName);
                // The click is reported even without a URL; finish then leads to onDestroy, which
                // reports the dismissal.
                if (!TextUtils.isEmpty(clickUrl))
                    bfgManager.sharedInstance().navigateToURL(clickUrl);
                finish();
            }
        });

        findViewById(R.id.bfg_interstitial_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mIsShown = true;
        // A non-null state means the activity was recreated: the first instance already paused the
        // game and reported the show.
        if (savedInstanceState == null)
        {
            bfgManager.pauseApp();
            bfgInterstitialManager.getInstance().onInterstitialShown(mPlacementName);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // isChangingConfigurations is true during a rotation, when a new instance takes over the
        // same interstitial and reports its dismissal later.
        if (mIsShown && !isChangingConfigurations())
        {
            bfgManager.resumeApp();
            bfgInterstitialManager.getInstance().onInterstitialDismissed(mPlacementName);
        }
    }
}
