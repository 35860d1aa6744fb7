/*
 * Shows a list of settings as buttons, each built from a SettingItem holding a label and a stored
 * value. For an ordinary preference key, tapping a row saves its value in the default
 * SharedPreferences under prefKey, moves the checkmark to that row and then calls the click
 * listener. For the key "manage_account" no checkmark is drawn; instead the rows labelled "Reset
 * Password" and "Delete Account" open dialogs that send requests through RequestManager and report
 * the outcome with toasts. The delete flow shows a spinner over the hosting Activity while its
 * request runs, and on failure opens a contact-support dialog. Each dialog and the spinner is
 * built on first use, kept in a field and reused afterwards.
 */
package com.calvarix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvarix.android.request.DeleteAccountRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.ResetPassRequest;

/**
 * The base class gets resource 0 because getView below inflates item_setting itself and never
 * falls back to ArrayAdapter's own inflation; callers fill the list through the inherited add
 * methods.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsAdapter.SettingItem> {

    private LayoutInflater inflater;
    private String prefKey;
    /**
     * Value whose row is checked. It is read from preferences once in the constructor and
     * afterwards changed only by this adapter's row clicks, so a value written elsewhere is not
     * seen until a new adapter is created.
     */
    private String selectedPref;
    private IOnSettingClickedListener onSettingClickedListener;
    /**
     * Row value shown as checked while selectedPref is null or empty.
     */
    private String defaultValue;
    /**
     * The two dialogs below are created on first use and reused. The reset dialog's text survives
     * between shows unless its negative button clears it.
     */
    private Dialog mDialogResetPass;
    private Dialog mDialogDeleteAccount;
    private Dialog mDialogContactSupport;
    /**
     * Despite its name this is a ProgressBar, not a Dialog; it is attached to the Activity once
     * and then only shown or hidden through its visibility.
     */
    private ProgressBar dialog;

    public SettingsAdapter(Context context, String prefKey, String defaultValue, IOnSettingClickedListener onSettingClickedListener) {
        super(context, 0);
        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.prefKey = prefKey;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when nothing has been stored for this key yet.
        selectedPref = pref.getString(prefKey, null);
        this.onSettingClickedListener = onSettingClickedListener;
        this.defaultValue = defaultValue;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        SettingHolder holder;
        // Only a fresh view is inflated and given a holder; a recycled view reuses the holder in
        // its tag and avoids another findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.item_setting,
                viewGroup, false);
            holder = new SettingHolder();
            holder.btnSetting = (Button) view.findViewById(R.id.btnSetting);
            view.setTag(holder);
        } else {
            holder = (SettingHolder) view.getTag();
        }

        final SettingItem item = getItem(position);
        holder.btnSetting.setText(item.getDisplayText());
        // Rows under this key are actions rather than choices, so the listener is picked by
        // matching the exact label text.
        if (prefKey.equals("manage_account")) {
            holder.btnSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (item.getDisplayText().equals("Reset Password")) {
                holder.btnSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setupResetPasswordDialog();
                    }
                });
            } else if (item.getDisplayText().equals("Delete Account")) {
                holder.btnSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setupDeleteAccountDialog();
                    }
                });
            }
        } else {
            // The default value counts as selected while nothing is stored yet
            if (TextUtils.equals(item.getValue(), selectedPref) || (TextUtils.equals(item.getValue(), defaultValue) && TextUtils.isEmpty(selectedPref))) {
                // Example: values "a" and "b", defaultValue "b", nothing stored. selectedPref is
                // null, so "a" matches neither test, while "b" equals the default with
                // selectedPref empty and gets the check.
                holder.btnSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.settings_checked, 0);
            } else {
                holder.btnSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            holder.btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectedPref must change before notifyDataSetChanged so that the rebinding
                    // pass draws the check on the tapped row.
                    selectedPref = item.getValue();
                    notifyDataSetChanged();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                    // commit() writes synchronously, so the listener called next already reads the
                    // new value from preferences.
                    pref.edit().putString(prefKey, item.getValue()).commit();
                    onSettingClickedListener.onSettingClicked();
                }

            });
        }
        return view;
    }

    /**
     * Builds the reset dialog on the first call only; every call then shows it.
     */
    protected void setupResetPasswordDialog() {
        if(mDialogResetPass == null) {
            mDialogResetPass = new Dialog(getContext());
            mDialogResetPass.setContentView(R.layout.reset_pass_dialog);
            mDialogResetPass.setCancelable(true);
            mDialogResetPass.setTitle(R.string.enter_username);
            mDialogResetPass.findViewById(R.id.ResetDialogPositiveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty user name sends no request: it shows a toast and closes the dialog,
                    // which also hides the keyboard through the dismiss listener.
                    if (((EditText) mDialogResetPass.findViewById(R.id.user_name)).getText().length() < 1) {
                        Toast.makeText(getContext(), "Invalid user name, please try again.", Toast.LENGTH_SHORT).show();
                        mDialogResetPass.dismiss();
                    } else {
                        mDialogResetPass.dismiss();
                        // Outcomes reach the user only as toasts; the dialog is already closed by
                        // now.
                        RequestManager.getInstance(getContext()).resetPassword(((EditText) mDialogResetPass.findViewById(R.id.user_name)).getText().toString(), new ResetPassRequest.IOnResetPassRequestListener() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(getContext(), R.string.send_link_reset, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailed() {
                                Toast.makeText(getContext(), R.string.password_reset_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            // The negative button clears the field so that the next show starts empty.
            mDialogResetPass.findViewById(R.id.ResetDialogNegativeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) mDialogResetPass.findViewById(R.id.user_name)).setText("");
                    mDialogResetPass.dismiss();
                }
            });
            // Closing by dismiss or by cancel (back key or an outside touch, since the dialog is
            // cancelable) hides the soft keyboard using the field's window token.
            mDialogResetPass.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    hideKeyboard(((EditText) mDialogResetPass.findViewById(R.id.user_name)));
                }
            });
            mDialogResetPass.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    hideKeyboard(((EditText) mDialogResetPass.findViewById(R.id.user_name)));
                }
            });
            // Asks for the keyboard to be visible as soon as the dialog window appears, so the
            // field can be typed into at once.
            mDialogResetPass.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        mDialogResetPass.show();
    }

    /**
     * Builds the delete dialog with its buttons and listeners on the first call only; every call
     * then shows it.
     */
    protected void setupDeleteAccountDialog() {
        if(mDialogDeleteAccount == null) {
            mDialogDeleteAccount = new Dialog(getContext());
            mDialogDeleteAccount.setContentView(R.layout.delete_account_dialog);
            mDialogDeleteAccount.setTitle("Delete Account");
            mDialogDeleteAccount.setCancelable(true);
            mDialogDeleteAccount.findViewById(R.id.DeleteDialogPositiveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the reset dialog, an empty password keeps this dialog open after the
                    // toast.
                    if (((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password)).getText().length() < 1) {
                        Toast.makeText(getContext(), "Invalid password, please enter your password.", Toast.LENGTH_SHORT).show();
                    } else {
                        mDialogDeleteAccount.dismiss();
                        // The spinner is shown before the request starts and is hidden in both
                        // callbacks.
                        showProgressBar();
                        RequestManager.getInstance(getContext()).deleteAccount(((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password)).getText().toString(),
                                new DeleteAccountRequest.IOnDeleteAccountListener() {
                                    @Override
                                    public void onSuccess() {
                                        hideProgressBar();
                                        mDialogDeleteAccount.dismiss();
                                        Toast.makeText(getContext(), "Account deletion request received.\n\nYou will receive and email confirmation within 5 business days.", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailed() {
                                        hideProgressBar();
                                        mDialogDeleteAccount.dismiss();
                                        // The support dialog is built on the first failure only
                                        // and reused for later ones.
                                        if(mDialogContactSupport == null) {
                                            mDialogContactSupport = new Dialog(getContext());
                                            mDialogContactSupport.setContentView(R.layout.contact_support_dialog);
                                            mDialogContactSupport.setCancelable(true);
                                            mDialogContactSupport.setTitle("Contact Support");
                                            mDialogContactSupport.findViewById(R.id.SupportDialogPositiveButton).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mDialogContactSupport.dismiss();
                                                    // The feedback URL comes from a string resource;
                                                    // ACTION_VIEW lets the system choose the app that
                                                    // opens it.
                                                    String url = getContext().getString(R.string.feedback_url);
                                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                                    i.setData(Uri.parse(url));
                                                    getContext().startActivity(i);
                                                }
                                            });
                                            mDialogContactSupport.findViewById(R.id.SupportDialogNegativeButton).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mDialogContactSupport.dismiss();
                                                }
                                            });
                                        }
                                        Toast.makeText(getContext(), "Failed to delete account, please try again or contact customer support.", Toast.LENGTH_SHORT).show();
                                        mDialogContactSupport.show();
                                    }
                                });
                    }
                }
            });
            mDialogDeleteAccount.findViewById(R.id.DeleteDialogNegativeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password)).setText("");
                    mDialogDeleteAccount.dismiss();
                }
            });
            // Opens the same feedback URL directly, without sending a delete request.
            mDialogDeleteAccount.findViewById(R.id.DeleteDialogContactButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialogDeleteAccount.dismiss();
                    String url = getContext().getString(R.string.feedback_url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    getContext().startActivity(i);
                }
            });
            mDialogDeleteAccount.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    hideKeyboard(((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password)));
                }
            });
            mDialogDeleteAccount.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    hideKeyboard(((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password)));
                }
            });
            mDialogDeleteAccount.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        mDialogDeleteAccount.show();
    }

    /**
     * On the first call, wraps an indeterminate ProgressBar in a full-size RelativeLayout that
     * centres it and adds that layout on top of the Activity's content. When the context is not an
     * Activity the bar is never attached, so later calls only change the visibility of a view that
     * is not on screen.
     */
    protected void showProgressBar() {
        if(dialog == null) {
            dialog = new ProgressBar(getContext(), null, 0, R.style.DetailSpinningWheelStyle);
            dialog.setIndeterminate(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout layout = new RelativeLayout(getContext());
            layout.setGravity(Gravity.CENTER);
            layout.addView(dialog);
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).addContentView(layout, params);
            }
        }
        dialog.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing if the spinner was never created.
     */
    protected void hideProgressBar() {
        if(dialog != null) {
            dialog.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard bound to the window of the given view. It skips the call when the
     * view or the context is null.
     */
    protected void hideKeyboard(View pView) {
        if (pView != null && getContext() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(pView.getWindowToken(), 0);
        }
    }

    /**
     * Pairs a row label with the value stored for it. Values are compared with TextUtils.equals,
     * so a null value matches a null stored preference.
     */
    public static class SettingItem {

        private String displayText;
        private String value;

        public SettingItem(String displayText, String value) {
            this.displayText = displayText;
            this.value = value;
        }

        public String getDisplayText() {
            return displayText;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Cached button lookup kept in each row view's tag.
     */
    private static class SettingHolder {
        public Button btnSetting;
    }

    /**
     * Called after a plain-setting row has saved its value; rows under "manage_account" never call
     * it.
     */
    public interface IOnSettingClickedListener {
        public void onSettingClicked();
    }
}
