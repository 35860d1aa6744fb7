/*
 * Lets the user pick one favorite spot for a home-screen widget being placed or reconfigured.
 * Favorites come from local storage when signed out, or from a request answered through
 * favoritesListener when signed in. Both paths end in initializeSpotAdapter, which fills the list.
 * A tap stores the spot id under a per-widget key, adds the widget id to a stored set, draws the
 * widget, creates the alarm and returns RESULT_OK. The result is set to RESULT_CANCELED up front
 * so leaving without a choice cancels placement. While started, a content observer reloads local
 * favorites for signed-out users.
 */
package com.calvarix.android.activity;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.ProfileDialog;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.WidgetBuilder;
import com.calvarix.android.CalvaRixWidgetProvider;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WidgetConfigurationActivity extends CalvaRixActivity {
	// The spot ID for the widget is stored under PREFERENCE_KEY + mAppWidgetId.
	private SharedPreferences mPreferences;
	/**
	 * Stays 0 if the intent has no extras at all; if extras exist but lack the id, it becomes
	 * INVALID_APPWIDGET_ID.
	 */
	int mAppWidgetId;
	public final static String PREFERENCE_KEY = "calvarix_widget";
	public final static String MODEL_PREFERENCE_KEY = "calvarix_forecast_widget";
	private ProgressBar mDetailSpinningWheel;
	private View confButtonLaunch;
	private View confButtonCancel;
	private View confText;
	private ListView mFavoriteListView;
	private Context mContext;
	ContentObserver mContentObserver;
	private ProfileDialog mChangeProfile;

	/**
	 * Copies the loaded spots into an ArrayList to fit initializeSpotAdapter's parameter type; on
	 * failure only the spinner is hidden and the list is left as it was.
	 */
	private SpotSetRequest.IOnSpotSetRequestListener favoritesListener = new SpotSetRequest.IOnSpotSetRequestListener() {
		@Override
		public void onSpotsLoaded(List<Spot> spotArrayList) {
			Log.d(" getfa CalvaRix", "Dataset has changed!");
			ArrayList<Spot> spotArrayList1 = new ArrayList<Spot>(spotArrayList.size());

			spotArrayList1.addAll(spotArrayList);
			initializeSpotAdapter(spotArrayList1);
		}

		@Override
		public void onInfoLoaded(double[] ds) {

		}

		@Override
		public void onSpotLoadFailed() {
			mDetailSpinningWheel.setVisibility(View.GONE);
		}

		@Override
		public void onSpotMarkerLoaded(Spot spot) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.widget_configuration);
		setTitle("Choose a spot");
		mBtnLeft.setVisibility(View.GONE);
		mContext = this;
		// Find the widget id from the intent.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this);
		AppWidgetProviderInfo appWidgetInfo = appWidgetManager
				.getAppWidgetInfo(mAppWidgetId);
		// Set the result to RESULT_CANCELED. This will cause the widget host to
		// cancel out of the widget placement if they press the back button.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);

		mFavoriteListView = (ListView) findViewById(R.id.WidgetConfigureList);
		mFavoriteListView.setOnItemClickListener(mOnItemClickListener);

		mPreferences = getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES,
				Context.MODE_PRIVATE);

		mDetailSpinningWheel = (ProgressBar) findViewById(R.id.DetailSpinningWheel);
		confButtonLaunch = findViewById(R.id.WidgetConfigureButtonLaunch);
		confButtonCancel = findViewById(R.id.WidgetConfigureButtonCancel);
		confText = findViewById(R.id.WidgetConfigureText);


		confButtonLaunch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(WidgetConfigurationActivity.this, StartActivity.class);
				startActivity(intent);
			}
		});

		confButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mDetailSpinningWheel.setVisibility(View.VISIBLE);
		// Signed-out users get favorites stored on the device right away; signed-in users get them
		// later through favoritesListener.
		if (!RequestManager.getInstance(this).isSignedIn()) {
			initializeSpotAdapter(RequestManager.getInstance(this).getLocalFavorites());
		} else {
			RequestManager.getInstance(this).getFavorites(favoritesListener);
		}

		mBtnRight1.setVisibility(View.VISIBLE);
		mBtnRight1.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_expand));
		mBtnRight1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After a profile change favorites reload the same way as in onCreate, with the
				// spinner shown only for the request path.
				mChangeProfile = new ProfileDialog();
				mChangeProfile.setListener(new ProfileDialog.IProfileDialogListener() {
					public void onProfileChanged() {
						if (!RequestManager.getInstance(mContext).isSignedIn()) {
							final ArrayList<Spot> spotList = RequestManager.getInstance(mContext).getLocalFavorites();
							initializeSpotAdapter(spotList);
						} else {
							mDetailSpinningWheel.setVisibility(View.VISIBLE);
							RequestManager.getInstance(mContext).getFavorites(favoritesListener);
						}
					}

					@Override
					public void onSignIn() {

					}
				});
				mChangeProfile.show(mContext);
			}
		});
	}

	/**
	 * Builds an adapter sorted by the "sort_order_favorites" comparator, then applies all view
	 * changes through runOnUiThread so it can be called from request callbacks. An empty list
	 * shows the launch button, cancel button and text so the user can open the app or leave.
	 */
	void initializeSpotAdapter(final ArrayList<Spot> spots) {
		ArrayList<SpotListItem> spotListItems = new ArrayList<SpotListItem>();
		spotListItems.addAll(spots);
		final SpotAdapter mSpotAdapter;
		mSpotAdapter = new SpotAdapter(this,R.layout.spot_list_item, spotListItems);
		mSpotAdapter.sort(Spot.getComparator(this, "sort_order_favorites"));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (spots.isEmpty()) {
					confButtonLaunch.setVisibility(View.VISIBLE);
					confButtonCancel.setVisibility(View.VISIBLE);
					confText.setVisibility(View.VISIBLE);
				} else {
					confButtonLaunch.setVisibility(View.GONE);
					confButtonCancel.setVisibility(View.GONE);
					confText.setVisibility(View.GONE);
				}

				mDetailSpinningWheel.setVisibility(View.GONE);
				mFavoriteListView.setAdapter(mSpotAdapter);
			}
		});
	}

	/**
	 * A tap binds the chosen spot to this widget: the spot id under PREFERENCE_KEY plus the id,
	 * the id added to INSTALLED_WIDGETS, the widget drawn, the alarm created, then RESULT_OK with
	 * the same widget id.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Spot selectedSpot = (Spot) parent.getItemAtPosition(position);
			SharedPreferences.Editor prefs = mPreferences.edit();
			// The key is PREFERENCE_KEY plus the widget id; for example, widget 42 gives
			// "calvarix_widget42".
			prefs.putInt(WidgetConfigurationActivity.PREFERENCE_KEY
					+ mAppWidgetId, selectedSpot.getSpotId());
			prefs.commit();
			mPreferences = mContext.getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES,
					Context.MODE_PRIVATE);
			Set<String> installedWidgets = mPreferences.getStringSet("INSTALLED_WIDGETS", null);
			// The stored set is copied because a set returned by getStringSet must not be modified
			// in place; with {"7"} stored and widget 42, {"7","42"} is saved.
			Set<String> toInstallWidgets = new HashSet<String>();
			if (installedWidgets == null) {
				installedWidgets = new HashSet<String>();
			}
			toInstallWidgets.addAll(installedWidgets);
			// The analytics event fires only the first time this widget id is recorded, so
			// reconfiguring a listed widget does not log it again.
			if (!installedWidgets.contains(String.valueOf(mAppWidgetId))) {
				AnalyticsHelper.getInstance().logScreenEvent
						("Widget_Installed", "Widget_Installed", null, null, mContext);
			}
			toInstallWidgets.add(String.valueOf(mAppWidgetId));
			prefs.putStringSet("INSTALLED_WIDGETS", toInstallWidgets);
			// The same editor is reused after commit; apply saves the updated set asynchronously.
			prefs.apply();

			WidgetBuilder widgetBuilder = new WidgetBuilder(getApplicationContext());
			widgetBuilder.updateWidget(mAppWidgetId, selectedSpot.getSpotId());

			CalvaRixWidgetProvider.createAlarm(getBaseContext());

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};


	@Override
	protected void onStop() {
		// Paired with registration in onStart, so the observer only reacts while the activity is
		// started.
		getContentResolver().unregisterContentObserver(mContentObserver);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		getContentResolver().registerContentObserver(Spot.Spots.CONTENT_URI, true, mContentObserver);
	}

	{
		// Created in an instance initializer so it exists before onStart registers it; on a change
		// it reloads local favorites only when signed out, as signed-in users rely on
		// favoritesListener instead.
		mContentObserver = new ContentObserver(new Handler()) {
			public void onChange(boolean selfChange) {
				// Check if we're logged in.
				if (!RequestManager.getInstance(mContext).isSignedIn()) {
					// Load our spots from preference.
					initializeSpotAdapter(RequestManager.getInstance(
							WidgetConfigurationActivity.this).getLocalFavorites());
				}
			}
		};
	}

	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			// Home finishes, which leaves the RESULT_CANCELED result set in onCreate; other items
			// go to the base class.
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	int getAppStateKey() {

		return 0;
	}
}
