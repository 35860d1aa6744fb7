/*
 * Pages through a list of LegendPage items, letting each item inflate and fill its own view; the
 * view itself serves as the page key.
 */
package com.calvarix.android;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.calvarix.android.data.LegendPage;

import java.util.List;

public class LegendAdapter extends PagerAdapter {

    private List<LegendPage> items;

    public LegendAdapter(List<LegendPage> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LegendPage item = items.get(position);
        View view = item.inflateView(container);
        item.bindItems(view);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and recreate every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity test works because instantiateItem returns the very view it added.
        return view == object;
    }
}
