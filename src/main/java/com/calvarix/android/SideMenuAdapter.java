/*
 * Builds the side navigation menu, draws each entry as a button row with an optional section
 * header, and turns a tap into navigation. The constructor fills the list through initItems and
 * restores the selected entry id from default SharedPreferences ("currentSelectedMenuItem").
 * getView marks the row whose id matches currentItemId and attaches a click listener. When
 * UniversalMapFragment.sSettingsChanged is set and the root container holds a
 * UniversalMapFragment, the tapped item is parked in the static sSideMenuItem and saveMapListener
 * shows a dialog; a later doClick with save true picks that item up. Otherwise doClick runs at
 * once. doClick saves the selection, loads a fragment or starts an activity, then hides the menu.
 */
package com.calvarix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.braravio.library.WFHelper;
import com.braravio.library.data.User;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.alerts.TopLevelAlertsConfigurationFragment;
import com.calvarix.android.fragment.ActiveAlertsFragment;
import com.calvarix.android.fragment.DailyBriefingsListViewFragment;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.NearByFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.StormSelectorFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WebViewFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;

public class SideMenuAdapter extends BaseAdapter {

  /**
   * A FragmentActivity rather than a plain Context, because the click listener needs its support
   * FragmentManager and doClick uses it to start activities and build dialogs.
   */
  private FragmentActivity context;
  private LayoutInflater mInflater;
  private ArrayList<SideMenuItem> items;
  /**
   * Holds the menu id of the selected entry, not its list position. It is compared against
   * SideMenuItem ids in getView. The default of 0 equals FAVORITE_LIST_ID.
   */
  private int currentItemId = 0;
  
  /**
   * The button last marked as selected. getView and setCurrentHighlidedView unselect it before
   * marking another button, so a previously highlighted row loses its state.
   */
  private View currentHighlided;
  private IFragmentLoader fragmentLoader;
  private IStartActivityListener startActivityListener;
  /**
   * Static, so it is shared by every adapter instance. It is written only by the click listener
   * when the save-map dialog is shown, and it is read by doClick when save is true.
   */
  private static SideMenuItem sSideMenuItem;
  private ISaveMapDialogListener saveMapListener;

  /**
   * Cached in each row's tag by getView. setCurrentHighlidedView casts a view's tag to this type,
   * so any view passed there must be a row inflated by getView.
   */
  public class ViewHolder {
    public Button button;
    public TypefacedTextView textView;
  }

  public SideMenuAdapter(FragmentActivity context, IFragmentLoader fragmentLoader, IStartActivityListener activityListener, ISaveMapDialogListener saveMapListener) {
    this.context = context;
    this.fragmentLoader = fragmentLoader;
    this.startActivityListener = activityListener;
    this.saveMapListener = saveMapListener;
    
    items = new ArrayList<>();
    // initItems reads context, so context must be assigned before this call; the saved selection
    // is read afterwards and does not depend on the list.
    initItems();
    
    mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    currentItemId = sp.getInt("currentSelectedMenuItem", 0);
  }

