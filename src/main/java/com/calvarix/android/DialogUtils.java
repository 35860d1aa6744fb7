/*
 * Shows two dialogs. The login form's submit button hands non-blank credentials to
 * RequestManager.authUser together with the caller's listener. In the upgrade prompt, the sign-in
 * and upgrade buttons both report to one listener supplied by the caller. Neither method returns
 * the dialog it shows.
 */
package com.calvarix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;

public class DialogUtils {
    public static void showLoginDialog(final Context context, final IAuthentificationListener authListener) {

        final Dialog dialogSignIn = new Dialog(context);
        dialogSignIn.setContentView(R.layout.login_dialog);
        dialogSignIn.setCancelable(true);
        dialogSignIn.setTitle(R.string.SignIn);
        dialogSignIn.findViewById(R.id.AuthDialogPositiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = ((EditText) dialogSignIn.findViewById(R.id.AuthDialogUsername)).getText().toString();
                String password = ((EditText) dialogSignIn.findViewById(R.id.AuthDialogPassword)).getText().toString();

                // The dialog closes before the input is checked, so blank input shows a toast and
                // the user must open the dialog again.
                dialogSignIn.cancel();
                // Fields holding only spaces count as blank, but it is the untrimmed values that
                // are sent.
                if (username.trim().equalsIgnoreCase("") || password.trim().equalsIgnoreCase("")) {
                    Toast.makeText(context, R.string.NoUserNamePassword, Toast.LENGTH_SHORT).show();
                } else {
                    RequestManager.getInstance(context).authUser(username, password, authListener);
                }
            }
        });
        dialogSignIn.findViewById(R.id.AuthDialogNegativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) dialogSignIn.findViewById(R.id.AuthDialogUsername)).setText("");
                ((EditText) dialogSignIn.findViewById(R.id.AuthDialogPassword)).setText("");
                dialogSignIn.dismiss();
            }
        });
        dialogSignIn.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialogSignIn.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        Window window = dialogSignIn.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to appear as soon as the dialog's window is shown.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialogSignIn.show();

    }

    public static void showUpgradeRequiredDialog(final Context context, final DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("");
        builder.setMessage(R.string.need_to_upgrade);

        // Sign-in (negative) and upgrade (neutral) share one listener, which tells them apart by
        // its which argument: DialogInterface.BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        builder.setNegativeButton(R.string.sign_in, listener);
        builder.setNeutralButton(R.string.upgrade_station, listener);
        // The positive slot holds Cancel and only dismisses, so the caller's listener is never
        // called for it.
        builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
