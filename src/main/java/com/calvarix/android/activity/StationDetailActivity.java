/*
 * Shows one spot's current conditions, wind marker, forecast graph and table images, an ad banner
 * and a quick-action menu. onCreate takes the spot id from the intent, or else from the RESTORE_ID
 * preference, and asks RequestManager for the spot. If the spot comes back at once, fillSpotData
 * runs straight away; if not, a progress dialog waits for onSpotSetRequestListener. fillSpotData
 * fills the header views and starts the table and graph image requests, whose Handlers decode the
 * returned files into static bitmaps. AutoUpdateDetailService posts to autoRefreshHandler through
 * a Messenger between onResume and onStop, which triggers refreshScreen. refreshAds is throttled
 * to one banner request every 20 seconds.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.derektrauger.library.imaging.DiskLruImageCache;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.calvarix.android.ForecastTableView;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.ModelDataObject;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AutoUpdateDetailService;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Acts as the listener for the banner animation, for touches on the scrolling graph, and for
 * scroll events from both horizontal scroll views, so the methods below are called by the
 * framework and not by this class.
 */
public class StationDetailActivity extends CalvaRixActivity implements
		Animation.AnimationListener, View.OnTouchListener, ScrollViewListener {
	private RelativeLayout scrollingGraphLayout;
	private ObservableScrollView mImageScrollView;
	private ObservableScrollView mForecastTableScrollView;
	private SharedPreferences mPreferences;
	private Spot mSpot = null;
	private ImageButton mGetForward;
	private ImageButton mGetBack;
	/**
	 * These bitmaps and image views are static, so one set is shared by every instance of the
	 * activity. The image handlers recycle the old bitmap before decoding a new one, and onDestroy
	 * recycles them and sets the graph and table bitmaps to null so that a later instance does not
	 * recycle them a second time.
	 */
	private static Bitmap mScrollingBitmap;
	private static Bitmap mForecastTableBitmap;
	private static Bitmap mForecastGraphBitmap;
	private static ImageView mScrollingGraphImageView;
	private static ImageView mScrollingGraphAxisImageView;
	private LinearLayout mScrollingForecastTable;
	private static AdManagerAdView mBannerView;
	private String mScrollingFileName;
	private String mForecastGraphFileName;
	private String mForecastTableFileName;
	private ImageView mWindDirectionImage;
	private ImageView mDetailIndicator1;
	private ImageView mDetailIndicator2;
	private ImageView mBannerBackground;
	private ImageButton mForecastGraphImage;
	private ImageButton mForecastTableImage;
	TextView mStationMessageHeaderTextView;
	TextView mStationMessageTextView;
	private TextView mForecastGraphHintText;
	private TextView mForecastTableHintText;
	TextView mWindTextView;
	TextView mTimeTextView;
	TextView mOtherTextView;
	Button mBannerClose;
	LinearLayout layout;
	private ProgressBar mProgressTop;
	private ProgressBar mProgressBottom;
	/**
	 * currentScrollPosition is set by onScrollChanged for the graph scroll view. maxScrollPosition
	 * is the right edge that the forward arrow is tested against.
	 */
	private int currentScrollPosition = 0;
	private int maxScrollPosition = 0;
	private boolean hasWind = false;
	private boolean hasGust = false;
	private boolean hasSky = false;
	private boolean hasTemp = false;
	private boolean hasWaves = false;
	private static final int ALERT_REQUEST = 2;

	private int mSpotID;
	private ArrayList<ModelDataObject> mda;
	private ForecastTableView ftd;
	private ImageManager imageManager;

	/**
	 * Item ids for the long-press context menu, checked in onContextItemSelected. They are a
	 * separate space from the quick-action ids below, so MENU_DELETE and ADD_FAVORITE can share
	 * the value 1.
	 */
	private static final int MENU_DELETE = 1;
	private static final int MENU_ADD = 2;
	private static final int MENU_REFRESH = 3;
	/**
	 * Quick-action ids, given to the ActionItems in createQuickActionBar and switched on in
	 * onActionItemClickListener.
	 */
	private static final int ADD_FAVORITE = 1;
	private static final int SEARCH_NEARBY = 2;
	private static final int ALERTS = 3;
	private static final int LEGEND = 4;
	private static final int REFRESH = 5;
	private static final int SHARE = 6;

	private QuickAction quickAction;
	private ActionItem fav;
	private GestureDetector gestures;
	private GestureDetector gesturesScrolling;

	Intent autoRefreshIntent;
	private BitmapDrawable markerDrawable;

	private boolean startedByWidget = false;

	public static final int REQUEST_CODE = 1337;
	/**
	 * Intent extra key read in onCreate; when it is true, onBackPressed goes to StartActivity
	 * instead of just finishing.
	 */
	public static final String STARTED_BY_WIDGET = "started_by_widget";
	public static final int SEARCH_NEAR_SPOT = 1;
	/**
	 * Preference key. onStop writes the current spot id under it, and onCreate reads it back when
	 * the intent has no "_id" extra, or has "_id" set to 0.
	 */
	private static final String RESTORE_ID = "restore_id";

	/**
	 * Counts content changes. It runs 0, 1, 2, and on the next change the ads refresh and it goes
	 * back to 0.
	 */
	private int refreshAdTrigger = 0;

	/**
	 * onScrollChanged compares these offsets with -168 and 240. At those limits the back or
	 * forward arrow stays hidden whatever the scroll position is.
	 */
	private int startOffset = -36;
	private int endOffset = 36;

	private int mScreenOrientation;
	public static int screenDensity;

	private TextView mForecastTableAxisHeaderLabel1;
	private TextView mForecastTableAxisHour1Label;
	private TextView mForecastTableAxisHour2Label;
	private TextView mForecastTableAxisWindLabel;
	private TextView mForecastTableAxisWindGustLabel;
	private TextView mForecastTableAxisSkyLabel;
	private TextView mForecastTableAxisTempLabel;
	private TextView mForecastTableAxisWaveHeightLabel;
	private TextView mForecastTableAxisWavePeriodLabel;
	/**
	 * Time of the last ad refresh, in epoch seconds. It starts at 0, so the first refreshAds call
	 * always goes through.
	 */
	public long refreshAdTimeStamp;

	public static final String STATION_MODE = "station_mode";
	/**
	 * Taken from the STATION_MODE extra, with -1 when the extra is missing. The value 4 selects
	 * the "_nc" marker file name and the now-cast marker drawable in fillSpotData.
	 */
	private int stationMode = -1;

	private TextView viewWindSpeed;
	private TextView viewNearbyTides;
	private TextView viewAboutVirtualStations;

	/**
	 * The Messenger in autoRefreshIntent wraps this handler. Any message from the service,
	 * whatever its what, reloads the spot and both forecast images.
	 */
	private Handler autoRefreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("CalvaRix", "AutoRefreshTriggeredFromStationDetailActivity!");
			refreshScreen();
		}
	};

	/**
	 * Receives the spot list when getSpotById in onCreate could not return the spot at once.
	 * Results that arrive after finish() are dropped. An empty list closes the screen, because
	 * there is no spot to show.
	 */
	SpotSetRequest.IOnSpotSetRequestListener onSpotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {
		@Override
		public void onSpotsLoaded(List<Spot> spots) {
			if (isFinishing()) {
				return;
			}
			if (!spots.isEmpty()) {
				mSpot = spots.get(0);
				hideProgressDialog();
				// fillSpotData touches views, so it is posted to the UI thread, since the listener
				// may be called from a background thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fillSpotData();
					}
				});
			} else {
				finish();
			}
		}

		@Override
		public void onInfoLoaded(double[] info) {
		}

		@Override
		public void onSpotLoadFailed() {
		}

		@Override
		public void onSpotMarkerLoaded(Spot spot) {
		}
	};

	// Opens the existing alert for this spot if there is one, otherwise starts a new alert
	private Handler alertsReceivedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what == 1 leads to a scan of AllAlertsFragment.alertsList, and the first alert
			// whose spot id matches is the one opened. Any other what, or a list with no match,
			// opens a blank alert setup for this spot.
			if (msg.what == 1) {
				for (Alert alert : AllAlertsFragment.alertsList) {
					if (alert.getSpotId() == mSpotID) {
						editAlert(alert);
						// The dialog is hidden here because the return below skips the
						// hideProgressDialog call at the end.
						hideProgressDialog();
						return;
					}
				}
				addNewAlert();
			} else {
				addNewAlert();
			}
			hideProgressDialog();
		}
	};

	QuickAction.OnActionItemClickListener onActionItemClickListener = new QuickAction.OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			// Each case matches an id given to an ActionItem in createQuickActionBar. Ids the
			// switch does not know fall through to default and do nothing.
			switch (actionId) {
			case ADD_FAVORITE:
				switchFavoriteStatus();
				break;
			case SEARCH_NEARBY: {
				// "last_state" is treated as SEARCH when it is not set. In that case the map
				// fragment opens centred on this spot id. Otherwise the GPS search parameters are
				// set to this spot's coordinates first. Both paths clear the task above
				// StartActivity and then finish this screen.
				if (mPreferences.getString("last_state", "SEARCH").equalsIgnoreCase("SEARCH")) {
					Intent intent = new Intent(StationDetailActivity.this, StartActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("_id", mSpotID);
					intent.putExtra("change_fragment_key", "UniversalMapFragment");
					intent.putExtra("OVERRIDE_SEARCH", "TRUE");
					startActivity(intent);
					finish();
					break;
				}
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(StationDetailActivity.this).edit();
				editor.putString("search_type_state", "GPS");
				editor.putString("search_parameter_lat", String.valueOf(mSpot.getLatitude()));
				editor.putString("search_parameter_lon", String.valueOf(mSpot.getLongitude()));
				editor.putString("search_parameter_spotid", "null");
				editor.commit();
				Intent intent = new Intent(StationDetailActivity.this, StartActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("change_fragment_key", "UniversalMapFragment");
				intent.putExtra("OVERRIDE_SEARCH", "TRUE");
				startActivity(intent);
				finish();
				break;
			}
			case ALERTS: {
				// Alerts need a signed-in user. Without one, a dialog offers to open the settings
				// fragment, and no request is sent.
				if (!RequestManager.getInstance(StationDetailActivity.this).isSignedIn()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							StationDetailActivity.this);
					builder.setTitle(R.string.MembershipRequired);
					builder.setMessage(R.string.NeedToBeSignedInAlerts);
					builder.setPositiveButton(R.string.SignIn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(StationDetailActivity.this,
											StartActivity.class);
									intent.putExtra("change_fragment_key", "SettingsFragment");
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
					break;
				}
				// The dialog stays up until alertsReceivedHandler hides it. THREAD_POOL_EXECUTOR
				// lets this request run next to other AsyncTasks instead of queueing behind them
				// on the default serial executor.
				showProgressDialog("Checking alerts...");
				UrlBuilder urlBuilder = new UrlBuilder(StationDetailActivity.this,
						"/wxengine/rest/alert/getAlerts");
				urlBuilder.addParameter("device_type_ids", 5);
				new AlertRequest(StationDetailActivity.this, alertsReceivedHandler)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
				break;
			}
			case LEGEND: {
				Intent intent = new Intent(StationDetailActivity.this, GraphLegendActivity.class);
				startActivity(intent);
				break;
			}
			case REFRESH:
				// The screen reloads every time, but refreshAds still obeys its 20-second
				// throttle, so a quick second tap does not load a new banner.
				refreshScreen();
				refreshAds();
				break;
			case SHARE: {
				// Shares a plain-text message with the spot's name and id. The
				// ActivityNotFoundException is caught so that a device with no share target does
				// not crash.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, "Check the wind at " + mSpot.getName()
						+ " https://app.example/spot/" + String.valueOf(mSpot.getSpotId()));
				try {
					startActivity(Intent.createChooser(intent, "Select an action"));
				} catch (ActivityNotFoundException e) {
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Refreshes the favourite icon, the quick-action title, the wind, temperature and pressure
	 * text, and the time from the current mSpot. The Handler given to the constructor is created
	 * along with the activity, so onChange is delivered on that thread.
	 */
	ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.d("CalvaRix", "ContentChangeOnDetailView");

			// If isFavorite throws, for example while mSpot is still null, the icon stays on
			// add_favorite.
			int imageId = R.drawable.add_favorite;
			try {
				if (mSpot.isFavorite())
					imageId = R.drawable.remove_favorite;
			} catch (Exception ex) {
			}
			mBtnRight1.setImageDrawable(getResources().getDrawable(imageId));

			if (fav != null) {
				fav.setTitle(getString(mSpot.isFavorite() ? R.string.remove : R.string.add));
			}

			String windString;
			try {
				windString = "\r\n" + mSpot.getWindDesc() + " ("
						+ mSpot.getWindDirectionDeg() + "\u00b0)";
			} catch (Exception e) {
				e.printStackTrace();
				windString = "Not Available";
			}

			String temperatureUnit = mPreferences.getString("temperature_unit", "C");
			String otherText = "";
			// A value that rounds to 0 counts as missing and is left out. For example, air 0.4
			// becomes 0 and is dropped, while 12.6 shows as "Air: 13 °C". The unit comes from the
			// temperature_unit preference, which defaults to "C", and is upper-cased.
			try {
				if (doubleToInt(mSpot.getAirTemp()) != 0)
					otherText = "Air: " + doubleToInt(mSpot.getAirTemp())
							+ " \u00b0" + temperatureUnit.toUpperCase() + "   ";
				if (doubleToInt(mSpot.getWaterTemp()) != 0)
					otherText += "Water: " + doubleToInt(mSpot.getWaterTemp())
							+ " \u00b0" + temperatureUnit.toUpperCase() + "   ";
				if (doubleToInt(mSpot.getPressure()) != 0)
					otherText += "Pressure: " + doubleToInt(mSpot.getPressure())
							+ "mbar";
			} catch (Exception ex) {
			}

			mWindTextView.setText(windString);
			try {
				mTimeTextView.setText(mSpot.getFormattedDate());
			} catch (Exception e) {
			}
			mOtherTextView.setText(otherText);

			// Ads are refreshed on every third content change
			if (refreshAdTrigger > 1) {
				refreshAds();
				refreshAdTrigger = 0;
			} else {
				refreshAdTrigger++;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout must be set before any findViewById call below, or those calls return null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_detail);

		// Full screen is applied only when Util.isPortrait returns false.
		if (!Util.isPortrait(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The service gets this activity's Messenger through the extra, so it can post refresh
		// ticks back to autoRefreshHandler. onResume starts the service with this intent and
		// onStop stops it.
		autoRefreshIntent = new Intent(this, AutoUpdateDetailService.class);
		autoRefreshIntent.putExtra("com.calvarix.android.autoupdatedetailservice.EXTRA_MESSENGER",
				new Messenger(autoRefreshHandler));

		mProgressTop = (ProgressBar) findViewById(R.id.graph_button_progressbar);
		mProgressBottom = (ProgressBar) findViewById(R.id.table_button_progressbar);

		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			// getBoolean returns false when the extra is missing, so a normal launch keeps the
			// plain back behaviour.
			startedByWidget = intentExtras.getBoolean(STARTED_BY_WIDGET);
		}

		// Read once here and passed to both forecast image requests, so those images match the
		// rotation at creation time.
		mScreenOrientation = getScreenOrientation();

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this); // get
																			// a
																			// reference
																			// to
																			// the
																			// preferences

		mSpotID = getIntent().getIntExtra("_id", 0);
		// Without a spot id in the intent, fall back to the spot shown last
		if (mSpotID == 0) mSpotID = mPreferences.getInt(RESTORE_ID, 0);

		// stationMode is read here, before fillSpotData can run, because fillSpotData uses it to
		// choose the marker image.
		stationMode = getIntent().getIntExtra(STATION_MODE, -1);

		Log.d("mSpotID", getIntent().getIntExtra("_id", 0) + "");

		viewWindSpeed = (TextView) findViewById(R.id.DetailWindSpeedButton);
		// The "View Wind Speed" link only becomes visible in fillSpotData when the spot reports
		// that an upgrade is available. Tapping it offers to open the settings screen.
		viewWindSpeed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						StationDetailActivity.this);
				builder.setTitle(R.string.MembershipRequired);
				builder.setMessage(R.string.NeedToBeSignedInAlerts);
				builder.setPositiveButton(R.string.SigninLearnmore,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								StartActivity
										.openSettings(StationDetailActivity.this);
							}
						});
				builder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		viewNearbyTides = (Button) findViewById(R.id.NearbyTidesButton);
		// Passes the spot's coordinates to the tide list. It relies on mSpot being loaded by the
		// time of the tap.
		viewNearbyTides.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent tideList = new Intent(StationDetailActivity.this,
						TideListActivity.class);
				tideList.putExtra("spotLat", mSpot.getLatitude());
				tideList.putExtra("spotLon", mSpot.getLongitude());
				startActivity(tideList);
			}
		});

		viewAboutVirtualStations = (TextView) findViewById(R.id.VirtualStationDisclosureButton);

		// With black as both the multiply colour and the add colour, every red, green and blue
		// channel becomes 0 and only alpha is kept, so both indicator drawables are drawn solid
		// black.
		ColorFilter cf = new LightingColorFilter(getResources().getColor(
				R.color.Black), getResources().getColor(R.color.Black));

		mDetailIndicator1 = (ImageView) findViewById(R.id.img_indicator1);
		mDetailIndicator1.getDrawable().setColorFilter(cf);

		mDetailIndicator2 = (ImageView) findViewById(R.id.img_indicator2);
		mDetailIndicator2.getDrawable().setColorFilter(cf);

		mWindDirectionImage = (ImageView) findViewById(R.id.WindDirectionArrow);

		mWindTextView = (TextView) findViewById(R.id.DetailWindText);
		mTimeTextView = (TextView) findViewById(R.id.DetailTimeText);
		mOtherTextView = (TextView) findViewById(R.id.DetailOtherText);
		mStationMessageHeaderTextView = (TextView) findViewById(R.id.FinePrintHintText);
		mStationMessageTextView = (TextView) findViewById(R.id.StationMessageText);

		mForecastGraphImage = (ImageButton) findViewById(R.id.ForecastGraphImage);
		mForecastTableImage = (ImageButton) findViewById(R.id.ForecastTableImage);
		// The table button stays empty until forecastTableImageHandler sets the decoded bitmap.
		mForecastTableImage.setBackgroundDrawable(null);
		mForecastTableImage.setImageBitmap(null);

		// Opens the scrolling table for this spot. The Spot object is passed as an extra as well
		// as its id and name.
		mForecastTableImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("CalvaRix", "forecast table image tapped");

				Intent forecastTable = new Intent(StationDetailActivity.this,
					ScrollingForecastTableViewActivity.class);
				forecastTable.putExtra("_id", mSpot.getSpotId());
				forecastTable.putExtra("spotName", mSpot.getName());
				forecastTable.putExtra("key_spot", mSpot);
				forecastTable.putExtra("key_spot_name", mSpot.getName());
				startActivity(forecastTable);
			}
		});

		// Both progress bars stay in front until the matching image handler hides them.
		mProgressTop.setVisibility(View.VISIBLE);
		mProgressTop.bringToFront();
		mProgressBottom.setVisibility(View.VISIBLE);
		mProgressBottom.bringToFront();

		scrollingGraphLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		mScrollingGraphImageView = (ImageView) findViewById(R.id.ScrollingDetailGraph);
		mScrollingGraphAxisImageView = (ImageView) findViewById(R.id.ScrollingDetailGraphAxis);

		// Converts 32 dp to pixels for the graph axis. For example, at a density of 2.0 it becomes
		// 64 px.
		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 32, getResources()
						.getDisplayMetrics());
		Log.d("CalvaRix", "axisWidth: " + width);

		mScrollingGraphAxisImageView.getLayoutParams().width = width;

		mImageScrollView = (ObservableScrollView) findViewById(R.id.HorizontalScrollView01);
		mImageScrollView.setVisibility(View.VISIBLE);
		mImageScrollView.setScrollViewListener(this);
		// gesturesScrolling uses the default SimpleOnGestureListener, and onTouch returns its
		// result for touches on the graph image.
		gesturesScrolling = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());
		mScrollingGraphImageView.setOnTouchListener(this);

		if (markerDrawable != null) {
			Bitmap bitmap = markerDrawable.getBitmap();
			bitmap.recycle();
			markerDrawable = null;
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// The icon starts as "add" until fillSpotData or the content observer checks isFavorite.
		mBtnRight1.setImageDrawable(getResources().getDrawable(
				R.drawable.add_favorite));
		mBtnRight2.setImageDrawable(getResources().getDrawable(
				R.drawable.action_more));

		mBtnRight1.setVisibility(View.VISIBLE);
		mBtnRight2.setVisibility(View.VISIBLE);

		mBtnRight1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchFavoriteStatus();
			}
		});

		// The quick action is rebuilt on every tap, so the favourite item's title matches the
		// spot's current favourite state.
		mBtnRight2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createQuickActionBar();
				quickAction.show(v);
			}
		});

		mBannerBackground = (ImageView) findViewById(R.id.adBannerBackground);
		layout = (LinearLayout) findViewById(R.id.linearLayout);

		mBannerView = (AdManagerAdView) findViewById(R.id.Advertisement);

		// onResume calls refreshAds as well, but that call falls inside the 20-second window and
		// is skipped, so only one banner is requested at start.
		refreshAds();

		// search_parameter_spotid holds this spot's id while the screen is alive. onDestroy and
		// the widget back path set it back to the string "null".
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putString("search_parameter_spotid", String.valueOf(mSpotID));
		editor.commit();

		mScrollingForecastTable = (LinearLayout) findViewById(R.id.ScrollingForecastTable);
		mForecastTableScrollView = (ObservableScrollView) findViewById(R.id.HorizontalScrollView02);

		// Both scroll views report to onScrollChanged, which tells them apart by view id.
		mForecastTableScrollView.setScrollViewListener(this);

		mForecastTableAxisHeaderLabel1 = (TextView) findViewById(R.id.HeaderLabel);
		mForecastTableAxisHour1Label = (TextView) findViewById(R.id.HourLabel1);
		mForecastTableAxisHour2Label = (TextView) findViewById(R.id.HourLabel2);
		mForecastTableAxisWindLabel = (TextView) findViewById(R.id.WindLabel);
		mForecastTableAxisWindGustLabel = (TextView) findViewById(R.id.WindGustLabel);
		mForecastTableAxisSkyLabel = (TextView) findViewById(R.id.SkyLabel);
		mForecastTableAxisTempLabel = (TextView) findViewById(R.id.TempLabel);
		mForecastTableAxisWaveHeightLabel = (TextView) findViewById(R.id.WaveHtLabel);
		mForecastTableAxisWavePeriodLabel = (TextView) findViewById(R.id.WavePeriod);

		mda = new ArrayList<ModelDataObject>();

		mForecastGraphHintText = (TextView) findViewById(R.id.ForecastGraphHintText);
		mForecastTableHintText = (TextView) findViewById(R.id.ForecastTableHintText);

		// A non-null result fills the screen at once. When the result is null,
		// onSpotSetRequestListener fills it later and hides the dialog.
		mSpot = RequestManager.getInstance(this).getSpotById(mSpotID,
				onSpotSetRequestListener);
		if (mSpot != null){
			// populate view immediately
			fillSpotData();
		} else {
			// show progress indicator, wait for spot loading
			showProgressDialog("Loading spot info...");
		}

		// The custom action bar's left button goes through onBackPressed, so the widget-launch
		// handling applies to it as well.
		View cv = getSupportActionBar().getCustomView();
		cv.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Copies mSpot into the header views and starts both forecast image requests. It returns at
	 * once while no spot is loaded. Each block has its own try, so a failing getter only blanks
	 * that part of the screen.
	 */
	private void fillSpotData() {
		if (mSpot == null) return;
		try {
			if (mSpot.isUpgradeAvailable()) {
				SpannableString spannableString = new SpannableString("View Wind Speed");
				// The span covers characters 0 to 15, which is the whole of "View Wind Speed".
				// Likewise, 0 to 12 covers all of "Experimental" below.
				spannableString.setSpan(new UnderlineSpan(), 0, 15, 0);
				viewWindSpeed.setText(spannableString);
				viewWindSpeed.setVisibility(View.VISIBLE);
			} else {
				viewWindSpeed.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Types 100 and 101 get the "Experimental" link. Type 101 also sets the boolean flag
			// in both forecast image requests.
			if (mSpot.getType() == 100 || mSpot.getType() == 101) {
				SpannableString spannableString = new SpannableString("Experimental");
				spannableString.setSpan(new UnderlineSpan(), 0, 12, 0);
				viewAboutVirtualStations.setText(spannableString);
				viewAboutVirtualStations.setVisibility(View.VISIBLE);
			} else {
				viewAboutVirtualStations.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		MarkerDrawable markerDrawableInstance = new MarkerDrawable();

		try {
			DiskLruImageCache _diskCache = new DiskLruImageCache(
					StationDetailActivity.this);
			imageManager = new ImageManager(_diskCache,
					StationDetailActivity.this);
			String imageName;

			// The cache key is built from the direction, the average speed truncated to an int,
			// and the type. For example, 270°, 12.8 and type 1 give
			// "spot_270deg_12wind_1type.png", and stationMode 4 adds "_nc" before ".png".
			if (stationMode == 4) {
				imageName = String.format("spot_%ddeg_%dwind_%dtype_nc.png",
						mSpot.getWindDirectionDeg(),
						(int) mSpot.getWindSpeedAvg(), mSpot.getType());
			} else {
				imageName = String.format("spot_%ddeg_%dwind_%dtype.png",
						mSpot.getWindDirectionDeg(),
						(int) mSpot.getWindSpeedAvg(), mSpot.getType());
			}

			Bitmap bitmapFromCache = imageManager
					.getBitmapFromDiskCache(imageName);
			// On a cache miss the marker is drawn by MarkerDrawable and kept in markerDrawable,
			// which onDestroy recycles. A cached bitmap is shown directly instead.
			if (bitmapFromCache == null) {
				if (stationMode == 4) {
					markerDrawable = markerDrawableInstance
							.getDrawableForNowCastList(
									StationDetailActivity.this, mSpot);
				} else {
					markerDrawable = markerDrawableInstance.getDrawableForList(
							StationDetailActivity.this, mSpot);
				}
				mWindDirectionImage.setImageDrawable(markerDrawable);

				// Adjust position of widget depending upon image
				// size
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWindDirectionImage
						.getLayoutParams();
				params.width = markerDrawable.getBitmap().getWidth();
				params.height = markerDrawable.getBitmap().getHeight();
				mWindDirectionImage.setLayoutParams(params);
			} else {
				mWindDirectionImage.setImageBitmap(bitmapFromCache);

				// Adjust position of widget depending upon image
				// size
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWindDirectionImage
						.getLayoutParams();
				params.width = bitmapFromCache.getWidth();
				params.height = bitmapFromCache.getHeight();
				mWindDirectionImage.setLayoutParams(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String windString;

		// If the spot's wind data throws, the screen is finished and the text falls back to "Not
		// Available".
		try {
			windString = "\r\n" + mSpot.getWindDesc() + " ("
					+ mSpot.getWindDirectionDeg() + "\u00b0)";
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			windString = "Not Available";
		}

		String windUnit = mPreferences.getString("wind_speed_unit", "kph");
		windUnit = windUnit.replace("kph", "km/h");

		String temperatureUnit = mPreferences.getString("temperature_unit", "C");
		String otherText = "";

		try {
			if (doubleToInt(mSpot.getAirTemp()) != 0)
				otherText = "Air: " + doubleToInt(mSpot.getAirTemp())
						+ " \u00b0" + temperatureUnit.toUpperCase() + "   ";
			if (doubleToInt(mSpot.getWaterTemp()) != 0)
				otherText += "Water: " + doubleToInt(mSpot.getWaterTemp())
						+ " \u00b0" + temperatureUnit.toUpperCase() + "   ";
			if (doubleToInt(mSpot.getPressure()) != 0)
				otherText += "Pressure: " + doubleToInt(mSpot.getPressure())
						+ "mbar";
		} catch (Exception ex) {
		}


		mWindTextView.setText(windString);

		try {
			mTimeTextView.setText(mSpot.getFormattedDate());
		} catch (Exception e) {
		}

		mOtherTextView.setText(otherText);
		try {
			// Shows the local-time note with the spot's name and source message. On failure both
			// message views keep their layout visibility.
			mStationMessageTextView
					.setText("All times Displayed are based on "
							+ mSpot.getName()
							+ " local time. "
							+ mSpot.getSourceMessage()
							+ " Please read and understand the disclaimer before using this information.");
			mStationMessageTextView.setVisibility(View.VISIBLE);
			mStationMessageHeaderTextView.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
		}

		int imageId = R.drawable.add_favorite;

		try {
			if (mSpot.isFavorite())
				imageId = R.drawable.remove_favorite;
		} catch (Exception ex) {
		}

		this.setTitle(mSpot.getName());

		mBtnRight1.setImageDrawable(getResources().getDrawable(
				imageId));

		// Both requests are asynchronous, and each one shows its own progress bar until its
		// handler runs.
		requestForecastTableImage();

		requestForecastGraphImage();
	}

	/**
	 * Builds a new banner view on every call and replaces everything inside linearLayout, so
	 * repeated refreshes do not stack banners. The boolean given to Util.bannerAdPa is false in
	 * landscape and true in portrait.
	 */
	private void requestBanner() {

		if (!Util.isPortrait(this)) {
			Log.d("CalvaRix", "Landscape");

			int adHeightInDP = 85;
			int adHeightInPixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, adHeightInDP, getResources()
							.getDisplayMetrics());
			int adWidthInDP = 320;
			int adWidthInPixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, adWidthInDP, getResources()
							.getDisplayMetrics());

			Log.d("CalvaRix", "Ad Height: " + String.valueOf(adHeightInPixels));
			Log.d("CalvaRix", "Ad Width: " + String.valueOf(adWidthInPixels));

			mBannerView = new AdManagerAdView(StationDetailActivity.this);
			// AdSize takes width first, so landscape asks for an 85 by 320 dp slot. The layout
			// params likewise get the 85 dp value as the width and the 320 dp value as the height,
			// in pixels.
			mBannerView.setAdSizes(new AdSize(85, 320));
			mBannerView.setAdUnitId("/00000000/ca-pub-0000000000000000/"
					+ Util.bannerAdPa(this, false));
			mBannerView.setLayoutParams(new ViewGroup.LayoutParams(adHeightInPixels,
					adWidthInPixels));

			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
			layout.removeAllViews();
			layout.addView(mBannerView);

			AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
			mBannerView.loadAd(adRequest);
		}
		else {
			Log.d("CalvaRix", "Portrait");

			mBannerView = new AdManagerAdView(StationDetailActivity.this);
			mBannerView.setAdSizes(new AdSize(320, 45));
			mBannerView.setAdUnitId("/00000000/ca-pub-0000000000000000/"
					+ Util.bannerAdPa(this, true));
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
			layout.removeAllViews();
			layout.addView(mBannerView);

			AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
			mBannerView.loadAd(adRequest);
		}
	}

	/**
	 * Copies every field of the existing alert into extras, so AlertSetupActivity opens with it
	 * already filled in. String.valueOf turns a null alert name into the text "null".
	 */
	private void editAlert(Alert alert) {

		Intent intent = new Intent(StationDetailActivity.this,
				AlertSetupActivity.class);

		intent.putExtra("_id", alert.getSpotId());
		intent.putIntegerArrayListExtra("alertDirections",
				alert.getDirections());
		intent.putExtra("alertMinThreshold",
				alert.getWindMin());
		intent.putExtra("alertMaxThreshold",
				alert.getWindMax());
		intent.putExtra("alertTrigger",
				alert.getTrigger());
		intent.putExtra("alertFrequency",
				alert.getFrequency());
		intent.putExtra("alertBeginHour",
				alert.getFromHour());
		intent.putExtra("alertBeginMin",
				alert.getFromMinute());
		intent.putExtra("alertEndHour", alert.getToHour());
		intent.putExtra("alertEndMin",
				alert.getToMinute());
		intent.putExtra("alertStationName",
				String.valueOf(alert.getAlertName()));
		intent.putExtra("alertId", alert.getAlertId());
		intent.putIntegerArrayListExtra("alertDays",
				alert.getDays());
		intent.putExtra("alertEnabled", alert.isEnabled());
		startActivity(intent);
	}

	/**
	 * A new alert carries only the spot id and the spot name. It needs mSpot to be loaded.
	 */
	private void addNewAlert() {
		Intent intent = new Intent(StationDetailActivity.this,
				AlertSetupActivity.class);
		intent.putExtra("_id", mSpotID);
		intent.putExtra("alertStationName", mSpot.getName());
		startActivity(intent);
	}

	private void createQuickActionBar() {

		// fav is kept in a field so the content observer can change its title later. Its icon is
		// add_favorite in both states.
		fav = new ActionItem(ADD_FAVORITE, getString(mSpot.isFavorite() ? R.string.remove : R.string.add), getResources()
				.getDrawable(R.drawable.add_favorite));
		ActionItem search = new ActionItem(SEARCH_NEARBY, getString(R.string.nearby),
				getResources().getDrawable(R.drawable.gd_action_bar_search));
		ActionItem alerts = new ActionItem(ALERTS, getString(R.string.alerts), getResources()
				.getDrawable(R.drawable.alert));
		ActionItem legend = new ActionItem(LEGEND, getString(R.string.legend), getResources()
				.getDrawable(R.drawable.info));
		ActionItem refresh = new ActionItem(REFRESH, getString(R.string.refresh),
				getResources().getDrawable(R.drawable.refresh));
		ActionItem share = new ActionItem(SHARE, getString(R.string.share),
				getResources().getDrawable(R.drawable.gd_action_bar_share));

		quickAction = new QuickAction(this, 1);

		quickAction.addActionItem(fav);
		quickAction.addActionItem(search);
		quickAction.addActionItem(alerts);
		quickAction.addActionItem(legend);
		quickAction.addActionItem(refresh);
		quickAction.addActionItem(share);

		// All six items share one click listener, which switches on the action id.
		quickAction.setOnActionItemClickListener(onActionItemClickListener);
	}
	private void showUpgradeMembershipDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) means only the Yes or No buttons close this dialog.
		builder.setMessage(
				"Full access to this weather station requires a membership upgrade.\nWould you like to know more?")
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(StationDetailActivity.this, SignUpActivity.class));
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	private void showLoginDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// "Ok" opens the settings screen after closing the dialog. Back and outside taps are
		// ignored, because the dialog cannot be cancelled.
		builder.setMessage("Please sign-in to use this data.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						StartActivity.openSettings(StationDetailActivity.this);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			boolean upgradedUser = false;

			if (RequestManager.getInstance(this).getUser().getCanToggleAds().equalsIgnoreCase("true"))
				upgradedUser = false;
			else
				upgradedUser = true;

			if (upgradedUser
					|| PreferenceManager.getDefaultSharedPreferences(
							getBaseContext()).getString("show_ads", "null")
							.equalsIgnoreCase("0")) {
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onStop() {
		// Saves the spot id under RESTORE_ID so that a later launch without an id reopens this
		// spot. The service is stopped here so refresh messages only arrive while the screen is
		// started.
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putInt(RESTORE_ID, mSpotID);
		editor.commit();
		stopService(autoRefreshIntent);
		super.onStop();
	}

	int getScreenOrientation() {

		// "window" is the window-service name. The value returned is the display's rotation.
		WindowManager windowManager =  (WindowManager)getSystemService("window");
		return windowManager.getDefaultDisplay().getOrientation();
	}

	/**
	 * Math.round on a float rounds half up. For example, 2.5 gives 3 and -2.5 gives -2. Doubles
	 * lose any precision beyond float before rounding.
	 */
	static int round(double input) {
		int roundedInt = Math.round((float) input);
		return roundedInt;
	}

	@Override
	protected void onDestroy() {

		Log.d("CalvaRix", "StationDetailActivity destroyed");

		// Detaches the listeners first, so no scroll or touch callback reaches fields that are
		// cleared below.
		mImageScrollView.setScrollViewListener(null);
		mScrollingGraphImageView.setOnTouchListener(null);
		mForecastTableScrollView.setScrollViewListener(null);

		ftd = null;

		if (mda != null) {

			for (ModelDataObject md : mda) {
			}
			mda.clear();
			mda = null;
		}

		mScrollingGraphImageView.destroyDrawingCache();
		mScrollingGraphAxisImageView.destroyDrawingCache();

		// Recycles the shared static bitmaps. The graph and table references are set to null so
		// the next instance's handlers do not recycle them again.
		if (mScrollingBitmap != null)
			mScrollingBitmap.recycle();
		if (mForecastTableBitmap != null)
			mForecastTableBitmap.recycle();

		mForecastTableBitmap = null;

		if (mForecastGraphBitmap != null)
			mForecastGraphBitmap.recycle();

		mForecastGraphBitmap = null;

		if (markerDrawable != null) {
			Bitmap bitmap = markerDrawable.getBitmap();
			bitmap.recycle();
			markerDrawable = null;
		}

		mForecastGraphImage = null;
		mForecastTableImage = null;

		// Clears the stored spot id so it does not affect the next detail screen.
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putString("search_parameter_spotid", "null");
		editor.commit();

		try {
			if (mProgressTop != null) {
				mProgressTop.setVisibility(View.GONE);
			}

			mProgressTop = null;
		} catch (Exception ex) {

		}

		try {
			if (mProgressBottom != null) {
				mProgressBottom.setVisibility(View.GONE);
			}

			mProgressBottom = null;
		} catch (Exception ex) {

		}

		super.onDestroy();
	}

	/**
	 * Starts a fresh spot-set request for this id with no listener, reads mSpot again from
	 * RequestManager without a listener, and then requests both forecast images again for the
	 * current spot id.
	 */
	private void refreshScreen() {

		UrlBuilder urlBuilder = new UrlBuilder(this, "/wxengine/rest/spot/getSpotSetByList");
		urlBuilder.addParameter("spot_list", String.valueOf(mSpotID));
		new SpotSetRequest(this, 2, null)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);

		mSpot = RequestManager.getInstance(this).getSpotById(mSpotID);

		requestForecastTableImage();
		requestForecastGraphImage();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Shows exactly one favourite entry, Delete or Add, depending on the spot's state,
		// followed by the entries from context_menu_detail.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (mSpot.isFavorite()) {
			menu.add(0, MENU_DELETE, 1, R.string.DeleteFavorite);
		} else {
			menu.add(0, MENU_ADD, 1, R.string.AddFavorite);
		}

		getMenuInflater().inflate(R.menu.context_menu_detail, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the two favourite ids are handled here. Every item, handled or not, is still passed
		// on to super.
		switch (item.getItemId()) {
		case MENU_DELETE:
			RequestManager.getInstance(this).removeSpotFromProfile(mSpot, null);
			break;
		case MENU_ADD:
			RequestManager.getInstance(this).addSpotToProfile(mSpot, null);
			break;
		}

		return super.onContextItemSelected(item);
	}

	private void switchFavoriteStatus() {
		// Removal goes by the Spot object, while adding goes by the spot's latitude and longitude.
		// Neither call passes a listener.
		if (mSpot.isFavorite())
			RequestManager.getInstance(this).removeSpotFromProfile(mSpot, null);
		else
			RequestManager.getInstance(this).addSpotToProfileByLatLon(
					mSpot.getLatitude(), mSpot.getLongitude(), null);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Hides the banner when its animation finishes.
		mBannerView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	private static int doubleToInt(double number) {

		// Uses the same float round-half-up as round. For example, 1013.5 mbar gives 1014.
		return Math.round((float) number);

	}

	@Override
	protected void onResume() {
		Log.d("CalvaRix", "Detail activity is resumed");
		super.onResume();
		// startService can throw SecurityException or IllegalStateException, for example when the
		// system does not allow a service start at that moment. Both are logged so that resume
		// carries on and the ads still refresh.
		try {
			startService(autoRefreshIntent);
		} catch (SecurityException ex) {
			Log.d("WAService", "Service start not allowed right now");
			Log.w("WAService", ex.getMessage());
		} catch (IllegalStateException ex) {
			Log.d("WAService", "Service start not allowed right now");
			Log.w("WAService", ex.getMessage());
		}

		refreshAds();
	}

	public void refreshAds() {

		try {

			// Skips the call when the last refresh was at most 20 seconds ago. For example, with a
			// last refresh at 1000 s, a call at 1015 s returns and a call at 1021 s goes through.
			// The stamp is set before the banner request, so a failed attempt still blocks retries
			// for 20 seconds.
			if (Math.abs(refreshAdTimeStamp - (System.currentTimeMillis() / 1000)) <= 20)
				return;

			Log.d("CalvaRix", "refreshAds");
			refreshAdTimeStamp = System.currentTimeMillis() / 1000;

			String showAdsView;
			try {
				String canToggleAds = RequestManager.getInstance(this).getUser().getCanToggleAds();

				// A canToggleAds value of "true" means the banner can be turned off, so the
				// show_ads preference then decides. A null value, any other value, or an exception
				// always shows the banner.
				if (canToggleAds != null && canToggleAds.equalsIgnoreCase("true")) {
					showAdsView = "false";
				} else {
					showAdsView = "true";
				}
				Log.d("Show Ads", showAdsView);
			} catch (Exception ex) {
				ex.printStackTrace();
				showAdsView = "true";
			}

			Log.d("Show Ads", showAdsView);

			if (showAdsView.equalsIgnoreCase("true")) {


				Log.d("Show Ads", "true - 1");
				layout.setVisibility(View.VISIBLE);


				requestBanner();
			}
			else if (PreferenceManager.getDefaultSharedPreferences(
					getBaseContext()).getString("show_ads", "null")
					.equalsIgnoreCase("0")) {


				Log.d("Show Ads", PreferenceManager
						.getDefaultSharedPreferences(getBaseContext())
						.getString("show_ads", "null"));

				Log.d("Show Ads", "Remove Ads!");
				layout.setVisibility(View.GONE);
			} else {


				Log.d("Show Ads", PreferenceManager
						.getDefaultSharedPreferences(getBaseContext())
						.getString("show_ads", "null"));

				Log.d("Show Ads", "Show Ads!");
				layout.setVisibility(View.VISIBLE);

				requestBanner();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// On any failure, the banner is still requested whenever the layout exists.
			if (layout != null) {
				Log.d("Show Ads", "error getting show_ads parameter");
				layout.setVisibility(View.VISIBLE);
				requestBanner();
				Log.d("Show Ads", "true - 2");
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Touches on the scrolling graph go to gesturesScrolling. Any other view goes to gestures.
		// The detector's result decides whether the touch counts as consumed.
		if (v == mScrollingGraphImageView) {
			return gesturesScrolling.onTouchEvent(event);
		} else {
			return gestures.onTouchEvent(event);
		}

	}

	@Override
	// Handle the back key
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through onBackPressed so the widget-launch path applies, and false is
		// returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(StationDetailActivity.class.getName(), "back button pressed");
			onBackPressed();
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("CalvaRix", "onWindowsFocusChanged!");
		Log.d("CalvaRix", String.valueOf(hasFocus));
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldX, int oldY) {

		// Scrolling the table sends the "forecastGraphScrolled" broadcast with the new x offset
		// for any receiver registered for that action.
		if (scrollView.getId() == mForecastTableScrollView.getId()) {

			Intent i = new Intent("forecastGraphScrolled");
			i.putExtra("xvalue", x);

			sendBroadcast(i);
		}

		else {

			Log.d("ScrollViewEvents", "Old X Value: " + oldX
					+ " New X Value: " + x);

			// The position is recorded before the null check, so it stays current even when there
			// are no arrow buttons.
			currentScrollPosition = x;
			if (mGetBack == null || mGetForward == null)
				return;
			// The back arrow only shows within 10 px of the left edge. For example, x = 5 shows it
			// and x = 10 hides it. The forward arrow only shows when x is more than 10 px short of
			// maxScrollPosition.
			if (startOffset == -168)
				mGetBack.setVisibility(View.INVISIBLE);
			else if (x < 10)
				mGetBack.setVisibility(View.VISIBLE);
			else
				mGetBack.setVisibility(View.INVISIBLE);

			if (endOffset == 240)
				mGetForward.setVisibility(View.INVISIBLE);
			else if (x > (maxScrollPosition - 10))
				mGetForward.setVisibility(View.VISIBLE);
			else
				mGetForward.setVisibility(View.INVISIBLE);
		}
	}

	public void reload() {
		// Restarts the screen with its own intent. The animation flag and the two
		// overridePendingTransition(0, 0) calls stop both the closing and the opening transition
		// from playing.
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	public void requestForecastGraphImage() {

		// msg.obj carries the path of the graph image file. The old bitmap is recycled before the
		// new one is decoded. Any failure, such as a null path or an unreadable file, is
		// swallowed, and the progress bar keeps showing.
		Handler forecastGraphImageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				try {
					mForecastGraphHintText.setVisibility(View.VISIBLE);
					if (mForecastGraphBitmap != null)
						mForecastGraphBitmap.recycle();
					mForecastGraphFileName = (String) msg.obj;
					mForecastGraphBitmap = BitmapFactory
							.decodeFile(mForecastGraphFileName);
					mForecastGraphImage.setBackgroundDrawable(null);
					mForecastGraphImage.setImageBitmap(mForecastGraphBitmap);
					mForecastGraphImage.setVisibility(View.VISIBLE);
					mProgressTop.setVisibility(View.GONE);
					mDetailIndicator1.setVisibility(View.VISIBLE);
				} catch (Exception ex) {

				}
				super.handleMessage(msg);
			}
		};

		try{
			mProgressTop.setVisibility(View.VISIBLE);
		}
		catch(Exception ex){

		}

		// The same request is sent in both cases, and only the boolean differs: it is true for
		// type 101.
		if (mSpot.getType() == 101)
			RequestManager.getInstance(this).getForecastGraphImage(mSpotID,
					true, -6, 6, mScreenOrientation, forecastGraphImageHandler);
		else
			RequestManager.getInstance(this).getForecastGraphImage(mSpotID,
					false, -6, 6, mScreenOrientation, forecastGraphImageHandler);
	}

	public void requestForecastTableImage() {

		// When the image arrives, the scrolling table and its scroll view are hidden and the
		// static table image with its indicator is shown instead. The file path comes in msg.obj.
		Handler forecastTableImageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					mForecastTableHintText.setVisibility(View.VISIBLE);

					mForecastTableScrollView.setVisibility(View.GONE);
					mScrollingForecastTable.setBackgroundDrawable(null);
					mScrollingForecastTable.setVisibility(View.GONE);

					if (mForecastTableBitmap != null)
						mForecastTableBitmap.recycle();
					mForecastTableFileName = (String) msg.obj;
					mForecastTableBitmap = BitmapFactory
							.decodeFile(mForecastTableFileName);
					mForecastTableImage.setBackgroundDrawable(null);
					mForecastTableImage.setImageBitmap(mForecastTableBitmap);
					mForecastTableImage.setVisibility(View.VISIBLE);
					mProgressBottom.setVisibility(View.GONE);
					mDetailIndicator2.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				super.handleMessage(msg);
			}
		};

		try{
			if (mProgressBottom != null) {
				mProgressBottom.setVisibility(View.VISIBLE);
		}
		}
		catch(Exception ex){

		}

		// The request is only sent once a spot is loaded, so calling this method early has no
		// effect other than showing the progress bar.
		if (mSpot != null) {
			if (mSpot.getType() == 101)
				RequestManager.getInstance(this).getForecastTableImage(mSpotID,
                        true, -6, 6, mScreenOrientation, forecastTableImageHandler);
			else
				RequestManager.getInstance(this).getForecastTableImage(mSpotID,
                        false, -6, 6, mScreenOrientation,
						forecastTableImageHandler);
		}
	}

	public void displaySpotMessage() {
		// Shows the spot's own message, titled with its name. Pressing the Dismiss button closes
		// the dialog even though its listener does nothing, because AlertDialog buttons dismiss on
		// click.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mSpot.getName());
		builder.setMessage(mSpot.getSpotMessage());
		builder.setCancelable(true);
		builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// When opened from a widget, back leads to the start screen for this spot
	@Override
	public void onBackPressed() {
		// After a widget launch, the preferences are set so that StartActivity opens on this spot.
		// Type 1 selects menu item 2 and types 100 or 101 select item 4. Other types only reset
		// last_state to HOME and clear the spot id.
		if (startedByWidget) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("search_parameter_spotid", "null"); // Should be
																	// set to
																	// null, so
																	// it won't
																	// impact the
																	// next
																	// detail
																	// screen
			editor.putString("last_state", "HOME");

			if (mSpot.getType() == 1) {
				editor.putInt("currentSelectedMenuItem", 2);
				editor.putString("search_type_state", "SPOT");
				editor.putString("spot_latitude", String.valueOf(mSpot.getLatitude()));
				editor.putString("spot_longitude", String.valueOf(mSpot.getLongitude()));
			} else if (mSpot.getType() == 100 || mSpot.getType() == 101) {
				editor.putInt("currentSelectedMenuItem", 4);
				editor.putString("search_type_state", "SPOT");
				editor.putString("spot_latitude", String.valueOf(mSpot.getLatitude()));
				editor.putString("spot_longitude", String.valueOf(mSpot.getLongitude()));
			}

			editor.commit();

			Intent start = new Intent(this, StartActivity.class);
			startActivity(start);
			finish();
		} else {
			finish();
		}
	}

	@Override
	int getAppStateKey() {
		return 2;
	}

}
