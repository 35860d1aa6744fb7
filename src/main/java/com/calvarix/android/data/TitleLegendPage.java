/*
 * Legend page that shows a title above up to three icon rows. The caller first calls inflateView
 * to build the layout, then passes the returned root to bindItems. bindItems sets the title and
 * fills the three icon slots in order from the legend items kept by the base class.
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

public class TitleLegendPage extends LegendPage {

    private String title;

    public TitleLegendPage(String title, List<LegendItem> items) {
        super(items);
        this.title = title;
    }

    @Override
    public View inflateView(ViewGroup parent) {
        // attachToRoot is false, so the parent only supplies layout parameters and the caller
        // decides when to add the view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_legend_page_title, parent, false);
        return view;
    }


    @Override
    public void bindItems(View root) {
        AppCompatTextView titleField = (AppCompatTextView)root.findViewById(R.id.tv_title);
        titleField.setText(title);

        // Items are bound in list order. If the list has fewer than three items, get throws at the
        // first missing index and the catch below handles it; earlier slots stay filled and later
        // ones keep their layout defaults. With two items, for example, slots 1 and 2 are filled
        // and slot 3 is left alone.
        try {
            LegendItem firstItem = getLegendItems().get(0);
            AppCompatImageView icon = (AppCompatImageView)root.findViewById(R.id.iv_icon_1);
            // Sets the icon as the view's background, not its image source.
            icon.setBackgroundResource(firstItem.getResId());

            AppCompatTextView tvIcon1 = (AppCompatTextView)root.findViewById(R.id.tv_icon_name_1);
            tvIcon1.setText(firstItem.getName());

            // Only items flagged for rotation are turned, by the angle that getIconRotation
            // returns.
            if (firstItem.isRotate()) {
                icon.setRotation(getIconRotation());
            }

            LegendItem secondItem = getLegendItems().get(1);
            AppCompatImageView icon2 = (AppCompatImageView)root.findViewById(R.id.iv_icon_2);
            LegendItem icon2Item = getLegendItems().get(1);
            icon2.setBackgroundResource(icon2Item.getResId());

            AppCompatTextView tvIcon2 = (AppCompatTextView)root.findViewById(R.id.tv_icon_name_2);
            tvIcon2.setText(secondItem.getName());


            if (secondItem.isRotate()) {
                icon2.setRotation(getIconRotation());
            }

            LegendItem thirdItem = getLegendItems().get(2);
            AppCompatImageView icon3 = (AppCompatImageView)root.findViewById(R.id.iv_icon_3);
            LegendItem icon3Item = getLegendItems().get(2);
            icon3.setBackgroundResource(icon3Item.getResId());

            AppCompatTextView tvIcon3 = (AppCompatTextView)root.findViewById(R.id.tv_icon_name_3);
            tvIcon3.setText(thirdItem.getName());

            if (thirdItem.isRotate()) {
                icon3.setRotation(getIconRotation());
            }
        }
        catch (IndexOutOfBoundsException e) {
            Log.e("TitleLegendPage", e.getMessage(), e);
        }
    }

}
