/*
 * Turns OtherObject items into rows that show only their title. Each row is inflated from the
 * resource passed to the constructor, which must contain a TextView with the ID button.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.OtherObject;
import com.calvarix.android.interfaces.IFragmentLoader;

public class EmptyItemAdapter extends ArrayAdapter<OtherObject> {
    private Context context;
    private LayoutInflater mInflater;
    private int resource;
    private IFragmentLoader fragmentLoader;

    public EmptyItemAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context must be a StartActivity; any other context throws ClassCastException here.
        fragmentLoader = (StartActivity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        View view = mInflater.inflate(resource, parent, false);
        SpotViewHolder holder = new SpotViewHolder();
        holder.name = (TextView) view.findViewById(R.id.button);

        final OtherObject current = getItem(position);

        holder.name.setText(current.getTitle());

        // Each row is tagged "empty", a marker that other code can check to recognise these rows.
        view.setTag("empty");
        return view;
    }
}
