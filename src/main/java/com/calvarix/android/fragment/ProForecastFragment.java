/*
 * Points the user to a separate app that matches their stored primary activity, offers a tappable
 * contact link, and fills a strip with a banner ad. onCreateView inflates the layout, sets the
 * action bar title and caches the ad container, then initView wires the texts and click handlers.
 * onResume calls refreshAds, which runs at most once per 20 seconds. It decides whether the strip
 * is shown and, through requestBanner, builds and loads a new ad view once consent allows. The
 * view and layout fields are shared by all three steps, so initView and refreshAds depend on
 * onCreateView having run first.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.request.RequestManager;

public class ProForecastFragment extends BaseFragment  {

	TextView titleTextView;
	TextView subTitleTextView;
	TextView contactTextView;

    private View view;

    /**
     * Both parameters are ignored and no arguments bundle is set.
     */
    public static ProForecastFragment newInstance(String title, String indexPath) {
        return new ProForecastFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate( R.layout.fragment_pro_forecast, container, false);

        // The cast assumes the host is StartActivity; any other host activity makes it throw.
        actionBarHolder = ((StartActivity) getActivity()).getActionBarHolder();
        this.actionBarHolder.title.setText(getString(R.string.briefings_title));
        this.actionBarHolder.title.setVisibility(View.VISIBLE);


        // Cached here because refreshAds toggles this container's visibility and the landscape
        // branch of requestBanner fills it.
        layout = (LinearLayout) view.findViewById(R.id.linearLayout);
        initView();
        return view;
    }
    

    private void initView() {

    	contactTextView = (TextView) view.findViewById(R.id.txv_contact);
    	    	
		 // Characters 11 up to 21 of this text are the words Contact Us, which both spans below
		 // cover. Changing the sentence means moving those offsets too.
		 SpannableString ss = new SpannableString("Questions? Contact Us");		 	
        
        // Tapping the span opens the feedback_url string resource in whichever app handles a VIEW
        // intent.
        ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String url = getString(R.string.feedback_url);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);				
				}
				
				@Override
				public void updateDrawState(TextPaint ds) {
				    // Keep the link text unstyled
				}
			};    
			 ss.setSpan(clickableSpan, 11, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			 // The red comes only from this span, since the clickable span's updateDrawState
			 // applies no styling of its own.
			 ss.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.red)), 11, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	 contactTextView.setText(ss);
    	 
    	// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
    	contactTextView.setMovementMethod(LinkMovementMethod.getInstance());

    	titleTextView = (TextView) view.findViewById(R.id.txv_title);
    	subTitleTextView = (TextView) view.findViewById(R.id.txv_subtitle);
  
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        // Defaults to Fish when the preference was never saved; otherwise it holds what
        // PrimaryActivityFragment stored.
        String activityString = prefs.getString("primary_activity", "Fish");        
       
    	// The four checks are independent and case-insensitive, and each one shows its own app row
    	// and hides the other three. A value matching none leaves the titles and row visibility as
    	// the layout defines them.
    	if(activityString.equalsIgnoreCase("kite")) {
    		titleTextView.setText(getString(R.string.pro_forecast_migration_title, "iKitesurf"));
    		subTitleTextView.setText(getString(R.string.pro_forecast_migration_message, "iKitesurf"));

    		view.findViewById(R.id.rl_ikitesurf).setVisibility(View.VISIBLE);
    		view.findViewById(R.id.rl_sailflow).setVisibility(View.GONE);
    		view.findViewById(R.id.rl_fishweather).setVisibility(View.GONE);
    		view.findViewById(R.id.rl_iwindsurf).setVisibility(View.GONE);
    	}
    	
    	if(activityString.equalsIgnoreCase("sail")) {
    		titleTextView.setText(getString(R.string.pro_forecast_migration_title, "Sailflow"));
    		subTitleTextView.setText(getString(R.string.pro_forecast_migration_message, "Sailflow"));

    		view.findViewById(R.id.rl_ikitesurf).setVisibility(View.GONE);
    		view.findViewById(R.id.rl_sailflow).setVisibility(View.VISIBLE);
    		view.findViewById(R.id.rl_fishweather).setVisibility(View.GONE);
    		view.findViewById(R.id.rl_iwindsurf).setVisibility(View.GONE);
    	}
    	
    	if(activityString.equalsIgnoreCase("fish")) {
    		titleTextView.setText(getString(R.string.pro_forecast_migration_title, "FishWeather"));
    		subTitleTextView.setText(getString(R.string.pro_forecast_migration_message, "FishWeather"));

    		view.findViewById(R.id.rl_ikitesurf).setVisibility(View.GONE);
    		view.findViewById(R.id.rl_sailflow).setVisibility(View.GONE);
    		view.findViewById(R.id.rl_fishweather).setVisibility(View.VISIBLE);
    		view.findViewById(R.id.rl_iwindsurf).setVisibility(View.GONE);
    	}
    	
    	if(activityString.equalsIgnoreCase("windsurf")) {
    		titleTextView.setText(getString(R.string.pro_forecast_migration_title, "iWindsurf"));
    		subTitleTextView.setText(getString(R.string.pro_forecast_migration_message, "iWindsurf"));	

    		view.findViewById(R.id.rl_ikitesurf).setVisibility(View.GONE);
    		view.findViewById(R.id.rl_sailflow).setVisibility(View.GONE);
    		view.findViewById(R.id.rl_fishweather).setVisibility(View.GONE);
    		view.findViewById(R.id.rl_iwindsurf).setVisibility(View.VISIBLE);
    	}
    	
    	// Each app row first tries the store's market URI. If no activity handles market links,
    	// startActivity throws ActivityNotFoundException and the row opens the web page instead.
    	view.findViewById(R.id.rl_ikitesurf).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 try {
					    startActivity(new Intent(Intent.ACTION_VIEW, 
					    		Uri.parse("market://details?id=com.calvarix.android.ikitesurf")));
					} catch (android.content.ActivityNotFoundException anfe) {
					    startActivity(new Intent(Intent.ACTION_VIEW, 
					    		Uri.parse("https://play.google.com/store/apps/details?id=com.calvarix.android.ikitesurf")));
					}
			}
		});
    	
    	
    	view.findViewById(R.id.rl_sailflow).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 try {
					    startActivity(new Intent(Intent.ACTION_VIEW, 
					    		Uri.parse("market://details?id=com.calvarix.android.sailflow")));
					} catch (android.content.ActivityNotFoundException anfe) {
					    startActivity(new Intent(Intent.ACTION_VIEW, 
					    		Uri.parse("https://play.google.com/store/apps/details?id=com.calvarix.android.sailflow")));
					}
			}
		});
    	
    	view.findViewById(R.id.rl_fishweather).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 try {
					    startActivity(new Intent(Intent.ACTION_VIEW, 
					    		Uri.parse("market://details?id=com.calvarix.android.fishweather")));
					} catch (android.content.ActivityNotFoundException anfe) {
					    startActivity(new Intent(Intent.ACTION_VIEW, 
					    		Uri.parse("https://play.google.com/store/apps/details?id=com.calvarix.android.fishweather")));
					}
			}
		});
    	
    	view.findViewById(R.id.rl_iwindsurf).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 try {
					    startActivity(new Intent(Intent.ACTION_VIEW, 
					    		Uri.parse("market://details?id=com.calvarix.android.iwindsurf")));
					} catch (android.content.ActivityNotFoundException anfe) {
					    startActivity(new Intent(Intent.ACTION_VIEW, 
					    		Uri.parse("https://play.google.com/store/apps/details?id=com.calvarix.android.iwindsurf")));
					}
			}
		});
    	
    	// Replaces this screen with SettingsFragment and records 12 under currentSelectedMenuItem.
    	// commit writes synchronously, so the value is saved before the handler returns.
    	view.findViewById(R.id.rl_questions).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                fragmentLoader.replaceFragment(new SettingsFragment());
                SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor ed = spf.edit();
                ed.putInt("currentSelectedMenuItem", 12);
                ed.commit();
			}
		});
	}


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, but refreshAds itself allows only one check per
        // 20 seconds.
        refreshAds();
    }


	public String getPageViewIdentifier() {
		return "/calvarix/opforecast/list";
	}



    /**
     * Seconds since the epoch of the last ad check. It starts at 0, so the first refreshAds call
     * always passes the 20 second test.
     */
    public long refreshAdTimeStamp;
    /**
     * Replaced by a freshly built view on every requestBanner call.
     */
    private AdManagerAdView mBannerView;

    /**
     * Set in onCreateView and used by refreshAds and the landscape branch of requestBanner.
     */
    LinearLayout layout;

    private void requestBanner()
    {
        // Returns early when detached, because both the consent lookup and the ad view need a
        // context.
        if(getContext() == null)
            return;

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(getContext());
        // No ad is requested until consent is obtained or not required. An unknown or required
        // status leaves the container untouched.
        if(consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED
                && consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED){
            return;
        }

        if(!Util.isPortrait(getActivity())){
            Log.d("CalvaRix", "Landscape");
            // Converts dip to pixels for the current density; for example, 85 dip at density 2.0
            // gives 170 px. These values feed only the logs and the layout params.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());

            Log.d("CalvaRix", "Ad Height: " + String.valueOf(height));
            Log.d("CalvaRix", "Ad Width: " + String.valueOf(width));

            mBannerView = new AdManagerAdView(getActivity());
            // AdSize takes width then height, so landscape asks for an ad 85 dip wide and 320
            // tall. The layout params, which also take width first, get the matching 85 and 320
            // dip pixel values.
            mBannerView.setAdSizes(new AdSize(85, 320));
            // The last segment of the ad unit path comes from Util.bannerAdPa, called with false
            // here and with true in the portrait branch.
            mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(getActivity(), false));
            mBannerView.setLayoutParams(new ViewGroup.LayoutParams(height, width));
            // Clearing first keeps a single banner in the container across repeated refreshes.
            layout.removeAllViews();
            layout.addView(mBannerView);
            mBannerView.loadAd(new AdRequest.Builder().build());
        }
        else{
            Log.d("CalvaRix", "Portrait");
            mBannerView = new AdManagerAdView(getActivity());
            // Portrait asks for a 320 by 45 ad and sets no layout params on the view.
            mBannerView.setAdSizes(new AdSize(320, 45));
            mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/"+ Util.bannerAdPa(getActivity(), true));
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.linearLayout);
            layout.removeAllViews();
            layout.addView(mBannerView);
            mBannerView.loadAd(new AdManagerAdRequest.Builder().build());
        }
    }

    public void refreshAds()
    {
        // Returns early when detached, because the preference and user lookups below need the
        // activity.
        if(getActivity() == null)
            return;

        try {
            // true means show ads without condition; false hands the choice to the show_ads
            // preference.
            String setting = "true";

            // Compares whole seconds. For example, a last check at 1000 s and a current time of
            // 1015 s gives 15, so nothing happens until more than 20 seconds have passed. Because
            // of the abs, a clock that jumps backwards by more than 20 seconds also triggers a
            // refresh.
            if(Math.abs(refreshAdTimeStamp - (System.currentTimeMillis() / 1000)) > 20)
            {
                Log.d("CalvaRix", "refreshAds");
                // Stamped before the checks below, so a failure later on still counts as this
                // period's refresh.
                refreshAdTimeStamp = System.currentTimeMillis() / 1000;

                try
                {
                    // The flag is inverted: a user whose getCanToggleAds is true gets false here,
                    // which defers to show_ads. Any exception while reading it falls back to
                    // showing ads.
                    setting = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true") ? "false" : "true";
                    Log.d("Show Ads", setting);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    setting = "true";
                }

                Log.d("Show Ads", setting);

                if (setting.equalsIgnoreCase("true"))
                {
                    Log.d("Show Ads", "true - 1");
                    layout.setVisibility(View.VISIBLE);
                    requestBanner();
                }
                else
                {
                    // Only an explicit 0 hides the strip. A missing preference reads as the text
                    // null and so shows ads.
                    if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("show_ads", "null").equalsIgnoreCase("0"))
                    {
                        Log.d("Show Ads", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("show_ads", "null"));
                        Log.d("Show Ads", "Remove Ads!");
                        layout.setVisibility(View.GONE);
                    }
                    else
                    {
                        Log.d("Show Ads", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("show_ads", "null"));
                        Log.d("Show Ads", "Show Ads!");
                        layout.setVisibility(View.VISIBLE);
                        requestBanner();

                    }
                }
            }
        }
        catch (Exception e)
        {
            // On an outer failure, ads are shown if the container exists; layout is null only when
            // onCreateView has not run yet.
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


}
