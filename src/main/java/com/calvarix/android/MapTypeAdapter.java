/*
 * Shows the map-type choices as a RecyclerView list with two section header rows at fixed adapter
 * positions 0 and 5, so each list item sits one or two positions after its index in items. Each
 * row's pin icon toggles that item's title in a set of pinned titles, which is loaded from the
 * default SharedPreferences key "ButtonPins" when the adapter is built and written back in full
 * after every toggle. When sstAllowed is false, items with ids 4, 7 and 10 are drawn locked and
 * ignore pin taps. Row taps go to the listener passed in, and each row's tag carries its index
 * into items.
 */
package com.calvarix.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MapTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mInflater;
    private ArrayList<MapTypeItem> items;
    private View.OnClickListener listener;
    private Context context;
    /**
     * Titles of pinned items; this is the adapter's own copy of the "ButtonPins" preference,
     * changed by pin taps and saved back whole after each change.
     */
    private Set<String> buttonSet;
    /**
     * Adapter positions of the two header rows. With the second header at 5, items 0 to 3 fill
     * positions 1 to 4 under the first header.
     */
    private Integer MAP_SECTION_HEADER_1 = 0;
    private Integer MAP_SECTION_HEADER_2 = 5;
    /**
     * When false, items with ids 4, 7 and 10 get the lock look and their pin taps are ignored.
     */
    private Boolean sstAllowed;

    public MapTypeAdapter(Context context, int resource, ArrayList<MapTypeItem> items,View.OnClickListener listener, Boolean sstAllowed) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.sstAllowed = sstAllowed;

        Set<String> storedPins = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("ButtonPins", null);
        // Work on a copy; the set returned by SharedPreferences must not be modified
        buttonSet = storedPins != null ? new HashSet<String>(storedPins) : null;
        // With no stored set, an empty one is saved right away so the "ButtonPins" key exists from
        // then on.
        if (buttonSet == null) {
            buttonSet = new HashSet<String>();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("ButtonPins", buttonSet).commit();
        }
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the section headers; for example, 10 items give 12 rows.
        return items.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder treats -1 as an ordinary item and any other type as a header.
        if (position == MAP_SECTION_HEADER_1 || position == MAP_SECTION_HEADER_2){
            return 2;
        }else{
            return -1;
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        if(viewType == -1) { //Ordinary List Items
            view = mInflater.inflate(R.layout.map_mode_item_view, null);
            return new MapTypeRecyclerHolder(view);
        }else{ //Section Headers
            view = mInflater.inflate(R.layout.map_mode_section_header, null);
            return new MapTypeSectionHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (position == MAP_SECTION_HEADER_1){ //Set Section Headers
            ((MapTypeSectionHolder)holder).sectionTitle.setText("Future Weather Maps");
        }else if (position == MAP_SECTION_HEADER_2){
            ((MapTypeSectionHolder)holder).sectionTitle.setText("Current & Past Weather Maps");
        }else{
            final MapTypeItem item;

            // Positions before the second header are offset by one header, later ones by two:
            // position 3 gives item 2 and position 6 gives item 4. The tag keeps that item index
            // for the row click listener.
            if(position < MAP_SECTION_HEADER_2){
                item = items.get(position - 1);
                holder.itemView.setTag(position-1);
            }else{
                item = items.get(position - 2);
                holder.itemView.setTag(position-2);
            }



            ((MapTypeRecyclerHolder) holder).pinIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same lock test as in the binding below, so a locked item can never become
                    // pinned.
                    if (!sstAllowed && (item.getItemId() == 4 || item.getItemId() == 7 || item.getItemId() == 10)){
                        return;
                    }
                    // The loop stops right after remove, so the for-each iterator never advances
                    // over the changed set.
                    if (buttonSet != null && buttonSet.contains(item.getTitle())){
                        for (String name: buttonSet) {
                            if(item.getTitle().equals(name)){
                                buttonSet.remove(name);
                                ((MapTypeRecyclerHolder)holder).pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.pin_icon));
                                break;
                            }
                        }
                    }else {
                        buttonSet.add(item.getTitle());
                        ((MapTypeRecyclerHolder)holder).pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.pin_icon_filled));
                    }

                    // commit writes synchronously, so the saved pins match buttonSet as soon as
                    // onClick returns.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("ButtonPins", buttonSet).commit();
                }
            });
            ((MapTypeRecyclerHolder)holder).customDivider.setVisibility(View.GONE);
            ((MapTypeRecyclerHolder) holder).mapTitle.setText(item.getTitle());
            if (item.getGraphic() != null) ((MapTypeRecyclerHolder) holder).mapGraphic.setImageResource(item.getGraphic());
            if (item.getIcon() != null) ((MapTypeRecyclerHolder) holder).mapIcon.setImageResource(item.getIcon());
            if(item.getTitle().equals("Nautical + Wind")){
                ((MapTypeRecyclerHolder)holder).customDivider.setVisibility(View.VISIBLE);
            }
            ((MapTypeRecyclerHolder) holder).pinIcon.setVisibility(View.VISIBLE);
            // The customize row has no pin, lock or upgrade badge, whatever its id.
            if(item.getTitle().equals("Customize Map")){
                ((MapTypeRecyclerHolder)holder).lockBackground.setVisibility(View.GONE);
                ((MapTypeRecyclerHolder) holder).upgradeImage.setVisibility(View.GONE);
                ((MapTypeRecyclerHolder) holder).pinIcon.setVisibility(View.GONE);
            }
            else if (!sstAllowed && (item.getItemId() == 4 || item.getItemId() == 7 || item.getItemId() == 10)) {
                ((MapTypeRecyclerHolder) holder).lockBackground.setVisibility(View.VISIBLE);
                ((MapTypeRecyclerHolder) holder).pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.lock_icon));
                ((MapTypeRecyclerHolder) holder).upgradeImage.setVisibility(View.VISIBLE);
            } else {
                ((MapTypeRecyclerHolder) holder).lockBackground.setVisibility(View.GONE);
                ((MapTypeRecyclerHolder) holder).upgradeImage.setVisibility(View.GONE);
                // Unlocked rows show the filled pin only if their title is in the pinned set.
                if (buttonSet != null && buttonSet.contains(item.getTitle())) {
                    ((MapTypeRecyclerHolder) holder).pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.pin_icon_filled));
                } else {
                    ((MapTypeRecyclerHolder) holder).pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.pin_icon));
                }
            }
        }
    }

    /**
     * Holder for ordinary map rows; the adapter's listener is attached to the whole row when the
     * holder is created.
     */
    public class MapTypeRecyclerHolder extends RecyclerView.ViewHolder {
        public ImageView mapGraphic,mapIcon,pinIcon,lockBackground,upgradeImage;
        public TextView mapTitle;
        public ConstraintLayout pinWrapper;
        public View customDivider;

        public MapTypeRecyclerHolder(View itemView) {
            super(itemView);
            mapGraphic = (ImageView) itemView.findViewById(R.id.map_type_graphic);
            mapIcon = (ImageView) itemView.findViewById(R.id.map_type_icon);
            mapTitle = (TextView) itemView.findViewById(R.id.map_type_title);
            pinIcon = (ImageView) itemView.findViewById(R.id.map_type_pin);
            pinWrapper = (ConstraintLayout) itemView.findViewById(R.id.map_type_pin_wrapper);
            itemView.setOnClickListener(listener);
            lockBackground = (ImageView) itemView.findViewById(R.id.lock_background);
            upgradeImage = (ImageView) itemView.findViewById(R.id.adapter_upgrade_image);
            customDivider = (View) itemView.findViewById(R.id.customize_divider);
        }
    }

    /**
     * Holder for the two header rows; only the title text is set at bind time.
     */
    public class MapTypeSectionHolder extends RecyclerView.ViewHolder {
        public TextView sectionTitle;

        public MapTypeSectionHolder(View itemView) {
            super(itemView);
            sectionTitle = (TextView) itemView.findViewById(R.id.section_header_title);
        }
    }
}
