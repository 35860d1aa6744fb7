/*
 * Binds a mixed list of SpotListItem entries to list rows. getItemViewType returns each item's own
 * type code, and getView inflates a fixed layout for the ad, hint, add-station, section-header,
 * add-favorites and upgrade rows. Every other item is cast to Spot and drawn as a station row with
 * name, info, age, distance, a tinted wind arrow with speed, and a graph thumbnail loaded by
 * ImageLoader from getThumbnailUrl. Delete mode replaces the thumbnail with a delete icon, and its
 * removals reach the IUpdateListener through remove. loadAd builds native banners and caches them
 * by position until clearAdViews.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.data.Testimonial;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.widgets.TypefacedButton;
import com.calvarix.android.widgets.TypefacedTextView;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Row kinds come from SpotListItem.getListItemType: 1 hint, 2 add-station message, 3 section
 * header, 4 web ad banner, 5 upgrade button, 6 add favorites. Any other value must belong to a
 * Spot, because the last branch of getView casts the item to Spot.
 */
public class SpotAdapter extends ArrayAdapter<SpotListItem> {

	private static float GRAPH_HEIGHT = 700;
	private static float GRAPH_WIDTH = 860;
	private static float GRAPH_WIDTH_LANDSC = 1200;
	/**
	 * Query values sent by getThumbnailUrl. COLOR_AXES is used on low-density screens and
	 * COLOR_AXES_BLACK on the rest; the background, arrow hiding and scale are the same in both
	 * cases.
	 */
	private static String COLOR_AXES="0x00c1c1c1";
	private static String COLOR_AXES_BLACK="0x000000";
	private static String COLOR_BG="0xfffff";
	private static String HIDE_ARROWS="true";
	private static String SCALE_THUMBNAIL="0.200000";
	private Activity activity;
	private int viewResource;
	/**
	 * Holder of the row bound most recently. fillView and the station branch of getView replace it
	 * on each call, so it only describes the view of the current call.
	 */
	private SpotViewHolder holder;
	//state variables
    private Map<Integer, LinearLayout> ads = new HashMap<>();
	/**
	 * Set to 3 by getItemViewType whenever it meets a section-header item.
	 */
	private Integer sectionPosition;
    private IUpdateListener listener;
	private String searchTerm;
	private SharedPreferences mPreferences;
	/**
	 * When true, station rows show the right and delete icons in place of the thumbnail, graph and
	 * upgrade offer.
	 */
	private boolean isDeleteButtonVisible = false;
	/**
	 * Callback run after remove, so the owner can react to a station deleted from the list.
	 */
	public interface IUpdateListener {
	    void onChanged();
	}

