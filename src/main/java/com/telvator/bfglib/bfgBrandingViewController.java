package com.telvator.bfglib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;

/**
 * Full-screen slide show of the drawables named in the intent's branding list. A tap anywhere ends
 * it. The app stays paused from onCreate until onDestroy, and the first transition starts 500 ms
 * after creation.
 */
public class bfgBrandingViewController extends bfgActivity implements View.OnClickListener, Animation.AnimationListener
{
	private static final String TAG = bfgBrandingViewController.class.getSimpleName();
	/**
	 * Each transition slides for 1000 ms, then the image rests for 500 ms before the next one
	 * starts.
	 */
	private static final int ANIM_TIME = 1000;
	private static final int TIME_PER_IMAGE = 500;
	private static final String SAVED_STATE_CURRENT_IMAGE = "SavedStateCurrentImage";

	public static final String BFGBRANDING_BRANDING_RULES = "branding";
	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
	public static final String BRANDING_LIST_EXTRA_KEY  = "brandingList";
	
	private int mCurrentImage;
	private boolean mIsRunning = false;
	private Handler mHandler;
	private TranslateAnimation mAnimIn;
	private TranslateAnimation mAnimOut;
	private ImageView mCurrentImageView;
	private ImageView mNextImageView;
	private ImageView mPreviousImageView;
	private ViewGroup.LayoutParams mDefaultParams;
	private Button mKillbutton;
	private List<String> mBrandinglist;

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		bfgManager.pauseApp();


		//Get the current image index.
		mCurrentImage = 0;
		if (savedInstanceState != null)
		{
			mCurrentImage = savedInstanceState.getInt(SAVED_STATE_CURRENT_IMAGE);

			// A negative restored index falls back to the first image.
			if (mCurrentImage < 0)  //hedge against the bundle sending us a stupid value
			{
				mCurrentImage = 0;
			}
		}

		this.mHandler = new Handler();

