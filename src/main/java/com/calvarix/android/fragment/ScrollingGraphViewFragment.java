/*
 * Shows one spot's current conditions and a horizontally scrolling forecast graph image.
 * onCreateView reads the spot id from the arguments and starts an asynchronous spot request; the
 * listener callbacks switch to the UI thread, and once a spot arrives, initialize fills in the
 * text views and calls requestNewScrollingGraph. That method asks RequestManager for a graph
 * covering startOffset..endOffset and decodes the file name delivered to a Handler. The back and
 * forward buttons shift that window, while scroll callbacks and the Handler share the offsets and
 * scroll positions to decide when the buttons show. A local broadcast, registered between attach
 * and detach, starts a fresh spot request, and onDestroy releases bitmaps, resets the saved spot
 * id preference and cancels the pending task.
 */
package com.calvarix.android.fragment;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.ObservableScrollView;
import com.calvarix.android.activity.ScrollViewListener;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.List;

/**
 * Acts as its own spot-request listener, animation listener, touch listener and scroll listener,
 * so every callback lands on this instance and reads or changes the same fields.
 */
public class ScrollingGraphViewFragment extends BaseSpotPagerFragment
        implements SpotSetRequest.IOnSpotSetRequestListener, Animation.AnimationListener, View.OnTouchListener,
        ScrollViewListener {

    /**
     * Bundle key under which newInstance stores the spot id and onCreateView reads it back.
     */
    private static final String KEY_SPOT_ID = "key_spot_id";

    /**
     * Per instance, so each fragment keeps its own graph views and loaded image.
     */
    private ImageView mScrollingGraphImageView;
    private ImageView mScrollingGraphAxisImageView;
    /**
     * The decoded graph bitmap, shown by both the graph view and the axis view; it is recycled
     * before each replacement and again in onDestroy.
     */
    private Bitmap mScrollingBitmap;
    /**
     * Path of the downloaded graph image, taken from the Handler message's obj.
     */
    private String mScrollingFileName;
    private TextView viewWindSpeed;
    private ObservableScrollView mImageScrollView;
    private GestureDetector gestures;
    /**
     * Built in initialize; onTouch routes touches on the graph image to this detector.
     */
    private GestureDetector gesturesScrolling;
    private ImageButton mGetBack;
    private ImageButton mGetForward;
    /**
     * Assigned only on the connected path of onCreateView and set to null in onDestroy;
     * onSpotsLoaded treats null as a signal to skip initialization.
     */
    private ProgressBar mProgress;
    private SharedPreferences mPreferences;
    /**
     * The current spot request, replaced by refreshScreen and cancelled in onDestroy.
     */
    private SpotSetRequest mTask;
    private RelativeLayout scrollingGraphLayout;
    private LinearLayout layout;
    /**
     * Marker drawable whose bitmap is recycled before a new one is built and again in onDestroy.
     */
    private BitmapDrawable markerDrawable;
    private ImageView mWindDirectionImage;

    TextView mWindTextView;
    TextView mTimeTextView;
    TextView mOtherTextView;

    Button mBannerClose;
    public static int screenDensity;

    private RelativeLayout root;
    /**
     * Set on the UI thread from the first loaded spot; while it is null, requestNewScrollingGraph
     * sends no request.
     */
    private Spot spot;
    private int spotId;

    /**
     * Static, so all instances share one reference and the most recent onCreateView overwrites it;
     * onAnimationEnd hides whichever banner was stored last.
     */
    private static AdManagerAdView mBannerView;
    /**
     * Captured in initialize and passed along with every graph request.
     */
    private int mScreenOrientation;
    TextView mStationMessageTextView;

    /**
     * Cycles 0, 1, 2, 0 across refreshScreen calls.
     */
    private int refreshAdTrigger = 0;
    public long refreshAdTimeStamp;

    /**
     * Start and end of the requested graph window. The button handlers keep them within -168..240,
     * and -6..12 is both the initial window and the only one that triggers centering.
     */
    private int startOffset = -6;
    private int endOffset = 12;

    /**
     * The last x reported by onScrollChanged, and the bitmap width minus the view width, computed
     * after each graph load; together they decide button visibility.
     */
    private int currentScrollPosition = 0;
    private int maxScrollPosition = 0;

    // Create a new Fragment to be placed in the activity layout
    public static ScrollingGraphViewFragment newInstance(int spotId) {
        ScrollingGraphViewFragment fragment = new ScrollingGraphViewFragment();

        // The spot id is passed to the fragment as a Bundle and retrieved
        // later from within the fragment by calling getArguments()
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_SPOT_ID, spotId);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.scrolling_graph, container, false);

        root = view.findViewById(R.id.root);

        // getArguments is non-null only when the fragment was built through newInstance.
        spotId = getArguments().getInt(KEY_SPOT_ID);

        layout = view.findViewById(R.id.linearLayout);

        mGetForward = view.findViewById(R.id.getForward);

        viewWindSpeed = view.findViewById(R.id.DetailWindSpeedButton);

        mWindDirectionImage = view.findViewById(R.id.WindDirectionArrow);
        mWindTextView = view.findViewById(R.id.DetailWindText);
        mTimeTextView = view.findViewById(R.id.DetailTimeText);
        mOtherTextView = view.findViewById(R.id.DetailOtherText);

        scrollingGraphLayout = view.findViewById(R.id.relativeLayout);
        mScrollingGraphImageView = view.findViewById(R.id.ScrollingDetailGraph);
        mScrollingGraphAxisImageView = view.findViewById(R.id.ScrollingDetailGraphAxis);
        mImageScrollView = view.findViewById(R.id.HorizontalScrollView01);

        mBannerView = view.findViewById(R.id.Advertisement);
        mGetBack = view.findViewById(R.id.getBack);

        // On the offline path the whole root is hidden and no request starts, so mProgress and
        // mTask stay null.
        if (!Util.isNetworkConnected(CalvaRixApplication.getInstance())) {
            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
            root.setVisibility(GONE);
        } else {
            mProgress = view.findViewById(R.id.graph_progressbar);
            mProgress.bringToFront();
            // The result returns through onSpotsLoaded or onSpotLoadFailed on this instance.
            mTask = RequestManager.getInstance(CalvaRixApplication.getInstance()).getSpotByIdAsync(spotId, this);

            // The wind speed link does not load anything; it shows a membership dialog whose
            // positive button opens the settings.
            viewWindSpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.MembershipRequired);
                    builder.setMessage(R.string.NeedToBeSignedInAlerts);
                    builder.setPositiveButton(R.string.SigninLearnmore, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            StartActivity.openSettings(getActivity());
                        }
                    });

                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();

                }
            });
        }

        return view;
    }

    @Override
    public void onSpotsLoaded(final List<Spot> spots) {
        // Can be called off the main thread, so every view change is posted with runOnUiThread. A
        // null list, an empty list or a null first element hides the root, and only the first spot
        // is ever used.
        if (spots == null || spots.isEmpty() || spots.get(0) == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    root.setVisibility(GONE);
                }
            });
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Returns early when mProgress is null, which happens after onDestroy or on the
                // offline path. isAdded guards initialize, because it relies on getActivity and
                // resources.
                if (mProgress == null) return;
                if (isAdded()) {
                    spot = spots.get(0);
                    layout.setVisibility(GONE);
                    initialize();
                }
            }
        });
    }

    @Override
    public void onSpotLoadFailed() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                root.setVisibility(GONE);
            }
        });
    }

    @Override
    public void onSpotMarkerLoaded(Spot spot) {

    }

    @Override
    public void onInfoLoaded(double[] info) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the ad settings; the outcome is not used
        try {
            // A canToggleAds value of "true", compared without case, maps to "False". Any
            // exception, such as a missing user, is caught and logged.
            String showAds = RequestManager.getInstance(CalvaRixApplication.getInstance()).getUser().getCanToggleAds()
                    .equalsIgnoreCase("true") ? "False" : "True";
            if (!showAds.equalsIgnoreCase("True")) {
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                        .getString("show_ads", "null").equalsIgnoreCase("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes and displays all the details after all data has been loaded
     */
    private void initialize() {
        // Captured once per initialize call and reused by every later graph request, including
        // those from the buttons and double taps.
        mScreenOrientation = this.getScreenOrientation();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());

        Log.d("mSpotID", "_id");

        // Offer the wind speed upgrade when it is available for this spot
        try {
            // The underline makes the label look like a link. Errors reading the upgrade flag
            // leave the link's visibility unchanged.
            if (spot.isUpgradeAvailable()) {
                String udata = "View Wind Speed";
                SpannableString content = new SpannableString(udata);
                content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);
                viewWindSpeed.setText(content);
                viewWindSpeed.setVisibility(VISIBLE);
            } else {
                viewWindSpeed.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String wsdesc, direction, tw, to;

        // wind units
        String windUnit = mPreferences.getString("wind_speed_unit", "kph").replace("kph", "km/h");

        // temperature units
        String tempUnit = mPreferences.getString("temperature_unit", "C");

        // Start spinning wheel
        mProgress.setVisibility(VISIBLE);
        // Stays visible until the graph Handler hides it.
        mProgress.bringToFront();

        Log.d("CalvaRix", "axisWidth: " + Integer.toString(50));
        // The axis view gets a fixed width of 50 pixels while showing the same bitmap as the
        // scrolling graph.
        mScrollingGraphAxisImageView.getLayoutParams().width = 50;

        // Request Scrolling Graph from the server
        mImageScrollView.setVisibility(VISIBLE);
        // Registering this fragment feeds onScrollChanged, which drives the visibility of the back
        // and forward buttons.
        mImageScrollView.setScrollViewListener(this);

        requestNewScrollingGraph();

        gesturesScrolling = new GestureDetector(getActivity(), new GestureListenerScrolling(mScrollingGraphImageView));

        // Touches reach onTouch, which sends them to gesturesScrolling, where a double tap reloads
        // the graph.
        mScrollingGraphImageView.setOnTouchListener(this);

        // initialize can run again when a refreshScreen request calls back through onSpotsLoaded,
        // so the old marker bitmap is recycled before it is replaced.
        if (markerDrawable != null) {
            markerDrawable.getBitmap().recycle();
            markerDrawable = null;
        }

        MarkerDrawable markerFactory = new MarkerDrawable();
        try {
            markerDrawable = markerFactory.getDrawableForList(getActivity(), spot);
            mWindDirectionImage.setImageDrawable(markerDrawable);
            // Sizes the arrow view to the marker bitmap's pixel dimensions.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWindDirectionImage.getLayoutParams();
            lp.width = markerDrawable.getBitmap().getWidth();
            lp.height = markerDrawable.getBitmap().getHeight();
            mWindDirectionImage.setLayoutParams(lp);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Create wind description
        try {
            // If the description fails, the host activity is finished, but this method still goes
            // on with "Not Available".
            wsdesc = spot.getWindDesc();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().finish();
            wsdesc = "Not Available";
        }
        to = "";
        // Values that round to 0 are left out; for example, air 0.4 rounds to 0 and is dropped,
        // while 18.6 becomes "Air: 19 °C" followed by three spaces.
        try {
            if (doubleToInt(spot.getAirTemp()) != 0) {
                to = to + "Air: " + doubleToInt(spot.getAirTemp()) + " " + (char) 0x00B0 + tempUnit.toUpperCase() + "   ";
            }
            if (doubleToInt(spot.getWaterTemp()) != 0) {
                to = to + "Water: " + doubleToInt(spot.getWaterTemp()) + " " + (char) 0x00B0 + tempUnit.toUpperCase() + "   ";
            }
            if (doubleToInt(spot.getPressure()) != 0) {
                to = to + "Pressure: " + doubleToInt(spot.getPressure()) + "mbar";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, 270 degrees gives " (270°)", which is appended to the wind description.
        direction = " (" + spot.getWindDirectionDeg() + (char) 0x00B0 + ")";
        tw = wsdesc + direction;

        mWindTextView.setText(tw);
        try {
            mTimeTextView.setText(spot.getFormattedDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOtherTextView.setText(to);


        // Save the current spot id to the preferences
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit();
        // commit writes synchronously; onDestroy later overwrites this value with the string
        // "null".
        editor.putString("search_parameter_spotid", String.valueOf(spot.getSpotId()));
        editor.commit();

        // Both buttons start invisible; the graph Handler and onScrollChanged decide when they
        // appear.
        mGetBack.setVisibility(View.INVISIBLE);
        mGetBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CalvaRix", "getBackClicked");
                mProgress.setVisibility(VISIBLE);
                mProgress.bringToFront();
                // Both ends move back by 18, so the window keeps its width, e.g. -6..12 becomes
                // -24..-6. A clamped start moves the end with it. -6 minus 9 steps of 18 lands
                // exactly on -168, the value that hides this button.
                startOffset = startOffset - 18;
                endOffset = endOffset - 18;

                if (startOffset < -168) {
                    endOffset = endOffset + (-168 - startOffset);
                    startOffset = -168;
                }
                if (endOffset > 240) endOffset = 240;

                requestNewScrollingGraph();
            }
        });

        mGetForward.setVisibility(View.INVISIBLE);
        mGetForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CalvaRix", "getForwardClicked");
                mProgress.setVisibility(VISIBLE);
                mProgress.bringToFront();
                // For example, 210..228 moves to 228..246; the end clamp then pulls the start back
                // by 6, giving 222..240, so the window keeps its width of 18.
                startOffset = startOffset + 18;
                endOffset = endOffset + 18;

                if (startOffset < -168) startOffset = -168;
                if (endOffset > 240) {
                    startOffset = startOffset - (endOffset - 240);
                    endOffset = 240;
                }

                requestNewScrollingGraph();
            }
        });

        // Top margins are raw pixels picked by density bucket and orientation; 240 is the value of
        // DENSITY_HIGH, and its branch uses the same margins as the default branch.
        ViewGroup.MarginLayoutParams mLPGetBack = (ViewGroup.MarginLayoutParams) mGetBack.getLayoutParams();
        ViewGroup.MarginLayoutParams mLPGetForward = (ViewGroup.MarginLayoutParams) mGetForward.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                if (!Util.isPortrait(getActivity())) {
                    Log.d("CalvaRix", "Landscape");
                    mLPGetBack.setMargins(0, 132, 0, 0);
                    mLPGetForward.setMargins(0, 132, 0, 0);
                } else {
                    mLPGetBack.setMargins(0, 150, 0, 0);
                    mLPGetForward.setMargins(0, 150, 0, 0);
                }
                break;
            case 240:
                if (!Util.isPortrait(getActivity())) {
                    Log.d("CalvaRix", "Landscape");
                    mLPGetBack.setMargins(0, 195, 0, 0);
                    mLPGetForward.setMargins(0, 195, 0, 0);
                } else {
                    mLPGetBack.setMargins(0, 248, 0, 0);
                    mLPGetForward.setMargins(0, 248, 0, 0);
                }
                break;
            default:
                if (!Util.isPortrait(getActivity())) {
                    Log.d("CalvaRix", "Landscape");
                    mLPGetBack.setMargins(0, 195, 0, 0);
                    mLPGetForward.setMargins(0, 195, 0, 0);
                } else {
                    mLPGetBack.setMargins(0, 248, 0, 0);
                    mLPGetForward.setMargins(0, 248, 0, 0);
                }
                break;
        }

    }

    /**
     * Rounds through float with Math.round, so 2.5 gives 3 and -2.5 gives -2.
     */
    private static int doubleToInt(double d) {
        return Math.round((float) d);
    }

    int getScreenOrientation() {
        // Display.getOrientation returns the display rotation index from 0 to 3, which is what
        // graph requests receive as mScreenOrientation.
        return ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    }

    @Override
    public void onDestroy() {
        Log.d("CalvaRix", "ScrollingGraphViewActivity destroyed");
        // Listener and bitmap cleanup runs only if the network is connected when the fragment is
        // destroyed, not based on how onCreateView went.
        if (Util.isNetworkConnected(CalvaRixApplication.getInstance())) {
            if (mImageScrollView != null) mImageScrollView.setScrollViewListener(null);
            if (mScrollingGraphImageView != null) {
                mScrollingGraphImageView.setOnTouchListener(null);
                mScrollingGraphImageView.destroyDrawingCache();
            }

            if (mScrollingGraphAxisImageView != null)
                mScrollingGraphAxisImageView.destroyDrawingCache();

            if (mScrollingBitmap != null) mScrollingBitmap.recycle();
            if (markerDrawable != null) {
                markerDrawable.getBitmap().recycle();
                markerDrawable = null;
            }
        }
        // Clear current spot from search_parameter_spotid
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit();
        // Stores the literal string "null" rather than removing the key.
        editor.putString("search_parameter_spotid", "null");
        editor.commit();

        try {
            if (mProgress != null) {
                mProgress.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After this, any onSpotsLoaded runnable that is still queued returns early.
        mProgress = null;

        if (mTask != null) {
            // cancel(true) may interrupt the request's worker thread.
            mTask.cancel(true);
        }

        super.onDestroy();
    }

    public void refreshScrollingGraph() {
        // Reloads the graph with the current offsets; the double-tap gesture calls it.
        this.requestNewScrollingGraph();
    }

    @Override
    public void onResume() {
        Log.d("CalvaRix", "Detail activity is resumed");
        super.onResume();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs at the end of whatever banner animation this fragment listens to.
        mBannerView.setVisibility(GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        GestureDetector detector = gestures;

        // Touches on the graph image use the scrolling detector, and other views fall back to
        // gestures; the detector's result becomes the touch result.
        if (v == mScrollingGraphImageView) detector = gesturesScrolling;

        return detector.onTouchEvent(event);
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        Log.d("ScrollViewEvents", "Old X Value: " + String.valueOf(oldx) + " New X Value: " + String.valueOf(x));
        // The back button shows only within 10 px of the left edge and only while the window start
        // is above -168. The forward button shows only past maxScrollPosition - 10 and only while
        // the window end is below 240; for example, with a maximum of 720, x = 715 shows it and x
        // = 700 hides it.
        currentScrollPosition = x;
        if (startOffset == -168) {
            mGetBack.setVisibility(View.INVISIBLE);
        } else {
            if (x < 10) {
                mGetBack.setVisibility(VISIBLE);
            } else {
                mGetBack.setVisibility(View.INVISIBLE);
            }
        }

        if (endOffset == 240) {
            mGetForward.setVisibility(View.INVISIBLE);
        } else {
            if (x > maxScrollPosition - 10) {
                mGetForward.setVisibility(VISIBLE);
            } else {
                mGetForward.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Most callbacks only log. onDown returns true so the detector keeps receiving the rest of
     * each gesture, and only the double-tap path does work.
     */
    private class GestureListenerScrolling implements GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener {
        ImageView view;

        public GestureListenerScrolling(ImageView view) {
            this.view = view;
        }

        public boolean onDown(MotionEvent event) {
            Log.d("CalvaRix", "onDown");
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("CalvaRix", "onFling");
            return true;
        }

        public boolean onDoubleTap(MotionEvent event) {
            Log.d("CalvaRix", "onDoubleTap");
            return true;
        }

        public void onLongPress(MotionEvent event) {
            Log.d("CalvaRix", "onLongPress");
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d("CalvaRix", "onScroll");
            return true;
        }

        public void onShowPress(MotionEvent event) {
            Log.d("CalvaRix", "onShowPress");
        }

        public boolean onSingleTapUp(MotionEvent event) {
            Log.d("CalvaRix", "onSingleTapUp");
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.d("CalvaRix", "onDoubleTapEvent");
            // onDoubleTapEvent fires for the down, move and up events of the second tap, so a
            // single double tap can request the graph more than once.
            refreshScrollingGraph();
            try {
                mProgress.setVisibility(VISIBLE);
                mProgress.bringToFront();
            } catch (Exception es) {
                es.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("CalvaRix", "onSingleTapConfirmed");
            return false;
        }
    }

    private void refreshScreen() {
        // Starts a fresh spot-set request for this spot id alone, on the thread-pool executor; its
        // results return through onSpotsLoaded, which runs initialize again.
        UrlBuilder builder = new UrlBuilder(CalvaRixApplication.getInstance(),
                "/wxengine/rest/spot/getSpotSetByList");

        builder.addParameter("spot_list", String.valueOf(spotId));

        mTask = new SpotSetRequest(CalvaRixApplication.getInstance(), 2, this);
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);

        try {
            mProgress.setVisibility(VISIBLE);
            mProgress.bringToFront();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Advances the counter through 0, 1, 2 and then wraps back to 0.
        if (refreshAdTrigger > 1) {
            refreshAdTrigger = 0;
        } else {
            refreshAdTrigger++;
        }
    }

    private void requestNewScrollingGraph() {
        // The no-argument Handler binds to the calling thread's looper; this method is called from
        // the UI thread, so handleMessage runs there and may touch views.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                try {
                    Log.d("CalvaRix", msg.toString());
                    // Both views drop the old bitmap before it is recycled, so neither draws a
                    // recycled bitmap.
                    mScrollingGraphImageView.destroyDrawingCache();
                    mScrollingGraphImageView.setImageBitmap(null);

                    mScrollingGraphAxisImageView.destroyDrawingCache();
                    mScrollingGraphAxisImageView.setImageBitmap(null);

                    // Release Bitmaps first when we can
                    if (mScrollingBitmap != null) {
                        mScrollingBitmap.recycle();
                    }

                    // Load the downloaded graph image into the graph views
                    mScrollingFileName = (String) msg.obj;
                    // decodeFile returns null for an unreadable file; the width reads below then
                    // throw inside the inner try and are caught.
                    mScrollingBitmap = BitmapFactory.decodeFile(mScrollingFileName);

                    mScrollingGraphImageView.setImageBitmap(mScrollingBitmap);
                    mScrollingGraphAxisImageView.setImageBitmap(mScrollingBitmap);

                    try {
                        // Center the graph on the current time for these offsets
                        if (startOffset == -6 && endOffset == 12) {
                            Log.d("CalvaRix", "offset unchanged, moving scrollview to current time at: " + String.valueOf((mScrollingBitmap.getWidth() - mImageScrollView.getWidth()) / 2));
                            // Centering happens only when the window is exactly -6..12. The
                            // target is (bitmap width - view width) / 2, e.g. (1200 - 480) / 2 =
                            // 360.
                            mImageScrollView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d("CalvaRix", "postScrollEvent");
                                    try {
                                        // The 100 ms post delay and this 250 ms sleep both run
                                        // before scrolling, and the sleep blocks the UI thread.
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // A zero width means the scroll view is not laid out yet; the
                                    // second scrollTo then replaces the first, leaving x at 100.
                                    if (mImageScrollView.getWidth() == 0) {
                                        mImageScrollView.scrollTo(mScrollingBitmap.getWidth() / 2, mScrollingBitmap.getHeight() / 2);
                                        mImageScrollView.scrollTo(100, 0);
                                    } else {
                                        mImageScrollView.scrollTo((mScrollingBitmap.getWidth() - mImageScrollView.getWidth()) / 2, mScrollingBitmap.getHeight() / 2);
                                    }
                                }
                            }, 100);
                        }

                        int size = mScrollingBitmap.getWidth();
                        int maxSize = mImageScrollView.getWidth();
                        // if width is zero (immediate screen rotation request causes this)
                        // then use android system width
                        if (maxSize == 0) {
                            maxSize = getResources().getDisplayMetrics().widthPixels;
                        }
                        // For example, a 1200 px bitmap in a 480 px view gives 720. A zero view
                        // width, which an immediate rotation can cause, falls back to the display
                        // width.
                        maxScrollPosition = size - maxSize;
                        Log.d("CalvaRix", "Max Scroll Amount: " + String.valueOf(size) + " " + String.valueOf(maxSize) + " = " + String.valueOf(maxScrollPosition));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (mProgress != null) {
                            mProgress.setVisibility(GONE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Log.d("CalvaRix", "requestNewScrollingGraph");
                    // Applies the same visibility rules as onScrollChanged, using the last stored
                    // scroll position, so the buttons are correct right after a load without any
                    // scrolling.
                    if (startOffset == -168) {
                        mGetBack.setVisibility(View.INVISIBLE);
                    } else {
                        if (currentScrollPosition < 10) {
                            mGetBack.setVisibility(VISIBLE);
                        } else {
                            mGetBack.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (endOffset == 240) {
                        mGetForward.setVisibility(View.INVISIBLE);
                    } else {
                        if (currentScrollPosition > maxScrollPosition - 10) {
                            mGetForward.setVisibility(VISIBLE);
                        } else {
                            mGetForward.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (OutOfMemoryError error) {
                    // On out-of-memory, both views are cleared, the bitmap is released and set to
                    // null, and a collection is requested; the layout is still shown below.
                    error.printStackTrace();
                    mScrollingGraphImageView.destroyDrawingCache();
                    mScrollingGraphImageView.setImageBitmap(null);

                    mScrollingGraphAxisImageView.destroyDrawingCache();
                    mScrollingGraphAxisImageView.setImageBitmap(null);

                    // Release Bitmaps first when we can
                    if (mScrollingBitmap != null) {
                        mScrollingBitmap.recycle();
                    }
                    mScrollingBitmap = null;

                    System.gc();
                }

                // Reached after both the normal path and the out-of-memory path.
                scrollingGraphLayout.setVisibility(VISIBLE);
                try {
                    if (mProgress != null) {
                        mProgress.setVisibility(GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.handleMessage(msg);
            }
        };

        // Assumes mProgress was set on the connected path of onCreateView.
        mProgress.setVisibility(VISIBLE);

        Log.d("CalvaRix", "Start Offset: " + String.valueOf(startOffset));
        Log.d("CalvaRix", "End Offset: " + String.valueOf(endOffset));

        // With no spot yet, no request is made and the Handler never gets a message, so the
        // progress bar stays visible.
        if (spot != null) {
            // Type 101 selects true for the third argument; every other type passes false.
            if (spot.getType() == 101) {
                RequestManager.getInstance(getActivity()).getScrollingDetailedGraph(spotId, spot.getType(), true, startOffset, endOffset, mScreenOrientation, handler);
            } else {
                RequestManager.getInstance(getActivity()).getScrollingDetailedGraph(spotId, spot.getType(), false, startOffset, endOffset, mScreenOrientation, handler);
            }
        }
        Log.d("CalvaRix", "Loading new scrolling graph image! Screen orientation " + mScreenOrientation);
    }

    /**
     * Each matching local broadcast starts refreshScreen, which reloads the spot and then
     * reinitializes the details.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshScreen();
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered on attach and unregistered on detach, so every attached instance reacts to
        // "SPOT_DETAIL_REFRESH_PAGE".
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("SPOT_DETAIL_REFRESH_PAGE"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Must stay paired with the registration in onAttach so the receiver does not outlive the
        // attachment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }
}
