/*
 * Shows the URL from the intent's startURL extra in a WebView below a back button, hiding the page
 * behind a logo and a pulsing label until it loads. onCreate builds the layout in code, starts
 * loading, and posts this object as a Runnable that checks progress every 500 ms. Once progress
 * reaches 100, the next run starts the final fades. onAnimationEnd drives both the repeating label
 * pulse and the final hiding, and mFinalTextAnim tells them apart. The app is paused while the
 * browser shows and resumed in onDestroy.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgutils.GradientRelativeLayout;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

@SuppressLint("SetJavaScriptEnabled")
public class bfgWebBrowser extends bfgActivity implements View.OnClickListener, Runnable, Animation.AnimationListener
{
	public static final String TAG = "bfgWebBrowser";
	public static final String START_URL_EXTRA_KEY = "startURL";

    /**
     * The length of each fade in milliseconds, and also the wait between load completion and the
     * final fades.
     */
    private static final int kAnimTime = 1000;
    private static final int TEXT_DPI_SIZE = 26;

    private Handler mBrowserHandler;

	private String mUrl;
	private WebView mWebView;
	private RelativeLayout mRootLayout;

	private ImageView mLoadingImage;
	private TextView mLoadingText;
	private GradientRelativeLayout mLoadingBG;
	private Button mBackBtn;
	private boolean mDismissLoading;

    private AlphaAnimation mAnimImage;
    private AlphaAnimation mAnimText;
    private boolean mFinalTextAnim;
    private boolean mTextFadeOut;

	private String mStartPage;
	private bfgWebViewClient mWebViewClient;
	/**
	 * Fixed view ids let the RelativeLayout BELOW rules point at the back button.
	 */
	private static final int BACK_BTN = 5000;
	private static final int WEB_VIEW = 5001;
	/**
	 * Extra left padding for the back button, indexed by getScreenResolutionType, which must
	 * return 0 to 3 or the lookup throws.
	 */
	private static final int[] kBackButtonLeftPadding = {12, 26, 26, 22};
	
	private class bfgWebViewClient extends WebViewClient
	{
		private bfgWebBrowser mHostActivity;
		
		public void setHostActivity(bfgWebBrowser activity)
		{
			mHostActivity = activity;
		}
		
		/**
		 * Returning true stops the WebView from handling the link itself. Every link goes through
		 * handleWebClientUrl, which loads it in this same view.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			return mHostActivity.handleWebClientUrl(url);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// The fallback mStartPage is still null here, so a missing extra leaves both
			// mStartPage and mUrl null.
			mStartPage = extras.getString(START_URL_EXTRA_KEY, mStartPage);						
		}
						
		if (mStartPage != null)
		{
			mUrl = mStartPage;
		}
		
		int resolutionType = bfgUtils.sharedInstance().getScreenResolutionType();
				
		mWebViewClient = new bfgWebViewClient();
		mWebViewClient.setHostActivity(this);
		
		mWebView = new WebView(this);
		mWebView.setId(WEB_VIEW);
		mWebView.setWebViewClient(mWebViewClient);

		WebSettings settings = mWebView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		
		ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mRootLayout = new RelativeLayout(this);
		mRootLayout.setLayoutParams(rootParams);

		Drawable backDownDrawable = this.getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back_down"));
		Drawable backDrawable = this.getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
		Drawable backEnabledDrawable = this.getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));

		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first matching state, so the pressed image must come before
		// the enabled entry, which matches any enabled button.
		states.addState(new int[] {android.R.attr.state_pressed}, backDownDrawable);
		states.addState(new int[] {android.R.attr.state_focused}, backDrawable);
		states.addState(new int[] {android.R.attr.state_enabled}, backEnabledDrawable);
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mBackBtn = new Button(this);
		mBackBtn.setId(BACK_BTN);
		mBackBtn.setText(bfgUtils.getStringFromRes("back"));
		mBackBtn.setTextColor(Color.WHITE);
		mBackBtn.setBackgroundDrawable(states);
		mBackBtn.setPadding(  mBackBtn.getPaddingLeft() + kBackButtonLeftPadding[resolutionType]  , mBackBtn.getPaddingTop() , mBackBtn.getPaddingRight(), mBackBtn.getPaddingBottom());
		mBackBtn.setOnClickListener(this);
		mBackBtn.setLayoutParams(backParams);
		mRootLayout.addView(mBackBtn);
		
		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		// The web view fills the space between the bottom of the back button and the bottom of the
		// screen.
		webParams.addRule(RelativeLayout.BELOW, BACK_BTN);
		webParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mWebView.setLayoutParams(webParams);	
		mRootLayout.addView(mWebView);

        setContentView(mRootLayout);
		
		mWebView.loadUrl(mUrl);

        // Poll until the page has finished loading
        mBrowserHandler = new Handler();
        // The first progress check runs after 500 ms. run() then reposts itself until the page is
        // done.
        mBrowserHandler.postDelayed(this, 500);

        //---show loading image and text---
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        imgParams.addRule(RelativeLayout.BELOW, BACK_BTN);

        mLoadingImage = new ImageView(this);
        int logoId = bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "bfg_logo");
        mLoadingImage.setImageResource(logoId);
        mLoadingImage.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
        mLoadingImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mLoadingImage.setLayoutParams(imgParams);
        mRootLayout.addView(mLoadingImage);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.BELOW, BACK_BTN);
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mLoadingText = new TextView(this);
        mLoadingText.setText(bfgUtils.getStringFromRes("loading"));
        mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_DPI_SIZE);
        mLoadingText.setTextColor(Color.WHITE);
        mLoadingText.setPadding(0, 0, 0, 0);
        mLoadingText.setLayoutParams(textParams);
        mRootLayout.addView(mLoadingText);

        // The first pulse fades the label from opaque to clear, and mTextFadeOut = true records
        // that direction for onAnimationEnd.
        mAnimText = new AlphaAnimation(1.0f, 0.0f);
        mAnimText.setDuration(kAnimTime);
        mAnimText.setRepeatCount(0);
        mAnimText.setAnimationListener(this);
        mLoadingText.startAnimation(mAnimText);

        mTextFadeOut = true;
        mDismissLoading = false;

		bfgLog.d(TAG, "BFG SDK - bfgWebBrowser displayed: " + mUrl);
		// pauseApp here pairs with resumeApp in onDestroy.
		bfgManager.pauseApp();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

        // Drops any pending progress check so run() does not fire on a destroyed activity.
        mBrowserHandler.removeCallbacks(this);

		bfgLog.d(TAG, "BFG SDK - bfgWebBrowser dismissed");
		bfgManager.resumeApp();
	}
	
	public boolean handleWebClientUrl(String url)
	{
		mWebView.loadUrl(url);
		
		return true;		
	}

    /**
     * The loading phase repeats while mDismissLoading is false. Example: progress 60 at 500 ms
     * reposts at 1000 ms, and progress 100 then sets the flag and reposts 1000 ms later. That run
     * starts the fades and posts nothing further.
     */
    public void run() {
        if (mWebView != null) {
            if (mDismissLoading){
                // Fades whichever cover exists, preferring the logo image when both are set.
                if (mLoadingImage != null || mLoadingBG != null){

                    mAnimImage = new AlphaAnimation(1.0f, 0.0f);
                    mAnimImage.setDuration(kAnimTime);
                    mAnimImage.setRepeatCount(0);
                    mAnimImage.setAnimationListener(this);
                    if (mLoadingImage != null) {
                        mLoadingImage.startAnimation(mAnimImage);
                    }
                    else {
                        mLoadingBG.startAnimation(mAnimImage);
                    }
                }
                if (mLoadingText != null){
                    if (mAnimText != null) {
                        // The pulse's listener is dropped first, so cancelling it starts no new
                        // pulse that would replace the final fade.
                        mAnimText.setAnimationListener(null);
                        mAnimText.cancel();
                    }

                    mFinalTextAnim = true;

                    mAnimText = new AlphaAnimation(1.0f, 0.0f);
                    mAnimText.setDuration(kAnimTime);
                    mAnimText.setRepeatCount(0);
                    mAnimText.setAnimationListener(this);
                    mLoadingText.startAnimation(mAnimText);
                }
            }
            else {
                // getProgress reports 0 to 100, so only a fully loaded page ends the loading
                // phase.
                if (mWebView.getProgress() == 100) {
                    mDismissLoading = true;
                    mBrowserHandler.postDelayed(this, kAnimTime);
                }
                else {
                    mBrowserHandler.postDelayed(this, 500);
                }
            }
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// The manager is told only after super.onBackPressed has run the default back handling.
		bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
		manager.removeWebBrowser();
	}

	@Override
	public void onClick(View view) {
		if (view == mBackBtn){
			// Finishes the activity first, then clears the manager's browser reference and reports
			// the finish.
			bfgAppUtils.finishActivity(this);
			
			bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
			manager.removeWebBrowser();
			
			bfgManager.activityFinished(this);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
        // A finished logo fade hides the view instead of removing it, so the page shows through
        // while the layout stays unchanged.
        if (animation == mAnimImage){
            mAnimImage.reset();
            if (mLoadingImage != null){
                mLoadingImage.setAnimation(null);
                mLoadingImage.setVisibility(View.INVISIBLE);
            }
            else {
                mLoadingBG.setAnimation(null);
                mLoadingBG.setVisibility(View.INVISIBLE);
            }
            mAnimImage = null;
        }
        else if (animation == mAnimText){
            // The final label fade hides the label and starts no further pulse.
            if (mFinalTextAnim){
                mAnimText.reset();
                mLoadingText.setAnimation(null);
                mLoadingText.setVisibility(View.INVISIBLE);
                mAnimText = null;
            }
            else {
                mAnimText.reset();
                mLoadingText.setAnimation(null);

                // Flipping the direction makes the label alternate. After a 1→0 fade ends,
                // mTextFadeOut becomes false, so the next pulse runs 0→1.
                mTextFadeOut = !mTextFadeOut;

                final float fAlphaTo = (mTextFadeOut) ? 0.0f : 1.0f;
                final float fAlphaFrom = (mTextFadeOut) ? 1.0f : 0.0f;

                final Animation.AnimationListener listener = this;

                // The next pulse starts in a later handler message rather than inside this end
                // callback.
                mBrowserHandler.post(new Runnable()
                {
                    public void run()
                    {
                        mAnimText = new AlphaAnimation(fAlphaFrom, fAlphaTo);
                        mAnimText.setDuration(kAnimTime);
                        mAnimText.setRepeatCount(0);
                        mAnimText.setAnimationListener(listener);
                        mLoadingText.startAnimation(mAnimText);
                    }
                });
            }
        }
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