  /**
   * Clears the list and rebuilds it, so it can be called again to refresh titles such as the
   * upgrade text. The order of the add calls is the display order.
   */
  public void initItems() {
    items.clear();
    PreferenceManager.getDefaultSharedPreferences(context).getString("primary_activity", "Fish");
    
    SideMenuItem sideMenuItem = new SideMenuItem();

    // When the upgrade row is shown, it takes the favorites header and the search row below it
    // gets none. Either way only the first row carries that header.
    if (SdkUtils.shouldShowUpgrade(this.context)) {
      sideMenuItem.setTitle(getUpgradeMessage()).setId(SideMenuItem.UPGRADE_ID).setIcon(R.drawable.menu_heart).setNeedHeader(true)
      .setHeader(context.getString(R.string.favorites_title));
      items.add(sideMenuItem);
      SideMenuItem sideSearch = new SideMenuItem();
      sideSearch.setTitle(context.getString(R.string.search)).setId(SideMenuItem.SEARCH_ID).setIcon(R.drawable.menu_search).setNeedHeader(false);
      items.add(sideSearch);
    } else {
      sideMenuItem.setTitle(context.getString(R.string.search)).setId(SideMenuItem.SEARCH_ID).setIcon(R.drawable.menu_search).setNeedHeader(true)
      .setHeader(context.getString(R.string.favorites_title));
      items.add(sideMenuItem);
    }
    
    SideMenuItem sideWindList = new SideMenuItem();
    sideWindList.setTitle(context.getString(R.string.wind_list)).setId(SideMenuItem.WIND_LIST_ID).setIcon(R.drawable.menu_wind_list).setNeedHeader(false);
    items.add(sideWindList);
    
    SideMenuItem sideLiveWindList = new SideMenuItem();
    // toUpperCase() without a Locale uses the device's default locale.
    sideLiveWindList.setTitle(context.getString(R.string.live_wind).toUpperCase()).setId(SideMenuItem.LIVE_WIND_ID).setIcon(R.drawable.menu_live_wind).setNeedHeader(false);
    items.add(sideLiveWindList);
    
    SideMenuItem sideMenuItem3 = new SideMenuItem();
    sideMenuItem3.setTitle(context.getString(R.string.wind_observations)).setId(SideMenuItem.OBSERVATION_ID).setIcon(R.drawable.menu_arrow).setNeedHeader(false);
    items.add(sideMenuItem3);
    
    SideMenuItem sideMenuItemStormSelector = new SideMenuItem();
    sideMenuItemStormSelector.setTitle(context.getString(R.string.storm_tracker)).setId(SideMenuItem.STORM_TRACKER).setIcon(R.drawable.menu_arrow).setNeedHeader(false);
    items.add(sideMenuItemStormSelector);
    
    SideMenuItem sideMenuItemFavorite = new SideMenuItem();
    sideMenuItemFavorite.setTitle(context.getString(R.string.favorites)).setId(SideMenuItem.FAVORITE_LIST_ID).setIcon(R.drawable.menu_fav).setNeedHeader(false);
    items.add(sideMenuItemFavorite);  
    
    SideMenuItem buyWSItem = new SideMenuItem();
    buyWSItem.setTitle(context.getString(R.string.buy_weather_station)).setId(SideMenuItem.BUY_WEATHER_STATION_ID).setIcon(R.drawable.menu_fav).setNeedHeader(false);
    items.add(buyWSItem);
    
    SideMenuItem sideMenuItem16 = new SideMenuItem();
    sideMenuItem16.setTitle(context.getString(R.string.briefings)).setId(SideMenuItem.BRIEFING_ID).setIcon(R.drawable.menu_op_forecast).setNeedHeader(false);
    items.add(sideMenuItem16);

    SideMenuItem sideConfigAlerts = new SideMenuItem();
    sideConfigAlerts.setTitle(context.getString(R.string.alerts)).setId(SideMenuItem.ACTIVE_ALERT_ID).setIcon(R.drawable.menu_alert).setNeedHeader(false);
    items.add(sideConfigAlerts);

    SideMenuItem sideMenuItem12 = new SideMenuItem();
    sideMenuItem12.setTitle(context.getString(R.string.setup_and_help)).setId(SideMenuItem.SETUP_ID).setIcon(R.drawable.menu_settings).setNeedHeader(false);
    items.add(sideMenuItem12);
    
    SideMenuItem sideItem1 = new SideMenuItem();
    // Nowcast opens the second section, so it is the only row after the first that shows a header.
    sideItem1.setTitle(context.getString(R.string.nowcast)).setId(SideMenuItem.NOWCAST_ID).setIcon(R.drawable.menu_nowcast).setNeedHeader(true)
    .setHeader(context.getString(R.string.wind_and_weather_title));
    items.add(sideItem1);
    
    SideMenuItem sideMenuItem5 = new SideMenuItem();
    sideMenuItem5.setTitle(context.getString(R.string.radar_precipitation)).setId(SideMenuItem.RADAR_PRECIPITATION_ID).setIcon(R.drawable.menu_radar).setNeedHeader(false);
    items.add(sideMenuItem5);
    
    SideMenuItem sideMenuItem6 = new SideMenuItem();
    sideMenuItem6.setTitle(context.getString(R.string.satellite_clouds)).setId(SideMenuItem.SATELLITE_CLOUDS_ID).setIcon(R.drawable.menu_satellite).setNeedHeader(false);
    items.add(sideMenuItem6);

    SideMenuItem sideMenuItem7 = new SideMenuItem();
    sideMenuItem7.setTitle(context.getString(R.string.sea_surface_temperatures)).setId(SideMenuItem.SEA_SURFACE_ID).setIcon(R.drawable.menu_sst).setNeedHeader(false);
    items.add(sideMenuItem7);

    SideMenuItem sideMenuItem8 = new SideMenuItem();
    sideMenuItem8.setTitle(context.getString(R.string.wind_forecast)).setId(SideMenuItem.FORECAST_ID).setIcon(R.drawable.menu_wind).setNeedHeader(false);
    items.add(sideMenuItem8);
    
    SideMenuItem sideMenuItem9 = new SideMenuItem();
    sideMenuItem9.setTitle(context.getString(R.string.onsite_reports)).setId(SideMenuItem.ONSITE_REPORT_ID).setIcon(R.drawable.menu_onsite).setNeedHeader(false);
    items.add(sideMenuItem9);    
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Returns the menu id, for example SEARCH_ID for the search row wherever it sits in the list,
    // not the position.
    return items.get(position).getId();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A null convertView means no row is being recycled, so a new one is inflated and its holder
    // is stored in the tag for later reuse.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.item_side_menu, parent, false);
      holder = new ViewHolder();
      holder.button = (Button) convertView.findViewById(R.id.button);
      holder.textView = (TypefacedTextView) convertView.findViewById(R.id.header);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final SideMenuItem item = (SideMenuItem) this.getItem(position);
    
    holder.button.setText(item.getTitle());

    if (item.isNeedHeader()) {
      holder.textView.setText(item.getHeaderTitle());
      holder.textView.setVisibility(View.VISIBLE);
    } else
      holder.textView.setVisibility(View.GONE);

    // A recycled button may still be selected from the row it showed before, so it is cleared
    // before the id check below.
    holder.button.setSelected(false);

    // A match moves the highlight: the old button is unselected, and this button becomes
    // currentHighlided.
    if (item.getId() == currentItemId) {
      if (currentHighlided != null) {
        currentHighlided.setSelected(false);
      }

      holder.button.setSelected(true);
      currentHighlided = holder.button;
    }

    // The listener is replaced on every bind, so it always closes over the item now shown in this
    // row, not the item the recycled view held before.
    holder.button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        
        boolean showTab = UniversalMapFragment.sSettingsChanged;
        
        if (showTab) {
          FragmentManager manager = context.getSupportFragmentManager();
          // The save-map dialog is offered only when the fragment in the root container is a
          // UniversalMapFragment; any other screen navigates straight away.
          Fragment fragment = manager.findFragmentById(R.id.root);
          if (fragment instanceof UniversalMapFragment) {
            // The item is parked before the dialog opens because doClick is not called here;
            // navigation waits for the dialog's outcome.
            sSideMenuItem = item;
            saveMapListener.onShowDialog();
          } else {
            doClick(item, false);
          }
        } else {
          doClick(item, false);
        }
      }
    });

    return convertView;
  }

  public View getCurrentHighlidedView() {
    return currentHighlided;
  }

  /**
   * set current item highlighted
   */
  public void setCurrentHighlidedView(View view, int id) {

    // A null view clears the highlight, but the id is still recorded and saved. This lets a
    // selection be stored for a row that is not currently on screen.
    if (currentHighlided != null) {
      currentHighlided.setSelected(false);
    }

    if (view != null) {
      currentHighlided = ((ViewHolder) view.getTag()).button;
    } else
      currentHighlided = null;

    if (currentHighlided != null)
      currentHighlided.setSelected(true);

    currentItemId = id;
    saveCurrentSelectedPosition();
  }
  
  private void saveCurrentSelectedPosition() {
      Log.d("last save current", "" + currentItemId);
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      // commit() writes synchronously, so the saved id is on disk before this method returns.
      sp.edit().putInt("currentSelectedMenuItem", currentItemId).commit();
  }
  
  public void doClick(SideMenuItem item, boolean save) {
    // With save true, the item argument is ignored and the parked sSideMenuItem is used. That
    // field must have been set by an earlier tap that opened the dialog.
    if (save) {
      item = sSideMenuItem;
    }
    // The selection is saved before any branch runs, so even entries that only open a dialog or an
    // external page become the stored selection.
    currentItemId = item.getId();
    saveCurrentSelectedPosition();
    // map type passed to UniversalMapFragment
    int mapType = 0;
    
    if (item.getId() == SideMenuItem.ONSITE_REPORT_ID) {
      mapType = 1;
    } else if (item.getId() == SideMenuItem.FORECAST_ID) {
      mapType = 2;
    } else if (item.getId() == SideMenuItem.NOWCAST_ID) {
      mapType = 4;
    } else if (item.getId() == SideMenuItem.RADAR_PRECIPITATION_ID) {
      mapType = 5;
    } else if (item.getId() == SideMenuItem.SATELLITE_CLOUDS_ID) {
      mapType = 6;
    } else if (item.getId() == SideMenuItem.SEA_SURFACE_ID) {
      mapType = 7;
    }
    
    switch (item.getId()) {
    case SideMenuItem.ONSITE_REPORT_ID:
    case SideMenuItem.FORECAST_ID:
    case SideMenuItem.NOWCAST_ID:
    case SideMenuItem.RADAR_PRECIPITATION_ID:
    case SideMenuItem.SATELLITE_CLOUDS_ID:
    case SideMenuItem.OBSERVATION_ID:
      // All these map entries share one fragment factory and differ only by the mapType computed
      // above.
      fragmentLoader.replaceFragment(UniversalMapFragment.instance(mapType));
      break;
    case SideMenuItem.ACTIVE_ALERT_ID:
      fragmentLoader.replaceFragment(new TopLevelAlertsConfigurationFragment());
      break;
    case SideMenuItem.SEA_SURFACE_ID:
    case SideMenuItem.CONFIG_ALERT_ID:
      // RequestManager decides the signed-in state. If the user is not signed in, a dialog is
      // shown and no fragment is loaded unless the sign-in button is pressed.
      if (RequestManager.getInstance(context).isSignedIn()) {
       if (item.getId() == SideMenuItem.ACTIVE_ALERT_ID)
         fragmentLoader.replaceFragment(new ActiveAlertsFragment());
       else if (item.getId() == SideMenuItem.CONFIG_ALERT_ID)
         fragmentLoader.replaceFragment(new ActiveAlertsFragment());
       else
         fragmentLoader.replaceFragment(UniversalMapFragment.instance(mapType));
     } else {
       AlertDialog.Builder dialog = new AlertDialog.Builder(context);
       dialog.setTitle(R.string.MembershipRequired);
       dialog.setMessage(R.string.NeedToBeSignedInAlerts);
       dialog.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
         public void onClick(final DialogInterface dialog, final int which) {
           dialog.dismiss();
           // Sign-in goes through SettingsFragment; the menu selection saved earlier is not
           // changed back.
           fragmentLoader.replaceFragment(new SettingsFragment());
         }
       });

       dialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
         public void onClick(final DialogInterface dialog, final int which) {
           dialog.dismiss();
         }
       });

       dialog.create().show();
     }
      break;
    case SideMenuItem.SETUP_ID:
      fragmentLoader.replaceFragment(new SettingsFragment());
      break;
    case SideMenuItem.COMMUNITY_ID:
      fragmentLoader.replaceFragment(WebViewFragment.instance("https://community.example/en-us/mc-comm-links/index-v-1.aspx", SideMenuItem.COMMUNITY_ID));
      break;
    case SideMenuItem.BRIEFING_ID:
      fragmentLoader.replaceFragment(new DailyBriefingsListViewFragment());
      break;
    case SideMenuItem.FAVORITE_LIST_ID:
      fragmentLoader.replaceFragment(new FavoriteListFragment());
      break;
    case SideMenuItem.SEARCH_ID:
      fragmentLoader.replaceFragment(new WindListSearchFragment());
      break;
    case SideMenuItem.WIND_LIST_ID:
      /* Default = 0, SEARCH = 1, CURRENT_LOCATION = 2*/
      int windListMode = PreferenceManager.getDefaultSharedPreferences(context).getInt("wind_list_mode", 0);
      // f stays null when mode 1 has an empty saved search term or mode 2 has a zero coordinate.
      // The null check below then falls back to a location-based list.
      WindListFragment f = null;
      SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
      if (windListMode == 1) {
        String searchterm = spref.getString("searchTerm", "");
        if (! searchterm.equals("")) 
          f = WindListFragment.newSearchTermInstance(searchterm);
        
      }  else if (windListMode == 2) {
        float lat = spref.getFloat("last_lat", 0);
        float lon = spref.getFloat("last_lon", 0);
        // Both coordinates must be nonzero. For example, last_lat 0 with last_lon 12.5 fails the
        // test, so the location-based list is used.
        if (lat != 0 && lon != 0)
          f = WindListFragment.newUseLatLonInstance(lat, lon);
      }
      
      if (f == null)
        f = WindListFragment.newUseLocationInstance();
      fragmentLoader.replaceFragment(f);
      break;
    case SideMenuItem.UPGRADE_ID:
      // Starts SignUpActivity directly on the activity instead of going through
      // startActivityListener.
      Intent i = new Intent(context, SignUpActivity.class);
      context.startActivity(i);
      break;
    case SideMenuItem.LIVE_WIND_ID:
      // Live wind passes 13 directly instead of the mapType variable, which stays 0 for this id.
      fragmentLoader.replaceFragment(UniversalMapFragment.instance(13));
      break;
    case SideMenuItem.STORM_TRACKER:
    	if (context != null) {
    	      AnalyticsHelper.getInstance().logScreenView("Storm_Selector",context);
    	      AnalyticsHelper.getInstance().logScreenEvent("Storm_Selector", "Storm_Selector", null, null, context);
    	    }
           fragmentLoader.replaceFragment(new StormSelectorFragment());
        break;
    case SideMenuItem.BUY_WEATHER_STATION_ID:
      if (context != null) {
        AnalyticsHelper.getInstance().logScreenView("Buy_Weather_Station",context);
        AnalyticsHelper.getInstance().logScreenEvent("Buy_Weather_Station", "Buy_Weather_Station", null, null, context);
      }
        // Opens the page in whatever app handles ACTION_VIEW for the URI, outside this activity's
        // fragments.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/buy-station")));
       break;
    case SideMenuItem.NEARBY_ID:
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      // Setting wind_list_mode to 2 makes a later WIND_LIST_ID tap build its list from the same
      // last_lat and last_lon.
      sp.edit().putInt("wind_list_mode", 2).apply();
      fragmentLoader.replaceFragment(NearByFragment.newUseLatLonInstance(sp.getFloat("last_lat", 0), sp.getFloat("last_lon", 0)));
      break;

    default:
      break;
    }

    // Runs after every branch, including the default case and the sign-in dialog, so the menu
    // closes on every tap that reaches doClick.
    startActivityListener.hideMenu();
  }

  /**
   * Called from initItems. It returns UpgradePro when the user's non-trial level name equals
   * "plus" ignoring case, UpgradePlusPro for any other or missing user, and an empty string when
   * context is null.
   */
  private String getUpgradeMessage() {
    String message = "";
    if(context != null) {
      User user = WFHelper.getInstance().getUser(context);
      if (user != null && user.getNonTrialMemberLevelName().equalsIgnoreCase("plus"))
        message = context.getString(R.string.UpgradePro);
      else
       message = context.getString(R.string.UpgradePlusPro);
    }
    return message;
  }
}