		//Get the list of branding images.
		final Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			@SuppressWarnings("unchecked")
			final List<String> tmpBrandinglist = (List<String>) extras.getSerializable(BRANDING_LIST_EXTRA_KEY);
			mBrandinglist = tmpBrandinglist;
		}

		if (mBrandinglist == null)
		{
			bfgLog.debug(TAG, "Failed to retrieve resources or branding list");
			bfgAppUtils.finishActivity(this);
			return;
		}

		//Clamp a restored index that is past the end of the list.
		if (mCurrentImage > mBrandinglist.size() - 1)
		{
			// A restored index past the end is clamped to the last image: a list of 3 with a saved
			// 5 gives 2. With an empty list this yields -1.
			mCurrentImage = mBrandinglist.size() - 1;
		}
		
		mDefaultParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		try
		{
			if (mBrandinglist.get(mCurrentImage) == null)
			{
				bfgLog.debug(TAG, "Branding list contained null entry at index " + mCurrentImage);
				bfgAppUtils.finishActivity(this);
				return;
			}

			try
			{
				mCurrentImageView = new ImageView(this);
				setBrandingLogo(mCurrentImageView, mCurrentImage);
				mCurrentImageView.invalidate();
				addContentView(mCurrentImageView, mDefaultParams);

			} catch (Exception e)
			{
				bfgLog.e(TAG, "Exception showing branding image", e);
			}
		} catch (ArrayIndexOutOfBoundsException e)
		{
			bfgLog.debug(TAG, "Branding list contains no entries");
			bfgAppUtils.finishActivity(this);
			return;
		}

        //Setup the KillButton and Handler
        mKillbutton = new Button(this);
        // Resource 0 clears the background, so the button is invisible. It fills the screen and is
        // added after the image, so it sits on top and catches a tap anywhere.
        mKillbutton.setBackgroundResource(0);
        mKillbutton.setOnClickListener(this);
        addContentView(mKillbutton, mDefaultParams);

        //Setup the image and transitions.
        mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
	}
	
	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		// Saving the index lets a recreated activity resume from the same slide rather than the
		// first.
		outState.putInt(SAVED_STATE_CURRENT_IMAGE, mCurrentImage);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		//Shutdown the handler
		if(mHandler != null)
		{
			// Stops a pending transition from running after the activity is gone.
			mHandler.removeCallbacks(mUpdateBitmapRunnable);
			mHandler = null;
		}

		final NSNotificationCenter defaultNotificationCenter = NSNotificationCenter.defaultCenter();
		if (defaultNotificationCenter != null)
		{
			// Posted with zero delay, so observers receive the completion on a later main-thread
			// pass.
			defaultNotificationCenter.postNotification(NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null), 0);
		}

		bfgManager.resumeApp();
		bfgPlacements.sharedInstance().setSuppressPlacement(false);
	}
	
	   //This is the Runnable that will transition the images.
    private Runnable mUpdateBitmapRunnable = new Runnable()
    {
        public void run()
        {
            bfgBrandingViewController.this.mIsRunning = true;
            bfgBrandingViewController.this.updateBitmap();
        }
    };
   
    /**
     * Only mAnimIn has this listener, so this runs once per transition. The outgoing view is kept
     * as the previous view and removed at the start of the next transition.
     */
    public void onAnimationEnd(@Nullable final Animation animation)
    {
        //Release the animation objects.
        mAnimIn.reset();
        mAnimOut.reset();
        mNextImageView.setAnimation(null);
        mCurrentImageView.setAnimation(null);
        
        //Make the two image views look like one.
        mPreviousImageView = mCurrentImageView;
        mCurrentImageView = mNextImageView;
        mNextImageView = null;

        //transition to the next image.
        if(mHandler != null)
        {
            // mHandler is null after a tap or after destroy, which ends the chain here.
            mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
        }
    }

    //We currently don't need this method
    public void onAnimationRepeat(@Nullable final Animation animation){}   
    public void onAnimationStart(@Nullable final Animation animation){}

    /**
     * The index advances before the check. With 3 images starting from 0, the first two calls show
     * images 1 and 2, and the third call completes.
     */
    public void updateBitmap()
    {
    	//Increase the current image to the next image.
		mCurrentImage++;

		//If the current includes the last image, then exit.
		if (mCurrentImage >= mBrandinglist.size())
		{
			complete();
		} else
		{
			//Get rid of the image view that was moved out.
			if (mPreviousImageView != null)
			{
				((ViewGroup) mPreviousImageView.getParent()).removeView(mPreviousImageView);
				mPreviousImageView.setImageBitmap(null);
				mPreviousImageView = null;
			}
        	
        	//Add the new image to the mainViewGroup.
        	mNextImageView = new ImageView(this);
    		setBrandingLogo(mNextImageView, mCurrentImage);

    		//Move the KillButton to the front
            addContentView(mNextImageView, mDefaultParams);
            ((ViewGroup) mKillbutton.getParent()).removeView(mKillbutton);
            // Re-adding the kill button after the new image keeps it topmost.
            addContentView(mKillbutton, mDefaultParams);
            
            //Animate the new image in from the right and the current image out to the left.
            final int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
            // On a display 1080 pixels wide, the new image starts at x=1080 and the old one ends
            // at x=-1080.
            mAnimIn = new TranslateAnimation(displayWidth, 0, 0, 0);
            mAnimIn.setDuration(ANIM_TIME);
            mAnimIn.setAnimationListener(this);
            mAnimIn.setRepeatCount(0);
            mAnimOut = new TranslateAnimation(0, -displayWidth, 0, 0);
            mAnimOut.setDuration(ANIM_TIME);
            mAnimOut.setRepeatCount(0);
            mNextImageView.startAnimation(mAnimIn);
            mCurrentImageView.startAnimation(mAnimOut);
		}
    }

    /**
     *
     * @param iv The instance of the ImageView object that will use the logo.
     * @param index The index of the logo in the branding list.
     */
    public void setBrandingLogo(@NonNull final ImageView iv, final int index)
    {
        if(!bfgAssert.isNotNull(iv, "iv param cannot be null in setBrandingLogo"))
        {
            return;
        }

        final String component = mBrandinglist.get(index);
        // The "bfg_logo" entry is stretched to fill the view. Other entries are fitted inside it
        // on a black background.
        if (component.equalsIgnoreCase("bfg_logo"))
        {
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        } else
        {
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setBackgroundColor(bfgUtils.getColorFromRes("black"));
        }

        final Context context = bfgManager.getBaseContext();
        // The entry is looked up by name among the drawable resources.
        iv.setImageResource(bfgUtils.getResourceId(context, "drawable", component));
    }
    
	/**
	 * This method is called when the slide show completes.
	 */
	public void complete()
	{
		//Close the activity
		bfgAppUtils.finishActivity(this);
		
    	if(mAnimIn != null)
    	{
		    mAnimIn.cancel();
	    }
    	if(mAnimOut != null)
    	{
    		mAnimOut.cancel();    		
    	}
    	mIsRunning = false;
	}
	
	/**
	 * This method is called when the KillButton is pressed
	 * This will cause the SlideShow to complete.
	 */
	public void onClick(final View v)
	{						
		//Reset the timer.
		if(mHandler != null)
		{
			mHandler.removeCallbacks(mUpdateBitmapRunnable);
			// Clearing the handler also stops onAnimationEnd from scheduling another transition.
			mHandler = null;
		}
		
		this.complete();
	}
}
