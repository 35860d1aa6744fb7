/*
 * Supplies the fixed pages of a spot detail pager, built once in the constructor from the given
 * Spot. Spots with a usable spot id get four pages (complete report, graph, forecast table,
 * tides), keyed by that id. The rest get three pages, keyed by latitude and longitude, with no
 * graph page. The tide page is always last and always built from coordinates. getItem, getCount
 * and getPageTitle read the two parallel arrays.
 */
package com.calvarix.android;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.CompleteReportFragment;
import com.calvarix.android.fragment.ScrollingForecastTableViewFragment;
import com.calvarix.android.fragment.ScrollingGraphViewFragment;
import com.calvarix.android.fragment.TideListFragment;

public class SpotDetailPagerAdapter extends FragmentPagerAdapter {

  /**
   * fragments and pageTitles are parallel arrays of equal length: index i of pageTitles is the tab
   * title for fragments[i].
   */
  private Fragment[] fragments;
  private String[] pageTitles;

  public SpotDetailPagerAdapter(FragmentManager fm, Spot spot) {
    super(fm);

    // Built once before the branch because both layouts use the same coordinate-based tide page.
    TideListFragment tideFrag = TideListFragment.newInstance(spot.getLatitude(), spot.getLongitude());

    // spot types 101 and -1 have no spot id based graph or forecast
    if (spot.getType() != 101 && spot.getType() != -1) {
      fragments = new Fragment[4];
      fragments[0] = CompleteReportFragment.newInstance(spot.getSpotId());
      fragments[1] = ScrollingGraphViewFragment.newInstance(spot.getSpotId());
      fragments[2] = ScrollingForecastTableViewFragment.newInstance(spot.getSpotId());
      fragments[3] = tideFrag;

      pageTitles = new String[4];
      pageTitles[0] = CalvaRixApplication.getInstance().getString(R.string.complete_report);
      pageTitles[1] = CalvaRixApplication.getInstance().getString(R.string.graph);
      pageTitles[2] = CalvaRixApplication.getInstance().getString(R.string.forecast);
      pageTitles[3] = CalvaRixApplication.getInstance().getString(R.string.tides);
    } else {
      fragments = new Fragment[3];
      fragments[0] = CompleteReportFragment.newInstance(spot.getLatitude(), spot.getLongitude());
      fragments[1] = ScrollingForecastTableViewFragment.newInstance(spot.getLatitude(), spot.getLongitude());
      fragments[2] = tideFrag;

      pageTitles = new String[3];
      pageTitles[0] = CalvaRixApplication.getInstance().getString(R.string.complete_report);
      pageTitles[1] = CalvaRixApplication.getInstance().getString(R.string.forecast);
      pageTitles[2] = CalvaRixApplication.getInstance().getString(R.string.tides);
    }
  }

  @Override
  public Fragment getItem(int i) {
    return fragments[i];
  }

  @Override
  public int getCount() {
    return fragments.length;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return pageTitles[position];
  }
  
  @Override
  public int getItemPosition(Object object) {
    // POSITION_NONE makes the pager treat every page as changed when notifyDataSetChanged is
    // called, so it drops and re-adds them.
    return POSITION_NONE;
  }
}
