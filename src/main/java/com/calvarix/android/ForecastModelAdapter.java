/*
 * Shows forecast models in a RecyclerView as two sections: a "Premium Models" header and the
 * premium list, then a "Free Models" header and the regular list. Each position is mapped onto one
 * of the two lists by arithmetic on the size of the premium list. getItemCount, getItemViewType
 * and onBindViewHolder must therefore agree on that layout. Models without an upgrade available
 * get the caller's click listener. Models with an upgrade available open a dialog offering
 * SignUpActivity instead.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braravio.library.data.Models;
import com.calvarix.android.activity.SignUpActivity;

import java.util.ArrayList;

public class ForecastModelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<Models> regularModels;
    private ArrayList<Models> premiumModels;
    private LayoutInflater mInflater;
    private View.OnClickListener listener;

    public ForecastModelAdapter(Context context, ArrayList<Models> modelsList, ArrayList<Models> premiumModelsList, View.OnClickListener clickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = clickListener;
        this.regularModels = modelsList;
        this.premiumModels = premiumModelsList;
    }

    @Override
    public int getItemCount() {
        // Adds the two header rows to the sizes of both lists, so 2 premium and 3 regular models
        // give a count of 7.
        return regularModels.size() + premiumModels.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Headers sit at position 0 and at the premium size plus 1, with type 2; every other
        // position is a model row with type -1. With 2 premium models, positions 0 and 3 are
        // headers.
        if (position == 0 || position == premiumModels.size() + 1) {
            return 2;
        } else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -1) {
            // Inflating with a null parent drops the layout root's own layout parameters, and
            // RecyclerView supplies defaults when it attaches the row.
            View v = mInflater.inflate(R.layout.forecast_model_item, null);
            return new ForecastModelRecyclerHolder(v);
        }
        View view = mInflater.inflate(R.layout.map_mode_section_header, null);
        return new ForecastModelSectionHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position == 0) {
            ForecastModelSectionHolder sectionHolder = (ForecastModelSectionHolder) holder;
            sectionHolder.sectionTitle.setText("Premium Models");
        } else if (position == premiumModels.size() + 1) {
            ForecastModelSectionHolder sectionHolder = (ForecastModelSectionHolder) holder;
            sectionHolder.sectionTitle.setText("Free Models");
        } else {
            Models forecastModel;
            // Positions 1 through the premium size map to premium index position minus 1, so with
            // 2 premium models positions 1 and 2 give indices 0 and 1.
            if (position < premiumModels.size() + 1) {
                forecastModel = premiumModels.get(position - 1);
                holder.itemView.setTag(position - 1);
                ForecastModelRecyclerHolder forecastHolder = (ForecastModelRecyclerHolder) holder;
                // The premium icon is set in both branches because holders are reused between
                // premium rows and free rows.
                forecastHolder.premiumIcon.setVisibility(View.VISIBLE);
            } else {
                // Free rows skip the first header, the premium rows and the second header, so with
                // 2 premium models position 4 gives regular index 0.
                forecastModel = regularModels.get(position - premiumModels.size() - 2);
                ForecastModelRecyclerHolder forecastHolder = (ForecastModelRecyclerHolder) holder;
                forecastHolder.premiumIcon.setVisibility(View.INVISIBLE);
                holder.itemView.setTag(position - 2);
            }
            ForecastModelRecyclerHolder forecastHolder = (ForecastModelRecyclerHolder) holder;
            forecastHolder.title.setText(forecastModel.getModelShortName());
            forecastHolder.subtitle.setText(forecastModel.getModelName());
            holder.itemView.setTag(forecastModel.getModelID());
            // The click handler is set again on every bind, so a recycled row never keeps the
            // handler of the model it showed before.
            if (!forecastModel.getUpgradeAvailable()) {
                holder.itemView.setOnClickListener(listener);
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // setCancelable(false) means only the dialog's buttons can close it;
                        // choosing yes starts SignUpActivity from this adapter's context.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.know_more)
                                .setCancelable(false)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        context.startActivity(new Intent(context, SignUpActivity.class));
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                    }
                });
            }
        }
    }

    /**
     * Holds a model row's title, subtitle and premium-icon views, which are looked up once when
     * the row is created.
     */
    public class ForecastModelRecyclerHolder extends RecyclerView.ViewHolder {
        public TextView title, subtitle;
        public ImageView premiumIcon;

        public ForecastModelRecyclerHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.forecast_title);
            subtitle = (TextView) v.findViewById(R.id.forecast_subtitle);
            premiumIcon = (ImageView) v.findViewById(R.id.premium_icon);
        }
    }

    public class ForecastModelSectionHolder extends RecyclerView.ViewHolder {
        public TextView sectionTitle;

        public ForecastModelSectionHolder(View v) {
            super(v);
            sectionTitle = (TextView) v.findViewById(R.id.section_header_title);
        }
    }
}
