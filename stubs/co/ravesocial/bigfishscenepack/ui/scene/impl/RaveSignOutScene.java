// Stand-in for the Rave scene pack's sign-out confirmation (sign-in service): signing out ends the
// session (a new guest follows when auto guest login is on).
package co.ravesocial.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.app.AlertDialog;

import co.ravesocial.bigfishscenepack.ui.scene.ModalWindowScene;
import co.ravesocial.sdk.RaveCallbackResult;
import co.ravesocial.sdk.RaveSocial;

import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

public class RaveSignOutScene extends ModalWindowScene
{
    public RaveSignOutScene(Activity activity)
    {
        super(activity);
    }

    @Override
    protected void build(AlertDialog.Builder builder)
    {
        builder.setTitle("Sign out")
                .setMessage("Sign out of your account?")
                .setPositiveButton("Sign out", (dialog, which) -> {
                    tap(bfgAuthFlowReporting.HOTSPOT_LOGOUT);
                    RaveSocial.logOut(exception -> complete(RaveCallbackResult.RESULT_SUCCESSFUL, null, null));
                })
                .setNegativeButton("Don't sign out", (dialog, which) -> {
                    tap(bfgAuthFlowReporting.HOTSPOT_CANCEL_LOGOUT);
                    complete(RaveCallbackResult.RESULT_CANCELED, null, null);
                });
    }
}
