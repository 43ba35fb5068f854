// Stand-in for the Rave scene pack's newsletter sign-up (sign-in service): a valid e-mail joins the
// newsletter's list (BigFishScenePack.getNewsletterEmails); an invalid one is an error. A signed-in
// user is refused when the scene is made.
package co.ravesocial.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;

import co.ravesocial.bigfishscenepack.BigFishScenePack;
import co.ravesocial.bigfishscenepack.BigFishSignUpData;
import co.ravesocial.bigfishscenepack.ui.scene.ModalWindowScene;
import co.ravesocial.sdk.RaveAlreadyAuthenticatedException;
import co.ravesocial.sdk.RaveCallbackResult;
import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.RaveSocial;

import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

public class RaveSignUpEmailScene extends ModalWindowScene
{
    private final String mEmail;

    /** The flag is not used by this stand-in. */
    public RaveSignUpEmailScene(Activity activity, String email, boolean flag) throws RaveAlreadyAuthenticatedException
    {
        super(activity);
        if (RaveSocial.isAuthenticated())
            throw new RaveAlreadyAuthenticatedException("The user is already signed in");
        mEmail = email;
    }

    @Override
    protected void build(AlertDialog.Builder builder)
    {
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setText(mEmail);
        builder.setTitle("Newsletter")
                .setView(input)
                .setPositiveButton("Sign up", (dialog, which) -> {
                    tap(bfgAuthFlowReporting.HOTSPOT_SIGNUP);
                    String email = input.getText().toString().trim();
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        BigFishScenePack.getNewsletterEmails().add(email.toLowerCase());
                        complete(RaveCallbackResult.RESULT_SUCCESSFUL, new BigFishSignUpData(true), null);
                    } else {
                        complete(RaveCallbackResult.RESULT_ERROR, null, new RaveException("Invalid email address: " + email));
                    }
                })
                .setNegativeButton("Not now", (dialog, which) -> {
                    tap(bfgAuthFlowReporting.HOTSPOT_NOT_NOW);
                    complete(RaveCallbackResult.RESULT_CANCELED, null, null);
                });
    }
}
