/*
 * Lists tide stations near a latitude and longitude, drops any farther than about twenty miles,
 * and opens a detail screen for a tapped station. onCreateView checks connectivity: without it the
 * root view is hidden and nothing is requested; with it the views, preferences and result lists
 * are set up and a spot-set request is sent that replies to genericHandler. The handler appends
 * each returned spot's name and distance, rebuilds the rows and adapter from those parallel lists,
 * switches between list and empty text and hides the spinner. rowNames holds only the names of
 * shown rows, so a tapped position maps to the right station.
 */
package com.calvarix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.braravio.library.WFHelper;
import com.braravio.library.data.Spot;
import com.braravio.library.request.RequestManager;
import com.calvarix.android.R;
import com.calvarix.android.RowItem;
import com.calvarix.android.TwoLabelListViewAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.TideDetailActivity;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;

public class TideListFragment extends BaseSpotPagerFragment {

   private static final String KEY_LAT = "latitude";
   private static final String KEY_LON = "longitude";
   /**
    * Same limit in both units: 19.99 miles times 1.609344 is about 32.170787 kilometres.
    */
   private static final double KM_MAX = 32.170787;
   private static final double MI_MAX = 19.99;
   // List View Adapters
   private TwoLabelListViewAdapter adapter1;
   /**
    * These fields belong to each instance. onCreateView resets them only when
    * the network is available.
    */
   private List<RowItem> rowItems;
   private ArrayList<String> rowNames;
   private ArrayList<Double> tideDistance;
   private ArrayList<String> tideNames;
   private ListView listView;
   // Preferences
   private SharedPreferences mPreferences;
   private Context context;
   private RelativeLayout root;
   private RelativeLayout mProgress;
   private TypefacedTextView emptyView;

   /**
    * Bound to the looper of the thread that constructs the fragment; expects msg.obj to be a list
    * holding the request name and then the spot list, or else a message string that is only
    * logged.
    */
   private Handler genericHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         try {
            Log.d("Request Status Code / Message", msg.what + ": " + WFHelper.getInstance().getErrorCodeMessage(msg.what));
            if (msg.obj instanceof ArrayList) {
               ArrayList<Object> mArrayList = (ArrayList<Object>) msg.obj;
               // Only SpotSetRequest replies add stations; any other reply still rebuilds the list
               // from what was already collected.
               if (mArrayList.get(0).equals("SpotSetRequest")) {
                  ArrayList<Spot> mSpotList = (ArrayList<Spot>) mArrayList.get(1);
                  if (mSpotList != null && !mSpotList.isEmpty()) {
                     if (mSpotList.get(0) instanceof Spot) {
                        for (Spot tide : mSpotList) {
                           Log.d("CalvaRix", tide.getName() + " - " + tide.getDistance());
                           // Names and distances are appended in the same order, so index i in
                           // both lists describes the same spot.
                           tideDistance.add(tide.getDistance());
                           tideNames.add(tide.getName());
                        }
                     }
                  }
               }
            } else {
               Log.d("CalvaRix", (String) msg.obj);
            }
            try {
               rowItems = new ArrayList<>();
               rowNames = new ArrayList<>();
               // The unit comes from distance_unit (default km) and distances are shown as stored
               // with the unit appended; e.g. with km, 40.0 is skipped and 10.5 becomes 10.5 km,
               // and a unit other than km or mi is never filtered.
               for (int i = 0; i < tideNames.size(); i++) {
                  String unit = mPreferences.getString("distance_unit", "km");
                  Double dist = tideDistance.get(i);
                  if ((unit.equalsIgnoreCase("km") && dist > KM_MAX)
                          || (unit.equalsIgnoreCase("mi") && dist > MI_MAX)) {
                     continue;
                  }
                  RowItem rowItem = new RowItem(tideNames.get(i), dist.toString() + " " + unit);
                  rowItems.add(rowItem);
                  rowNames.add(tideNames.get(i));
                  Log.d("CalvaRix", "rowItem:" + i);
               }
               adapter1 = new TwoLabelListViewAdapter(context,
                       R.layout.two_label_list_item, rowItems);
               // An empty list after filtering shows the empty-state text instead of the list.
               if (rowItems.isEmpty()) {
                  emptyView.setVisibility(View.VISIBLE);
                  listView.setVisibility(View.GONE);
               } else {
                  emptyView.setVisibility(View.GONE);
                  listView.setVisibility(View.VISIBLE);
               }
               listView.setAdapter(adapter1);
            } catch (Exception e) {
               e.printStackTrace();
            }
            try {
               if (mProgress != null) {
                  mProgress.setVisibility(View.GONE);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   };
   private LinearLayout layout;
   public long refreshAdTimeStamp;

   public static TideListFragment newInstance(double latitude, double longitude) {
      TideListFragment f = new TideListFragment();
      Bundle args = new Bundle();
      args.putDouble(KEY_LAT, latitude);
      args.putDouble(KEY_LON, longitude);
      f.setArguments(args);
      return f;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup containter, Bundle savedInstanceState) {
      super.onCreateView(inflater, containter, savedInstanceState);
      View v = inflater.inflate(R.layout.tides_list, containter, false);
      root = (RelativeLayout) v.findViewById(R.id.root);

      Bundle bundle = getArguments();
      // Missing coordinates fall back to 0.0.
      double lat = bundle.getDouble(KEY_LAT, 0.0);
      double lon = bundle.getDouble(KEY_LON, 0.0);
      // get tide list from the api.
      if (!Util.isNetworkConnected(CalvaRixApplication.getInstance())) {
         Toast.makeText(CalvaRixApplication.getInstance(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
         root.setVisibility(View.GONE);
      } else {
         // The handler reads the lists and views assigned below, which are all set before this
         // method returns.
         RequestManager.getInstance().getTideSpotSetByLatLon(getActivity(), WFConfig.apiKey, lat, lon, genericHandler);

         mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
         context = getActivity();
         mProgress = (RelativeLayout) v.findViewById(R.id.DailyBriefingsSpinningWheel); // spinning wheel
         mProgress.setVisibility(View.VISIBLE);
         mProgress.bringToFront();
         // Created anew each time the view is built with a connection; the handler appends to
         // them.
         tideDistance = new ArrayList<>();
         tideNames = new ArrayList<>();
         listView = (ListView) v.findViewById(R.id.TideActivityList);
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
               Intent intent = new Intent(getActivity(), TideDetailActivity.class);
               // position indexes the filtered rows, so it is looked up in rowNames rather than
               // tideNames.
               intent.putExtra("tideName", rowNames.get(position));
               Log.d("CalvaRix", rowNames.get(position));
               startActivity(intent);
            }
         });
         emptyView = (TypefacedTextView) v.findViewById(R.id.emptyViewTide);
         layout = (LinearLayout) v.findViewById(R.id.linearLayout);
         try {
            String isAds = com.calvarix.android.request.RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true") ? "False" : "True";
            if (!isAds.equalsIgnoreCase("True")) {
               PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_ads", "null").equalsIgnoreCase("0");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return v;
   }

   /**
    * Fixed path identifying this screen for page-view reporting.
    */
   public String getPageViewIdentifier() {
      return "/calvarix/tide/list";
   }

}
