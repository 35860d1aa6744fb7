/*
 * Base fragment that builds, shows and restores the account dialogs: sign-in, promo code, password
 * reset, delete account with a contact-support follow-up, and sign-out confirmation. It also
 * defines the preference key names and default values that other code can share. The field
 * mShowDialog records which dialog is open. onSaveInstanceState stores it with the saved user
 * name, password and promo code, and onCreateView reads them back to reopen the login, promo or
 * sign-out dialog. Each setup method builds its dialog lazily and wires its buttons to
 * RequestManager calls, and onDestroyView dismisses every dialog still referenced.
 */
package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.braravio.library.WFHelper;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.DeleteAccountRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.ResetPassRequest;

/**
 * Implements IAuthentificationListener so the sign-in dialog can pass this fragment to
 * RequestManager.authUser and receive the outcome through that interface.
 */
public abstract class LoginFragment extends BaseFragment implements IAuthentificationListener {

	/**
	 * Key looked up in the private preference file named by KEY during sign-out; a missing entry
	 * reads as an empty string.
	 */
	private static String REGISTRATION_KEY = "registrationKey";

    /**
     * Key names for the default SharedPreferences. This class writes SIGNED_IN, SHOW_ADS, PROMO
     * and PROMO_ACTION, and stores flags as the strings "true" and "false" rather than booleans.
     */
    public static final String SIGN_IN = "pref_sign_in";
    public static final String SIGN_UP = "pref_sign_up";
    public static final String PROMO = "pref_promo_code";
    public static final String PROMO_ACTION = "pref_promo_action";
    public static final String SIGNED_IN = "signed_in";
    public static final String FEEDBACK = "pref_feedback";
    public static final String MANAGE_ACCOUNT = "manage_account";
    public static final String AUTO_REFRESH = "auto_refresh";
    public static final String SPEED = "wind_speed_unit";
    public static final String TEMPERATURE = "temperature_unit";
    public static final String DISTANCE = "distance_unit";
    public static final String SEARCH_OPTIONS = "search_options";
    public static final String SEARCH_RADIUS = "search_radius";
    public static final String USERNAME = "username";
    public static final String MEMBERLEVEL = "memberlevel";
    public static final String REFRESH_SETTINGS = "refresh_settings";
    public static final String PRIMARY_ACTIVITY = "primary_activity";
    public static final String SHOW_ADS = "show_ads";
    public static final String SHOW_NEARCAST_TOGGLE = "show_nearcast_toggle";
    public static final String MAP_TYPE = "map_type";
    public static final String MAP_TYPE_SATELLITE = "satellite";
    public static final String MAP_TYPE_MAP = "map";
    public static final String PUSH_SOUND_ON = "push_sound_on";
    public static final String PUSH_SOUND_NAME = "push_sound_name";
    public static final String MAP_OVERLAY = "map_overlay";
    public static final String FIRST_SEARCH = "first_search";
    public static final String LAST_STATE = "last_state";
    public static final String USERINFO = "userinfo";
    public static final String MODEL_ID_PREF = "model_id_pref";
    public static final String MODEL_FORMAT_PREF = "model_format_pref";
    public static final String WIDGET_INTERVAL = "widget_update_interval";
    public static final String VERSION = "version";

	public static final String SEARCH_PARAMETER_LAT = "search_parameter_lat";
	public static final String SEARCH_PARAMETER_LON = "search_parameter_lon";
	public static final String SEARCH_PARAMETER_STRING = "search_parameter_string";
	public static final String SEARCH_PARAMETER_ZOOM_MINLAT = "search_parameter_zoom_minlat";
	public static final String SEARCH_PARAMETER_ZOOM_MAXLAT = "search_parameter_zoom_maxlat";
	public static final String SEARCH_PARAMETER_ZOOM_MINLON = "search_parameter_zoom_minlon";
	public static final String SEARCH_PARAMETER_ZOOM_MAXLON = "search_parameter_zoom_maxlon";
	public static final String SEARCH_PARAMETER_ZOOM_ZOOMLEVEL = "search_parameter_zoom_zoomlevel";
	public static final String SEARCH_PARAMETER_SPOTID = "search_parameter_spotid";

	public static final String DIALOG_USER = "user";
	public static final String DIALOG_PASS = "password";
	public static final String DIALOG_SHOWN = "is_shown";

