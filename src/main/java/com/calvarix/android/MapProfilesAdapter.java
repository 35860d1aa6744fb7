/*
 * Feeds a RecyclerView with one row per Profile, showing its name. Every row shares the single
 * click listener passed in. Each row's tag holds its adapter position, so that listener can look
 * up the profile that was clicked.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braravio.library.data.Profile;

import java.util.ArrayList;

public class MapProfilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private Context context;
    /**
     * Holds the caller's list as given, so later changes to it show only after the usual notify
     * calls.
     */
    private ArrayList<Profile> mProfiles;
    private View.OnClickListener listener;


    public class MapProfilesRecyclerHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public MapProfilesRecyclerHolder(View view) {
            super(view);

            this.title = (TextView) view.findViewById(R.id.profile_title);
        }
    }

    public MapProfilesAdapter(Context context, ArrayList<Profile> profiles, View.OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
        this.mProfiles = profiles;
    }

    @Override
    public int getItemCount() {
        return mProfiles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.map_profile_item, null);
        MapProfilesRecyclerHolder mh = new MapProfilesRecyclerHolder(view);

        return mh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Profile item = mProfiles.get(position);

        MapProfilesRecyclerHolder favHolder = (MapProfilesRecyclerHolder) holder;
        favHolder.title.setText(item.getName());

        // The tag is set at bind time, so after inserts or removes it matches the row's position
        // again only once the row is rebound.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(listener);
    }

}