    /**
     * Wraps the single item in an array. ArrayAdapter keeps an array as a fixed-size list, so add
     * and remove on an adapter built this way throw UnsupportedOperationException.
     */
    public SpotAdapter(Activity activity, int viewResource, SpotListItem singleStation) {
        super(activity, viewResource, new SpotListItem[] {singleStation});
        this.activity = activity;
        this.viewResource = viewResource;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Backs the adapter with the caller's list itself, so removing through the adapter also
     * shrinks that list.
     */
    public SpotAdapter(Activity activity, int viewResource, List<SpotListItem> spotList) {
        super(activity, viewResource, spotList);
        this.activity = activity;
        this.viewResource = viewResource;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public void setListener(IUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the item, which by default also notifies the data-set observers, then informs the
     * listener. The delete-icon click in getView depends on this to report deletions.
     */
    @Override
    public void remove(SpotListItem object) {
        super.remove(object);
        if (listener != null) {
            listener.onChanged();
        }
    }
    /**
     * Seven types, so every getListItemType value must lie in 0..6. ListView uses the value as an
     * index into its recycling bins and fails on larger values.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * Returns the item's own type code, or -1 when getItem gives null. ListView treats -1 as a
     * view type it does not recycle.
     */
    @Override
    public int getItemViewType(int position) {
        SpotListItem item = getItem(position);
        if (item != null) {
            int listItemType = item.getListItemType();
            // section header
            if (listItemType == 3) {
                sectionPosition = listItemType;
            }
            return item.getListItemType();
        } else {
            return -1;
        }


    }

    /**
     * Looks up each child of a station row into the holder. It resets the spinner, upgrade button
     * and upgrade panel to GONE, so a recycled row starts hidden and getView only reveals what the
     * current spot needs. The spinner, upgrade button and upgrade wrapper ids must exist in the
     * layout, because they are used without null checks. The view's tag is set last so the holder
     * travels with the view.
     */
    private void initHolder(View v, SpotViewHolder holder) {
        holder.name = (TextView) v.findViewById(R.id.SearchResultName);
        holder.time = (TextView) v.findViewById(R.id.SearchResultTimeText);
        holder.infos = (TextView) v.findViewById(R.id.SearchResultInfotext);
        holder.distance = (TextView) v.findViewById(R.id.SearchResultDistance);
        holder.altText = (TextView) v.findViewById(R.id.SearchResultAltText);
        holder.arrow = (ImageView) v.findViewById(R.id.SearchResultArrow);
        holder.arrowLayout = (RelativeLayout) v.findViewById(R.id.ArrowLayout);
        holder.rightIcon = (ImageView) v.findViewById(R.id.right_icon);
        holder.rightArrowIcon = (ImageView) v.findViewById(R.id.right_arrow_icon);
        holder.deleteIcon = (ImageView) v.findViewById(R.id.deleteIcon);
        holder.thumb = (ImageView) v.findViewById(R.id.SearchResultThumbnail);

        holder.wheel = (ProgressBar) v.findViewById(R.id.SpinningWheel);
        holder.wheel.setVisibility(ProgressBar.GONE);
        holder.arrowText = (TextView) v.findViewById(R.id.SearchResultArrowText);
        holder.upgradeButton = (TypefacedButton) v.findViewById(R.id.stationUpgrade);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(getContext().getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonColor));
        // 30-pixel corner radius gives the upgrade button a pill shape, filled with the upgrade
        // color from resources.
        gradientDrawable.setCornerRadius(30.0f);
        holder.upgradeButton.setBackground(gradientDrawable);
        holder.upgradeButton.setTextColor(getContext().getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonTextColor));
        holder.upgradeButton.setVisibility(View.GONE);
        holder.upgradeAvailableWrapper = (RelativeLayout) v.findViewById(R.id.StationUpgradeAvailableWrapper);
        holder.upgradeAvailableWrapper.setVisibility(View.GONE);
        holder.upgradeMessageView = (RelativeLayout) v.findViewById(R.id.StationUpgradeMessageView);
        holder.upgradeMessageLabel = (TextView) v.findViewById(R.id.StationUpgradeMessage);
        holder.upgradeArrowView = (RelativeLayout) v.findViewById(R.id.StationUpgradeArrowView);
        holder.upgradeArrow = (ImageView) v.findViewById(R.id.StationUpgradeArrow);
        holder.graphWrapper = (RelativeLayout) v.findViewById(R.id.SearchResultThumbnailWrapper);
        v.setTag(holder);
    }
    /**
     * Drops every cached banner, so the next loadAd call for each position builds a new ad view
     * and requests a new ad.
     */
    public void clearAdViews() {
        ads.clear();
    }

	/**
	 * Renders item 0 into an existing view. A fresh holder is bound to v, then getView runs with v
	 * as convertView so the station branch writes into v. The returned view is ignored, so this
	 * only changes v when item 0 is a station row; the other types inflate a new view.
	 */
	public void fillView(View v) {
        holder = new SpotViewHolder();
        initHolder(v, holder);
		getView(0, v, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // ad banner
        if (getItemViewType(position) == 4) {
            // Special rows always inflate a fresh view and return at once, never reusing
            // convertView.
            v = inflater.inflate(R.layout.list_item_ad_view, null);
            WebView adWebView = (WebView) v.findViewById(R.id.AdWebView);
            // The context must be an Activity, as it is cast for the chrome client. The banner
            // HTML depends on scripts, so JavaScript is switched on before loading.
            adWebView.setWebChromeClient(new CalvaRixChromeClient((Activity) getContext()));

            WebSettings webSettings = adWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // Banner size handed to the HTML, the same 320 by 45 that loadAd uses for its native
            // banner.
            Integer width = 320; Integer height = 45;

            // Keeps only the RGB part of the cell background so the banner page matches the row: a
            // color 0xFF1A2B3C is masked to 0x1A2B3C and formatted as #1a2b3c.
            String backgroundColor = String.format("#%06x", (0xFFFFFF & ContextCompat.getColor(getContext(), R.color.ListViewCellBackgroundColor)));
            String adManagerStr = Util.adManagerString(Util.bannerAdPa(getContext(), true), width, height, backgroundColor);
            // The HTML is loaded under the ads base URL, so its relative references and origin
            // resolve against that address instead of a blank page.
            adWebView.loadDataWithBaseURL(getContext().getString(R.string.ads_base_url), adManagerStr, "text/html", "UTF-8", null);
            return v;
        } else if (getItemViewType(position) == 2) {
            // add station message
            v = inflater.inflate(R.layout.list_item_add_station_message, null);
            return v;
        } else if (getItemViewType(position) == 1) {
            // hint message
            v = inflater.inflate(R.layout.list_item_hint_message, null);
            return v;
        } else if (getItemViewType(position) == 6) {
            // add favorites
            v = inflater.inflate(R.layout.list_item_add_favorites, null);
            TypefacedTextView textView = (TypefacedTextView) v.findViewById(R.id.emptyFavorites);
            // The empty-favorites text shows only when this row is first in the list, that is,
            // when no favorite comes before it.
            if (position > 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
            View button = v.findViewById(R.id.addFavorites);
            TypefacedTextView textButton = (TypefacedTextView) v.findViewById(R.id.addFavoritesText);
            // Uses the same 30-pixel rounded shape and upgrade colors as the station upgrade
            // button.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(getContext().getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonColor));
            gradientDrawable.setCornerRadius(30.0f);
            button.setBackground(gradientDrawable);
            textButton.setTextColor(getContext().getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonTextColor));
            return v;
        } else if (getItemViewType(position) == 5) {
            // upgrade button with a random testimonial
            v = inflater.inflate(R.layout.list_item_upgrade_button, null);
            View button = v.findViewById(R.id.requestUpgrade);
            TypefacedTextView textView = (TypefacedTextView) v.findViewById(R.id.requestUpgradeText);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(getContext().getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonColor));
            gradientDrawable.setCornerRadius(30.0f);
            button.setBackground(gradientDrawable);
            textView.setTextColor(getContext().getApplicationContext().getResources().getColor(R.color.ListViewUpgradeButtonTextColor));
            textView.setText(R.string.upgrade_testimonial);
            // A tap anywhere on the row opens sign-up.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getContext().startActivity(new Intent(getContext(), SignUpActivity.class));
                }
            });
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Testimonials are stored as a JSON array under this key. When the key is missing, the
            // default empty string makes Gson return null, which the check below treats as having
            // no testimonials.
            String json = preferences.getString("testimonialArrayList", "");
            // A TypeToken subclass keeps the generic element type, so Gson builds Testimonial
            // objects rather than generic maps.
            Type listType = new TypeToken<List<Testimonial>>(){}.getType();
            Gson gson = new Gson();
            List<Testimonial> testimonials = gson.fromJson(json, listType);
            if (testimonials != null && testimonials.size() > 0) {
                Random rand = new Random();
                // Picks an index in 0..size-1; with three testimonials, nextInt(3) yields 0, 1 or
                // 2.
                int randomIndex = rand.nextInt(testimonials.size() - 0);
                Testimonial testimonial = testimonials.get(randomIndex);
                TypefacedTextView quote = (TypefacedTextView) v.findViewById(R.id.quote);
                // Bold Roboto loaded from assets, italicised through the style argument.
                quote.setTypeface(Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "Roboto-Bold.ttf"), Typeface.ITALIC);
                quote.setText(testimonial.getDescr());
                quote.setTextColor(getContext().getApplicationContext().getResources().getColor(R.color.ListViewUpgradeTitleColor));
                TypefacedTextView author = (TypefacedTextView) v.findViewById(R.id.author);
                // The author line is prefixed with a dash, so a name X shows as -X.
                author.setText(String.format("-%s", testimonial.getName()));
                author.setTextColor(getContext().getApplicationContext().getResources().getColor(R.color.ListViewUpgradeSubtitleColor));
            }
            return v;
        } else if (getItemViewType(position) == 3) {
            // top ranked stations section header
            v = inflater.inflate(R.layout.list_item_section_header, null);
            TypefacedTextView header = v.findViewById(R.id.adapter_top_ranked_header_subtitle);
            // Any unit other than km is treated as miles, and the header then names 65 miles
            // instead of 105 km.
            String distanceUnit = PreferenceManager.getDefaultSharedPreferences(activity).getString("distance_unit", "km");
            String distance;
            if (distanceUnit.equals("km")) {
                distance = activity.getString(R.string.wind_list_top_stations_part_2, 105, "km");
            } else {
                distance = activity.getString(R.string.wind_list_top_stations_part_2, 65, "miles");
            }

            header.setText(String.format("%s %s", activity.getString(R.string.wind_list_top_stations_part_1), distance));
            return v;
        } else {
            // Station row. The units come from the default preferences that the constructor
            // opened.
            String distanceUnit = mPreferences.getString("distance_unit", "km");
            String TempUnit = mPreferences.getString("temperature_unit", "C");
            // Every item that reaches this branch must be a Spot, or the cast throws
            // ClassCastException.
            Spot spot = (Spot) this.getItem(position);

            // A new view is inflated only when there is no convertView. Otherwise the holder is
            // rebuilt from the recycled view, and that same view is what getView returns.
            if (convertView == null) {
                holder = new SpotViewHolder();
                v = inflater.inflate(viewResource, null);
                initHolder(v, holder);
            } else {
                holder = new SpotViewHolder();
                initHolder(convertView, holder);
            }
            holder.upgradeButton.setText(activity.getString(R.string.upgrade_station));
            // The thumbnail, right icon and delete icon are optional in the layout; if any of them
            // is missing, this whole visibility switch is skipped.
            if (holder.thumb != null && holder.rightIcon != null && holder.deleteIcon != null) {
                if (!isDeleteButtonVisible) {
                    // The placeholder goes in first, so a recycled row does not show the previous
                    // spot's graph while ImageLoader fetches the new one.
                    holder.thumb.setImageResource(R.drawable.placeholder);
                    holder.thumb.setVisibility(View.VISIBLE);
                    holder.deleteIcon.setVisibility(View.GONE);
                    holder.rightIcon.setVisibility(View.GONE);
                    holder.rightArrowIcon.setVisibility(View.VISIBLE);
                    holder.graphWrapper.setVisibility(View.VISIBLE);
                    // Spots of type 101 ask for their graph by favorite-spot id instead of spot
                    // id.
                    String graphUrl = getThumbnailUrl(activity, spot.getSpotId(), spot.getType() == 101);
                    ImageLoader.getInstance().displayImage(graphUrl, holder.thumb, CalvaRixApplication.getInstance().getGraphImageOptions());
                } else {
                    holder.rightIcon.setVisibility(View.VISIBLE);
                    holder.rightArrowIcon.setVisibility(View.GONE);
                    holder.thumb.setVisibility(View.GONE);
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.graphWrapper.setVisibility(View.GONE);
                    holder.upgradeAvailableWrapper.setVisibility(View.GONE);
                    // Deleting sends the profile request with a null second argument and removes
                    // the spot from the adapter right after issuing it. remove then notifies the
                    // listener.
                    holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RequestManager.getInstance(activity).removeSpotFromProfile(spot, null);
                            remove(spot);
                        }
                    });
                }
            }


            // Arrow drawable, overwritten below by the status, provider and type rules.
            int resID = -1;
            holder.name.setText(spot.getName());
            // Upgrade offer: the graph and thumbnail give way to a tappable panel and button, and
            // both open sign-up. The arrow column becomes INVISIBLE, so it keeps its space in the
            // row.
            if (spot.isUpgradeAvailable() && !isDeleteButtonVisible) {
                holder.graphWrapper.setVisibility(View.GONE);
                holder.upgradeAvailableWrapper.setVisibility(View.VISIBLE);
                holder.upgradeAvailableWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getContext().startActivity(new Intent(getContext(), SignUpActivity.class));
                    }
                });
                holder.upgradeButton.setVisibility(View.VISIBLE);
                holder.upgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getContext().startActivity(new Intent(getContext(), SignUpActivity.class));

                    }
                });
                holder.thumb.setVisibility(View.GONE);
                holder.arrowLayout.setVisibility(View.INVISIBLE);
                holder.distance.setVisibility(View.VISIBLE);
                // Green arrow turned 190 degrees for the upgrade panel. When an upgrade is
                // available, the drawable built at the end of this method is later set on the same
                // view.
                Bitmap arrowBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.green_arrow);

                BitmapDrawable bitmapDrawable = Util.rotateBitmap(arrowBitmap, 190);
                holder.upgradeArrow.setImageDrawable(bitmapDrawable);
                int stationSize = activity.getResources().getDimensionPixelSize(R.dimen.station_upgrade_type);
                int proSize = activity.getResources().getDimensionPixelSize(R.dimen.station_upgrade_type_subtitle);
                // Providers other than 1 and 1370 get the plus texts and the plain rounded
                // background; those two providers get the pro variants.
                if (spot.getProvider() != 1 && spot.getProvider() != 1370) {
                    holder.infos.setText(R.string.plus_pro_gold);
                    SpannableString spannableString = new SpannableString(activity.getString(R.string.upgrade_station_plus_station));
                    // Span offsets are character indexes into the string resource. The first 4
                    // characters get the station size and characters 4 to 10 get the subtitle
                    // size, so the text must be at least 11 characters long or setSpan throws
                    // IndexOutOfBoundsException.
                    spannableString.setSpan(new AbsoluteSizeSpan(stationSize), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spannableString.setSpan(new AbsoluteSizeSpan(proSize), 4, 11, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.upgradeMessageLabel.setText(spannableString);
                    holder.upgradeArrowView.setBackgroundResource(R.drawable.right_rounded_rectangle);
                } else {
                    holder.infos.setText(R.string.pro_gold);
                    SpannableString spannableString = new SpannableString(activity.getString(R.string.upgrade_station_pro_station));
                    // Same scheme with the split at 3: characters 0 to 2 and 3 to 9, so this text
                    // needs at least 10 characters.
                    spannableString.setSpan(new AbsoluteSizeSpan(stationSize), 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spannableString.setSpan(new AbsoluteSizeSpan(proSize), 3, 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.upgradeMessageLabel.setText(spannableString);
                    holder.upgradeArrowView.setBackgroundResource(R.drawable.right_rounded_rectangle_pro);
                }
                resID = R.drawable.green_arrow;
            } else {
                // Outside delete mode, this restores every part that the upgrade branch or a
                // recycled row may have hidden.
                if (!isDeleteButtonVisible) {
                    holder.graphWrapper.setVisibility(View.VISIBLE);
                    holder.upgradeButton.setVisibility(View.GONE);
                    holder.upgradeAvailableWrapper.setVisibility(View.GONE);
                    holder.thumb.setVisibility(View.VISIBLE);
                    holder.arrowLayout.setVisibility(View.VISIBLE);
                    holder.distance.setVisibility(View.VISIBLE);
                }
            }

            // speed stays -1 when no average is taken, and the end of the method turns -1 into
            // empty text.
            int speedColor = -1;
            boolean wind_direction = false;
            int statusID = spot.getStatusID();
            long speed = -1;
            // status 4: station is down
            if (statusID != 4) {
                holder.infos.setVisibility(View.VISIBLE);
                if (holder.altText != null) {
                    // Spots locked behind an upgrade show the access message in the alt text;
                    // others clear it.
                    if (spot.isUpgradeAvailable()) {
                        holder.altText.setText(R.string.AccessRequiresUpgrade);
                    } else {
                        holder.altText.setText("");
                    }

                }
                try {
                    holder.arrowText.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                }
                if (!spot.isUpgradeAvailable()) {
                    holder.infos.setText(spot.generateInfoText(TempUnit));
                }
                // The age is shown when either timestamp is present; otherwise the field is
                // cleared.
                if (holder.time != null && (spot.getTimestamp() != null || !Objects.isNull(spot.getLastWindObTimestamp()))) {
                    holder.time.setText(spot.getAge());
                } else if (holder.time != null) {
                    holder.time.setText("");
                }
                if (holder.distance != null) {
                    // Distances that round to 0 show nothing. For example, 0.4 rounds to 0 and
                    // stays blank, while 2.5 rounds to 3 and shows "3 km away" with the unit taken
                    // from the preference.
                    if (doubleToInt(spot.getDistance()) == 0) {
                        holder.distance.setText("");
                    } else {
                        holder.distance.setText(doubleToInt(spot.getDistance()) + " " + distanceUnit + " away");
                    }
                }
                // Status 7 grays the arrow whatever the provider. Other statuses pick the color by
                // provider first, then by spot type.
                if (spot.getStatusID() == 7) {
                    // Empty direction text means no direction: a null marker is chosen and
                    // wind_direction stays false, so the marker is not rotated.
                    if (TextUtils.isEmpty(spot.getWindDirectionTxt())) {
                        resID = R.drawable.gray_null;
                    } else {
                        resID = R.drawable.gray_arrow;
                        wind_direction = true;
                    }
                    // Averages equal to 999.99 are skipped, leaving speed at -1 and the text
                    // blank. An average of 12.6 becomes 13, shown in the status color.
                    if (Double.compare(spot.getWindSpeedAvg(), 999.99) != 0) {
                        speed = Math.round(spot.getWindSpeedAvg());
                        speedColor = activity.getResources().getColor(R.color.spot_gray);
                    }
                } else {
                    if (spot.getProvider() == 1) {
                        if (TextUtils.isEmpty(spot.getWindDirectionTxt())) {
                            resID = R.drawable.yellow_null;
                        } else {
                            resID = R.drawable.yellow_arrow;
                            wind_direction = true;
                        }
                        if (spot.getWindSpeedAvg()!= 999.99) {
                            speed = Math.round(spot.getWindSpeedAvg());
                            speedColor = activity.getResources().getColor(R.color.spot_yellow);
                        }
                    } else {
                        if (spot.getProvider() == 1047) {
                            // These providers also treat the literal text "null" as a missing
                            // direction.
                            if (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                                resID = R.drawable.green_null;
                            } else {
                                resID = R.drawable.green_arrow;
                                wind_direction = true;
                            }
                            if (spot.getWindSpeedAvg() != 999.99) {
                                speed = Math.round(spot.getWindSpeedAvg());
                                speedColor = activity.getResources().getColor(R.color.spot_green);
                            }
                        } else if (spot.getProvider() == 1370) {
                            if (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                                resID = R.drawable.dot_aib;
                            } else {
                                resID = R.drawable.arrow_aib;
                                wind_direction = true;
                            }
                            if (spot.getWindSpeedAvg() != 999.99) {
                                speed = Math.round(spot.getWindSpeedAvg());
                                speedColor = activity.getResources().getColor(R.color.spot_orange);
                            }
                        } else {
                            if (spot.getType() == 1) {
                                if (TextUtils.isEmpty(spot.getWindDirectionTxt())) {
                                    resID = R.drawable.white_null;
                                } else {
                                    resID = R.drawable.white_arrow;
                                    wind_direction = true;
                                }
                                if (spot.getWindSpeedAvg() != 999.99) {
                                    speed = Math.round(spot.getWindSpeedAvg());
                                    speedColor = activity.getResources().getColor(R.color.spot_white_windlist);
                                }
                            } else {
                                // Types 100 and 101 are tinted blue and marked experimental in the
                                // alt text. The color is set even when the speed is skipped.
                                if (spot.getType() == 100 || spot.getType() == 101) {
                                    if (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                                        resID = R.drawable.blue_null;
                                    } else {
                                        resID = R.drawable.blue_arrow_nowcast;
                                        wind_direction = true;
                                    }
                                    if (spot.getWindSpeedAvg() != 999.99) {
                                        speed = Math.round(spot.getWindSpeedAvg());
                                    }
                                    speedColor = activity.getResources().getColor(R.color.spot_blue);
                                    holder.altText.setText(R.string.experimental);
                                    holder.altText.setTextColor(speedColor);

                                }
                            }
                        }
                    }
                }

            } else {
                // Down station: the info is hidden, time and distance are cleared, and the down
                // icon is drawn unrotated.
                holder.infos.setVisibility(View.GONE);
                if (holder.altText != null) {
                    holder.altText.setText(R.string.StationIsDown);
                }
                holder.time.setText("");
                holder.distance.setText("");
                resID = R.drawable.down;
            }

            BitmapDrawable bitmapDrawable;
            // Arrows with a direction are decoded and rotated by the spot's wind direction in
            // degrees; markers without one are wrapped unrotated.
            if (wind_direction) {
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resID);
                bitmapDrawable = Util.rotateBitmap(bitmap, spot.getWindDirectionDeg());
            } else {
                bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeResource(activity.getResources(), resID));
            }
            // Locked spots show the icon on both arrow views with no speed. Others show the speed
            // in the chosen color, and a speed of -1 becomes empty text.
            if (spot.isUpgradeAvailable()) {
                holder.upgradeArrow.setImageDrawable(bitmapDrawable);
                holder.arrow.setImageDrawable(bitmapDrawable);
                holder.arrowText.setText("");
            } else {
                holder.arrow.setImageDrawable(bitmapDrawable);
                holder.arrowText.setTextColor(speedColor);
                String speedValue = String.valueOf(speed);
                if (!speedValue.equals("-1")) {
                    holder.arrowText.setText(speedValue);
                } else {
                    holder.arrowText.setText("");
                }
            }
        }

		return v;
	}

    /**
     * Rounds half up through float: 2.5 gives 3, 0.4 gives 0, and -0.6 gives -1.
     */
    private static int doubleToInt(double in)
    {
        return Math.round((float) in);
    }

	/**
	 * Returns the cached banner for a position, or builds one: a vertical layout on the cell
	 * background holding a 320 by 45 ad view, a 3-pixel transparent gap and a 1-pixel separator.
	 * The ad starts loading at once, and the layout is cached so later calls for that position
	 * reuse it.
	 */
	public View loadAd(int itemPosition) {
	    if (ads.get(itemPosition) != null) {
            return ads.get(itemPosition);
        } else {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            layout.setBackgroundColor(getContext().getResources().getColor(R.color.ListViewCellBackgroundColor));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            AdManagerAdView adView = new AdManagerAdView(getContext());
            adView.setAdSizes(new AdSize(320, 45));
            // The ad unit path ends with the placement that Util.bannerAdPa returns.
            adView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(getContext(), true));
            layout.removeAllViews();
            layout.addView(adView);
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            adView.loadAd(adRequest);
            View gap = new View(getContext());
            gap.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
            gap.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));

            View separator = new View(getContext());
            separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            separator.setBackgroundColor(activity.getResources().getColor(R.color.BrandSeparatorColor));
            separator.setPadding(0, 5, 0, 5);

            layout.addView(gap);
            layout.addView(separator);
            ads.put(itemPosition, layout);
            return layout;
        }
	}

    /**
     * Create url for the wind graph thumbnail image of the spot.
     *
     * @param context
     * @param spotId
     * @param isNowcast - request the graph by fav_spot_id instead of spot_id
     *
     * @return URL to the graph, or null if it can't be built
     */
    private static String getThumbnailUrl(Context context, int spotId, boolean isNowcast) {

        String BOARD_PREFIX = "35";

        // Identifier built from "35" plus one digit per build field, each digit being that field's
        // length modulo 10, which makes 15 characters. A MODEL of length 12 adds the digit 2. It
        // depends only on build strings, so devices of the same build give the same value.
        String IMEI = BOARD_PREFIX
                + Build.BOARD.length()%10
                + Build.BRAND.length()%10
                + Build.CPU_ABI.length()%10
                + Build.DEVICE.length()%10
                + Build.DISPLAY.length()%10
                + Build.HOST.length()%10
                + Build.ID.length()%10
                + Build.MANUFACTURER.length()%10
                + Build.MODEL.length()%10
                + Build.PRODUCT.length()%10
                + Build.TAGS.length()%10
                + Build.TYPE.length()%10
                + Build.USER.length()%10 ;

        // Falls back to UNKNOWN when the package lookup fails.
        String version = "UNKNOWN";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");

        // Fixed pixel size requested from the server, whatever the screen size.
        int graph_width = 1120;
        int graph_height = 585;

        float ppi = context.getResources().getDisplayMetrics().density;
        // Screens with a density below 1.5 get COLOR_AXES and denser ones get COLOR_AXES_BLACK;
        // the two branches differ only in that value.
        if (ppi < 1.5) {
            try {
                urlBuilder.setFormat("raw");
                // Type-101 spots go by fav_spot_id, the rest by spot_id.
                if (isNowcast) {
                    urlBuilder.addParameter("fav_spot_id",  String.valueOf(spotId));
                } else {
                    urlBuilder.addParameter("spot_id",  String.valueOf(spotId));
                }

                urlBuilder.addParameter("scale", SCALE_THUMBNAIL)
                        .addParameter("spot_types",  "1")
                        .addParameter("graph_height",  String.valueOf(graph_height))
                        .addParameter("graph_width",  String.valueOf(graph_width))
                        .addParameter("hide_arrows",  HIDE_ARROWS)
                        .addParameter("color_bg",  COLOR_BG)
                        .addParameter("color_axes",  COLOR_AXES)
                        .addParameter("font_size",  "10")
                        .addParameter("device_id",  IMEI)
                        .addParameter("device_type",  "Android")
                        .addParameter("device_os",  Build.VERSION.RELEASE)
                        .addParameter("wa_ver",  version)
                        .addParameter("time_end_offset_hours",  3)
                        .addParameter("time_start_offset_hours",  -4)
                        .addParameter("color_grid_x",  "transparent")
                        .addParameter("color_grid_y",  "transparent");

                return urlBuilder.getURI().toURL().toExternalForm();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                urlBuilder.setFormat("raw");
                if (isNowcast) {
                    urlBuilder.addParameter("fav_spot_id",  String.valueOf(spotId));
                } else {
                    urlBuilder.addParameter("spot_id",  String.valueOf(spotId));
                }

                urlBuilder.addParameter("scale", SCALE_THUMBNAIL)
                        .addParameter("spot_types",  "1")
                        .addParameter("graph_height",  String.valueOf(graph_height))
                        .addParameter("graph_width",  String.valueOf(graph_width))
                        .addParameter("hide_arrows",  HIDE_ARROWS)
                        .addParameter("color_bg",  COLOR_BG)
                        .addParameter("color_axes",  COLOR_AXES_BLACK)
                        .addParameter("font_size",  "10")
                        .addParameter("device_id",  IMEI)
                        .addParameter("device_type",  "Android")
                        .addParameter("device_os",  Build.VERSION.RELEASE)
                        .addParameter("wa_ver",  version)
                        .addParameter("time_end_offset_hours",  3)
                        .addParameter("time_start_offset_hours",  -4)
                        .addParameter("color_grid_x",  "transparent")
                        .addParameter("color_grid_y",  "transparent");

                return urlBuilder.getURI().toURL().toExternalForm();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // Reached only when building the URL threw; the caller then passes null on to ImageLoader.
        return null;
    }

    /**
     * Returns the orientation of the default display.
     *
     * @param context
     * @return
     */
    private static int getScreenOrientation(Context context) {
        // Returns Display.getOrientation for the default display, which is its rotation.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    }

    /**
     * Only stores the flag. Rows change the next time getView runs, so callers must refresh the
     * list to see the switch.
     */
    public void setDeleteButtonVisibility(boolean isVisible) {
        this.isDeleteButtonVisible = isVisible;
    }
}
