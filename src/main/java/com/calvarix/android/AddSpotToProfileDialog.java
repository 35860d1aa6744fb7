/*
 * Shows the signed-in user a picker of their own profiles, or a sign-in prompt when nobody is
 * signed in. show() opens a progress dialog and calls requestProfiles. The response handler fills
 * mProfiles, builds the names of profiles flagged as the user's own, and passes them to
 * setupProfilePickerDialog, which preselects the active profile and shows the list.
 * mProgressDialog must be set before requestProfiles runs, and mProfiles before the picker is
 * built, because later steps read these fields.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.request.RequestManager;

import java.util.List;

public class AddSpotToProfileDialog {

	private List<Profile> mProfiles;

	private AlertDialog mProfilePicker;
	private ProgressDialog mProgressDialog;

	public void show(final Context context) {
		if (!RequestManager.getInstance(context).isSignedIn()) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle(R.string.MembershipRequired);
			b.setMessage(R.string.NeedToBeSignedIn);

			b.setPositiveButton(R.string.SignIn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					StartActivity.openSettings(context);
				}
			});

			b.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = b.create();
			dialog.show();
		} else {
			// The progress dialog is indeterminate and cancelable. It is dismissed on both the
			// connected and the offline path of requestProfiles.
			mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.LoadingProfiles), true, true);
			requestProfiles(context);
		}
	}

	private void requestProfiles(final Context context) {
		if (Util.isNetworkConnected(context)) {
			// The handler runs when the library posts the response, and msg.obj is cast to
			// Profiles without a type check.
			com.braravio.library.request.RequestManager.getInstance().getProfiles(context, WFConfig.apiKey, com.calvarix.android.request.RequestManager.getInstance(context).getUser().getToken(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Profiles p = (Profiles) msg.obj;
					mProfiles = p.getProfiles();

					// The first pass counts own profiles so the array is sized exactly. The second
					// fills it in list order, which is the same order setupProfilePickerDialog
					// counts in.
					CharSequence[] profileNames;
					int count = 0;
					int j = 0;
					for (int i = 0; i < mProfiles.size(); i++) {
						Log.d("CalvaRix", "ProfileIsMyProfile: " + mProfiles.get(i).isMyProfile());
						if (mProfiles.get(i).isMyProfile()) {
							count++;
						}
					}

					profileNames = new CharSequence[count];

					for (int i = 0; i < mProfiles.size(); i++) {
						Log.d("CalvaRix", "ProfileIsMyProfile: " + mProfiles.get(i).isMyProfile());
						if (mProfiles.get(i).isMyProfile()) {
							profileNames[j] = mProfiles.get(i).getName();
							j++;
						}
					}
					setupProfilePickerDialog(context, profileNames);
					mProgressDialog.dismiss();
				}
			});
		} else {
			Toast.makeText(context, R.string.NoInternet, Toast.LENGTH_SHORT).show();
			mProgressDialog.dismiss();
		}
	}

	private void setupProfilePickerDialog(Context context, CharSequence[] cs) {
		// iceCastle becomes the active profile's index among own profiles only. For example, own
		// profiles at list positions 1 and 3, with the active one at 3, give index 1. If none
		// matches it stays 0, so the first name is checked.
		int iceCastle = 0;
		int i = 0;
		for (Profile p : mProfiles) {
			if (p.isMyProfile() && p.getProfileID() == RequestManager.getInstance(context).getUser().getActiveProfileId()) {
				iceCastle = i;
			}
			if (p.isMyProfile()) {
				i++;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.Profiles);
		// Picking an item or pressing Cancel only dismisses the picker, and the chosen index is
		// not stored.
		builder.setSingleChoiceItems(cs, iceCastle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				mProfilePicker.dismiss();
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mProfilePicker.dismiss();
			}
		});
		mProfilePicker = builder.create();
		mProfilePicker.show();
	}
}