	public static final String MAP_LOCATION = "map_location";
	public static final String MAP_VS = "map_vs";
	public static final String SEARCH_SORT_ORDER = "sort_order_search";
	public static final String FAVORITES_SORT_ORDER = "sort_order_favorites";
	public static final String ALERTS_SORT_ORDER = "sort_order_alerts";
	public static final String SEARCH_TYPE_STATE = "search_type_state";
	public static final String APP_STATE = "app_state";
	public static final String SEARCH_VIEW_STATE = "search_view_state";
	public static final String PROFILE_VIEW_STATE = "profile_view_state";
	public static final String TRIAL_MSG = "trial_msg";

	/**
	 * Defaults are strings even when numeric, matching preferences stored as text; for example,
	 * DEFAULT_SEARCH_ORDER "1" parsed as an integer equals SEARCH_ORDER_LATEST_READING.
	 */
	public static final String DEFAULT_AUTO_REFRESH = "0";
	public static final String DEFAULT_SPEED = "kph";
	public static final String DEFAULT_TEMPERATURE = "C";
	public static final String DEFAULT_DISTANCE = "km";
	public static final String DEFAULT_PRIMARY_ACTIVITY = "Other";
	public static final String DEFAULT_SEARCH_RADIUS = "2";
	public static final String DEFAULT_SEARCH_ORDER = "1";
	public static final String DEFAULT_WIDGET_INTERVAL = "120";

	public static final String DEFAULT_SEARCH_OPTIONS = "wind_list";

	public static final int SEARCH_ORDER_LATEST_READING = 1;
	public static final int SEARCH_ORDER_NAME = 2;
	public static final int SEARCH_ORDER_PROVIDER = 3;
	public static final int SEARCH_ORDER_RANK = 4;
	public static final int SEARCH_ORDER_SPEED = 5;
	public static final int SEARCH_ORDER_CUSTOM = 6;

	/**
	 * Name of a separate private preference file, distinct from the default preferences used
	 * elsewhere in this class.
	 */
	private static String KEY = "c2dmPref";

	/**
	 * Set in onCreate; checked for null before the alerts sign-out call in the sign-out handler.
	 */
	private AlertsViewModel alertsViewModel = null;

	/**
	 * Written to the saved-state bundle and, when non-null on restore, copied back into the
	 * matching dialog fields.
	 */
	protected String mPassword;
	protected String mUserName;
	protected String mPromoCode;
	/**
	 * 0 means no dialog is open; otherwise holds one of the dialog codes below. Only LOGIN_DIALOG,
	 * PROMO_DIALOG and LOGOUT_DIALOG are reopened by onCreateView.
	 */
	protected int mShowDialog = 0;

	protected SharedPreferences mPreferences;

	/**
	 * Built lazily by the setup methods. mDialogSignIn is set back to null when it closes, while
	 * the others keep their instance and are reused.
	 */
	protected Dialog mDialogSignIn;
	protected Dialog mDialogPromo;
	protected Dialog mDialogResetPass;
	protected Dialog mDialogDeleteAccount;
	protected Dialog mDialogContactSupport;
	protected AlertDialog mSignOutDialog;
	
