/*
 * Shows the tide events and a tide chart for the place name passed in the intent's tideName extra.
 * A Retrofit call fetches a TideSet asynchronously. showList then turns each TideEvent into a Tide
 * in the list backing the sticky-header adapter, or shows the empty view when there are none.
 * Separately, OkHttp downloads a chart image sized to the screen width and decodes it into an
 * ImageView on the UI thread. Menu actions record a last_state in default preferences and either
 * finish or return to StartActivity with a fragment key.
 */
package com.calvarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.braravio.library.data.Tide;
import com.calvarix.android.R;
import com.calvarix.android.TidesAdapter;
import com.calvarix.android.data.TideEvent;
import com.calvarix.android.data.TideSet;
import com.calvarix.android.networking.TidesApiService;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedTextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TideDetailActivity extends CalvaRixActivity {

	private StickyListHeadersListView listView;
	LinearLayout layout;

	/**
	 * Shared with tidesAdapter. showList mutates it in place and then notifies the adapter, so it
	 * must not be replaced with a new list.
	 */
	private ArrayList<Tide> tidesArrayList = new ArrayList<>();
	private TidesAdapter tidesAdapter;
	private RelativeLayout progress;
	private TypefacedTextView emptyView;
	private AdManagerAdView mBannerView;
	public long refreshAdTimeStamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setMarginToTitle();

		setContentView(R.layout.tides_detail);

		String tidePlaceName = "";
		try {
			// Encodes the name for the chart URL's query string. The Retrofit call below is passed
			// the raw extra instead.
			tidePlaceName = URLEncoder.encode(getIntent().getStringExtra("tideName"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		listView = (StickyListHeadersListView) findViewById(R.id.TidesList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

			}
		});
		tidesAdapter = new TidesAdapter(this, R.layout.tide_event_list_item, tidesArrayList);
		listView.setAdapter(tidesAdapter);

		Retrofit retrofit = new Retrofit.Builder()
				.addConverterFactory(GsonConverterFactory.create())
				.baseUrl("https://tides.example")
				.build();

		TidesApiService apiService = retrofit.create(TidesApiService.class);

		// Retrofit delivers these callbacks on the main thread, which is busy in onCreate until it
		// returns, so progress and emptyView are assigned before either callback can touch them.
		Call<TideSet> call = apiService.getTidesByName(getIntent().getStringExtra("tideName"));
		call.enqueue(new Callback<TideSet>() {
			@Override
			public void onResponse(final Call<TideSet> call, final Response<TideSet> response) {
				progress.setVisibility(View.GONE);
				// A non-successful response only hides the spinner and leaves the list as it was.
				if (response.isSuccessful()) {
					showList(response.body());
				}
			}

			@Override
			public void onFailure(final Call<TideSet> call, final Throwable t) {
				Log.e("Tides", "onFailure: ", t);
				progress.setVisibility(View.GONE);
			}
		});

		this.setTitle(getIntent().getStringExtra("tideName"));
		progress = findViewById(R.id.DailyBriefingsSpinningWheel);
		progress.setVisibility(View.VISIBLE);
		progress.bringToFront();
		emptyView = findViewById(R.id.emptyViewTideDetail);

		// Ad banner and layout
		mBannerView = (AdManagerAdView) findViewById(R.id.Advertisement);
		layout = (LinearLayout) findViewById(R.id.linearLayout);
		String adsVisibility = "False";
		try {
			// A user who can toggle ads starts at "False" and then follows show_ads, where "0"
			// gives "False" and anything else "True". A user who cannot toggle gets "True". Any
			// exception, such as a missing user, leaves "False".
			adsVisibility = RequestManager.getInstance(TideDetailActivity.this).getUser().getCanToggleAds().equalsIgnoreCase("true") ? "False" : "True";
			if (!adsVisibility.equalsIgnoreCase("True"))
				adsVisibility = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null").equalsIgnoreCase("0") ? "False" : "True";
		} catch (Exception e) {
		}

		final ImageView graphImageView = findViewById(R.id.graphImageView);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		// Requests a chart four times the screen width, capped at 2048. Example: 720 px gives
		// 2880, capped to 2048; 400 px gives 1600.
		int stretch = 4;
		width = width * stretch;
		if (width > 2048) {
			width = 2048;
		}

		String url = "https://tides.example/cgi-bin/tide.png?tideSiteName=" + tidePlaceName + "&width=" + String.valueOf(width) + "&height=200";
		graphImageView.setTag(url);
		Log.d("TideDetailActivity", "Url: " + url);
		downloadTideChart(url, graphImageView);

	}

	/**
	 * Clears first so a repeated response does not duplicate rows. A null or empty event set shows
	 * the empty view and returns before filling the list.
	 */
	private void showList(TideSet tideSet) {
		tidesArrayList.clear();
		if (tideSet != null && tideSet.getTideEvents() != null && !tideSet.getTideEvents().isEmpty()) {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			return;
		}

		for (TideEvent e : tideSet.getTideEvents()) {
			addEventToList(e);
		}
		tidesAdapter.notifyDataSetChanged();
	}

	/**
	 * Null events are skipped. Only date-time, name and value are copied into the Tide.
	 */
	private void addEventToList(TideEvent event) {
		if (event != null) {
			Tide tide = new Tide();
			tide.setDateTime(event.getDateTime());
			tide.setEventName(event.getEventName());
			tide.setEventValue(event.getEventValue());
			tidesArrayList.add(tide);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

	}

	public String getPageViewIdentifier() {
		return "/calvarix/tide/detail";
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("CalvaRix", "onPause");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Every branch that commits writes "null" for search_parameter_spotid, and most also
		// record which screen to go back to.
		SharedPreferences.Editor editor = prefs.edit();//record state for back button

		switch (item.getItemId()) {
			case R.id.HomeMenuItem:
				editor.putString("search_parameter_spotid", "null");
				editor.putString("last_state", "HOME");
				editor.commit();
				finish();
				return true;
			case R.id.ProfilesMenuItem:
				editor.putString("search_parameter_spotid", "null");
				editor.putString("last_state", "PROFILE");
				editor.commit();
				finish();
				// Resets the last search to a single id of 0 before opening the favourites
				// fragment.
				int[] lastSearchIDs = new int[1];
				lastSearchIDs[0] = 0;
				RequestManager.getInstance(this).setLastSearchIDs(lastSearchIDs);

				Intent profileIntent = new Intent(this, StartActivity.class);
				profileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				profileIntent.putExtra("change_fragment_key", "FavoriteListFragment");
				startActivity(profileIntent);
				return true;

			case R.id.SearchMenuItem:
				editor.putString("search_parameter_spotid", "null");
				editor.putString("last_state", "SEARCH");
				editor.commit();
				finish();
				Intent intent = new Intent(this, StartActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("change_fragment_key", "UniversalMapFragment");
				startActivity(intent);
				return true;
			// Opens settings without finishing or setting last_state, so this screen stays
			// underneath.
			case R.id.SettingsMenuItem:
				editor.putString("search_parameter_spotid", "null");
				editor.commit();
				StartActivity.openSettings(this);
				break;
			case android.R.id.home: // for back button in action bar
				finish();
				break;
		}

		// Returns true for any item, including ones not matched above.
		return true;
	}

	@Override
	int getAppStateKey() {
		return 0;
	}

	/**
	 * The OkHttp callbacks run on a background thread, so decoding happens there and only
	 * setImageBitmap is posted to the UI thread. A failed request is ignored and leaves the chart
	 * blank.
	 */
	private void downloadTideChart(final String url, final ImageView chart) {
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url(url)
				.build();
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(final okhttp3.Call call, final IOException e) {

			}

			@Override
			public void onResponse(final okhttp3.Call call, final okhttp3.Response response) {

				if (response.body() != null) {
					try {
						// decodeStream returns null for data it cannot decode, which clears the
						// image. The finally block closes the response whether or not decoding
						// succeeds.
						final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
						runOnUiThread(()-> chart.setImageBitmap(bitmap));
					} finally {
						response.close();
					}
				}
			}
		});
	}
}
