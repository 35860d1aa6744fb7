/*
 * Lets a signed-in user pick the active profile or add a new one, and sends anyone not signed in
 * to a sign-in prompt instead. show displays a progress dialog and fetches the profile list; the
 * response handler turns it into a single-choice picker, and choosing an entry switches the user's
 * active profile, updates UniversalMapFragment.activeProfileName and notifies the listener. Add
 * Profile opens a name dialog whose Handler reloads the list on message 1 and shows a failure
 * toast on message 2. mPickerDismissed and the static mProgressDialog are shared across these
 * callbacks, so dismissDialogs can stop a late response from reopening the picker.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.request.RequestManager;

import java.util.List;

public class ProfileDialog {

    /**
     * Replaced by each profiles response and kept in the same order as the names shown, so a
     * picker index selects the matching Profile.
     */
    private List<Profile> mProfiles;
    private AlertDialog mProfilePicker, mAddProfile;
    /**
     * Set to true by dismissDialogs; the next profiles response then skips opening the picker and
     * resets this to false. show and openAddProfileDialog clear it so that their own requests do
     * open the picker.
     */
    private boolean mPickerDismissed;
    /**
     * Static, so every ProfileDialog instance shares one progress dialog; the one last created by
     * show is the one the handlers and dismissDialogs act on.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Implemented by the host: onSignIn runs from either sign-in prompt, and onProfileChanged runs
     * after a profile is picked or a new name is submitted.
     */
    public interface IProfileDialogListener
    {
        public void onProfileChanged();
        public void onSignIn();
    }

    private IProfileDialogListener listener;

    public ProfileDialog()
    {

    }

    public void setListener(IProfileDialogListener list)
    {
        listener = list;
    }

    public void show(Context context) {

        RequestManager rm = RequestManager.getInstance(context);
        if (!rm.isSignedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.MembershipRequired);
            builder.setMessage(R.string.NeedToBeSignedIn);
            builder.setPositiveButton(R.string.SignIn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if(listener!=null)
                        listener.onSignIn();
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        } else {
            // Indeterminate and cancelable, with an empty title; it stays up until the profiles
            // response dismisses it.
            mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.LoadingProfiles), true, true);
            mPickerDismissed = false;
            requestProfiles(context);

        }

        if (context != null) {
            AnalyticsHelper.getInstance().logScreenView("Manage_Favorites_Profile", context);
            AnalyticsHelper.getInstance().logScreenEvent("Manage_Favorites_Profile", "Manage_Favorites_Profile", null, null, context);
        }
    }

    /**
     * Asks for a new profile name and submits it, or shows the same sign-in prompt as show when
     * the user is not signed in.
     */
    public void openAddProfileDialog(final Context context) {

        final EditText editText = new EditText(context);
        editText.setHint(R.string.ProfileName);

        // Created without a Looper argument, so it runs on the calling thread's looper. Message 1
        // re-shows the progress dialog and reloads the list, message 2 shows a failure toast and
        // logs the typed name, and any other code is ignored.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);

                switch (message.what) {
                    case 1:
                        try {
                            // If re-showing the progress dialog throws, the exception is printed
                            // and requestProfiles in the same try block is skipped.
                            mProgressDialog.show();
                            requestProfiles(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(context, context.getString(R.string.FailedToAddNewProfile), Toast.LENGTH_LONG).show();
                        Log.d("CalvaRix", "Failed to add " + editText.getText().toString() + " to profiles");
                        break;
                }

            }
        };

        RequestManager rm = RequestManager.getInstance(context);
        if (!rm.isSignedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.MembershipRequired);
            builder.setMessage(R.string.NeedToBeSignedIn);
            builder.setPositiveButton(R.string.SignIn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if(listener!=null)
                        listener.onSignIn();
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.NewProfile);
            builder.setView(editText);
            builder.setPositiveButton(R.string.Add, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // An empty name only shows a toast and sends no request.
                    if (editText.getText().length() == 0) {
                        Toast.makeText(context, R.string.NameMustNotBeEmpty, Toast.LENGTH_SHORT).show();
                    } else {
                        RequestManager.getInstance(context).addProfile(editText.getText().toString(), handler);
                        // The listener is notified here, right after the request call, not from
                        // the Handler's message 1 branch.
                        if(listener!=null)
                            listener.onProfileChanged();
                        dialog.dismiss();
                    }
                }
            });

            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mAddProfile = builder.create();
            mAddProfile.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mAddProfile.show();
            // Cleared so that the reload triggered by message 1 opens the picker again.
            mPickerDismissed = false;
        }
    }

    private void requestProfiles(final Context context) {
        if (context != null) {
            // Without a network connection only a toast is shown and no request is made.
            if (Util.isNetworkConnected(context)) {
                // Uses the library's own RequestManager with the API key and the signed-in user's
                // token; the result comes back to this Handler.
                com.braravio.library.request.RequestManager.getInstance().getProfiles(context, WFConfig.apiKey,
                        RequestManager.getInstance(context).getUser().getToken(), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        // msg.obj is cast to Profiles, and the names array is built in list order
                        // for the picker.
                        Profiles profiles = (Profiles) msg.obj;
                        mProfiles = profiles.getProfiles();
                        CharSequence[] profileNames = new CharSequence[mProfiles.size()];
                        for (int i = 0; i < mProfiles.size(); i++) {
                            profileNames[i] = mProfiles.get(i).getName();
                        }
                        // A dismissDialogs call while the request was pending suppresses this one
                        // picker and resets the flag for the next request.
                        if (!mPickerDismissed) {
                            setupProfilePickerDialog(context, profileNames);
                        } else {
                            mPickerDismissed = false;
                        }
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                    }
                });

            } else {
                Toast.makeText(context, context.getString(R.string.NoInternet), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setupProfilePickerDialog(final Context context, CharSequence[] profileNames) {

        // Falls back to the first entry when no profile id equals the user's active profile id; if
        // several match, the last one wins because the loop keeps overwriting.
        int selectedProfile = 0;
        int count = 0;
        for(Profile profile : mProfiles) {
            if (profile.getProfileID() == RequestManager.getInstance(context).getUser().getActiveProfileId()) {
                selectedProfile = count;
            }
            count++;
        }

        AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(context);
        pickerBuilder.setTitle(R.string.Profiles);
        pickerBuilder.setSingleChoiceItems(profileNames, selectedProfile,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Switches the user's active profile by id, then copies its name into
                        // UniversalMapFragment's static field before notifying the listener.
                        RequestManager.getInstance(context).getUser().changeProfileTo(context, mProfiles.get(item).getProfileID());
                        UniversalMapFragment.activeProfileName = mProfiles.get(item).getName();
                        if(listener!=null)
                            listener.onProfileChanged();
                        mProfilePicker.dismiss();
                    }
                });

        // Leads to openAddProfileDialog, whose message 1 reloads the list and reopens this picker.
        pickerBuilder.setPositiveButton(R.string.AddProfile, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openAddProfileDialog(context);
            }
        });
        pickerBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                mProfilePicker.dismiss();
            }
        });
        mProfilePicker = pickerBuilder.create();
        mProfilePicker.show();

    }

    /**
     * Closes whichever dialogs exist and sets mPickerDismissed, so a profiles response still on
     * its way does not reopen the picker.
     */
    public void dismissDialogs() {
        if (mProfilePicker != null)
            mProfilePicker.dismiss();
        if (mAddProfile != null)
            mAddProfile.dismiss();
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mPickerDismissed = true;
    }
}
