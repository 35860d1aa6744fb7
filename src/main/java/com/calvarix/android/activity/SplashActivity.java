/*
 * Shows a full-screen splash, clears some stored state and then runs a background thread that
 * polls RequestManager for a token for a short, bounded time. If no token can be fetched, the
 * thread shows a warning dialog whose button closes the activity. Otherwise it fetches and stores
 * a push registration token, finishes the splash and opens SpotDetailActivity or StartActivity
 * depending on the notification extras in the launching intent. A finger lift ends the wait early.
 * onDestroy sets mDestroyed before interrupting the thread so the thread stops without navigating.
 */
package com.calvarix.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.iid.InstanceID;
import com.calvarix.android.LegacyBridgeUtils;
import com.calvarix.android.R;
import com.calvarix.android.database.OnsiteReportsDAO;
import com.calvarix.android.request.RequestManager;

public class SplashActivity extends Activity {


	// Splash screen timer
	protected boolean _active = true;
	/**
	 * Upper bound for the waited counter, which grows in 100 ms steps after an initial 1 s sleep,
	 * so if the token checks never end the loop early the splash lasts about 3 s.
	 */
	protected int _splashTime = 2000; // time to display the splash screen in ms
	/**
	 * Set on the splash thread when the token fetch fails, saved in onSaveInstanceState and read
	 * back in onCreate so a recreated activity shows the warning again.
	 */
	private boolean isDialog;
	private AlertDialog mDialog;
	/**
	 * Written on the UI thread in onDestroy and read by the splash thread and the runnable it
	 * posts, hence volatile.
	 */
	private volatile boolean mDestroyed;
	private Thread mSplashThread;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Removes notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		final ActionBar ab = getActionBar();
		if (ab != null) {
			ab.hide();
		}

		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// for onsite report intent
		if (getIntent().getBooleanExtra("setOnsiteRportMode", false)) sharedPref.edit().putInt("currentSelectedMenuItem", 6).commit();

		// Mark that the app is being cold started
		sharedPref.edit().putString("is_cold_start", "true").commit();

