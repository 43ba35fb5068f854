// Stand-in for the Rave scene pack's profile screen (sign-in service): the user can change the
// display name, sign out, or close it. The screen is built in code; the layout file name is only kept.
package co.ravesocial.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import co.ravesocial.bigfishscenepack.ui.scene.ModalWindowScene;
import co.ravesocial.sdk.RaveCallbackResult;
import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.core.RaveUser;
import co.ravesocial.sdk.core.RaveUsersManager;

import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;

public class RaveAccountInfoScene extends ModalWindowScene
{
    private String mXmlFilename;

    public RaveAccountInfoScene(Activity activity)
    {
        super(activity);
    }

    public void setXmlFilename(String xmlFilename) { mXmlFilename = xmlFilename; }

    @Override
    protected void build(AlertDialog.Builder builder)
    {
        final RaveUser user = RaveSocial.getCurrentUser();
        final EditText name = new EditText(getActivity());
        name.setText(user == null ? null : user.getDisplayName());
        builder.setTitle("Profile")
                .setView(name)
                .setPositiveButton("Save", (dialog, which) -> {
                    tap(bfgAuthFlowReporting.HOTSPOT_SAVE);
                    String newName = name.getText().toString().trim();
                    if (user == null || newName.isEmpty() || newName.equals(user.getDisplayName())) {
                        complete(RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
                        return;
                    }
                    RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
                    changes.displayName = newName;
                    RaveSocial.usersManager.pushUserChanges(changes, exception -> complete(
                            exception == null ? RaveCallbackResult.RESULT_SUCCESSFUL : RaveCallbackResult.RESULT_ERROR, null, exception));
                })
                .setNeutralButton("Sign out", (dialog, which) -> {
                    tap(bfgAuthFlowReporting.HOTSPOT_LOGOUT);
                    RaveSocial.logOut(exception -> complete(RaveCallbackResult.RESULT_SUCCESSFUL, null, null));
                })
                .setNegativeButton("Close", (dialog, which) -> {
                    tap(bfgAuthFlowReporting.HOTSPOT_CLOSE);
                    complete(RaveCallbackResult.RESULT_CANCELED, null, null);
                });
    }
}
