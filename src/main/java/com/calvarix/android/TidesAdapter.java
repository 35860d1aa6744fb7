/*
 * Shows a list of Tide items in a sticky-header list. getView fills one row per tide, and
 * getHeaderId and getHeaderView both parse the item's yyyy-MM-dd date string, so rows with the
 * same date share one header titled with that date spelled out in the device locale. The list
 * passed to the constructor is kept as the adapter's items and read by index in every callback, so
 * it must stay in step with the ArrayAdapter contents.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braravio.library.data.Tide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TidesAdapter extends ArrayAdapter<Tide> implements
		StickyListHeadersAdapter {
	
	/**
	 * Keeps the header title view on a recycled header, so findViewById runs only when a header is
	 * first inflated.
	 */
	class HeaderViewHolder {
		TextView text;
	}
	
	/**
	 * Row view references stored as the tag of each inflated row and reused when the list hands
	 * back a recycled view.
	 */
	public static class ViewHolder {
		public TextView name;
		public TextView date;
		public TextView value;
	}
	
	/**
	 * Holds the row bound most recently; getView overwrites it on every call.
	 */
	private ViewHolder holder;
	private Context context;
	private ArrayList<Tide> items;
	/**
	 * Layout resource inflated for each new row; it must contain the tideName, tideDate and
	 * tideValue views.
	 */
	private int viewResource;

	public TidesAdapter(Context context, int textViewResourceId,
			ArrayList<Tide> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		this.viewResource = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Tide item = items.get(position);
		View v = convertView;

		if (v == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			// Inflated without a parent, so the list does not apply layout params from the row's
			// root.
			v = inflater.inflate(viewResource, null);

			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.tideName);
			holder.date = (TextView) v.findViewById(R.id.tideDate);
			holder.value = (TextView) v.findViewById(R.id.tideValue);

			v.setTag(holder);

		} else
			holder = (ViewHolder) v.getTag();
		
		// String.valueOf turns a null value into the text "null" rather than failing.
		holder.name.setText(String.valueOf(item.getEventName()));
		holder.date.setText(String.valueOf(item.getTime()));
		holder.value.setText(String.valueOf(item.getEventValue()));

		return v;

	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.tide_detail_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.tide_detail_list_header_title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
 
        //header text is the item's date written out in full
        String dateString = items.get(position).getDate();
        // Parses numeric fields in the default locale; the output format below adds full weekday
        // and month names.
        SimpleDateFormat dateStringFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date dateOut = dateStringFormat.parse(dateString);
			SimpleDateFormat dateOutFormat = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());
			dateString = dateOutFormat.format(dateOut);
		} catch (ParseException e) {
			// On a parse failure the raw date string is left in place and shown as the header
			// text.
			e.printStackTrace();
		}
        holder.text.setText(dateString);
 
        return convertView;
	}
 
	@Override
	public long getHeaderId(int position) {
        //headers are grouped by the item's date, so its timestamp serves as the ID
        String dateString = items.get(position).getDate();
        SimpleDateFormat dateStringFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Stays 0 if parsing fails, so every unparseable date maps to the same header.
        long dateOut = 0;
        try {
        	Date date = dateStringFormat.parse(dateString);
		
        	// Milliseconds at local midnight of that date, which is the same for every tide that
        	// has the same date string.
        	dateOut = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return dateOut;
	}
	
	/**
	 * Returns the list the adapter reads from, not a copy.
	 */
	public ArrayList<Tide> getItems() {
		return items;
	}

}