		// Warning dialog; its button closes the splash screen
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.first_run_app);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		builder.setCancelable(false);
		mDialog = builder.create();
		// On recreation the dialog is rebuilt above and shown again only if it was showing before.
		if (savedInstanceState != null) {
			isDialog = savedInstanceState.getBoolean("isDialog");
			if (isDialog) {
				mDialog.show();
			}
		}

		// Lifts StrictMode thread checks for the main thread so disk or network work started from
		// here is not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		OnsiteReportsDAO dao = new OnsiteReportsDAO();
		dao.deleteAllReportsAsync();

		MobileAds.initialize(this);
		// Thread to display the splash screen.
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				// True only when getWfToken fails; it stops registration and navigation in the
				// finally block, leaving the dialog's button as the way out.
				boolean badApi = false;
				// Clear the delivered messages
				SharedPreferences settings = getSharedPreferences("deliveredMessages", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("deliveredMessages", "");
				editor.commit();

				// Defaults show_ads to "1" only when it is missing or empty, so a stored "0" is
				// kept.
				if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "").equalsIgnoreCase("")) {
					SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
					prefEditor.putString("show_ads", "1");
					prefEditor.commit();
				}

				try {
					sleep(1000);
					int waited = 0;
					while (_active && (waited < _splashTime)) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
						// Adding 100 * 1000 pushes waited past _splashTime, so the loop ends after
						// this pass. Example: token already present on the first pass gives waited
						// 100 + 100000, which exits after one 100 ms sleep.
						if (!RequestManager.getInstance(SplashActivity.this).hasToken()) {
							if (!RequestManager.getInstance(SplashActivity.this).getWfToken()) {
								Log.d("CalvaRix", "skip ahead");
								waited += 100 * 1000;
								// No token could be obtained: show the warning dialog instead of moving on
								badApi = true;
								isDialog = true;
								// Dialogs must be shown on the UI thread, and the mDestroyed check
								// keeps it from showing on a window that is already gone.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!mDestroyed) {
											mDialog.show();
										}
									}
								});
							}
						} else if (RequestManager.getInstance(SplashActivity.this).hasToken()) {
							waited += 100 * 1000;
						}
					}

					Log.d("CalvaRix", "pass to newer sdk");

					// Runs on every exit from the loop that is not an interrupt, including the
					// failed-token case.
					LegacyBridgeUtils.updateToken(SplashActivity.this);

				} catch (InterruptedException e) {
					Log.d("CalvaRix", "interruptedexception");
				} finally {
					// Only onDestroy interrupts this thread, and it sets mDestroyed first, so an
					// interrupted wait skips registration and navigation.
					if (!badApi && !mDestroyed) {
						//try to register, but catch any error and keep going if it fails
						try {

							final String key = "YOUR_GCM_SENDER_ID";

							// Any Exception or Error here is swallowed so the splash still
							// finishes and navigates even when registration fails.
							String token = InstanceID.getInstance(SplashActivity.this).getToken(key, "GCM", null);
							Log.d("c2dm", "token: " + token);
							SharedPreferences c2dmSettings = getSharedPreferences("c2dmPref", 0);
							SharedPreferences.Editor c2dmEditor = c2dmSettings.edit();

							c2dmEditor.putString("registrationKey", token);
							c2dmEditor.commit();
						} catch (Exception ex) {
						} catch (Error er) {
						}
						// finish only marks the activity to close, so the startActivity calls in
						// checkNotificationIntent still run and the splash is left out of the back
						// stack.
						finish();
						checkNotificationIntent();
					}
				}

			}

		};

		mSplashThread = splashTread;
		splashTread.start();
	}

	/**
	 * Starts exactly one activity: SpotDetailActivity when advisory_id is present with either a
	 * numeric spot_id or parseable lat and lon, and StartActivity in every other case. spot_id
	 * wins over lat/lon when both are given.
	 */
	private void checkNotificationIntent() {

		Log.d("notifications", "checking intent");
		Log.d("notifications", "intent: " + getIntent().getExtras());

		//check if intent is holding extra data from a notification
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final String advisoryId = extras.getString("advisory_id", null);
			if (advisoryId != null) {
				final String spotId = extras.getString("spot_id", null);
				final String latString = extras.getString("lat", null);
				final String lonString = extras.getString("lon", null);
				try {
					if (spotId != null) {
						// Example: spot_id "42" passes 42 as an int. spot_id "abc" throws
						// NumberFormatException and falls back to StartActivity.
						final int spotIdInt = Integer.parseInt(spotId);
						final Intent spotDetailIntent = new Intent(this, SpotDetailActivity.class);
						spotDetailIntent.putExtra("NOTIFICATION_SPOT_ID", spotIdInt);
						spotDetailIntent.putExtra("NOTIFICATION_ADVISORY_ID", advisoryId);
						startActivity(spotDetailIntent);
					} else if (latString != null && lonString != null) {
						final double lat = Double.parseDouble(latString);
						final double lon = Double.parseDouble(lonString);
						final Intent spotDetailIntent = new Intent(this, SpotDetailActivity.class);
						spotDetailIntent.putExtra("NOTIFICATION_LAT", lat);
						spotDetailIntent.putExtra("NOTIFICATION_LON", lon);
						spotDetailIntent.putExtra("NOTIFICATION_ADVISORY_ID", advisoryId);
						startActivity(spotDetailIntent);
					} else {
						Intent startIntent = new Intent(this, StartActivity.class);
						startActivity(startIntent);
					}
				} catch (NumberFormatException e) {
					Log.e("notifications", "spotId or advisoryId is not a number");
					Intent startIntent = new Intent(this, StartActivity.class);
					startActivity(startIntent);
				}

			} else {
				Intent startIntent = new Intent(this, StartActivity.class);
				startActivity(startIntent);
			}
		} else {
			Intent startIntent = new Intent(this, StartActivity.class);
			startActivity(startIntent);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// Only the finger lift ends the wait. The loop then exits without counting further and
		// goes on to registration.
		if (evt.getAction() == MotionEvent.ACTION_UP) {
			_active = false;
		}
		// Consumes every touch event so none reach other handlers.
		return true;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isDialog", isDialog);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the interrupt so the splash thread's finally block sees it and skips
		// navigation.
		mDestroyed = true;
		if (mSplashThread != null) {
			mSplashThread.interrupt();
		}
		if(mDialog!=null){
			// Dismissed here so the dialog window is not left attached after the activity is gone.
			mDialog.dismiss();
		}
	}

}
