/*
 * Shows exactly two legend items, each as an icon and a label, in a layout that has no title.
 * inflateView creates the unattached page view. bindItems then fills that view from the first two
 * entries of the list passed to the constructor.
 */
package com.calvarix.android.data;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.calvarix.android.R;

import java.util.List;

public class NoTitleLegendPage extends LegendPage {

    public NoTitleLegendPage(List<LegendItem> legendItems) {
        super(legendItems);
    }

    @Override
    public void bindItems(View view) {
        // With fewer than two items, get throws IndexOutOfBoundsException, which is only logged.
        // Anything bound before the failure stays set: with one item, only the first slot is
        // filled. Items after the second are ignored.
        try {
            LegendItem item1 = getLegendItems().get(0);
            AppCompatImageView icon1 = (AppCompatImageView) view.findViewById(R.id.iv_icon_1);
            icon1.setBackgroundResource(item1.getResId());
            // Only items flagged for rotation are turned, and they use the page-wide angle from
            // getIconRotation.
            if (item1.isRotate()) {
                icon1.setRotation(getIconRotation());
            }
            AppCompatTextView name1 = (AppCompatTextView) view.findViewById(R.id.tv_icon_name_1);
            name1.setText(item1.getName());
            LegendItem item2 = getLegendItems().get(1);
            AppCompatImageView icon2 = (AppCompatImageView) view.findViewById(R.id.iv_icon_2);
            icon2.setBackgroundResource(getLegendItems().get(1).getResId());
            if (getLegendItems().get(1).isRotate()) {
                icon2.setRotation(getIconRotation());
            }
            AppCompatTextView name2 = (AppCompatTextView) view.findViewById(R.id.tv_icon_name_2);
            name2.setText(item2.getName());
        } catch (IndexOutOfBoundsException e) {
            Log.e("TitleLegendPage", e.getMessage(), e);
        }
    }

    @Override
    public View inflateView(ViewGroup container) {
        // The view is not attached to the container, so the caller must add it. Passing the
        // container still lets the layout resolve its parameters.
        return LayoutInflater.from(container.getContext()).inflate(R.layout.view_legend_page_no_title,
                container, false);
    }
}
