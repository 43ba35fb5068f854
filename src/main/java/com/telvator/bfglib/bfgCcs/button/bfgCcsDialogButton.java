/*
 * Puts a placement's downloaded button image on screen as a small untitled dialog placed by window
 * coordinates, and keeps it animated. show() builds the dialog on first use, then on each call
 * sets the image, records the bounds and moves the window before showing it. hide() and a tap
 * dismiss it. The dialog, its image view and one animation runnable on a main-looper handler are
 * shared between these methods: show() reposts the runnable, the runnable reschedules itself, and
 * hide() removes it, so repeated shows do not stack animation chains.
 */
package com.telvator.bfglib.bfgCcs.button;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgCcs.manager.bfgCcsPlacementParam;

/**
 * The corner cross-sell button drawn by the SDK: a small dialog window over the activity, at the
 * given bounds, showing the placement's button image. Touches outside it and key presses still
 * reach the activity. The image runs its "shake" or "bounce" animation when shown and then every
 * frequency seconds. A tap hides the button and tells the tap listener.
 */
public class bfgCcsDialogButton extends bfgCcsButtonBase
{
    /**
     * Each show() call reports exactly one outcome. onFail gives a reason when the activity is
     * finishing, the image is missing or the window token is rejected; otherwise onSuccess follows
     * the shown window.
     */
    public interface ShowButtonCallback
    {
        void onSuccess();
        void onFail(String reason);
    }

    /**
     * Matched with equals against the config's animation type, so case must match exactly; any
     * other value leaves the image still.
     */
    private static final String ANIMATION_SHAKE = "shake";
    private static final String ANIMATION_BOUNCE = "bounce";

    private final Activity mActivity;
    /**
     * Bound to the main looper, so the animation always runs on the UI thread, whichever thread
     * posts it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Dialog mDialog;
    private ImageView mImageView;
    private bfgCcsButtonTapListener mTapListener;

    /**
     * Plays once per run and reposts itself while frequency is positive, e.g. frequency 5 repeats
     * every 5000 ms. With 0 or less it plays once, and an unknown type returns before posting,
     * which ends the chain.
     */
    private final Runnable mAnimationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            String type = getPlacementParam().getCcsButtonParam().getAnimationTypeString();
            int animationId;
            if (ANIMATION_SHAKE.equals(type))
                animationId = R.anim.bfg_ccs_shake;
            else if (ANIMATION_BOUNCE.equals(type))
                animationId = R.anim.bfg_ccs_bounce;
            else
                return; // no or unknown animation: the image stays still

            // mImageView is set by createDialog, which show() calls before it posts this runnable.
            mImageView.startAnimation(AnimationUtils.loadAnimation(mActivity, animationId));

            // The 1000L makes the product a long, so a large frequency cannot overflow int.
            int frequency = getPlacementParam().getCcsButtonParam().getAnimationFrequency();
            if (frequency > 0)
                mHandler.postDelayed(this, frequency * 1000L);
        }
    };

    public bfgCcsDialogButton(Activity activity, bfgCcsPlacementParam placementParam)
    {
        super(placementParam);
        mActivity = activity;
    }

    public void setOnTapListener(bfgCcsButtonTapListener listener)
    {
        mTapListener = listener;
    }

    /**
     * The activity the button was created for.
     */
    public Context getContext()
    {
        return mActivity;
    }

    public boolean isShowing()
    {
        // False before the first show and after hide().
        return mDialog != null && mDialog.isShowing();
    }

    public void show(Activity activity, Rect bounds, ShowButtonCallback callback)
    {
        // Both checks run before anything is built or changed, so a failed call leaves the button
        // as it was.
        if (activity.isFinishing())
        {
            callback.onFail("Unable to show CCS button - activity is finishing");
            return;
        }

        Bitmap image = getPlacementParam().getCcsButtonParam().getImage();
        if (image == null)
        {
            callback.onFail("Unable to show CCS button - no image for placement " + getPlacementParam().getPlacementName());
            return;
        }

        // Built once and reused by later shows; mImageView belongs to this dialog.
        if (mDialog == null)
            mDialog = createDialog(activity);

        mImageView.setImageBitmap(image);
        // A copy, so later changes to the caller's Rect do not alter the recorded bounds.
        mBounds = new Rect(bounds);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With TOP|LEFT gravity, x and y are offsets from the top-left corner, e.g. bounds
        // (20,40,120,140) give a 100x100 window at x=20, y=40.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = bounds.left;
        params.y = bounds.top;
        params.width = bounds.width();
        params.height = bounds.height();
        window.setAttributes(params);

        try
        {
            // Throws BadTokenException when the activity's window token is no longer valid; that
            // case is reported as a failure instead of crashing.
            mDialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            callback.onFail("Unable to show CCS button - " + e.getMessage());
            return;
        }

        // Removing first makes a repeated show restart the animation rather than add a second
        // chain.
        mHandler.removeCallbacks(mAnimationRunnable);
        mHandler.post(mAnimationRunnable);
        callback.onSuccess();
    }

    /**
     * Removes the window; show() can bring it back.
     */
    public void hide()
    {
        // Stops the chain before dismissing so it does not keep rescheduling while the button is
        // hidden.
        mHandler.removeCallbacks(mAnimationRunnable);
        if (mDialog != null)
            mDialog.dismiss();
    }

    private Dialog createDialog(Activity activity)
    {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mImageView = new ImageView(activity);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides before calling the listener, as the tap listener's contract says.
                hide();
                if (mTapListener != null)
                    mTapListener.onCcsButtonTapped(bfgCcsDialogButton.this);
            }
        });
        dialog.setContentView(mImageView);

        Window window = dialog.getWindow();
        // A transparent background and no dimming leave only the image visible and the activity
        // undarkened.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Not focusable, so keys go to the activity; this also lets touches outside the window through.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return dialog;
    }
}
