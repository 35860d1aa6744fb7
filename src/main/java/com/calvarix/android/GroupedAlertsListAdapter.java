package com.calvarix.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list. Each section is a header row with its title, followed by
 * the rows of its adapter. getItem returns the header string for a header row and the section
 * adapter's item otherwise. Header rows are not enabled, so they can't be clicked.
 */
public class GroupedAlertsListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final ArrayAdapter<String> headers;
    private final List<Adapter> sections = new ArrayList<Adapter>();

    public GroupedAlertsListAdapter(Context context) {
        headers = new ArrayAdapter<String>(context, R.layout.map_mode_section_header, R.id.section_header_title);
    }

    public void addSection(String header, Adapter adapter) {
        headers.add(header);
        sections.add(adapter);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) return headers.getItem(i);
            if (position < size) return adapter.getItem(position - 1);
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type for the headers plus the types of every section.
        int total = 1;
        for (Adapter adapter : sections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : sections) {
            int size = adapter.getCount() + 1;
            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) return headers.getView(i, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);
            position -= size;
        }
        return null;
    }
}
