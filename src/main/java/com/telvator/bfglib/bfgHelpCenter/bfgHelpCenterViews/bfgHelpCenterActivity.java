package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterConst;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;

/**
 * Help-center screen. It shows one help-center fragment at a time (the contact form, or the
 * confirmation of a sent request) and owns the action bar: the contact form's "attach" and "send"
 * items are passed to the listener the form registers. Like the SDK's other screens it reports its
 * lifecycle to bfgManager.
 */
public class bfgHelpCenterActivity extends AppCompatActivity {

    public interface bfgHelpCenterMenuOptionsClickListener {
        void onMenuOptionClicked(int menuItemId);
    }

    static final int MENU_ITEM_ATTACH = 2;
    static final int MENU_ITEM_SEND = 3;

    private bfgHelpCenterMenuOptionsClickListener mMenuOptionsClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bfgManager.activityCreated(this);

        // Going back to an earlier fragment changes which menu items apply
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                supportInvalidateOptionsMenu();
            }
        });
        if (savedInstanceState == null) {
            launchHelpCenterFragment(bfgHelpCenterConst.HELP_CENTER_CONTACT_US_TAG, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bfgManager.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bfgManager.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bfgManager.pause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        bfgManager.stop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bfgManager.activityFinished(this);
    }

    /**
     * Shows the fragment for the tag. With clearBackStack the earlier fragments are dropped, so Back
     * leaves the help center instead of returning to them.
     */
    public void launchHelpCenterFragment(String tag, boolean clearBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (clearBackStack && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        Fragment fragment = bfgHelpCenterConst.HELP_CENTER_MY_REQUESTS_TAG.equals(tag)
                ? new bfgHelpCenterMyRequestsFragment() : new bfgHelpCenterContactUsFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(android.R.id.content, fragment, tag);
        if (!clearBackStack) {
            transaction.addToBackStack(tag);
        }
        // A request can finish sending while this screen is stopped
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof bfgHelpCenterContactUsFragment) {
            menu.add(Menu.NONE, MENU_ITEM_ATTACH, Menu.NONE, R.string.help_center_add_attachments)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, MENU_ITEM_SEND, Menu.NONE, R.string.help_center_send)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_ATTACH || item.getItemId() == MENU_ITEM_SEND) {
            mMenuOptionsClickListener.onMenuOptionClicked(item.getItemId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setBfgHelpCenterMenuOptionsClickListener(bfgHelpCenterMenuOptionsClickListener listener) {
        mMenuOptionsClickListener = listener;
    }

    /**
     * Set before starting a screen that is not the SDK's (the attachment chooser), so that leaving
     * and coming back is not taken as the app going to the background and returning.
     */
    public void setIsShowingNonBfgActivity(boolean isShowingNonBfgActivity) {
        bfgManagerInternal.setIsShowingNonBfgActivity(isShowingNonBfgActivity);
    }

    /**
     * Gives a shown dialog's window the system UI flags of this screen, so the dialog does not
     * bring back bars the screen hides.
     */
    public void encapsulateDialogWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    public void showErrorAlertDialog(String message) {
        showErrorAlertDialog(getString(R.string.error_header), message, null, null);
    }

    /**
     * An alert with a single OK button; the listeners may be null.
     */
    public void showErrorAlertDialog(String title, String message, DialogInterface.OnDismissListener onDismissListener,
                                     DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setOnDismissListener(onDismissListener)
                .create();
        dialog.show();
        encapsulateDialogWindow(dialog);
    }
}
