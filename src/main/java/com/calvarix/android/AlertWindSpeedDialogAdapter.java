package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Array adapter for the wind speed lists that draws one row as highlighted. The activity passes
 * the visible row view (or null) and its position to setCurrentHighlidedView. That method
 * recolours the old and new text views and remembers the position, so getView can recolour the row
 * whenever it is drawn or recycled.
 */
public class AlertWindSpeedDialogAdapter extends ArrayAdapter<String> {
    private Context mContext;
    private ArrayList<String> items;
    private LayoutInflater mInflater;
    private View currentHighlided;
    private int currentItemId;

    public AlertWindSpeedDialogAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
        super(context, textViewResourceId, items);
        mContext = context;
        this.items = items;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public String getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public long getItemId(int i)
    {
        // ArrayAdapter returns the position as the id, so ids compare directly with currentItemId.
        long returnValue = super.getItemId(i);
        return returnValue;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	
    	ViewHolder holder;
    	
    	if (convertView == null) {
            convertView = mInflater.inflate(R.layout.wind_speed_list_item, parent, false);
            holder = new ViewHolder();
            // The row layout must contain a TextView with id android.R.id.text1.
            holder.txt = (TextView)convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }

        holder.txt.setText(items.get(position));
        // Every row is reset to white first, so a recycled view that was highlighted does not keep
        // the dark colour.
        holder.txt.setTextColor(mContext.getResources().getColor(R.color.white));

        // When the remembered row is drawn, the previous highlight is whitened and this view
        // becomes current. currentItemId starts at 0, so row 0 is highlighted until a selection is
        // made.
        if (this.getItemId(position) == currentItemId){
            if(currentHighlided != null)
                ((TextView)currentHighlided).setTextColor(mContext.getResources().getColor(R.color.white));
            holder.txt.setSelected(true);
            holder.txt.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
            currentHighlided = holder.txt;
          }
        
        return convertView;
        
    }


    public void setCurrentHighlidedView(View v, int itemId) {
        if (currentHighlided != null)
            ((TextView)currentHighlided).setTextColor(mContext.getResources().getColor(R.color.white));

        if (v != null) {
            // v must be a row built by getView, because its tag is read as a ViewHolder.
            ViewHolder holder = (ViewHolder)v.getTag();
            currentHighlided = holder.txt;
        } else {
        	currentHighlided = null;        	
        }

        if (currentHighlided != null) {
        	((TextView) currentHighlided).setTextColor(mContext.getResources().getColor(R.color.dark_gray));
        }
        
        currentItemId = itemId;
        
    }

    //Caches the row's views so recycled cells skip the lookup.
    public class ViewHolder {
        public TextView txt;
    }
}
