/*
 * Shows one legend item in a small layout. The base class receives an empty list, and the item is
 * kept in its own field. For that reason bindItems reads the field and never reads getLegendItems.
 */
package com.calvarix.android.data;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvarix.android.R;

import java.util.ArrayList;

public class SingleItemLegendPage extends LegendPage{

    private LegendItem legendItem;

    public SingleItemLegendPage(LegendItem legendItem) {
        super(new ArrayList<LegendItem>());
        this.legendItem = legendItem;
    }

    @Override
    public void bindItems(View view) {
        // The icon is set as the image content through setImageResource, whereas NoTitleLegendPage
        // sets its icons as the background. As there, rotation applies only to items flagged for
        // it.
        try {
            ImageView icon1 = (ImageView) view.findViewById(R.id.left_legend_img);
            TextView name1 = (TextView) view.findViewById(R.id.left_legend_txt);
            name1.setText(legendItem.getName());
            icon1.setImageResource(legendItem.getResId());
            if (legendItem.isRotate()) {
                icon1.setRotation(getIconRotation());
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e("TitleLegendPage", e.getMessage(), e);
        }
    }

    @Override
    public View inflateView(ViewGroup container) {
        // Inflates the small single-item layout without attaching it, so the caller adds the
        // returned view to the container.
        return LayoutInflater.from(container.getContext()).inflate(R.layout.layout_for_small_legend,
                container, false);
    }
}