	/**
	 * Non-static but final and initialised with constants, so Java treats them as constant
	 * expressions and they can serve as case labels in onCreateView's switch.
	 */
	protected final int LOGIN_DIALOG = 1;
	protected final int LOGOUT_DIALOG = 2;
	protected final int PROMO_DIALOG = 3;
	protected final int RESET_PASS_DIALOG = 4;
	protected final int DELETE_ACCOUNT_DIALOG = 5;
	protected final int CONTACT_SUPPORT_DIALOG = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Calling the factory's create directly builds a new AlertsViewModel rather than fetching
		// one kept in a ViewModelStore.
		alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication()).create(AlertsViewModel.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// pan the window when the soft keyboard is shown
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Null on first creation, so dialogs are only reopened when the fragment is recreated from
		// saved state.
		if (savedInstanceState != null) {
			mShowDialog = savedInstanceState.getInt("mShowDialog", 0);
			mUserName =  savedInstanceState.getString("mUserName");
			mPassword = savedInstanceState.getString("mPassword");
			mPromoCode = savedInstanceState.getString("mPromoCode");

			switch (mShowDialog) {
			case LOGIN_DIALOG:
				// Builds the dialog only if no instance exists, then looks up its fields so the
				// saved text can be put back.
				if (mDialogSignIn == null) {
					setupLoginDialog();
				}
				EditText username =  (EditText) mDialogSignIn.findViewById(R.id.AuthDialogUsername);
				EditText password = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogPassword);

				// getString returns null for a key that was never put, so the fields are only
				// filled when a value was saved.
				if (mUserName != null)
					username.setText(mUserName);

				if (mPassword != null)
					password.setText(mPassword);

				mDialogSignIn.show();
				// Re-records the open dialog so a further save and restore reopens it again.
				mShowDialog = LOGIN_DIALOG;
				break;

			case PROMO_DIALOG:
				if (mDialogPromo == null) {
					setupPromoCodeDialog();
				}
				EditText code = (EditText) mDialogPromo.findViewById(R.id.PromoDialogPromoCode);

				if (mPromoCode != null)
					code.setText(mPromoCode);

				mDialogPromo.show();
				mShowDialog = PROMO_DIALOG;
				break;

			// The sign-out dialog holds no typed input, so restoring it only needs a fresh
			// confirmation dialog.
			case LOGOUT_DIALOG:
				createSignOutdialog();
				mShowDialog = LOGOUT_DIALOG;
				break;
			}
		}

		// Returns no view of its own; this method's work is the dialog restore above.
		return null;
	}

	/**
	 * The null guard makes repeated calls harmless while an instance exists. Because the dismiss
	 * and cancel listeners null the field, the next call after closing builds a new dialog.
	 */
	protected void setupLoginDialog() {
		if (mDialogSignIn == null) {
			mDialogSignIn = new Dialog(getActivity());
			mDialogSignIn.setContentView(R.layout.login_dialog);
			mDialogSignIn.setCancelable(true);
			mDialogSignIn.setTitle(R.string.SignIn);

			mDialogSignIn.findViewById(R.id.AuthDialogPositiveButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The progress bar is shown before validation, so the empty-input
							// branch must hide it again.
							showProgressBar();

							EditText username =  (EditText) mDialogSignIn.findViewById(R.id.AuthDialogUsername);
							EditText password = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogPassword);

							// The text is read before dismiss, because the dismiss listener drops
							// the mDialogSignIn reference.
							String user = username.getText().toString();
							String pass = password.getText().toString();

							mDialogSignIn.dismiss();
							mShowDialog = 0;

							// Trimming treats whitespace-only input as empty. For example, user
							// "bob" with password "   " gives the toast and sends no request.
							if (user.trim().equalsIgnoreCase("") || pass.trim().equalsIgnoreCase("")) {
								hideProgressBar();
								Toast.makeText(getActivity(), R.string.NoUserNamePassword, Toast.LENGTH_SHORT).show();
							} else {
								// Passes this fragment as the listener, so success or failure
								// arrives through the IAuthentificationListener methods rather
								// than here.
								RequestManager.getInstance(getActivity()).authUser(user, pass, LoginFragment.this);
							}
						}
					});

			mDialogSignIn.findViewById(R.id.AuthDialogNegativeButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clears both fields before closing; the dialog is rebuilt on the next
							// show anyway, since the dismiss listener nulls it.
							EditText username =  (EditText) mDialogSignIn.findViewById(R.id.AuthDialogUsername);
							username.setText("");

							EditText password = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogPassword);
							password.setText("");

							mDialogSignIn.dismiss();
							mShowDialog = 0;
						}
					});

			// Nulling the field forces showSignInDialog to build a fresh dialog next time.
			// Cancelling a dialog also dismisses it, so the null check lets whichever listener
			// runs second do nothing.
			mDialogSignIn.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mDialogSignIn != null) {
						EditText username =  (EditText) mDialogSignIn.findViewById(R.id.AuthDialogUsername);
						hideKeyboard(username);
						EditText password = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogPassword);
						hideKeyboard(password);
						mDialogSignIn = null;
					}
				}
			});

			mDialogSignIn.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Unlike the dismiss listener, cancel (back key or outside touch) also resets
					// mShowDialog, because no button handler ran to do it.
					if (mDialogSignIn != null) {
						EditText username =  (EditText) mDialogSignIn.findViewById(R.id.AuthDialogUsername);
						hideKeyboard(username);
						EditText password = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogPassword);
						hideKeyboard(password);
						mShowDialog = 0;
						mDialogSignIn = null;
					}
				}
			});
		}
	}

	/**
	 * Returns early for a missing view or a detached fragment, since getActivity is needed to
	 * reach the input method service.
	 */
	protected void hideKeyboard(View v) {
		if (v == null || getActivity() == null)
			return;

		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(),0);
	}

	@Override
	public void  onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mShowDialog", mShowDialog);
		outState.putString("mUserName", mUserName);
		outState.putString("mPassword", mPassword);
		outState.putString("mPromoCode", mPromoCode);
	}

	/**
	 * Unlike the sign-in dialog, this one is not nulled on dismiss, so later calls reuse the same
	 * instance, including any text left in it.
	 */
	protected void setupPromoCodeDialog() {
		if (mDialogPromo == null) {
			mDialogPromo = new Dialog(getActivity());
			mDialogPromo.setContentView(R.layout.promo_dialog);
			mDialogPromo.setCancelable(true);
			mDialogPromo.setTitle(R.string.EnterPromoCode);

			mDialogPromo.findViewById(R.id.PromoDialogPositiveButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							EditText promo = (EditText)mDialogPromo.findViewById(R.id.PromoDialogPromoCode);
							// Only length is checked, so a single space passes. Empty input writes
							// PROMO "" and PROMO_ACTION "false", clearing any earlier code;
							// non-empty input stores the code, sets "true" and opens
							// SignUpActivity.
							if(promo.getText().length() < 1)	{
								Toast.makeText(getActivity(), "Invalid promo code, please try again.", Toast.LENGTH_SHORT).show();
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
								editor.putString(PROMO, "");
								editor.putString(PROMO_ACTION, "false");
								// commit writes synchronously, so these values are stored before
								// the dialog closes.
								editor.commit();

								mDialogPromo.dismiss();
							} else {
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
								editor.putString(PROMO, ((EditText)mDialogPromo.findViewById(R.id.PromoDialogPromoCode)).getText().toString());
								editor.putString(PROMO_ACTION, "true");
								editor.commit();
								mDialogPromo.dismiss();

								// Started after commit, so the promo values are already stored
								// when SignUpActivity launches.
								startActivity(new Intent(getActivity(), SignUpActivity.class));
							}

							mShowDialog = 0;
						}
					});

			mDialogPromo.findViewById(R.id.PromoDialogNegativeButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EditText promoCode =  (EditText) mDialogPromo.findViewById(R.id.PromoDialogPromoCode);
							promoCode.setText("");

							mShowDialog = 0;
							mDialogPromo.dismiss();
						}
					});

			// Only hides the keyboard; mShowDialog is reset by the buttons and the cancel listener
			// instead.
			mDialogPromo.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText promo = (EditText)mDialogPromo.findViewById(R.id.PromoDialogPromoCode);
					hideKeyboard(promo);
				}
			});

			mDialogPromo.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					EditText promo = (EditText)mDialogPromo.findViewById(R.id.PromoDialogPromoCode);
					hideKeyboard(promo);
					mShowDialog = 0;
				}
			});

			// Asks for the soft keyboard to be shown whenever this dialog's window takes focus.
			mDialogPromo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Public, unlike the other setup methods. onCreateView has no case for DELETE_ACCOUNT_DIALOG,
	 * so this dialog is not reopened after recreation.
	 */
	public void setupDeleteAccountDialog() {
		if (mDialogDeleteAccount == null) {
			mDialogDeleteAccount = new Dialog(getActivity());
			mDialogDeleteAccount.setContentView(R.layout.delete_account_dialog);
			mDialogDeleteAccount.setTitle("Delete Account");
			mDialogDeleteAccount.setCancelable(true);

			mDialogDeleteAccount.findViewById(R.id.DeleteDialogPositiveButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							EditText password = (EditText)mDialogDeleteAccount.findViewById(R.id.delete_password);
							// Any non-empty text is accepted. Empty text only shows a toast and
							// closes the dialog, with no request sent.
							if(password.getText().length() < 1)	{
								Toast.makeText(getActivity(), "Invalid password, please enter your password.", Toast.LENGTH_SHORT).show();
								mDialogDeleteAccount.dismiss();
							} else {
								mDialogDeleteAccount.dismiss();
								// The password is read after dismiss; this works because this
								// dialog's reference is kept, not nulled, when it closes.
								RequestManager.getInstance(getActivity()).deleteAccount(((EditText)mDialogDeleteAccount.findViewById(R.id.delete_password)).getText().toString(), new DeleteAccountRequest.IOnDeleteAccountListener() {
									@Override
									public void onSuccess() {
										Toast.makeText(getActivity(), "Account deletion request received.\n\nYou will receive and email confirmation within 5 business days.", Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onFailed() {
										// Built once, on the first failed deletion, and reused on
										// later failures.
										if (mDialogContactSupport == null) {
											mDialogContactSupport = new Dialog(getActivity());
											mDialogContactSupport.setContentView(R.layout.contact_support_dialog);
											mDialogContactSupport.setCancelable(true);
											mDialogContactSupport.setTitle("Contact Support");

											mDialogContactSupport.findViewById(R.id.SupportDialogPositiveButton).setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															mDialogContactSupport.dismiss();
															// Opens the feedback URL from string resources with
															// ACTION_VIEW, leaving the choice of handling app to
															// the system.
															String feedbackUrl = getString(R.string.feedback_url);
															Intent intent = new Intent(Intent.ACTION_VIEW);
															intent.setData(Uri.parse(feedbackUrl));
															startActivity(intent);
														}
													});

											mDialogContactSupport.findViewById(R.id.SupportDialogNegativeButton).setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															mDialogContactSupport.dismiss();
														}
													});
										}
										mDialogContactSupport.show();
									}
								});
							}
						}
					});

			mDialogDeleteAccount.findViewById(R.id.DeleteDialogNegativeButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clears the entered password so a reused dialog opens empty.
							EditText password = (EditText)mDialogDeleteAccount.findViewById(R.id.delete_password);
							password.setText("");

							mShowDialog = 0;
							mDialogDeleteAccount.dismiss();
						}
					});

			// Offers the same feedback-URL route as the contact-support dialog, without attempting
			// a deletion.
			mDialogDeleteAccount.findViewById(R.id.DeleteDialogContactButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialogDeleteAccount.dismiss();
							String feedbackUrl = getString(R.string.feedback_url);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(feedbackUrl));
							startActivity(intent);
						}
					});

			mDialogDeleteAccount.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Only hides the keyboard. As with the promo dialog, the instance survives
					// dismissal and is reused.
					EditText password = (EditText)mDialogDeleteAccount.findViewById(R.id.delete_password);
					hideKeyboard(password);
				}
			});

			mDialogDeleteAccount.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					EditText password = (EditText)mDialogDeleteAccount.findViewById(R.id.delete_password);
					hideKeyboard(password);
					mShowDialog = 0;
				}
			});

			mDialogDeleteAccount.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Builds the reset-password dialog once and keeps it; its Send button forwards the user name
	 * to RequestManager.resetPassword.
	 */
	protected void setupResetPassDialog() {
		if (mDialogResetPass == null) {
			mDialogResetPass = new Dialog(getActivity());
			mDialogResetPass.setContentView(R.layout.reset_pass_dialog);
			mDialogResetPass.setCancelable(true);
			mDialogResetPass.setTitle(R.string.enter_username);

			mDialogResetPass.findViewById(R.id.ResetDialogPositiveButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							EditText username = (EditText)mDialogResetPass.findViewById(R.id.user_name);
							// Length check only: empty input shows a toast, and anything else,
							// including spaces, is sent.
							if(username.getText().length() < 1)	{
								Toast.makeText(getActivity(), "Invalid user name, please try again.", Toast.LENGTH_SHORT).show();
								mDialogResetPass.dismiss();
							} else {
								mDialogResetPass.dismiss();
								RequestManager.getInstance(getActivity()).resetPassword(((EditText)mDialogResetPass.findViewById(R.id.user_name)).getText().toString(), new ResetPassRequest.IOnResetPassRequestListener() {

									@Override
									public void onSuccess() {
										Toast.makeText(getActivity(), R.string.send_link_reset, Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onFailed() {
										Toast.makeText(getActivity(), R.string.password_reset_failed, Toast.LENGTH_SHORT).show();
									}
								});
							}

							// Reset in both branches, since either way the dialog has been
							// dismissed.
							mShowDialog = 0;
						}
					});

			mDialogResetPass.findViewById(R.id.ResetDialogNegativeButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EditText username = (EditText)mDialogResetPass.findViewById(R.id.user_name);
							username.setText("");

							mShowDialog = 0;
							mDialogResetPass.dismiss();
						}
					});

			mDialogResetPass.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText username = (EditText)mDialogResetPass.findViewById(R.id.user_name);
					hideKeyboard(username);
				}
			});

			mDialogResetPass.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancel hides the keyboard and clears the tracked state, because no button
					// handler ran.
					EditText username = (EditText)mDialogResetPass.findViewById(R.id.user_name);
					hideKeyboard(username);
					mShowDialog = 0;
				}
			});

			mDialogResetPass.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Each call creates a new AlertDialog and replaces mSignOutDialog. The main-looper handler is
	 * passed to the token check made after a successful purge.
	 */
	protected void createSignOutdialog() {
		final Handler handler = new Handler(Looper.getMainLooper());

		mSignOutDialog = new AlertDialog.Builder(getActivity())
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// The OK path starts purgeToken, which reports back through Handler
						// messages: what == 1 is success and 2 is failure, and other values are
						// ignored.
						showProgressBar();
						// A Handler built with no Looper binds to the calling thread's looper;
						// this click runs on the UI thread, so handleMessage does too.
						RequestManager.getInstance(getActivity()).purgeToken(new Handler() {

							public void handleMessage(Message msg) {
								super.handleMessage(msg);

								// The result may arrive after the fragment is detached, when
								// getActivity would be null; such replies are dropped.
								if (!isAdded())
									return;

								hideProgressBar();

								switch (msg.what) {
									case 1:
										Toast.makeText(getActivity(), R.string.SuccessfullySignedOut, Toast.LENGTH_LONG).show();
										// On success, this order is followed: mark signed out,
										// sign out of alerts, clear the stored token and re-check
										// it with the API key, then call logoutSuccess and reload
										// preferences.
										SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
										edit.putString(SIGNED_IN, "false");
										edit.commit();

										if (alertsViewModel != null && getActivity() != null) {
											AlertsManagerKt.signOut(getActivity(), alertsViewModel);
										}

										WFHelper.getInstance().setToken(getContext(), "");
										com.braravio.library.request.RequestManager.getInstance().checkToken(getContext(), WFConfig.apiKey, handler);

										logoutSuccess();
										loadPreferencesData();
										break;
									case 2:
										// Failure only shows a toast. The preference changes and
										// device unregistration below have already been made by
										// then.
										Toast.makeText(getActivity(), R.string.SomethingWentWrong, Toast.LENGTH_LONG).show();
										break;
								}
							}
						});

						// Runs right after purgeToken is called, without waiting for its reply, so
						// SIGNED_IN becomes "false" and SHOW_ADS takes the setting_yes string even
						// if the purge later fails.
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
						editor.putString(SHOW_ADS, getString(R.string.setting_yes));
						editor.putString(SIGNED_IN, "false");
						editor.commit();

						// Reuses mPreferences for the private KEY file. The log records only
						// whether a key exists, and an empty string is still passed to
						// unregisterDevice.
						mPreferences = getActivity().getSharedPreferences(KEY, Context.MODE_PRIVATE);
						String registrationKey = mPreferences.getString(REGISTRATION_KEY, "");
						Log.d("Alerts", "C2DM-RegKey present: " + !registrationKey.isEmpty());
						RequestManager.getInstance(getActivity()).unregisterDevice(registrationKey);

						// Reset here as well as in the Cancel and cancel-listener handlers,
						// because the AlertDialog has no dismiss listener.
						mShowDialog = 0;
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mShowDialog = 0;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						mShowDialog = 0;
					}
				})
				.setMessage(R.string.signout_question)
				.create();

		mSignOutDialog.show();
	}

	/**
	 * Lazily builds the sign-in dialog if needed, then records LOGIN_DIALOG so a later save and
	 * restore reopens it.
	 */
	protected void showSignInDialog() {
		if (mDialogSignIn == null) {
			setupLoginDialog();
		}

		mDialogSignIn.show();
		mShowDialog = LOGIN_DIALOG;
	}

	/**
	 * Dismisses every dialog that is still referenced, because dialogs left showing after the view
	 * is gone would outlive their window. The dismiss listeners don't change mShowDialog, so the
	 * value recorded for restoring is kept.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mDialogSignIn != null) {
			mDialogSignIn.dismiss();
		}
		if (mDialogPromo != null) {
			mDialogPromo.dismiss();
		}
		if (mDialogResetPass != null) {
			mDialogResetPass.dismiss();
		}
		if (mSignOutDialog != null) {
			mSignOutDialog.dismiss();
		}
		if (mDialogDeleteAccount != null) {
			mDialogDeleteAccount.dismiss();
		}
		if (mDialogContactSupport != null) {
			mDialogContactSupport.dismiss();
		}
	}
}
