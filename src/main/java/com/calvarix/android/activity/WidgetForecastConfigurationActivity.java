/*
 * Configuration screen for a home-screen widget: it lists the user's favorite spots and binds the
 * tapped spot to the widget being configured. The result is preset to RESULT_CANCELED, so leaving
 * without a choice cancels the widget. Signed-out users get local favorites synchronously, while
 * signed-in users get them through an asynchronous request. Both paths end in
 * initializeSpotAdapter, which updates views on the UI thread. Between onStart and onStop, a
 * content observer reloads local favorites when spot data changes.
 */
package com.calvarix.android.activity;

import android.appwidget.AppWidgetManager;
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

import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.WidgetForecastBuilder;
import com.calvarix.android.CalvaRixForecastWidgetProvider;
import com.calvarix.android.CalvaRixWidgetProvider;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.util.ArrayList;
import java.util.List;

public class WidgetForecastConfigurationActivity extends CalvaRixActivity {

	/**
	 * Prefix of the per-widget key that stores the chosen spot id.
	 */
	public static final String PREFERENCE_KEY = "calvarix_widget";
	public static final String MODEL_PREFERENCE_KEY = "calvarix_forecast_widget";
	private ListView mFavoriteListView;
	/**
	 * Stays 0 when the intent has no extras, which equals AppWidgetManager.INVALID_APPWIDGET_ID.
	 */
	int mAppWidgetId;
	private SharedPreferences mPreferences;
	private Context mContext;
	private View confButtonLaunch, confButtonCancel, confText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before the window decor exists, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.widget_configuration);

		setTitle("Choose a spot");

		mBtnLeft.setVisibility(View.GONE);

		mContext = this;

		// Find the widget id from the intent.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// The cancel result is set up front, so back presses and the cancel button report a
		// canceled configuration to the widget host.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);

		// Progress stays visible until initializeSpotAdapter turns it off.
		getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		mFavoriteListView = (ListView) findViewById(R.id.WidgetConfigureList);
		mFavoriteListView.setOnItemClickListener(mOnItemClickListener);
		mPreferences = getSharedPreferences(
				CalvaRixWidgetProvider.PREFERENCES, Context.MODE_PRIVATE);

		confButtonLaunch = findViewById(R.id.WidgetConfigureButtonLaunch);
		confButtonCancel = findViewById(R.id.WidgetConfigureButtonCancel);
		confText = findViewById(R.id.WidgetConfigureText);

		// Shown only when the favorites list is empty, so the user can add favorites in the main
		// app.
		confButtonLaunch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WidgetForecastConfigurationActivity.this, StartActivity.class));
			}
		});
		confButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WidgetForecastConfigurationActivity.this.finish();
			}
		});

		// Signed out, favorites are read locally right away; signed in, they arrive later through
		// favoritesListener.onSpotsLoaded.
		if(!RequestManager.getInstance(this).isSignedIn()) {
			initializeSpotAdapter(RequestManager.getInstance(this).getLocalFavorites());
		} else {
			RequestManager.getInstance(this).getFavorites(favoritesListener);
		}
	}

	/**
	 * Wraps the spots as list items, sorts them by the favorites sort order, then switches the
	 * empty-state views and sets the adapter on the UI thread. This lets it be called from the
	 * request listener as well as from onCreate.
	 */
	void initializeSpotAdapter(final ArrayList<Spot> spots) {
		final ArrayList<SpotListItem> mListItems = new ArrayList<SpotListItem>();
		mListItems.addAll(spots);

		final SpotAdapter mSpotAdapter = new SpotAdapter(this,
				R.layout.spot_list_item, mListItems);

		mSpotAdapter.sort(Spot.getComparator(this, "sort_order_favorites"));
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Either branch hides the progress indicator; an empty list shows the launch,
				// cancel and explanation views, and a non-empty one hides them.
				if (spots.isEmpty()) {
					confButtonLaunch.setVisibility(View.VISIBLE);
					confButtonCancel.setVisibility(View.VISIBLE);
					confText.setVisibility(View.VISIBLE);
					getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
							Window.PROGRESS_VISIBILITY_OFF);
				} else {
					confButtonLaunch.setVisibility(View.GONE);
					confButtonCancel.setVisibility(View.GONE);
					confText.setVisibility(View.GONE);
					getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
							Window.PROGRESS_VISIBILITY_OFF);
				}

				mFavoriteListView.setAdapter(mSpotAdapter);
			}
		});
	}

	private SpotSetRequest.IOnSpotSetRequestListener favoritesListener = new SpotSetRequest.IOnSpotSetRequestListener() {
		@Override
		public void onInfoLoaded(double[] infoArray) {
		}

		@Override
		public void onSpotsLoaded(List<Spot> spots) {
			Log.d(" getfa CalvaRix", "Dataset has changed!");

			// Copies into an ArrayList because initializeSpotAdapter takes that type.
			ArrayList<Spot> mSpots = new ArrayList<Spot>(spots.size());
			mSpots.addAll(spots);
			initializeSpotAdapter(mSpots);
		}

		@Override
		public void onSpotMarkerLoaded(Spot spot) {
		}

		@Override
		public void onSpotLoadFailed() {
		}
	};

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// Adapter items are the Spot objects passed to initializeSpotAdapter.
			Spot item = (Spot) parent.getItemAtPosition(position);
			SharedPreferences.Editor prefs = mPreferences.edit();
			// Widget 42 is stored as "calvarix_widget42". commit writes synchronously, before the
			// activity finishes.
			prefs.putInt(PREFERENCE_KEY + mAppWidgetId, item.getSpotId());
			prefs.commit();

			WidgetForecastBuilder wb = new WidgetForecastBuilder(getApplicationContext());
			wb.updateWidget(mAppWidgetId, item.getSpotId());

			// set alarm to update the widget at specific times
			CalvaRixForecastWidgetProvider.createAlarm(getBaseContext());

			// Returns the same widget id with RESULT_OK, replacing the canceled result set in
			// onCreate.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};

	// for spot favorite
	ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		// The Handler is created on the thread that builds the activity, so onChange runs there.
		// Local favorites are reloaded only when signed out; when signed in, it only hides
		// progress.
		@Override
		public void onChange(boolean selfChange) {
			if(!RequestManager.getInstance(mContext).isSignedIn()) {
				initializeSpotAdapter(RequestManager.getInstance(WidgetForecastConfigurationActivity.this).getLocalFavorites());
			}
			getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
					Window.PROGRESS_VISIBILITY_OFF);
		}
	};

	@Override
	protected void onStop() {
		// Unregisters in onStop to pair with the registration in onStart.
		getContentResolver().unregisterContentObserver(mContentObserver);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// notifyForDescendants is true, so changes to any URI under the spots URI also trigger
		// onChange.
		getContentResolver().registerContentObserver(Spot.Spots.CONTENT_URI, true,
				mContentObserver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	int getAppStateKey() {
		// onStop stores this 0 as "app_state", and 0 matches none of the state constants.
		return 0;
	}
}
