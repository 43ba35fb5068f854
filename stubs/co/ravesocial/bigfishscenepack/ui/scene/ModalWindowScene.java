// Stand-in for the Rave scene pack's modal scene (sign-in service): a dialog over the activity.
// Taps on its buttons go to the auth flow reporting, and the outcome goes once to the scene
// complete listener; backing out of the dialog is a cancel.
package co.ravesocial.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.AlertDialog;

import co.ravesocial.bigfishscenepack.BigFishSceneCompleteListener;
import co.ravesocial.bigfishscenepack.BigFishSignUpData;
import co.ravesocial.sdk.RaveCallbackResult;
import co.ravesocial.sdk.RaveException;

import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

public abstract class ModalWindowScene
{
    private final Activity mActivity;
    private BigFishSceneCompleteListener mSceneCompleteListener;
    private bfgAuthFlowReporting mAuthFlowReporting;

    protected ModalWindowScene(Activity activity)
    {
        mActivity = activity;
    }

    public Activity getActivity() { return mActivity; }

    public void setSceneCompleteListener(BigFishSceneCompleteListener listener) { mSceneCompleteListener = listener; }

    public void setAuthFlowReporting(bfgAuthFlowReporting authFlowReporting) { mAuthFlowReporting = authFlowReporting; }

    public void show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setOnCancelListener(dialog -> {
                    tap(bfgAuthFlowReporting.HOTSPOT_X_CLOSE);
                    complete(RaveCallbackResult.RESULT_CANCELED, null, null);
                });
        build(builder);
        builder.show();
    }

    /** Fills the dialog: title, content and buttons. */
    protected abstract void build(AlertDialog.Builder builder);

    protected void tap(String hotSpot)
    {
        if (mAuthFlowReporting != null)
            mAuthFlowReporting.logUserTap(hotSpot);
    }

    protected void complete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception)
    {
        if (mSceneCompleteListener != null)
            mSceneCompleteListener.onSceneComplete(result, data, exception);
    }
}
