/*
 * Binds RowItem entries to a two-label row layout. Each item's title goes into label1 and its
 * description into label2, and inflated rows are reused through a holder stored in the row's tag.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class TwoLabelListViewAdapter extends ArrayAdapter<RowItem> {
	Context context;
	
	public TwoLabelListViewAdapter(Context context, int resourceId, List<RowItem> items) {
        super(context, resourceId, items);
        this.context = context;
    }
	 
    /* private view holder class */
    private class ViewHolder {
        TextView txtTitle;
        TextView txtDesc;
        /**
         * Cast to RelativeLayout when it is looked up, so the layout's tideListItemData view must
         * be one or the cast fails.
         */
        View view;
    }
     
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Items come from the ArrayAdapter's own storage, which is the list given to the
        // constructor.
        RowItem rowItem = getItem(position);
         
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         
        if (convertView == null) {
            // Inflated without a parent, so the list does not apply layout params from the root of
            // two_label_list_item.
            convertView = inflater.inflate(R.layout.two_label_list_item, null);
            holder = new ViewHolder();
            holder.view = (RelativeLayout) convertView.findViewById(R.id.tideListItemData);
            holder.txtDesc = (TextView) convertView.findViewById(R.id.label2);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.label1);
            convertView.setTag(holder);
        } else {
        	// Recycled rows carry the holder set when they were first inflated, which avoids
        	// repeating the findViewById lookups.
        	holder = (ViewHolder) convertView.getTag();
        }
         
        holder.txtDesc.setText(rowItem.getDesc());
        holder.txtTitle.setText(rowItem.getTitle());

        return convertView;
    }
}
