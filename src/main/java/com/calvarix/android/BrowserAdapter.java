/*
 * Lists BrowserData entries as rows that each hold one TextView. The TextView shows the entry's
 * name, with its icon, if any, drawn on the left. Rows are recycled through a holder stored in the
 * view's tag, so each visual property is set on both branches of every check.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvarix.android.data.BrowserData;

public class BrowserAdapter extends ArrayAdapter<BrowserData> {

    private LayoutInflater mLayoutInflater;

    public BrowserAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        DataHolder mHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_browser, parent, false);
            mHolder = new DataHolder();
            mHolder.title = (TextView) convertView.findViewById(R.id.browserTitle);
            convertView.setTag(mHolder);
        } else {
            mHolder = (DataHolder) convertView.getTag();
        }

        BrowserData browserData = getItem(position);
        mHolder.title.setText(browserData.getName());
        if (browserData.getIcon() != null) {
            mHolder.title.setCompoundDrawablesWithIntrinsicBounds(browserData.getIcon(), null, null, null);
        } else {
            // Passing zeros clears any icon left over from the entry a recycled row showed before.
            mHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The row whose text matches the cancel string is centred and all others are left-aligned.
        // Both cases are set so that a reused row doesn't keep the other row's gravity.
        if (getContext().getString(R.string.cancel).equals(mHolder.title.getText())) {
            mHolder.title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        } else {
            mHolder.title.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        }

        return convertView;
    }

    private class DataHolder {
        public TextView title;
    }
}
