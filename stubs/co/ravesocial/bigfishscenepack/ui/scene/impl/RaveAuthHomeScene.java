// Stand-in for the Rave scene pack's sign-in screen (sign-in service): the user picks the publisher's
// own account, Facebook or (when enabled in the Rave settings) Google and is signed in with it, or
// backs out. No age is asked, so no one fails the COPPA check.
package co.ravesocial.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.app.AlertDialog;

import co.ravesocial.bigfishscenepack.BigFishSignUpData;
import co.ravesocial.bigfishscenepack.ui.scene.ModalWindowScene;
import co.ravesocial.sdk.RaveCallbackResult;
import co.ravesocial.sdk.RaveSettings;
import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.core.RaveToast;

import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

import java.util.Arrays;

public class RaveAuthHomeScene extends ModalWindowScene
{
    private static final String[] PLUGINS = {"BigFish", "Facebook", "Google+"};
    private static final String[] LABELS = {"E-mail account", "Facebook", "Google"};
    private static final String[] HOTSPOTS = {bfgAuthFlowReporting.HOTSPOT_LOGIN_EMAIL, bfgAuthFlowReporting.HOTSPOT_SIGNIN_FB, bfgAuthFlowReporting.HOTSPOT_SIGNIN_GOOGLE};

    public RaveAuthHomeScene(Activity activity)
    {
        super(activity);
    }

    @Override
    protected void build(AlertDialog.Builder builder)
    {
        int count = RaveSettings.getAsBoolean("BigFishSettings.Android.GoogleLoginEnabled") ? 3 : 2;
        builder.setTitle("Sign in")
                .setItems(Arrays.copyOf(LABELS, count), (dialog, which) -> {
                    tap(HOTSPOTS[which]);
                    RaveSocial.loginWith(PLUGINS[which], exception -> {
                        if (exception != null) {
                            complete(RaveCallbackResult.RESULT_ERROR, null, exception);
                            return;
                        }
                        RaveToast.showWelcomeUserToast(getActivity(), RaveSocial.getCurrentUser().getDisplayName());
                        complete(RaveCallbackResult.RESULT_SUCCESSFUL, new BigFishSignUpData(true), null);
                    });
                })
                .setNegativeButton("Not now", (dialog, which) -> {
                    tap(bfgAuthFlowReporting.HOTSPOT_NOT_NOW);
                    complete(RaveCallbackResult.RESULT_CANCELED, null, null);
                });
    }
}
