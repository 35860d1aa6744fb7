package com.calvarix.android.data;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Legend page showing one legend image (forecast, radar or SST colour scale). A null bitmap shows
 * an empty page.
 */
public class BitmapLegendPage extends LegendPage {

    private final Bitmap bitmap;

    public BitmapLegendPage(Bitmap bitmap) {
        super(new ArrayList<LegendItem>());
        this.bitmap = bitmap;
    }

    @Override
    public View inflateView(ViewGroup container) {
        ImageView image = new ImageView(container.getContext());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return image;
    }

    @Override
    public void bindItems(View view) {
        ((ImageView) view).setImageBitmap(bitmap);
    }
}
