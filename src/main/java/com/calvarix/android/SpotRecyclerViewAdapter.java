/*
 * Feeds a RecyclerView from three lists laid end to end: favorite spot items first, then forecast
 * containers, then extra items, so each adapter position maps to one list by subtracting the sizes
 * of the lists before it. getItemViewType picks a type per position, onCreateViewHolder inflates
 * the matching layout (an ad WebView, a help message, an add-favorites button, a forecast row or
 * the default spot row), and onBindViewHolder fills the single shared holder class according to
 * that type. The isDeleteButtonVisible flag switches spot and forecast rows between normal display
 * and an edit mode with delete icons and drag handles. Deletions and drag reorders change the
 * caller's lists in place, send the change to the profile through request managers, and then
 * notify the RecyclerView.
 */
package com.calvarix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.braravio.library.data.Container;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.fragment.StartDragListener;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.support.ItemMoveCallback;
import com.calvarix.android.widgets.TypefacedButton;
import com.calvarix.android.widgets.TypefacedTextView;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drag contract, so the item touch helper reports moves to onRowMoved;
 * onRowSelected and onRowClear do nothing.
 */
public class SpotRecyclerViewAdapter extends  RecyclerView.Adapter<SpotRecyclerViewAdapter.SpotViewRecyclerHolder>
 implements  ItemMoveCallback.ItemTouchHelperContract {

    // Views Relative.
    private int viewResource;
    private LayoutInflater inflater;
    /**
     * Default shared preferences of the activity: read for the display units while binding, and
     * written with the favorite sort order and view state in onRowMoved.
     */
    private SharedPreferences mPreferences;

    // My data variables.
    private List<SpotListItem> mSpots;
    /**
     * Forecast containers take the positions right after mSpots; an adapter position minus
     * mSpots.size() is their index in this list.
     */
    private List<Container> mForecasts;
    /**
     * Extra items take the tail after spots and forecasts. With 3 spots and 2 forecasts, position
     * 5 is mExtras index 0.
     */
    private List<SpotListItem> mExtras;

    /**
     * Ad layouts keyed by an integer; loadAd always stores under key 0 and clearAdViews empties
     * the map.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer,LinearLayout> ads;

    private static float GRAPH_WIDTH = 860;
    private static float GRAPH_HEIGHT = 700;
    private static float GRAPH_WIDTH_LANDSC = 1200;
    /**
     * Sent as the color_bg parameter of the thumbnail request.
     */
    private static String COLOR_BG = "0xfffff";
    private static String COLOR_AXES = "0x00c1c1c1";
    /**
     * Sent as the color_axes parameter of the thumbnail request.
     */
    private static String COLOR_AXES_BLACK = "0x000000";
    /**
     * Passed unchanged as the scale parameter of the thumbnail URL.
     */
    private static String SCALE_THUMBNAIL = "0.200000";
    /**
     * Sent as the hide_arrows parameter, as a string.
     */
    private static String HIDE_ARROWS = "true";

    /**
     * Edit-mode flag, read only while binding; a new value reaches a row only when that row is
     * bound again.
     */
    private boolean isDeleteButtonVisible = false;
    private Context mContext;

    /**
     * Shared click listener set on every normal spot row; the row's adapter position is placed in
     * the view's tag just before it is attached.
     */
    private View.OnClickListener itemClickListener;
    private Activity activity;

    private SpotAdapter.IUpdateListener listener;


    /*
    * Drag and ViewHolder Callback Part.
    * */
    private final StartDragListener mStartDragListener;
    private SpotViewHolder holder;

    /**
     * Keeps the given lists by reference, so removeAt, removeForecastAt and onRowMoved change the
     * caller's lists directly. textViewResourceId is the fallback layout for every view type
     * without a layout of its own.
     */
    public SpotRecyclerViewAdapter(Activity activity, int textViewResourceId,
                                   List<SpotListItem> favorites, List<Container> forecastItems,
                                   List<SpotListItem> extras, StartDragListener dragListener,
                                   View.OnClickListener itemClickListener){

        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.viewResource = textViewResourceId;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        this.mSpots = favorites;
        this.mStartDragListener = dragListener;
        this.mForecasts = forecastItems;
        this.mExtras = extras;
        this.ads = new HashMap<>();

        // Lister for click.
        this.itemClickListener = itemClickListener;

        this.mContext = activity;
    }

    // Remove spot item from the list and notify the recycler view.
    public void removeAt(int position){
        // position is used both as the adapter position and as the mSpots index, which holds only
        // for rows in the spots section.
        mSpots.remove(position);
        notifyItemRemoved(position);
        // Rows from position onward move up by one after the removal, so they are rebound from
        // their new positions.
        notifyItemRangeChanged(position, mSpots.size());
    }

    // Remove forecast item from the list and notify the recycler view.
    public void removeForecastAt(int position) {
        // Converts the adapter position to a forecast index: with 3 spots, position 4 removes
        // mForecasts index 1.
        mForecasts.remove(position - (mSpots.size()));
        notifyItemRemoved(position);
        // getItemCount() already reflects the removal, so this counts the rows from the removed
        // slot to the end: 8 rows, remove position 4, leaves 7 - 4 = 3 rows (4, 5, 6) to rebind.
        notifyItemRangeChanged(position, getItemCount() - position);
    }

    @Override
    public int getItemCount() {
        // Each section's first position is the sum of the sizes of the sections before it.
        return mSpots.size() + mForecasts.size() + mExtras.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Spot and extra rows return the item's own list type, forecast rows return -2, and null
        // entries return -1, which onCreateViewHolder serves with the fallback layout.
        if (position < mSpots.size()) {
            SpotListItem item = mSpots.get(position);
            return (item != null) ? item.getListItemType() : -1;
        } else if (position < mSpots.size() + mForecasts.size()) {
            // With 3 spots and 2 forecasts, position 4 reads mForecasts index 1 and returns -2.
            Container forecast = (Container) mForecasts.get(position - mSpots.size());
            return (forecast != null)  ? -2 : -1;
        } else {
            SpotListItem item = mExtras.get(position - (mSpots.size() + mForecasts.size()));
            return (item != null) ? item.getListItemType() : -1;
        }
    }

    @NonNull
    @Override
    public SpotViewRecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SpotViewRecyclerHolder holder;
        // Type 4 builds an ad row: the WebView stays invisible until its page finishes loading,
        // and every link it tries to open goes to handleUri instead of loading inside it.
        if (viewType == 4) {
            View child = inflater.inflate(R.layout.list_item_ad_view, null);
            final WebView mAdsView = child.findViewById(R.id.AdWebView);
            mAdsView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Set the ad view visible once the page has finished loading
                    super.onPageFinished(view, url);
                    mAdsView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // handleUri always returns true, so the WebView never navigates by itself; the
                    // link is handed to an ACTION_VIEW intent.
                    return handleUri(Uri.parse(url));
                }
            });
            mAdsView.invalidate();
            // Hidden here and shown by onPageFinished, so the row stays blank until the ad HTML
            // has loaded.
            mAdsView.setVisibility(View.INVISIBLE);
            mAdsView.getSettings().setJavaScriptEnabled(true);
            Integer adW = 320;
            Integer adH = 45;
            // Masking with 0x00FFFFFF drops the alpha byte, so %06x yields exactly six hex digits:
            // color 0xFF1A2B3C becomes #1a2b3c.
            @SuppressLint("DefaultLocale") String listColor = String.format("#%06x",
                    ContextCompat.getColor(activity, R.color.ListViewCellBackgroundColor) & 0x00FFFFFF);
            // The ad markup is built for a 320 by 45 slot on the list's background color.
            String text = Util.adManagerString(
                    Util.bannerAdPa(activity,true),
                    adW,
                    adH,
                    listColor
            );
            // The ads base URL serves as the document base, so relative URLs inside the ad HTML
            // resolve against it.
            mAdsView.loadDataWithBaseURL(activity.getString(R.string.ads_base_url), text,
                    "text/html", "UTF-8",null);
            holder = new SpotViewRecyclerHolder(child);
            return holder;
        } else if(viewType == 2) {
            // Inflate and return the layout

            View child = inflater.inflate(R.layout.list_item_add_station_message, null);
            holder = new SpotViewRecyclerHolder(child);
            return holder;
        } else if(viewType == 6){
            // Inflate and return the layout

            View child = inflater.inflate(R.layout.list_item_add_favorites, null);
            holder = new SpotViewRecyclerHolder(child);
            return holder;
        } else if(viewType == -2){
            // forecast item
            View child = inflater.inflate(R.layout.spot_list_item_forecast, null);
            holder = new SpotViewRecyclerHolder(child);
            return holder;
        }
        // Every other type, including 0 for spot rows and -1 for null entries, uses the layout
        // passed to the constructor.
        View child = inflater.inflate(viewResource, null);
        holder = new SpotViewRecyclerHolder(child);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SpotViewRecyclerHolder holder, int position) {
        SpotListItem item;
        // Forecast rows are bound in this block and return early; the code after it handles only
        // spot and extra rows.
        if (position >= mSpots.size() && position < mSpots.size() + mForecasts.size()) {
            final Context context = activity;
            // Kept final so the click listeners below can capture this container.
            final Container mForecast = (Container) this.mForecasts.get(position - mSpots.size());
            holder.forecastName.setText(mForecast.getContainerName());

            // Opening a forecast passes its forecastId option, cast to Integer, and its name to
            // the detail screen; an option of another type would throw ClassCastException on
            // click.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HashMap<String, Object> options = mForecast.getOptions().getOptions();
                    Intent intent = new Intent(context, DailyBriefingsDetailViewActivity.class);
                    intent.putExtra("forecastID",(Integer)options.get("forecastId"));
                    intent.putExtra("forecastName", mForecast.getContainerName());
                    context.startActivity(intent);
                }
            });

            // Edit mode: the drag handle starts a drag on touch down, the delete icon shows and
            // the forecast preview is hidden; the return skips the normal-mode branch.
            if (isDeleteButtonVisible) {
                holder.rightIcon.setVisibility(View.INVISIBLE);
                holder.rightIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A drag is requested only on ACTION_DOWN, and returning false leaves the
                        // event for other handlers.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mStartDragListener.requestDrag(holder);
                        }
                        return false;
                    }
                });
                holder.rightArrowIcon.setVisibility(View.GONE);

                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.forecastWrapper.setVisibility(View.GONE);

                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Without a request manager or a signed-in user there is no token to send,
                        // so the click does nothing and the row stays.
                        if((RequestManager.getInstance(context) == null) || (RequestManager.getInstance(context).getUser() == null)) {
                            return;
                        }

                        // Asks the library request manager to drop the container from the user's
                        // profile, using the API key and the user's token; the row is removed
                        // locally right after the call, without waiting for the Handler to receive
                        // a message.
                        com.braravio.library.request.RequestManager.getInstance()
                                .removeContainerFromProfile(context, WFConfig.apiKey,
                                RequestManager.getInstance(context).getUser().getToken(),
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        boolean success = (boolean) msg.obj;
                                    }
                                },
                                mForecast.getContainerId());

                        // getAdapterPosition is read when the click happens, so the row's current
                        // position is used even if rows moved after binding.
                        removeForecastAt(holder.getAdapterPosition());
                    }
                });
                return;
            } else {
                // Normal mode restores the arrow and forecast preview that edit mode hid, because
                // holders are reused across rows.
                holder.deleteIcon.setVisibility(View.GONE);
                holder.rightArrowIcon.setVisibility(View.VISIBLE);
                holder.forecastWrapper.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Non-forecast rows come from mSpots before the forecasts, or from mExtras after them,
        // offset by both earlier sections.
        if (position < mSpots.size()) {
            item = (SpotListItem) mSpots.get(position);
        } else {
            item = mExtras.get(position - (mSpots.size() + mForecasts.size() ));
        }

        // The ad holder keeps the WebViewClient set at creation; the ad HTML is loaded again on
        // each bind with the same size and color, and the view stays hidden until that page
        // finishes.
        if (item.getListItemType() == 4) {
            // AD ITEM
            holder.adView.setVisibility(View.INVISIBLE);

            Integer adW = 320;
            Integer adH = 45;
            @SuppressLint("DefaultLocale") String listColor = String.format("#%06x",
                    ContextCompat.getColor(activity, R.color.ListViewCellBackgroundColor) & 0x00FFFFFF);
            String text = Util.adManagerString(
                    Util.bannerAdPa(activity,true),
                    adW,
                    adH,
                    listColor
            );
            holder.adView.loadDataWithBaseURL(activity.getString(R.string.ads_base_url), text,
                    "text/html", "UTF-8",null);
            return;
        } else if(item.getListItemType() == 6) {

            // The empty-favorites message shows only when this button is at position 0, that is,
            // when no row comes before it.
            if(position > 0) {
                holder.emptyMessage.setVisibility(View.GONE);
            } else {
                holder.emptyMessage.setVisibility(View.VISIBLE);
            }
            // ADD ITEM BUTTON
            GradientDrawable upgradeShape =  new GradientDrawable();
            // A flat shape with 30 px corners, filled with the upgrade button color, becomes the
            // add button's background.
            upgradeShape.setColor(activity.getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonColor)); // Changes this drawbale to use a single color instead of a gradient
            upgradeShape.setCornerRadius(30);
            holder.addFavorites.setBackground(upgradeShape);
            holder.addText.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonTextColor));

            // Requires the adapter's activity to be a StartActivity; any other activity throws
            // ClassCastException when this row is bound.
            final IFragmentLoader fragmentLoader = (StartActivity)activity;
            holder.addFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Hands a new WindListSearchFragment to the activity's fragment loader.
                    fragmentLoader.replaceFragmentNoBackstack(new WindListSearchFragment());

                }
            });

            return;

        } else if (item.getListItemType() == 2) {

            final Context context = activity;
            // Type 2 rows open a fixed help article URL in whatever app handles ACTION_VIEW for
            // it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://help.braravio.com/hc/en-us/articles/207913328?mobile_site=true"));
                    context.startActivity(intent);
                }
            });
            return;

        } else if(item.getListItemType() == 0) {

            // SPOT ITEM
            String windSpeed = null;
            // windDirectionArrow holds a drawable resource id, drawRotatedArrow decides whether
            // that drawable is turned by the wind direction, and windTextColor stays -1 unless a
            // branch below picks a color.
            int windDirectionArrow;
            boolean drawRotatedArrow = false;
            int windTextColor = -1;

            // Units default to km and C when the preferences are unset; tempUnit is passed to
            // generateInfoText.
            String distUnit = mPreferences.getString("distance_unit", "km");
            String tempUnit = mPreferences.getString("temperature_unit", "C");

            // Type 0 rows are read from mSpots at the raw position and cast to Spot, so they must
            // sit in the spots section and be Spot instances.
            Spot spot = (Spot) this.mSpots.get(position);


            // Styling the upgrade button
            final GradientDrawable upgradeShape =  new GradientDrawable();
            upgradeShape.setColor(activity.getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonColor)); // Changes this drawbale to use a single color instead of a gradient
            upgradeShape.setCornerRadius(30);
            holder.upgradeButton.setBackground(upgradeShape);
            holder.upgradeButton.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonTextColor));
            // The upgrade views and the spinner are hidden on every bind, because the holder may
            // still show another spot's state; the upgrade branch below shows them again.
            holder.upgradeButton.setVisibility(View.GONE);
            holder.upgradeAvailableWrapper.setVisibility(View.GONE);
            holder.wheel.setVisibility(View.GONE);
            holder.upgradeButton.setText(activity.getString(R.string.upgrade_station));

            // These three views exist only in some layouts; findViewById leaves them null in the
            // others, and then this whole block is skipped.
            if (holder.thumb != null && holder.rightIcon != null && holder.deleteIcon != null) {
                if (!isDeleteButtonVisible) {
                    holder.thumb.setImageResource(R.drawable.placeholder);
                    holder.thumb.setVisibility(View.VISIBLE);
                    holder.deleteIcon.setVisibility(View.GONE);
                    holder.rightIcon.setVisibility(View.GONE);

                    holder.rightArrowIcon.setVisibility(View.VISIBLE);
                    holder.graphWrapper.setVisibility(View.VISIBLE);

                    // Type 101 spots request the thumbnail by fav_spot_id and all others by
                    // spot_id.
                    String url = getThumbnailUrl(activity, spot.getSpotId(),
                            (spot.getType() == 101) ? true : false);
                    // The placeholder set above stays until the image loader fills in the
                    // thumbnail.
                    ImageLoader.getInstance().displayImage(url, holder.thumb,
                            CalvaRixApplication.getInstance().getGraphImageOptions());
                    holder.thumb.setOnClickListener(null);

                } else {
                    holder.rightIcon.setVisibility(View.VISIBLE);

                    // Same drag handle as on forecast rows: touch down on the handle asks
                    // mStartDragListener to drag this holder.
                    holder.rightIcon.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                mStartDragListener.requestDrag(holder);
                            }
                            return false;
                        }
                    });

                    holder.rightArrowIcon.setVisibility(View.GONE);

                    holder.thumb.setVisibility(View.GONE);
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.graphWrapper.setVisibility(View.GONE);
                    holder.upgradeAvailableWrapper.setVisibility(View.GONE);

                    holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // For deleting spot in user profile.
                            RequestManager.getInstance(activity).removeSpotFromProfile(spot, null);

                            removeAt(holder.getAdapterPosition());
                        }
                    });
                }
            }

            holder.name.setText(spot.getName());

            final Context context = activity;
            // The upgrade layout replaces the graph only outside edit mode; in edit mode the
            // delete layout set above is kept.
            if(spot.isUpgradeAvailable() && !isDeleteButtonVisible ) {
                holder.graphWrapper.setVisibility(View.GONE);
                holder.upgradeAvailableWrapper.setVisibility(View.VISIBLE);
                // The wrapper and the button below both open SignUpActivity.
                holder.upgradeAvailableWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context,SignUpActivity.class));
                    }
                });

                holder.upgradeButton.setVisibility(View.VISIBLE);

                // CLick handling.
                holder.upgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context,SignUpActivity.class));
                    }
                });

                holder.thumb.setVisibility(View.GONE);
                holder.arrowLayout.setVisibility(View.INVISIBLE);
                holder.distance.setVisibility(View.VISIBLE);

                // The green arrow is decoded and turned 190 degrees for the upgrade arrow; the
                // shared arrow code after the status branches replaces it with the final arrow.
                Bitmap upgradeArrow = BitmapFactory.decodeResource(activity.getResources(), R.drawable.green_arrow);
                BitmapDrawable upgradeArrowImg = Util.rotateBitmap(upgradeArrow, 190);
                holder.upgradeArrow.setImageDrawable(upgradeArrowImg);

                // Both values are pixel sizes read from dimension resources and applied as
                // AbsoluteSizeSpan sizes.
                int upgrade_text_size = activity.getResources().getDimensionPixelSize(R.dimen.station_upgrade_type);
                int upgrade_text_color = activity.getResources().getDimensionPixelSize(R.dimen.station_upgrade_type_subtitle);
                SpannableString span;
                // Providers 1 and 1370 get the pro text and pro background. The spans cover
                // characters 0 to 3 and 3 to 10, so the string must be at least 10 characters long
                // or setSpan throws IndexOutOfBoundsException.
                if(spot.getProvider() == 1 || spot.getProvider() == 1370) {
                    holder.infos.setText(R.string.pro_gold);
                    span = new SpannableString(activity.getString(R.string.upgrade_station_pro_station));
                    span.setSpan(new AbsoluteSizeSpan(upgrade_text_size), 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    span.setSpan(new AbsoluteSizeSpan(upgrade_text_color), 3, 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0,
                            span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.upgradeMessageLabel.setText(span);
                    holder.upgradeArrowView.setBackgroundResource(R.drawable.right_rounded_rectangle_pro);
                } else {

                    // For every other provider the spans cover 0 to 4 and 4 to 11, so this string
                    // needs at least 11 characters.
                    holder.infos.setText(R.string.plus_pro_gold);
                    span = new SpannableString(activity.getString(R.string.upgrade_station_plus_station));
                    span.setSpan(new AbsoluteSizeSpan(upgrade_text_size), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    span.setSpan(new AbsoluteSizeSpan(upgrade_text_color), 4, 11, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0,
                            span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.upgradeMessageLabel.setText(span);
                    holder.upgradeArrowView.setBackgroundResource(R.drawable.right_rounded_rectangle);
                }
                // Upgrade rows start from the green arrow; a status or provider branch below may
                // replace it.
                windDirectionArrow = R.drawable.green_arrow;

            } else {
                // Outside edit mode the graph, thumbnail, arrow and distance views are shown
                // again, in case a recycled holder had them hidden.
                if(!isDeleteButtonVisible) {
                    holder.graphWrapper.setVisibility(View.VISIBLE);
                    holder.upgradeButton.setVisibility(View.GONE);
                    holder.upgradeAvailableWrapper.setVisibility(View.GONE);
                    holder.thumb.setVisibility(View.VISIBLE);
                    holder.arrowLayout.setVisibility(View.VISIBLE);
                    holder.distance.setVisibility(View.VISIBLE);
                }
                // -1 means no drawable has been chosen yet; a branch below has to set a real
                // resource id before the decode after the branches.
                windDirectionArrow = -1;
            }

            // Status 4 marks the station as down: the info text is hidden, time and distance are
            // cleared, and the down icon is drawn without rotation.
            if (spot.getStatusID() == 4) {
                holder.infos.setVisibility(View.GONE);
                if (holder.altText != null) {
                    holder.altText.setText(R.string.StationIsDown);
                }
                holder.time.setText("");
                holder.distance.setText("");
                windDirectionArrow = R.drawable.down;
                windTextColor = -1;
            } else {
                holder.infos.setVisibility(View.VISIBLE);
                if (holder.altText != null) {
                    if(spot.isUpgradeAvailable()){
                        holder.altText.setText(R.string.AccessRequiresUpgrade);
                    } else {
                        holder.altText.setText("");
                    }
                }
                // Any exception from making arrowText visible is swallowed, so binding goes on.
                try {
                    holder.arrowText.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }

                // Upgrade rows keep the upgrade text set above; the others show the spot's info
                // text in the chosen temperature unit.
                if(!spot.isUpgradeAvailable()) {
                    holder.infos.setText(spot.generateInfoText(tempUnit));
                }

                // Time info showing.
                if (!(holder.time == null
                        || ((spot.getTimestamp() == null)
                        && Objects.isNull(spot.getLastWindObTimestamp())))) {
                    // The age is written only when the time view exists and the spot has either a
                    // timestamp or a last wind observation timestamp.
                    holder.time.setText(spot.getAge());
                }

                // Distance Info Showing.
                holder.distance.setText(getLocalTimeString(spot));

                // Status 7 draws grey icons. Other statuses pick colors by provider id first (1,
                // 1047, 1370), then by spot type (1, then 100 or 101). In each branch an empty
                // direction text picks a non-rotated null icon and a present one picks a rotated
                // arrow.
                if (spot.getStatusID() == 7) {       // station grey
                    if (TextUtils.isEmpty(spot.getWindDirectionTxt())) {
                        windDirectionArrow = R.drawable.gray_null;
                        drawRotatedArrow = false;
                    } else {
                        drawRotatedArrow = true;
                        windDirectionArrow = R.drawable.gray_arrow;
                    }

                    // An average of exactly 999.99 leaves windSpeed null, so the speed text is
                    // cleared further down. Any other average is rounded to a whole number, so
                    // 12.6 becomes "13".
                    if (java.lang.Double.compare(spot.getWindSpeedAvg(), 999.99) != 0) {
                        windSpeed = String.valueOf(Math.round(spot.getWindSpeedAvg()));
                        windTextColor = activity.getResources().getColor(R.color.spot_gray);
                    }
                } else {
                    if (spot.getProvider() == 1) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt())) {
                            windDirectionArrow = R.drawable.yellow_null;
                            drawRotatedArrow = false;
                        } else {
                            drawRotatedArrow = true;
                            windDirectionArrow = R.drawable.yellow_arrow;
                        }

                        if (spot.getWindSpeedAvg() != 999.99) {
                            windSpeed = String.valueOf(Math.round(spot.getWindSpeedAvg()));
                            windTextColor = activity.getResources().getColor(R.color.spot_yellow);
                        }

                    } else if (spot.getProvider() == 1047) {
                        // For this provider the literal text "null" counts as a missing direction,
                        // just like an empty string.
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt())
                                || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                            windDirectionArrow = R.drawable.green_null;
                            drawRotatedArrow = false;
                        } else {
                            windDirectionArrow = R.drawable.green_arrow;
                            drawRotatedArrow = true;
                        }

                        if (spot.getWindSpeedAvg() != 999.99) {
                            windSpeed = String.valueOf(Math.round(spot.getWindSpeedAvg()));
                            windTextColor = activity.getResources().getColor(R.color.spot_green);
                        }
                    } else if (spot.getProvider() == 1370) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt())
                                || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                            drawRotatedArrow = false;
                            windDirectionArrow = R.drawable.dot_aib;
                        } else {
                            drawRotatedArrow = true;
                            windDirectionArrow = R.drawable.arrow_aib;
                        }

                        if (spot.getWindSpeedAvg() != 999.99) {
                            windSpeed = String.valueOf(Math.round(spot.getWindSpeedAvg()));
                            windTextColor = activity.getResources().getColor(R.color.spot_orange);
                        }
                    } else if (spot.getType() == 1) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt())) {
                            windDirectionArrow = R.drawable.white_null;
                            drawRotatedArrow = false;
                        } else {
                            drawRotatedArrow = true;
                            windDirectionArrow = R.drawable.white_arrow;
                        }

                        if (spot.getWindSpeedAvg() != 999.99) {
                            windSpeed = String.valueOf(Math.round(spot.getWindSpeedAvg()));
                            windTextColor = activity.getResources().getColor(
                                    R.color.spot_white_windlist);
                        }
                    } else if (spot.getType() == 100 || spot.getType() == 101) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt())
                                || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                            windDirectionArrow = R.drawable.blue_null;
                            drawRotatedArrow = false;
                        } else {
                            drawRotatedArrow = true;
                            windDirectionArrow = R.drawable.blue_arrow_nowcast;
                        }
                        if (spot.getWindSpeedAvg() != 999.99) {
                            windSpeed = String.valueOf(Math.round(spot.getWindSpeedAvg()));
                        }
                        // Types 100 and 101 always get the blue color, even with no speed, and
                        // altText is relabeled as experimental in that color.
                        windTextColor = activity.getResources().getColor(R.color.spot_blue);
                        holder.altText.setText(R.string.experimental);
                        holder.altText.setTextColor(windTextColor);
                    }
                }
            }

            BitmapDrawable arrow;
            // Rotated arrows are turned by the spot's direction in degrees; null and dot icons are
            // drawn as decoded.
            if (drawRotatedArrow) {
                arrow = Util.rotateBitmap(BitmapFactory.decodeResource(activity.getResources(),
                                windDirectionArrow),
                        spot.getWindDirectionDeg());
            } else {
                arrow = new BitmapDrawable(BitmapFactory.decodeResource(activity.getResources(),
                        windDirectionArrow));
            }

            // Upgrade rows show the arrow in upgradeArrow and clear the plain arrow and speed text.
            if(spot.isUpgradeAvailable()) {
                holder.upgradeArrow.setImageDrawable(arrow);
                holder.arrow.setImageDrawable(arrow);
                holder.arrowText.setText("");
            } else {
                holder.arrow.setImageDrawable(arrow);
                // windTextColor is applied even when it is still -1, which as an ARGB int is
                // opaque white.
                holder.arrowText.setTextColor(windTextColor);

                // A null speed or the text "-1" clears the speed label.
                if (!(windSpeed == null || windSpeed.equals("-1"))) {
                    holder.arrowText.setText(windSpeed);
                } else {
                    holder.arrowText.setText("");
                }
            }

            // The tag holds the adapter position at bind time and is set before the shared click
            // listener is attached.
            holder.itemView.setTag(holder.getAdapterPosition());
            holder.itemView.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Turns the second space-separated part of the local time, in H:M:S form, into a 12-hour
     * clock. 14:05:09 gives "2:05 pm", 00:30:00 gives "12:30 am" and 09:07:00 gives "9:07 am";
     * minutes keep their text while hours lose leading zeros. Any other shape gives an empty
     * string, and a non-numeric hour throws NumberFormatException.
     */
    private String getLocalTimeString(Spot spot) {
        if(spot.getCurrentLocalTime() != null && !spot.getCurrentLocalTime().isEmpty()) {

            String times[] = spot.getCurrentLocalTime().split(" ");
            if(times != null && times.length == 2) {
                String[] hms = times[1].split(":");
                if (hms != null && hms.length == 3) {
                    String hours = hms[0];
                    String mins = hms[1];
                    int hr = Integer.parseInt(hours);
                    String amPM;
                    // Hours 12 to 23 are pm, with 13 to 23 reduced by 12; hour 0 becomes 12 am.
                    if (hr >= 12 && hr < 24) {
                        amPM = "pm";
                        if(hr > 12){
                            hr = hr - 12;
                        }
                    }
                    else {
                        amPM = "am";
                        if(hr == 0){
                            hr = 12;
                        }
                    }

                    return String.format("%s:%s %s", hr, mins, amPM);
                }
            }
        }
        return "";
    }

    /**
     * Builds a full-width vertical container holding a 3 px transparent top spacer and a 1 px
     * separator line. It is stored in ads under key 0, replacing any earlier entry, and returned.
     */
    public View loadAd() {
        LinearLayout ll = new LinearLayout(activity);
        ll.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        ll.setBackgroundColor(activity.getResources().getColor(R.color.ListViewCellBackgroundColor));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));


        View separatorTop = new View(activity);
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
        separatorTop.setLayoutParams(topParams);
        separatorTop.setBackgroundColor(activity.getResources().getColor(R.color.transparent));

        View separatorBottom = new View(activity);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        separatorBottom.setLayoutParams(bottomParams);
        separatorBottom.setBackgroundColor(activity.getResources().getColor(R.color.BrandSeparatorColor));
        separatorBottom.setPadding(0, 5, 0, 5);

        ll.addView(separatorTop);
        ll.addView(separatorBottom);


        ads.put(0,ll);

        return ll;
    }

    /**
     * Opens the URI with ACTION_VIEW. When no app can handle it, the exception is printed and true
     * is still returned, so the caller treats the URL as handled.
     */
    private boolean handleUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Rounds through float with Math.round, so 2.5 gives 3 and -2.5 gives -2.
     */
    private static int doubleToInt(double d) {
        return Math.round((float) d);
    }

    /**
     * Builds the URL of the graph thumbnail for a spot.
     *
     * @param spot_id id of the spot
     * @param isFavorite whether the id is sent as a favorite spot id
     * @return thumbnail URL, or null if it could not be built
     */
    private static String getThumbnailUrl(Context context, int spot_id, boolean isFavorite) {
        // A 15-character id: "35" followed by the last digit of the length of each of 13 Build
        // fields. A 7-character board name adds 7, and a 10-character brand adds 0.
        String deviceId = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
            + (Build.CPU_ABI.length() % 10)  + (Build.DEVICE.length() % 10)
            + (Build.DISPLAY.length() % 10)  + (Build.HOST.length() % 10)
            + (Build.ID.length() % 10)  + (Build.MANUFACTURER.length() % 10)
            + (Build.MODEL.length() % 10)  + (Build.PRODUCT.length() % 10)
            + (Build.TAGS.length() % 10)  + (Build.TYPE.length() % 10)
            + (Build.USER.length() % 10); //13 digits

        String deviceOS = Build.VERSION.RELEASE;

        // "UNKNOWN" is sent as wa_ver when the package lookup fails.
        String waVer = "UNKNOWN";
        try {

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            waVer = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dp = metrics.density;
        // 1.5 is the cutoff for previous "hdpi"

        UrlBuilder builder = new UrlBuilder(
                context, "/wxengine/rest/graph/getGraph");

        // Both branches request the raw format, send the id as fav_spot_id or spot_id, and add the
        // graph size, colors, font size, device details and time offsets of -4 and +4 hours.
        if (dp < 1.5) {
            builder.setFormat("raw");
            if (isFavorite) {
                builder.addParameter("fav_spot_id", String.valueOf(spot_id));
            } else {
                builder.addParameter("spot_id", String.valueOf(spot_id));
            }

            builder.addParameter("scale", SpotRecyclerViewAdapter.SCALE_THUMBNAIL)
                    .addParameter("spot_types", "1")
                    .addParameter("graph_height", String.valueOf(585))
                    .addParameter("graph_width", String.valueOf(1120))
                    .addParameter("hide_arrows", HIDE_ARROWS)
                    .addParameter("color_bg", SpotRecyclerViewAdapter.COLOR_BG)
                    .addParameter("color_axes", SpotRecyclerViewAdapter.COLOR_AXES_BLACK)
                    .addParameter("font_size", "10")
                    .addParameter("device_id", deviceId)
                    .addParameter("device_type", "Android")
                    .addParameter("device_os", deviceOS)
                    .addParameter("wa_ver", waVer)
                    .addParameter("time_end_offset_hours", 4)
                    .addParameter("time_start_offset_hours", -4)
                    .addParameter("color_grid_x", "transparent")
                    .addParameter("color_grid_y", "transparent");

            // If the URI cannot be turned into a URL, the exception is printed and null is
            // returned, so the image loader receives a null URL.
            final URI uri = builder.getURI();
            try {
                return uri.toURL().toExternalForm();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            // Densities of 1.5 and above build the same parameters as the branch above.
            builder.setFormat("raw");

            if (isFavorite) {
                builder.addParameter("fav_spot_id", String.valueOf(spot_id));
            } else {
                builder.addParameter("spot_id", String.valueOf(spot_id));
            }

                    builder.addParameter("scale", SpotRecyclerViewAdapter.SCALE_THUMBNAIL)
                    .addParameter("spot_types", "1")
                    .addParameter("graph_height", String.valueOf(585))
                    .addParameter("graph_width", String.valueOf(1120))
                    .addParameter("hide_arrows", HIDE_ARROWS)
                    .addParameter("color_bg", SpotRecyclerViewAdapter.COLOR_BG)
                    .addParameter("color_axes", SpotRecyclerViewAdapter.COLOR_AXES_BLACK)
                    .addParameter("font_size", "10")
                    .addParameter("device_id", deviceId)
                    .addParameter("device_type", "Android")
                    .addParameter("device_os", deviceOS)
                    .addParameter("wa_ver", waVer)
                    .addParameter("time_end_offset_hours", 4)
                    .addParameter("time_start_offset_hours", -4)
                    .addParameter("color_grid_x", "transparent")
                    .addParameter("color_grid_y", "transparent");

            final URI uri = builder.getURI();
            try {
                return uri.toURL().toExternalForm();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Get screen orientation.
     */
    private static int getScreenOrientation(Context context) {
        // Reads the rotation reported by the default display of the window manager service.
        final WindowManager mWndMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display disp = mWndMgr.getDefaultDisplay();
        final int orientation = disp.getOrientation();
        return orientation;
    }

    /**
     * Only stores the flag; rows keep their current look until they are bound again, so callers
     * need a notify call after this.
     */
    public void setDeleteButtonVisibility(boolean isDeleteButtonVisible) {
        this.isDeleteButtonVisible = isDeleteButtonVisible;
    }

    /**
     * Empties the ad map; ad WebViews already placed in list rows are left as they are.
     */
    public void clearAdViews() {
        ads.clear();
    }

    public interface IUpdateListener {
        void onChanged();
    }

    /*
    * Part for drag implements.
    * */

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {

        // Both positions are read from mSpots, so a drag that reaches a forecast or extra row, at
        // index mSpots.size() or beyond, is ignored.
        if (fromPosition >= mSpots.size() || toPosition >= mSpots.size()) {
            return;
        }
        SpotListItem fromItem = mSpots.get(fromPosition);
        SpotListItem toItem = mSpots.get(toPosition);

        // A move only happens between two type 0 rows. Otherwise the data stays as it is and no
        // notify call is made.
        if (fromItem.getListItemType() == 0 &&
                toItem.getListItemType() == 0) {

            // commit() writes profile_view_state synchronously, before the list is reordered.
            mPreferences.edit().putString("profile_view_state", "6").commit();

            // Adjacent swaps move the dragged item one step at a time: from 1 to 3 swaps (1,2) and
            // then (2,3), so the item lands at 3 and the former items 2 and 3 move up to 1 and 2.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mSpots, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mSpots, i, i - 1);
                }
            }
            JSONObject jsonList = new JSONObject();
            int sortOrderIndex = 0;
            // Sort order is renumbered from 0 over type 0 rows only, so other row types in mSpots
            // take no index. The JSON maps each favorite spot id, as a string, to its new index.
            for (int i = 0; i < mSpots.size(); i++) {
                if ((mSpots.get(i)).getListItemType() == 0) {
                    ((Spot) mSpots.get(i)).setFavoriteSortOrder(sortOrderIndex);
                    try {
                        // JSONObject keys are strings, so the id becomes text by concatenation; a
                        // JSONException is only printed and the loop goes on.
                        jsonList.put(((Spot) mSpots.get(i)).getFavSpotId()+"", sortOrderIndex);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sortOrderIndex++;
                }
            }
            // The map is saved under local_favorite_sort, and the whole reordered list goes to the
            // profile sort request before the RecyclerView is told about the move.
            mPreferences.edit().putString("local_favorite_sort", jsonList.toString()).commit();
            RequestManager.getInstance(activity).sortSpotsInProfileRequest(mSpots);

            // One notifyItemMoved matches the chain of swaps, because every row between the two
            // positions shifts by exactly one.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Nothing changes when a row is picked up or released.
     */
    @Override
    public void onRowSelected(SpotViewRecyclerHolder myViewHolder) {

    }

    @Override
    public void onRowClear(SpotViewRecyclerHolder myViewHolder) {

    }

    public int getViewTypeCount() {
        return 6;
    }

    /**
     *The structure list item of the each spot showing.
     **/
    public class SpotViewRecyclerHolder extends RecyclerView.ViewHolder {

        // spotlist_item
        public TextView name;
        public TextView time;
        public TextView infos;
        public TextView distance;
        public TextView altText;
        public ImageView arrow;
        public RelativeLayout arrowLayout;
        public ImageView rightIcon;
        public ImageView rightArrowIcon;
        public ImageView deleteIcon;
        public ImageView thumb;
        public ProgressBar wheel;
        public TextView arrowText;
        public RelativeLayout upgradeMessageView;
        public TextView upgradeMessageLabel;
        public TypefacedButton upgradeButton;
        public RelativeLayout upgradeAvailableWrapper;
        public RelativeLayout upgradeArrowView;
        public ImageView upgradeArrow;
        public SeekBar pressureSeekBar;
        public RelativeLayout graphWrapper;
        public TextView pressureText;
        public TextView gustText;
        public TextView speedText;
        public TextView temperatureText;

        // forecast list item
        public TextView forecastName;
        public RelativeLayout forecastWrapper;


        // Favorites Add  New View
        public View addFavorites;
        public TypefacedTextView addText;
        public TypefacedTextView emptyMessage;

        // AdView in list.
        public WebView adView;

        /**
         * One holder class serves every layout: each lookup returns null when the inflated layout
         * lacks that id, so only the fields that belong to the current row type are set.
         */
        public SpotViewRecyclerHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.SearchResultName);
            time = (TextView) itemView.findViewById(R.id.SearchResultTimeText);
            infos = (TextView) itemView.findViewById(R.id.SearchResultInfotext);
            distance = (TextView) itemView.findViewById(R.id.SearchResultDistance);
            altText = (TextView) itemView.findViewById(R.id.SearchResultAltText);
            arrow = (ImageView) itemView.findViewById(R.id.SearchResultArrow);
            arrowLayout = (RelativeLayout) itemView.findViewById(R.id.ArrowLayout);
            rightIcon =  itemView.findViewById(R.id.right_icon);
            rightArrowIcon = itemView.findViewById(R.id.right_arrow_icon);
            deleteIcon = itemView.findViewById(R.id.deleteIcon);
            thumb = (ImageView) itemView.findViewById(R.id.SearchResultThumbnail);
            wheel = (ProgressBar) itemView.findViewById(R.id.SpinningWheel);
            arrowText = (TextView) itemView.findViewById(R.id.SearchResultArrowText);
            upgradeButton = (TypefacedButton) itemView.findViewById(R.id.stationUpgrade);
            upgradeAvailableWrapper = (RelativeLayout) itemView.findViewById(R.id.StationUpgradeAvailableWrapper);
            upgradeMessageView = (RelativeLayout) itemView.findViewById(R.id.StationUpgradeMessageView);
            upgradeMessageLabel = (TextView)itemView.findViewById(R.id.StationUpgradeMessage);
            upgradeArrowView = (RelativeLayout)itemView.findViewById(R.id.StationUpgradeArrowView);
            upgradeArrow = (ImageView) itemView.findViewById(R.id.StationUpgradeArrow);
            graphWrapper = (RelativeLayout) itemView.findViewById(R.id.SearchResultThumbnailWrapper);
            forecastWrapper =  (RelativeLayout) itemView.findViewById(R.id.SearchResultThumbnailWrapperForecast);
            emptyMessage = (TypefacedTextView) itemView.findViewById(R.id.emptyFavorites);

            addFavorites = (View) itemView.findViewById(R.id.addFavorites);
            addText = (TypefacedTextView) itemView.findViewById(R.id.addFavoritesText);

            // Reads the same id as infos; the forecast binding writes the container name into it.
            forecastName = (TextView) itemView.findViewById(R.id.SearchResultInfotext);

            // Only the ad layout has this WebView; the other rows leave adView null.
            adView = (WebView) itemView.findViewById(R.id.AdWebView);
        }
    }
}
