/*
 * Shows one weather spot on a detail screen: the current wind, temperature and pressure text, a
 * wind marker image, a horizontally scrollable graph image for a window of offsets, and an ad
 * banner. onCreate takes the Spot from the intent. For type -1 it builds the screen at once; for
 * other types it loads the spot by id through RequestManager and builds the screen when
 * onSpotsLoaded arrives, and it also starts the auto-update service. requestNewScrollingGraph
 * sends startOffset..endOffset with the request, and its Handler decodes the returned file into
 * one bitmap that the graph and axis views share. The Back and Forward buttons shift that window,
 * and the load handler and onScrollChanged show or hide the buttons from the scroll position.
 * Between onStart and onStop a content observer re-renders the text from mSpot and refreshes ads
 * on every third change.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.AutoUpdateService;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.List;

/**
 * Implements the animation, touch, spot-set and scroll callbacks itself, so it passes `this` to
 * the request classes, the graph view and the scroll view.
 */
public class ScrollingGraphViewActivity extends CalvaRixActivity implements Animation.AnimationListener, View.OnTouchListener,SpotSetRequest.IOnSpotSetRequestListener,ScrollViewListener
{
    public static final int REQUEST_CODE = 1337;
    private static final String RESTORE_ID = "restore_id";
    
	TextView mStationMessageTextView;
	Intent autoRefreshIntent;
	private int mSpotID;
	private Spot mSpot = null;
	
    private  SpotSetRequest mTask;
    
	private ImageButton mGetForward;
	private ImageButton mGetBack;

	private ProgressBar mProgress;
	/**
	 * Static, so every instance of this activity shares it; each initialize call overwrites it
	 * with the view from the current layout.
	 */
	private static ImageView mScrollingGraphImageView;
	private RelativeLayout scrollingGraphLayout;

	private TextView viewWindSpeed;
	private TextView viewAboutVirtualStations;

	/**
	 * Wind marker image built from mSpot; its bitmap is recycled before initialize replaces it and
	 * again in onDestroy.
	 */
	private BitmapDrawable markerDrawable; 
			
    private ImageView mWindDirectionImage;
    TextView mWindTextView;
    TextView mTimeTextView;
    TextView mOtherTextView;
    
    private SharedPreferences mPreferences;
    
    public static int screenDensity;
    
    Button mBannerClose;
	
	LinearLayout layout;
    
    /**
     * Static and shared across instances, so requestBanner and onDestroy destroy it only when its
     * context is this activity.
     */
    private static AdManagerAdView mBannerView;
    /**
     * Seconds since the epoch of the last ad refresh that passed the gate; it starts at 0, so the
     * first refreshAds call always goes through.
     */
    public long refreshAdTimeStamp;
    
    /**
     * Decoded graph image that both the graph view and the axis view display; it is recycled
     * before each new decode, on out-of-memory and in onDestroy.
     */
    private static Bitmap mScrollingBitmap;
    private static ImageView mScrollingGraphAxisImageView;
    private ObservableScrollView mImageScrollView;
    private String mScrollingFileName;
    
    /**
     * Counts content-observer changes; refreshAds runs when it has passed 1, so on every third
     * change.
     */
    private int refreshAdTrigger = 0;
    
    
    /**
     * Window sent with each graph request, moved in steps of 18 by Back and Forward and kept
     * within -168..240; the default pair -6..12 is also the signal for the load handler to centre
     * the scroll view.
     */
    private int startOffset = -6;
    private int endOffset = 12;
    
    /**
     * Latest horizontal scroll x from onScrollChanged, compared with maxScrollPosition (bitmap
     * width minus scroll view width) to decide whether Forward is shown.
     */
    private int currentScrollPosition = 0;
    private int maxScrollPosition = 0;
    
    /**
     * Taken once in initialize and passed unchanged to every later graph request.
     */
    private int mScreenOrientation;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// With no network, only the empty layout is set and none of the view fields are looked up;
		// onResume's layout check and onDestroy's null checks cover that path.
		if(!Util.isNetworkConnected(ScrollingGraphViewActivity.this))
		{
			setMarginToTitle();
			Toast.makeText(this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
			setContentView(R.layout.empty_layout);
		}
		else{
			setContentView(R.layout.scrolling_graph);

			// Landscape runs fullscreen.
			if (!Util.isPortrait(this)) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			mProgress = (ProgressBar) findViewById(R.id.graph_progressbar);
			mProgress.bringToFront();

			// The id defaults to 0 when the extra is missing; the Spot extra is dereferenced right
			// away, so callers must always supply it.
			mSpotID = getIntent().getIntExtra("_id", 0);
			mSpot = (Spot) getIntent().getParcelableExtra("key_spot");
			
	        // Type -1 spots are shown from the intent's Spot without a network load; runOnUiThread
	        // runs the block at once, since onCreate is already on the UI thread.
	        if(-1 == mSpot.getType()){
	            runOnUiThread(new Runnable(){

	                @Override
	                public void run() {
	                	if(mProgress!= null)
	                	{
	                		initialize();
	                	
	                	}	
	                }});
	        	
	        }
	        else{
	        	// The loaded spot comes back through onSpotsLoaded, which calls initialize; mTask
	        	// is kept so onDestroy can cancel it.
	        	mTask = RequestManager.getInstance(this).getSpotByIdAsync(mSpotID, this);     
		        autoRefreshIntent = new Intent(this, AutoUpdateService.class);

				// create the Messenger object to
				// receive msgs from the service
				Messenger messenger = new Messenger(autoRefreshHandler);

				// put the messenger into the intent
				autoRefreshIntent.putExtra(
						"com.calvarix.android.autoupdateservice.EXTRA_MESSENGER", messenger);

				// If starting the service throws SecurityException or IllegalStateException, it is
				// only logged, and the screen works without auto refresh.
				try {
					startService(autoRefreshIntent);
				} catch (SecurityException e) {
					Log.d("WAService", "Service start not allowed right now");
					Log.w("WAService", e.getMessage());
				} catch (IllegalStateException e) {
					Log.d("WAService", "Service start not allowed right now");
					Log.w("WAService", e.getMessage());
				}
	        }

		}
		
		// Runs on every path, including the offline one; initialize later replaces this title with
		// mSpot.getName().
		setTitle(this.getIntent().getExtras().getString("key_spot_name"));


		
	}

