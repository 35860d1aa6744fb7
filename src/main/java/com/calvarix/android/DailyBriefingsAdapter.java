package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the name of each briefing in a row inflated from the given layout.
 */
public class DailyBriefingsAdapter extends ArrayAdapter<DailyBriefingsItem> {

    private int viewResource;

    public DailyBriefingsAdapter(Context context, int viewResourceId, List<DailyBriefingsItem> items) {
        super(context, viewResourceId, items);
        this.viewResource = viewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(viewResource, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.label1);
        name.setText(getItem(position).getName());
        return convertView;
    }
}
