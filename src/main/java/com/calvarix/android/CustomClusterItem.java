/*
 * Builds a view that shows a map marker's title and snippet. The custom_cluster_item_layout is
 * inflated into an inner LinearLayout and filled from the marker. That LinearLayout is then added
 * to this frame at its content size.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class CustomClusterItem extends FrameLayout {

    private TextView title, snippet;
    private LinearLayout layout;

    public CustomClusterItem(Context context, Marker marker) {
        super(context);

        // These padding values are raw pixels, not density-independent units.
        setPadding(10, 0, 10, 10);

        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the LinearLayout as root attaches the inflated views to it and returns that
        // LinearLayout, so the lookups below search inside it.
        View v = vi.inflate(R.layout.custom_cluster_item_layout, layout);

        title = (TextView) v.findViewById(R.id.infoTitle);
        snippet = (TextView) v.findViewById(R.id.infoSnippet);

        title.setText(marker.getTitle());
        snippet.setText(marker.getSnippet());

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(layout, params);

    }
}