	/**
	 * Builds the whole loaded screen from mSpot and requests the first graph. It needs mSpot set
	 * and the scrolling_graph layout in place. It can run more than once, because refreshScreen's
	 * SpotSetRequest calls back into onSpotsLoaded, so it clears the state left by the previous
	 * run, such as the marker bitmap.
	 */
	private void initialize() {
		
		//Save the screen orientation;
		mScreenOrientation = getScreenOrientation();
		
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		Log.d("mSpotID", "_id");

		

		// Controls visibility of the view Wind Speed Button
		viewWindSpeed = (TextView) findViewById(R.id.DetailWindSpeedButton);
		viewAboutVirtualStations = (TextView) findViewById(R.id.VirtualStationDisclosureButton);
		// The wind speed label only opens a membership dialog whose positive button opens
		// settings; it shows no data itself.
		viewWindSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ScrollingGraphViewActivity.this);

				builder.setTitle(R.string.MembershipRequired);
				builder.setMessage(R.string.NeedToBeSignedInAlerts);

				builder.setPositiveButton(R.string.SigninLearnmore,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								StartActivity.openSettings(ScrollingGraphViewActivity.this);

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

		try{
		// The label is shown only when the spot reports an upgrade; an exception from the spot is
		// printed and leaves the label as the layout set it.
		if (mSpot.isUpgradeAvailable())
		{
			String buttonText = new String("View Wind Speed");
			SpannableString content = new SpannableString(buttonText);
			content.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
			viewWindSpeed.setText(content);
			viewWindSpeed.setVisibility(View.VISIBLE);
		}
		else
		{
			viewWindSpeed.setVisibility(View.GONE);
		}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
    		// Types 100 and 101 get the underlined "Experimental" label; all other types hide it.
    		if(mSpot.getType() == 100|| mSpot.getType() == 101){
    			   String buttonText = new String("Experimental");
    			    SpannableString content = new SpannableString(buttonText);
    			    content.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
    			    viewAboutVirtualStations.setText(content);
    				viewAboutVirtualStations.setVisibility(View.VISIBLE);
    			}
    			else{
    				viewAboutVirtualStations.setVisibility(View.GONE);
    			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		

	

		String mWindSpeedUnit = mPreferences.getString(
				"wind_speed_unit", "kph");
				mWindSpeedUnit = mWindSpeedUnit.replace("kph", "km/h");
		// Only the temperature unit is used below, upper-cased after a degree sign.
		String temperatureUnit = mPreferences.getString(
				"temperature_unit", "C");
						
		mWindDirectionImage = (ImageView) findViewById(R.id.WindDirectionArrow);
		mWindTextView = (TextView) findViewById(R.id.DetailWindText);
		mTimeTextView = (TextView) findViewById(R.id.DetailTimeText);
		mOtherTextView = (TextView) findViewById(R.id.DetailOtherText);

		mProgress.setVisibility(View.VISIBLE);
		mProgress.bringToFront();
		
		scrollingGraphLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
		
		mScrollingGraphImageView = (ImageView) findViewById(R.id.ScrollingDetailGraph);
		
		mScrollingGraphAxisImageView = (ImageView) findViewById(R.id.ScrollingDetailGraphAxis);
		
		// Raw pixels, not dp, so the axis column has the same pixel width at every density.
		int axisWidth = 50;
		Log.d("CalvaRix", "axisWidth: " + axisWidth);
		
		mScrollingGraphAxisImageView.getLayoutParams().width = axisWidth;
		
		mImageScrollView = (ObservableScrollView) findViewById(R.id.HorizontalScrollView01);
		mImageScrollView.setVisibility(View.VISIBLE);
		mImageScrollView.setScrollViewListener(this);
		
		// The graph arrives later on graphHandler; the progress bar stays visible until then.
		requestNewScrollingGraph();
		
		// Touches on the graph view reach this detector through onTouch.
		gesturesScrolling = new GestureDetector(this,
				new GestureListenerScrolling(mScrollingGraphImageView));
		mScrollingGraphImageView.setOnTouchListener(this);
		

		// Recycles the bitmap left by a previous initialize run before it is replaced.
		if(markerDrawable!= null)
		{
			markerDrawable.getBitmap().recycle();
			markerDrawable = null;
		}
		
		MarkerDrawable windSpeedDirList = new MarkerDrawable();
		try 
		{
			// The ImageView is sized to the marker bitmap's pixel size; if building the marker
			// throws, the view keeps its previous image and size.
			markerDrawable = windSpeedDirList.getDrawableForList(this, mSpot);
			mWindDirectionImage.setImageDrawable(markerDrawable);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWindDirectionImage
					.getLayoutParams();
			params.width = markerDrawable.getBitmap().getWidth();
			params.height = markerDrawable.getBitmap().getHeight();
			mWindDirectionImage.setLayoutParams(params);

		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}

		String windText;
		// finish() only schedules the close, so the rest of initialize still runs, with "Not
		// Available" as the wind text.
		try
		{
			windText = mSpot.getWindDesc();
		}
		catch(Exception e)
		{
    		e.printStackTrace();
    		this.finish();
    		windText = "Not Available";
		}
		// Each value is added only when its rounded value is non-zero; for example air 14.6 rounds
		// to 15 and gives "Air: 15 °C   ", while air 0.4 rounds to 0 and is left out.
		String otherText = "";
		
		try{
		if(doubleToInt(mSpot.getAirTemp()) != 0)
			otherText += "Air: " + doubleToInt(mSpot.getAirTemp()) + " " + (char) 0x00B0 + temperatureUnit.toUpperCase() + "   ";
		
			if(doubleToInt(mSpot.getWaterTemp()) != 0)
				otherText += "Water: " + doubleToInt(mSpot.getWaterTemp()) + " " + (char) 0x00B0 + temperatureUnit.toUpperCase() + "   ";
			
			if(doubleToInt(mSpot.getPressure()) != 0)
				otherText += "Pressure: " + doubleToInt(mSpot
						.getPressure()) + "mbar";
		}
		catch(Exception e){
		e.printStackTrace();
		}
		
		mWindTextView.setText(windText);
		
		try {
			mTimeTextView.setText(mSpot.getFormattedDate());
		} catch (Exception e) {
			e.printStackTrace();
		}

		mOtherTextView.setText(otherText);

		setTitle(mSpot.getName());

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		layout = (LinearLayout) findViewById(R.id.linearLayout);
		mBannerView = (AdManagerAdView) findViewById(R.id.Advertisement);
		layout.setVisibility(View.VISIBLE);
		// This call sets refreshAdTimeStamp, so the second refreshAds call at the end of
		// initialize, well within 20 seconds, does nothing.
		refreshAds();

		// The id stored here is reset to "null" in onDestroy and by the menu actions.
		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		preferenceEditor.putString("search_parameter_spotid", String.valueOf(mSpotID));		
        preferenceEditor.commit();
        
        mGetBack = (ImageButton) findViewById(R.id.getBack);
        // Both buttons start hidden; the graph load handler and onScrollChanged decide when they
        // appear.
        mGetBack.setVisibility(View.INVISIBLE);
        mGetBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Log.d("CalvaRix", "getBackClicked");
				mProgress.setVisibility(View.VISIBLE);
				mProgress.bringToFront();
				// Each step moves both ends by 18, so the window width stays the same until a
				// clamp moves it. From the starting -6..12, nine Back presses give exactly
				// -168..-150. Thirteen Forward presses would give 228..246, which is moved to
				// 222..240, so the window stays 18 wide. The == checks on -168 and 240
				// that hide the buttons depend on these clamps.
				startOffset = startOffset-18;
				endOffset = endOffset-18;
				if(startOffset < -168){
				    endOffset = endOffset + (-168 - startOffset);
				    startOffset = -168;
				}
				if(endOffset > 240){
				    endOffset = 240;
				}
				requestNewScrollingGraph();
			}
		});

        mGetForward = (ImageButton) findViewById(R.id.getForward);
        mGetForward.setVisibility(View.INVISIBLE);
        mGetForward.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
			    Log.d("CalvaRix", "getForwardClicked");
			    
    			mProgress.setVisibility(View.VISIBLE);
    			mProgress.bringToFront();
			    // Mirror of the Back handler: offsets only grow here, so in practice only the end
			    // clamp fires, pulling the start back by the overshoot.
			    startOffset = startOffset+18;
			    endOffset = endOffset+18;
			    if(startOffset < -168){
                    startOffset = -168;
                }
                if(endOffset > 240){
                    startOffset = startOffset - (endOffset - 240);
                    endOffset = 240;
                }
			    requestNewScrollingGraph();
			    
			}
		});

        // Top margins are raw pixels picked by density bucket and orientation: high and unlisted
        // densities use 195 in landscape and 248 in portrait, medium and low use 132 and 150.
        ViewGroup.MarginLayoutParams paramsBack = (ViewGroup.MarginLayoutParams) mGetBack.getLayoutParams();
        ViewGroup.MarginLayoutParams paramsForward = (ViewGroup.MarginLayoutParams) mGetForward.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch(metrics.densityDpi){
        case DisplayMetrics.DENSITY_HIGH:
            if(!Util.isPortrait(this)){
                Log.d("CalvaRix", "Landscape");
                paramsBack.setMargins(0, 195, 0, 0);
                paramsForward.setMargins(0, 195, 0, 0);
            }
            else {
                paramsBack.setMargins(0, 248, 0, 0);
                paramsForward.setMargins(0, 248, 0, 0);
            }
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            if(!Util.isPortrait(this)){
                Log.d("CalvaRix", "Landscape");
                paramsBack.setMargins(0, 132, 0, 0);
                paramsForward.setMargins(0, 132, 0, 0);
            }
            else {
                paramsBack.setMargins(0, 150, 0, 0);
                paramsForward.setMargins(0, 150, 0, 0);
            }
            break;
        case DisplayMetrics.DENSITY_LOW:
            if(!Util.isPortrait(this)){
                Log.d("CalvaRix", "Landscape");
                paramsBack.setMargins(0, 132, 0, 0);
                paramsForward.setMargins(0, 132, 0, 0);
            }
            else {
                paramsBack.setMargins(0, 150, 0, 0);
                paramsForward.setMargins(0, 150, 0, 0);
            }
            break;
        default:
            if(!Util.isPortrait(this)){
                Log.d("CalvaRix", "Landscape");
                paramsBack.setMargins(0, 195, 0, 0);
                paramsForward.setMargins(0, 195, 0, 0);
            }
            else {
                paramsBack.setMargins(0, 248, 0, 0);
                paramsForward.setMargins(0, 248, 0, 0);
            }
            break;
        }
        
        refreshAds();
	}

	/**
	 * Handles gestures on the graph view; onTouch sends touches from any other view to gestures.
	 */
	private GestureDetector gesturesScrolling;
	private GestureDetector gestures;

	
	/**
	 * Replaces whatever is in linearLayout with a new ad view and loads an ad. Landscape uses an
	 * 85-wide by 320-tall size, and the layout params get the dp-converted values in the same
	 * width, height order, for example 170 by 640 px at density 2.0. Portrait uses 320 by 45 with
	 * the layout's default params. The unit id is a fixed prefix plus Util.bannerAdPa for the
	 * orientation.
	 */
	private void requestBanner(){
		// The static field may hold another instance's banner, which is left alone; only this
		// activity's own banner is destroyed.
		if(mBannerView != null && mBannerView.getContext() == this){
			mBannerView.destroy();
		}
		if(!Util.isPortrait(this)){
			Log.d("CalvaRix","Landscape");

			Context context = this;
			Resources r = context.getResources();
			int height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 85, r.getDisplayMetrics());
			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 320, r.getDisplayMetrics());
			
			Log.d("CalvaRix", "Ad Height: " + String.valueOf(height));
			Log.d("CalvaRix", "Ad Width: " + String.valueOf(width));
			
			mBannerView = new AdManagerAdView(ScrollingGraphViewActivity.this);
			mBannerView.setAdSizes( new AdSize(85, 320));
			mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(this, false));
			mBannerView.setLayoutParams(new ViewGroup.LayoutParams(height , width));
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);

			// removeAllViews keeps at most one banner in the container across repeated refreshes.
			layout.removeAllViews();
			layout.addView(mBannerView);
			AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder()
					.build();
			mBannerView.loadAd(adRequest);
			
		}
		else{
			Log.d("CalvaRix","Portrait");
			mBannerView = new AdManagerAdView(ScrollingGraphViewActivity.this);
			mBannerView.setAdSizes( new AdSize(320,45));
			mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(this, true));

			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);

			layout.removeAllViews();
			layout.addView(mBannerView);
			AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder()
					.build();
			mBannerView.loadAd(adRequest);
		}

	}
	
	/**
	 * Non-cancelable dialog; "Yes" opens SignUpActivity and "No" just closes it.
	 */
	private void showUpgradeMembershipDialog() {

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Full access to this weather station requires a membership upgrade.\nWould you like to know more?")
	            .setCancelable(false)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    ScrollingGraphViewActivity.this.startActivity(new Intent(ScrollingGraphViewActivity.this, SignUpActivity.class));
	                }
	            })
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                }
	            });
	        AlertDialog alert = builder.create();
	        alert.show();
	    }
	
	/**
	 * Non-cancelable dialog; "Ok" closes it and opens settings.
	 */
	private void showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please sign-in to use this data.")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    StartActivity.openSettings(ScrollingGraphViewActivity.this);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
		AlertDialog alert = builder.create();
        alert.show();
	}


	/**
	 * Requests a graph image for the current window and shows it when it arrives. The Handler is
	 * created on the calling thread's looper, which is the UI thread for every caller here, and
	 * RequestManager replies with a Message whose obj is the path of the image file.
	 */
	private void requestNewScrollingGraph(){
	    Handler graphHandler;
	    graphHandler = new Handler(){    
            public void handleMessage(Message message){      
                try
                {   
                    Log.d("CalvaRix", message.toString());
                   
                    // Both views drop the old bitmap before it is recycled, so neither draws a
                    // recycled bitmap.
                    mScrollingGraphImageView.destroyDrawingCache();
                    mScrollingGraphImageView.setImageBitmap(null);
                    mScrollingGraphAxisImageView.destroyDrawingCache();
                    mScrollingGraphAxisImageView.setImageBitmap(null);
                    if(mScrollingBitmap!= null)
                    {
                    	mScrollingBitmap.recycle();
                    }
                    mScrollingFileName = (String) message.obj;
                    // The same bitmap is shown in both the graph view and the axis view.
                    mScrollingBitmap = BitmapFactory.decodeFile(mScrollingFileName);
                    mScrollingGraphImageView.setImageBitmap(mScrollingBitmap);
                    mScrollingGraphAxisImageView.setImageBitmap(mScrollingBitmap);
                    
        {
                        
                        try{
                            // Only the default window is auto-centred, at x = (bitmap width - view
                            // width) / 2; for example 2000 and 800 give 600. The runnable runs on
                            // the UI thread after 100 ms and then sleeps 250 ms there before
                            // scrolling. If the scroll view still has width 0, the second scrollTo
                            // moves it to x = 100.
                            if(startOffset==-6&&endOffset==12){
                                Log.d("CalvaRix", "offset unchanged, moving scrollview to current time at: " + ((mScrollingBitmap.getWidth() - mImageScrollView.getWidth())/ 2));
                                mImageScrollView.postDelayed(new Runnable(){
                                    public void run(){
                                        Log.d("CalvaRix", "postScrollEvent");
                                        try
                                        {
                                            Thread.sleep(250);
                                        }
                                        catch (InterruptedException e)
                                        {
                                        }
                                        if(mImageScrollView.getWidth() == 0)
                                        {                                           
                                            mImageScrollView.scrollTo((mScrollingBitmap.getWidth()/2), (mScrollingBitmap.getHeight()/ 2));
                                            mImageScrollView.scrollTo(100, 0);
                                        }
                                        else{ 
                                            mImageScrollView.scrollTo((mScrollingBitmap.getWidth() - mImageScrollView.getWidth())/ 2, (mScrollingBitmap.getHeight()/ 2));
                                        }
                                    }
                                }, 100);
                            }
                            
                            
                            int bmWidth = mScrollingBitmap.getWidth();
                            int hsvWidth = mImageScrollView.getWidth();
                            // Before layout the scroll view reports width 0, so the screen width
                            // is used instead; for example bitmap 2000 and screen 1080 give
                            // maxScrollPosition 920.
                            if(hsvWidth == 0){
                                DisplayMetrics metrics = ScrollingGraphViewActivity.this.getResources().getDisplayMetrics();
                                hsvWidth = metrics.widthPixels;
                            }
                            
                            maxScrollPosition = bmWidth - hsvWidth;
                            Log.d("CalvaRix", "Max Scroll Amount: " + bmWidth + " " + hsvWidth + " = " + maxScrollPosition);
                            
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                        
                        try
                        {
                        	if(mProgress!=null){
                        		mProgress.setVisibility(View.GONE);
                        	}
                        }
                        catch (Exception e)
                        {
                        }
                        
                        Log.d("CalvaRix", "requestNewScrollingGraph");
                        
                        // Back shows only when the window isn't at its -168 limit and the view is
                        // within 10 px of the left edge. Forward shows only when the window isn't
                        // at 240 and the view is past maxScrollPosition - 10 (910 in the example
                        // above). currentScrollPosition still holds the position from before this
                        // load until the next scroll event.
                        if(startOffset==-168){
                            mGetBack.setVisibility(View.INVISIBLE);
                        }
                        else if(currentScrollPosition < 10){
                            mGetBack.setVisibility(View.VISIBLE);
                        }
                        else{
                            mGetBack.setVisibility(View.INVISIBLE);
                        }
                        
                        if(endOffset==240){
                            mGetForward.setVisibility(View.INVISIBLE);
                        }   
                        else if(currentScrollPosition > maxScrollPosition - 10){
                            mGetForward.setVisibility(View.VISIBLE);
                        }
                        else{
                            mGetForward.setVisibility(View.INVISIBLE);
                        }
                    
                    }
                    
                }
                catch (OutOfMemoryError ex)
                {
                    ex.printStackTrace();
                    mScrollingGraphImageView.destroyDrawingCache();
                    mScrollingGraphImageView.setImageBitmap(null);
                    mScrollingGraphAxisImageView.destroyDrawingCache();
                    mScrollingGraphAxisImageView.setImageBitmap(null);
                    if(mScrollingBitmap!= null)
                    {
                    	mScrollingBitmap.recycle();
                    }
                    mScrollingBitmap = null;
                    System.gc();
                }
                
                // Runs after both a successful load and an out-of-memory failure.
                scrollingGraphLayout.setVisibility(View.VISIBLE);
                
                try
                {
                	if(mProgress!=null){
                		mProgress.setVisibility(View.GONE);
                	}
                }
                catch (Exception e)
                {
                }
                
                super.handleMessage(message);
            }  
        };
	    mProgress.setVisibility(View.VISIBLE);
	    Log.d("CalvaRix", "Start Offset: " + String.valueOf(startOffset));
	    Log.d("CalvaRix", "End Offset: " + String.valueOf(endOffset));
	    // Type 101 uses the id request with the flag true, type -1 is looked up by latitude and
	    // longitude, and every other type uses the id request with the flag false.
	    if(mSpot.getType() == 101){
	    	RequestManager.getInstance(ScrollingGraphViewActivity.this).getScrollingDetailedGraph(mSpotID, mSpot.getType(), true, startOffset, endOffset, mScreenOrientation, graphHandler);    
	    }
	    else if(-1 == mSpot.getType()){
	    	RequestManager.getInstance(ScrollingGraphViewActivity.this).getScrollingDetailedGraphByLatLon(mSpot.getLatitude(), mSpot.getLongitude(), startOffset, endOffset, mScreenOrientation, graphHandler);    
	    }
	    else{
		    RequestManager.getInstance(ScrollingGraphViewActivity.this).getScrollingDetailedGraph(mSpotID, mSpot.getType(), false, startOffset, endOffset, mScreenOrientation, graphHandler);	   
	    }
        Log.d("CalvaRix", "Loading new scrolling graph image! Screen orientation " + mScreenOrientation);

    }
	
	@Override
	protected void onStart() {
	    super.onStart();
	    try
		{
		    String sharedPrefRemoveAds = "null";
		    String userRemoveAds = RequestManager.getInstance(this).getUser().getCanToggleAds();
		    if(userRemoveAds.equalsIgnoreCase("true")){
	            userRemoveAds = "False";
	        }
	        else {
	            userRemoveAds = "True";
	        }
		    if(!userRemoveAds.equalsIgnoreCase("True")){
		        sharedPrefRemoveAds = PreferenceManager.getDefaultSharedPreferences((Context) getBaseContext()).getString("show_ads", "null");
		        if(sharedPrefRemoveAds.equalsIgnoreCase("0")){
		        }
		    }
		}
		catch(Exception e){
		    e.printStackTrace(); 
		}        

		// notifyForDescendants is true, so changes to any URI under the spots URI call onChange;
		// it is unregistered in onStop, so updates are only applied while the screen is visible.
		this.getContentResolver().registerContentObserver(Spot.Spots.CONTENT_URI, true, mContentObserver);
	}

	@Override
	protected void onStop() 
	{
		this.getContentResolver().unregisterContentObserver(mContentObserver);
		super.onStop();
	}
	
	/**
	 * Returns the default display's rotation value at the time of the call; initialize stores it
	 * for the graph requests.
	 */
	int getScreenOrientation()
	{
			WindowManager windowManager = (WindowManager) this
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			return display.getOrientation();
	}
    
    @Override
	protected void onDestroy() {
		
    	Log.d("CalvaRix", "ScrollingGraphViewActivity destroyed");
    	
    	  // View and bitmap cleanup runs only if the network is connected at destroy time; each
    	  // field is null-checked.
    	  if(Util.isNetworkConnected(ScrollingGraphViewActivity.this))
    	  {
    	    	if(mImageScrollView!= null)
    			{
    			    	mImageScrollView.setScrollViewListener(null);
    			}
    			if(mScrollingGraphImageView!= null)
    			{
    				mScrollingGraphImageView.setOnTouchListener(null);
    				mScrollingGraphImageView.destroyDrawingCache();
    			}
    			if(mScrollingGraphAxisImageView!= null){
    				mScrollingGraphAxisImageView.destroyDrawingCache();
    			}
    			if(mScrollingBitmap!= null)
                {
                	mScrollingBitmap.recycle();
                }
    			if(markerDrawable!= null)
    			{
    				markerDrawable.getBitmap().recycle();
    				markerDrawable = null;
    			}
    	  }
		

		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		preferenceEditor.putString("search_parameter_spotid", "null");		
        preferenceEditor.commit();

        try{
			if(mProgress != null)
				mProgress.setVisibility(View.GONE);
		}catch(Exception e){}
        
        // onSpotsLoaded checks mProgress, so a result that arrives after this no longer runs
        // initialize.
        mProgress = null;
        if(mTask!=null){
        	mTask.cancel(true);
        }
        if(autoRefreshIntent != null){
        	stopService(autoRefreshIntent);
        }
        // Only a banner created by this activity is destroyed, because the field is static.
        if(mBannerView != null && mBannerView.getContext() == this){
        	mBannerView.destroy();
        	mBannerView = null;
        }
        super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
		// With no network no menu is inflated, so none of the items below can be picked.
		if(Util.isNetworkConnected(ScrollingGraphViewActivity.this))
		{
			MenuInflater _menuInflater = getMenuInflater();
			_menuInflater.inflate(R.menu.menu_detail, _menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		
		
		// A one-element array holding 0, passed to setLastSearchIDs by the Search and Profiles
		// actions.
		int[] lastSearchIDs = new int[1];
		lastSearchIDs[0] = 0;
		
		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        // Search and Profiles store the next state, finish this screen and reopen StartActivity
        // with CLEAR_TOP and a fragment key; Home only stores its state and finishes.
        case R.id.SearchMenuItem:
            preferenceEditor.putString("search_parameter_spotid", "null");		
            preferenceEditor.putString("last_state", "SEARCH");
            preferenceEditor.commit();
            finish();
            RequestManager.getInstance(ScrollingGraphViewActivity.this).setLastSearchIDs(lastSearchIDs);
            Intent mapIntent = new Intent(ScrollingGraphViewActivity.this, StartActivity.class);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mapIntent.putExtra("change_fragment_key", "UniversalMapFragment");
            startActivity(mapIntent);
            break;
        case R.id.HomeMenuItem:
            preferenceEditor.putString("search_parameter_spotid", "null");
            preferenceEditor.putString("last_state", "HOME");
            preferenceEditor.commit();
            finish();
            break;
        case R.id.ProfilesMenuItem:
            preferenceEditor.putString("search_parameter_spotid", "null");
            preferenceEditor.putString("last_state", "PROFILE");
            preferenceEditor.commit();
            finish();
            RequestManager.getInstance(ScrollingGraphViewActivity.this).setLastSearchIDs(lastSearchIDs);
            Intent profileIntent = new Intent(ScrollingGraphViewActivity.this, StartActivity.class);
            profileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            profileIntent.putExtra("change_fragment_key", "FavoriteListFragment");
            startActivity(profileIntent);
            break;
		// Settings keeps this screen open and only clears the stored spot id.
		case R.id.SettingsMenuItem:
		    preferenceEditor.putString("search_parameter_spotid", "null");
			preferenceEditor.commit();
	        StartActivity.openSettings(ScrollingGraphViewActivity.this);
			break;
        case R.id.RefreshMenuItem:
            // Refresh does nothing for type -1 spots, which are never loaded by id.
            if(mSpot!=null&&mSpot.getType() != -1){
            	if(Util.isNetworkConnected(ScrollingGraphViewActivity.this))
        		{
            		refreshScreen();
        		}
				else
				{
					Toast.makeText(this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
				}
            }
    		break;
        default:
            break;
        }
		return true;
	}

    /**
     * Reloads the spot by id through SpotSetRequest on the thread pool, and its result re-runs
     * initialize through onSpotsLoaded. The graph is requested again right away, without waiting
     * for the spot.
     */
    private void refreshScreen(){
        UrlBuilder urlbuilder = new UrlBuilder(this, "/wxengine/rest/spot/getSpotSetByList");
        urlbuilder.addParameter("spot_list", String.valueOf(mSpotID));
        new SpotSetRequest(ScrollingGraphViewActivity.this, 2, ScrollingGraphViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlbuilder);
        try
        {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.bringToFront();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        requestNewScrollingGraph();
    }
    
    public void refreshScrollingGraph(){
        requestNewScrollingGraph();
    }
	
    /**
     * onDown returns true so the detector keeps getting the rest of each gesture; only
     * onDoubleTapEvent does real work.
     */
    private class GestureListenerScrolling implements
    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

ImageView view;
 public GestureListenerScrolling(ImageView view) {
this.view = view;
 }
 
 @Override
 public boolean onDown(MotionEvent e) {
  Log.d("CalvaRix", "onDown");
     return true;
 }
 @Override
 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
  Log.d("CalvaRix", "onFling");
  return true;
 }
 @Override
 public boolean onDoubleTap(MotionEvent e) {
  Log.d("CalvaRix", "onDoubleTap");
  return true;
 }
 
 @Override
 public void onLongPress(MotionEvent e) {
  Log.d("CalvaRix", "onLongPress");
 }
 
 @Override
 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
  Log.d("CalvaRix", "onScroll");
  return true;
 }
 
 @Override
 public void onShowPress(MotionEvent e) {
  Log.d("CalvaRix", "onShowPress");
 }

 @Override
 public boolean onSingleTapUp(MotionEvent e) {
     
     Log.d("CalvaRix", "onSingleTapUp");
  return false;
 }

 /**
  * Called for each event inside the second tap (down, any moves, up), so one double tap requests
  * the graph more than once; refreshAds' 20-second gate limits the ad part.
  */
 @Override
 public boolean onDoubleTapEvent(MotionEvent e) {
     
     Log.d("CalvaRix", "onDoubleTapEvent");
     refreshScrollingGraph();
      try
		{
        	mProgress.setVisibility(View.VISIBLE);
			mProgress.bringToFront();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
      refreshAds();
     return false;
 }


 @Override
 public boolean onSingleTapConfirmed(MotionEvent e) {
  Log.d("CalvaRix", "onSingleTapConfirmed");
     return false; 
 }
    }
    
    /**
     * Restarts this screen with the same intent, with transitions turned off on both the finish
     * and the start.
     */
    public void reload()
    {
		Intent intent = getIntent();
	    overridePendingTransition(0, 0);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    finish();
	    overridePendingTransition(0, 0);
	    startActivity(intent);  
    }


	@Override
	public void onAnimationEnd(Animation animation) {
		// Hides the banner when an animation that reports to this listener ends.
		mBannerView.setVisibility(View.GONE);
	}

	/**
	 * Rounds through Math.round(float), so halves go up: 2.5 gives 3 and -2.5 gives -2.
	 */
	private static int doubleToInt(double x) {
	    return Math.round((float) x);
		}
	
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	protected void onResume() {
		Log.d("CalvaRix", "Detail activity is resumed");
		super.onResume();
		// layout is set only by initialize, so ads refresh on resume only after the screen has
		// been built.
		if(Util.isNetworkConnected(ScrollingGraphViewActivity.this) && mSpot!=null && layout!=null)
		{
			refreshAds();
		}
	}	
	
	
	/**
	 * Shows or hides the banner, at most once per 20 seconds; Math.abs also lets it through if the
	 * clock has moved back. If the user's canToggleAds is "true", the choice falls to the show_ads
	 * preference: "0" hides the container and any other value loads a banner. Any other or null
	 * canToggleAds, or an exception while reading the user, loads a banner. An exception
	 * elsewhere, such as layout still being null, still loads a banner when layout exists.
	 */
	public void refreshAds(){
		try{
			if(Math.abs(refreshAdTimeStamp - System.currentTimeMillis() / 1000) > 20){
				Log.d("CalvaRix", "refreshAds");
				refreshAdTimeStamp = System.currentTimeMillis() / 1000;
				String sharedPrefRemoveAds;
				try{
					String userRemoveAds = RequestManager.getInstance(this).getUser().getCanToggleAds();
					sharedPrefRemoveAds = "false";
			        if(userRemoveAds != null && userRemoveAds.equalsIgnoreCase("true")){
			            userRemoveAds = "false";
			        }
			        else {
			            userRemoveAds = "true";
			        }
			        Log.d("Show Ads", userRemoveAds);
					if(userRemoveAds.equalsIgnoreCase("true")){
					    sharedPrefRemoveAds = userRemoveAds;
					}
				}
				catch(Exception e){
					e.printStackTrace();
					sharedPrefRemoveAds = "true";
				}
		        
		       	Log.d("Show Ads", sharedPrefRemoveAds);

		        if(sharedPrefRemoveAds.equalsIgnoreCase("true")){
	    			Log.d("Show Ads", "true - 1");
			        layout.setVisibility(View.VISIBLE);
			        requestBanner();
		       	}
		       	else{
		        		sharedPrefRemoveAds = PreferenceManager.getDefaultSharedPreferences((Context) getBaseContext()).getString("show_ads", "null");
		        	if(sharedPrefRemoveAds.equalsIgnoreCase("0")){
		        		Log.d("Show Ads", PreferenceManager.getDefaultSharedPreferences((Context) getBaseContext()).getString("show_ads", "null"));
		        		Log.d("Show Ads", "Remove Ads!"); 
		        		layout.setVisibility(View.GONE);
		        	}
		        	else{
		        		Log.d("Show Ads", PreferenceManager.getDefaultSharedPreferences((Context) getBaseContext()).getString("show_ads", "null"));
		        		Log.d("Show Ads", "Show Ads!"); 
					    layout.setVisibility(View.VISIBLE);
					    requestBanner();
		        	}
		        }
			}
			
		}
		catch(Exception e){
		    e.printStackTrace(); 
		    if(layout != null)
		    {
		    	Log.d("Show Ads", "error getting show_ads parameter"); 
			    layout.setVisibility(View.VISIBLE);
			    requestBanner();
	       	    Log.d("Show Ads", "true - 2");
		    }
		}     
	}	
	
		  /**
		   * The Handler is created when the activity is constructed on the main thread, so
		   * onChange runs there. It re-renders the text from mSpot, which autoRefreshHandler may
		   * have replaced, reading the temperature unit from the application's default
		   * preferences.
		   */
		  ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		    
		      @Override
		      public void onChange(boolean selfChange) {

		        Log.d("CalvaRix", "ContentChangeOnDetailView");

				String windDescription = "Not Available";
				String otherText = "";
		    	try
				{
					windDescription = mSpot.getWindDesc();
				}
				catch(Exception e)
				{
		    		e.printStackTrace();
				}

		    	Context context = CalvaRixApplication.getInstance();
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(context);
		        String temperatureUnit = preferences.getString("temperature_unit", "C");
		        try {
		        if(doubleToInt(mSpot.getAirTemp()) != 0)
		        {
		        	otherText += "Air: " + doubleToInt(mSpot.getAirTemp()) + " " + (char) 0x00B0 + temperatureUnit.toUpperCase() + "   ";
		        }
		        if(doubleToInt(mSpot.getWaterTemp()) != 0)
		        {
		        	otherText += "Water: " + doubleToInt(mSpot.getWaterTemp()) + " " + (char) 0x00B0 + temperatureUnit.toUpperCase() + "   ";
		        }
		        if(doubleToInt(mSpot.getPressure()) != 0)
		        {
		        	otherText += "Pressure: " + doubleToInt(mSpot.getPressure()) + "mbar";
		        }
		        
		        } catch (Exception e) {

					e.printStackTrace();
				}
		        
		        
		        try
		        {
		        mWindTextView.setText(windDescription);
		        mTimeTextView.setText(mSpot.getFormattedDate());
		        mOtherTextView.setText(otherText);
		        }
		        catch(Exception e)
		        {
		        	e.printStackTrace();
		        }
	        	// With the counter starting at 0, the first two changes only count up and the
	        	// third refreshes ads and resets it.
	        	if(refreshAdTrigger > 1){
	        		refreshAds();
	        		refreshAdTrigger = 0;
	        	}
	        	else{
	        		refreshAdTrigger++;
	        	}
		      }
		    };

			/**
			 * Receives the auto-update service's messages through the Messenger and reloads mSpot
			 * by id from RequestManager. No view is changed here; the content observer's next
			 * onChange shows the new values.
			 */
			private Handler autoRefreshHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {

					Log.d("CalvaRix", "AutoRefreshTriggeredFromStationDetailActivity!");
					mSpot = RequestManager.getInstance(ScrollingGraphViewActivity.this).getSpotById(mSpotID);

				}
			};

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				// The graph view is the only view this code registers this listener on.
				if (view == mScrollingGraphImageView) {

					return gesturesScrolling.onTouchEvent(motionEvent);
				}
				return gestures.onTouchEvent(motionEvent);

			}

			@Override
			public void onSpotsLoaded(List<Spot> spots) {

				// Only the first spot in the list is used. A null or empty list, or a null first
				// entry, closes the screen. initialize touches views, so it is posted to the UI
				// thread.
				if(spots == null || spots.isEmpty() || spots.get(0) == null){
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							ScrollingGraphViewActivity.this.finish();
						}           	
					});    
				}
				else{
					mSpot = spots.get(0);
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// mProgress is set to null in onDestroy, so a result posted after
							// destruction doesn't rebuild the screen.
							if(mProgress != null)
	            			{
	                			initialize();
	                		}
						}
					});
				}
			
			}

			/**
			 * No-ops here; only onSpotsLoaded drives this screen.
			 */
			@Override
			public void onSpotMarkerLoaded(Spot spot) {
				
			}

			@Override
			public void onInfoLoaded(double[] info) {
				
			}

			@Override
			public void onSpotLoadFailed() {
				
			}

	/**
	 * Applies the same Back and Forward visibility rules as the graph load handler, using the new
	 * x position l; maxScrollPosition is the value from the last graph load.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView sv, int l, int t,
			int oldl, int oldt) {
	    Log.d("ScrollViewEvents", "Old X Value: " + oldl + " New X Value: " + l);
	    currentScrollPosition = l;
	    if(startOffset==-168){
            mGetBack.setVisibility(View.INVISIBLE);
        }
        else if(l < 10){
            mGetBack.setVisibility(View.VISIBLE);
        }
        else{
            mGetBack.setVisibility(View.INVISIBLE);
        }
        
        if(endOffset==240){
            mGetForward.setVisibility(View.INVISIBLE);
        }   
        else if(currentScrollPosition > maxScrollPosition - 10){
            mGetForward.setVisibility(View.VISIBLE);
        }
        else{
            mGetForward.setVisibility(View.INVISIBLE);
        }
		
        
		
	}

	@Override
	int getAppStateKey() {
		// Fixed key this screen reports to its base activity.
		return 2;
		
	}
		
}
