/*
 * Turns a mixed list of spot rows, section headers, hint messages, ad banners and an empty
 * placeholder into list views, choosing the layout from each item's list type. getView dispatches
 * on getItemViewType. Spot rows reuse convertView through a SpotViewHolder that initHolder stores
 * as the view's tag. Other rows are built fresh on each call, except ads, which loadAd caches per
 * position until clearAdViews. Display units are read from default shared preferences on every
 * spot bind. fillView binds position 0 into a view the caller already holds, and remove notifies
 * the optional IUpdateListener after the list changes.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListHeader;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.fragment.NearByFragment;
import com.calvarix.android.request.UrlBuilder;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyAdapter extends ArrayAdapter<SpotListItem> {



    /**
     * These graph sizes are in dp and become pixels in getThumbnailUrl by multiplying by display
     * density; the landscape width applies when the display reports rotation 1.
     */
    private static float GRAPH_WIDTH = (float)800;
    private static float GRAPH_WIDTH_LANDSC = (float)1200;
    private static float GRAPH_HEIGHT = (float)700;
    private static String HIDE_ARROWS = "true";
    private static String COLOR_BG = "0xfffff";
    private static String COLOR_AXES = "0xffffff";
    private static String COLOR_AXES_BLACK = "0x000000";
    private static String SCALE_THUMBNAIL = "0.100000";


    private int viewResource;
    private Activity activity;

    /**
     * Ad containers keyed by adapter position, so scrolling back to an ad row returns the same
     * container and banner instead of requesting a new one; entries stay until clearAdViews, so a
     * caller that shifts item positions should clear them.
     */
    private Map<Integer, LinearLayout> ads = new HashMap<>();
    private SharedPreferences mPreferences;

    public interface IUpdateListener {
        void onChanged();
    }

    /**
     * Holder of the row bound most recently; getView and fillView both overwrite it, so it only
     * describes the row being bound at that moment.
     */
    private SpotViewHolder holder;
    private IUpdateListener listener;
    private NearByFragment.NearByItemListener itemListener;


    /**
     * Wraps the single item in a one-element array, so position 0 is that item, which is the
     * position fillView binds.
     */
    public NearbyAdapter(Activity activity, int viewResource, SpotListItem items) {
        super(activity, viewResource, new SpotListItem[]{items});
        this.activity = activity;
        this.viewResource = viewResource;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }


    /**
     * The item listener receives the adapter position of a tapped row container.
     */
    public NearbyAdapter(Activity activity, int viewResource, List<SpotListItem> _items, NearByFragment.NearByItemListener listener) {
        super(activity, viewResource, _items);
        this.activity = activity;
        this.viewResource = viewResource;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        itemListener = listener;
    }

    public void setListener(IUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void remove(SpotListItem object) {
        // The listener runs after the item is gone, so it sees the shortened list.
        super.remove(object);
        if (listener != null) {listener.onChanged();}
    }


    @Override
    public int getViewTypeCount() {
        return 6; //Count of different layouts: types 0 to 5, the upgrade row (5) included
    }

    @Override
    public int getItemViewType(int position) {
        // An item's own type is used directly as the view type; a null item gives -1, which
        // AdapterView treats as a type it never recycles.
        SpotListItem item = getItem(position);
        if (item != null) {
            return item.getListItemType();
        } else {
            return -1;
        }
    }

    /**
     * Looks up every row view once per inflated layout; the tag lets a recycled convertView hand
     * back the same holder. The seek bar's maximum of 100 matches the fraction times 100 that
     * getView sets, and disabling it keeps it display-only.
     */
    private void initHolder(View view, SpotViewHolder againHolder) {
        againHolder.name = (TextView) view.findViewById(R.id.spot_name);
        againHolder.distance = (TextView) view.findViewById(R.id.spot_distance);
        againHolder.temperatureText = (TextView) view.findViewById(R.id.spot_temperature);
        againHolder.speedText = (TextView) view.findViewById(R.id.spot_speed);
        againHolder.arrow = (ImageView) view.findViewById(R.id.img_arrow);
        againHolder.arrowText = (TextView) view.findViewById(R.id.spot_direction);
        againHolder.gustText = (TextView) view.findViewById(R.id.spot_gust);
        againHolder.pressureText = (TextView) view.findViewById(R.id.spot_pressure);
        againHolder.pressureSeekBar = (SeekBar) view.findViewById(R.id.pressure_seekbar);
        againHolder.pressureSeekBar.setMax(100);
        againHolder.pressureSeekBar.setEnabled(false);

        view.setTag(againHolder);
    }

    public void clearAdViews() {
        ads.clear();
    }

    /**
     * The new holder is tagged onto the given view, so the getView call takes the convertView
     * branch and reads that holder back, binding item 0 in place. This needs a view inflated from
     * the spot layout and a spot item at position 0, since every other type returns a separate
     * view and leaves this one untouched.
     */
    public void fillView(View view) {
        holder = new SpotViewHolder();
        initHolder(view, holder);

        getView(0, view, null);
    }

    private boolean isDeleteButtonVisible = false;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Non-spot rows ignore convertView and are inflated or built on every call, with no parent
        // passed to inflate.
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // List item types: 4 = ad, 2 = add station message, 1 = hint message, 3 = header,
        // 5 = upgrade row
        if(getItemViewType(position) == 4) {
            // Ad rows come from the per-position cache, so the same banner is reused for that
            // position.
            return loadAd(position);
        }else if (getItemViewType(position) == 2){
            return inflater.inflate( R.layout.list_item_add_station_message , null);
        } else if (getItemViewType(position) == 1){
            return inflater.inflate( R.layout.list_item_hint_message , null);
        } else if (getItemViewType(position) == 5){
            // WindListPresenter adds an upgrade row for signed-out users. This adapter and
            // NearByFragment have no upgrade view or action, so the row is drawn empty.
            return new View(getContext());
        }else if(getItemViewType(position) == 3) {
            if (!(getItem(position) instanceof SpotListHeader)) {
                // WindListPresenter's second header is a bare row of type 3 with no title or
                // colors: it heads the top-ranked stations, drawn by SpotAdapter.
                return new SpotAdapter(activity, viewResource, getItem(position)).getView(0, null, parent);
            }
            SpotListHeader header = (SpotListHeader) getItem(position);

            TextView textView = new TextView(getContext());
            // The bold font is loaded from the app's assets on each header bind.
            Typeface boldTypeface = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "Roboto-Bold.ttf");
            textView.setTypeface(boldTypeface);
            textView.setTextColor(header.getTextColor());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            textView.setBackgroundColor(header.getBackgroundColor());
            // Padding of 8 dp left and right and 2 dp top and bottom, converted to pixels for this
            // device.
            textView.setPadding(Util.convertDpToPixel(8,getContext()),Util.convertDpToPixel(2,getContext()),Util.convertDpToPixel(8,getContext()),Util.convertDpToPixel(2,getContext()));
            textView.setText(header.getLocationTitle());

            return textView;
        } else {

            // Units are read on every bind, so a changed preference shows on the next redraw; the
            // defaults are km, C and kph, and these strings are only appended as labels.
            String distanceType = mPreferences.getString("distance_unit", "km");
            String tempType = mPreferences.getString("temperature_unit", "C");
            String speedType = mPreferences.getString("wind_speed_unit", "kph");

            // Any type not handled above is taken to be a spot row and cast to Spot.
            final Spot item = (Spot) getItem(position);

            // A recycled row already carries its holder as its tag, so only a new inflation needs
            // the view lookups.
            if (convertView == null) {
                holder = new SpotViewHolder();
                convertView = inflater.inflate(viewResource, null);
                initHolder(convertView, holder);
            } else {
                holder = (SpotViewHolder) convertView.getTag();
            }

            // The listener is replaced on every bind because the captured position changes when a
            // row view is recycled for another item.
            convertView.findViewById(R.id.ll_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onItemSelected(position);
                    }
                }
            });

            holder.name.setText(item.getName());
            // Setting a listener makes the name clickable, so a tap on the name only logs, and
            // when the name sits inside ll_container that tap does not reach the row listener
            // above.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("clicked name","click");
                }
            });

            // 999.99 marks a missing wind value
            long spdLong;
            // The defaults mean an unrotated image, no resource chosen yet, and white text; the
            // branches below pick the arrow image, its rotation and the text color.
            boolean rotate = false;
            int resId = -1;
            int resColor = Color.WHITE;
            // Status 4 shows the down image and clears temperature and distance; the arrow is not
            // rotated and the speed becomes -1.
            if (item.getStatusID() == 4) {
                spdLong = -1;
                resId = R.drawable.down;
                holder.temperatureText.setText("");
                if(holder.distance != null) {
                    holder.distance.setText("");
                }
            }else {
                try{
                    holder.arrowText.setVisibility(View.VISIBLE);
                }catch (Exception exc){}

                holder.temperatureText.setText(item.generateTempText(tempType));
                if(holder.distance != null) {
                    // The distance is rounded to a whole number: 3.4 becomes "3 km away", while
                    // anything under 0.5 rounds to 0 and leaves the text empty.
                    int distance = doubleToInt(item.getDistance());

                    if(distance == 0) {
                        holder.distance.setText("");
                    }else {
                        String text = distance + " " + distanceType + " away";

                        holder.distance.setText(text);
                    }
                }
                // Only the first matching case applies, in this order: status 7, provider 1,
                // provider 1047, type 1, then type 100 or 101. For example, a status-7 spot from
                // provider 1 gets the gray images. In each case, empty direction text selects an
                // unrotated null image.
                if (item.getStatusID() == 7) {
                    if (TextUtils.isEmpty(item.getWindDirectionTxt())) {
                        rotate = false;
                        resId = R.drawable.gray_null;
                    } else {
                        rotate = true;
                        resId = R.drawable.gray_arrow;
                    }
                    // The text color changes only when a speed is present, so a missing speed
                    // leaves the arrow text white.
                    if (Double.compare(item.getWindSpeedAvg(), 999.99) == 0) {
                        spdLong = -1;
                    } else {
                        spdLong = Math.round(item.getWindSpeedAvg());
                        resColor = activity.getResources().getColor(R.color.spot_gray);
                    }
                } else if (item.getProvider() == 1) {
                    if (TextUtils.isEmpty(item.getWindDirectionTxt())) {
                        rotate = false;
                        resId = R.drawable.yellow_null;
                    } else {
                        rotate = true;
                        resId = R.drawable.yellow_arrow;
                    }
                    if (item.getWindSpeedAvg() == 999.99) {
                        spdLong = -1;
                    } else {
                        spdLong = Math.round(item.getWindSpeedAvg());
                        resColor = activity.getResources().getColor(R.color.spot_yellow);
                        holder.speedText.setText(item.getWindSpeedAvg() + " " + speedType);
                    }
                } else if (item.getProvider() == 1047) {
                    // This case also treats the literal text "null" as a missing direction.
                    if (TextUtils.isEmpty(item.getWindDirectionTxt())||item.getWindDirectionTxt().equalsIgnoreCase("null")) {
                        rotate = false;
                        resId =  R.drawable.green_null;
                    } else {
                        rotate = true;
                        resId =  R.drawable.green_arrow;
                    }
                    if (item.getWindSpeedAvg() == 999.99) {
                        spdLong = -1;
                    } else {
                        spdLong = Math.round(item.getWindSpeedAvg());
                        resColor = activity.getResources().getColor(R.color.spot_green);
                    }
                } else if (item.getType() == 1 ) {
                    if (TextUtils.isEmpty(item.getWindDirectionTxt())) {
                        rotate = false;
                        resId =  R.drawable.white_null;
                    } else {
                        rotate = true;
                        resId =  R.drawable.white_arrow;
                    }
                    if (item.getWindSpeedAvg() == 999.99) {
                        spdLong = -1;
                    } else {
                        spdLong = Math.round(item.getWindSpeedAvg());
                        resColor = activity.getResources().getColor(R.color.spot_white);
                    }
                } else if(item.getType() == 100 || item.getType() == 101){
                    rotate = true;
                    // This case sets blue before the speed check, so the text is blue even when
                    // the speed is missing.
                    resColor = activity.getResources().getColor(R.color.spot_blue);
                    if (TextUtils.isEmpty(item.getWindDirectionTxt())||item.getWindDirectionTxt().equalsIgnoreCase("null")) {
                        rotate = false;
                        resId =  R.drawable.blue_null;
                    } else {
                        rotate = true;
                        resId =  R.drawable.blue_arrow_nowcast;
                    }
                    if (item.getWindSpeedAvg() == 999.99) {
                        spdLong = -1;
                    } else { spdLong = Math.round(item.getWindSpeedAvg());
                        holder.speedText.setText(item.getWindSpeedAvg() + " " + speedType);

                    }


                }else {
                    // No case matched, so the speed is -1, the resource stays -1 and nothing is
                    // rotated.
                    spdLong = -1;
                }

            }


            // The chosen image is decoded, then rotated by the wind direction in degrees through
            // Util.rotateBitmap when a direction is known.
            Bitmap tmp = BitmapFactory.decodeResource(activity.getResources(), resId);

            BitmapDrawable newbit = null;
            if (rotate) {
                newbit = Util.rotateBitmap(tmp, item.getWindDirectionDeg());
            } else {
                newbit = new BitmapDrawable(tmp);
            }

            holder.arrow.setImageDrawable(newbit);
            holder.arrowText.setTextColor(resColor);

            // The text form of spdLong never reaches the view; when the average is present it is
            // replaced by the rounded speed, so 12.6 shown in kph gives "13 kph".
            String wind = String.valueOf(spdLong);

            if (item.getWindSpeedAvg() != 999.99) {
                wind = doubleToInt(item.getWindSpeedAvg()) + " " + speedType;
                holder.speedText.setText(wind);
            }

            // A missing gust is NaN (the list request reads it with optDouble), not 999.99.
            if(item.getWindSpeedGust() != 999.99 && !Double.isNaN(item.getWindSpeedGust())) {
                holder.gustText.setText(doubleToInt(item.getWindSpeedGust()) + " " + speedType);
            } else {
                holder.gustText.setText("");
            }

            // A null direction text and the literal "null" both clear the direction label.
            if(item.getWindDirectionTxt() != null && !"null".equals(item.getWindDirectionTxt())) {
                holder.arrowText.setText(item.getWindDirectionTxt());
            }else {
                holder.arrowText.setText("");
            }

            // NaN marks a missing pressure. For example, 1013.2 shows "1013.2MB", and
            // getProgressIndicator gives 0.65, so the bar shows 65.
            if(!Double.isNaN(item.getPressure())) {
                holder.pressureText.setText(item.getPressure() +"MB");
                holder.pressureSeekBar.setVisibility(View.VISIBLE);
                holder.pressureSeekBar.setProgress(doubleToInt(getProgressIndicator(item.getPressure()) * 100));
            }else {
                holder.pressureText.setText("");
                holder.pressureSeekBar.setVisibility(View.GONE);
            }

            return convertView;
        }
    }


    /**
     * Narrows to float, then Math.round(float) rounds half up: 2.5 gives 3 and -2.5 gives -2.
     * Values beyond int range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
     */
    private static int doubleToInt(double x) {
        return Math.round((float) x);
    }


    /**
     * The first call for a position builds a centered container around a 320 by 45 banner and
     * starts an asynchronous ad request. The container is cached before it is returned, so each
     * position requests an ad only once until clearAdViews.
     */
    public View loadAd(final int position) {
        if(ads.get(position) != null) {
            return ads.get(position);
        }

        LinearLayout llAdContainer = new LinearLayout(getContext());
        llAdContainer.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        llAdContainer.setBackgroundColor(getContext().getResources().getColor(R.color.ListViewCellBackgroundColor));

        AdManagerAdView mAdManagerAdView = new AdManagerAdView(getContext());
        mAdManagerAdView.setAdSizes(new AdSize(320, 45));
        // The ad unit id is a fixed prefix followed by the string Util.bannerAdPa returns.
        mAdManagerAdView.setAdUnitId("/0000000/ca-pub-0000000000000000/"+Util.bannerAdPa(getContext(),true));
        llAdContainer.removeAllViews();
        llAdContainer.addView(mAdManagerAdView);
        mAdManagerAdView.loadAd(new AdManagerAdRequest.Builder().build());
        ads.put(position, llAdContainer);
        return llAdContainer;
    }


    /**
     * Builds a graph request URL for one spot, using fav_spot_id when isFav is true and spot_id
     * otherwise; it returns null only when converting the URI to a URL throws
     * MalformedURLException.
     */
    private static String getThumbnailUrl(Context context, int id, boolean isFav) {


        String myVersion = null;

        // Compute device information
        String uniq_id = "35";
        uniq_id += Build.BOARD.length() % 10;
        uniq_id += Build.BRAND.length() % 10;
        uniq_id += Build.CPU_ABI.length() % 10;
        uniq_id += Build.DEVICE.length() % 10;
        uniq_id += Build.DISPLAY.length() % 10;
        uniq_id += Build.HOST.length() % 10;
        uniq_id += Build.ID.length() % 10;
        uniq_id += Build.MANUFACTURER.length() % 10;
        uniq_id += Build.MODEL.length() % 10;
        uniq_id += Build.PRODUCT.length() % 10;
        uniq_id += Build.TAGS.length() % 10;
        uniq_id += Build.TYPE.length() % 10;
        uniq_id += Build.USER.length() % 10;
        String myAndroidDeviceId = uniq_id;


        // get version number of the app
        try {
            // If the package lookup fails, the version is reported as "UNKNOWN".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            myVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            myVersion = "UNKNOWN";
        }


        UrlBuilder builderThumbNail =
                new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        // Converts dp to pixels by adding 0.5 and truncating. At density 2.0 this gives a height
        // of 1400 and a width of 1600, or 2400 in landscape.
        final float scale = context.getResources().getDisplayMetrics().density;
        int graphHeight = (int) (GRAPH_HEIGHT * scale + 0.5f);
        int graphWidth = 0;
        if (getScreenOrientation(context) == 1) {
            graphWidth = (int) (GRAPH_WIDTH_LANDSC * scale + 0.5f);
        } else {
            graphWidth = (int) (GRAPH_WIDTH * scale + 0.5f);
        }
        // Screens below density 1.5 get font size 8 and all others get 10; every other parameter
        // is the same in both branches.
        if (scale < 1.5) {
            try {
                builderThumbNail.setFormat("raw");
                if (isFav) {
                    builderThumbNail.addParameter("fav_spot_id", String.valueOf(id));
                } else {
                    builderThumbNail.addParameter("spot_id", String.valueOf(id));
                }
                builderThumbNail
                        .addParameter("scale", SCALE_THUMBNAIL)
                        .addParameter("spot_types", "1")
                        .addParameter("graph_height",
                                String.valueOf(graphHeight))
                        .addParameter("graph_width",
                                String.valueOf(graphWidth))
                        .addParameter("hide_arrows",
                                HIDE_ARROWS)
                        .addParameter("color_bg", COLOR_BG)
                        .addParameter("color_axes",
                                COLOR_AXES)
                        .addParameter("font_size", "8")
                        .addParameter("device_id",
                                myAndroidDeviceId)
                        .addParameter("device_type", "Android")
                        .addParameter("device_os", Build.VERSION.RELEASE)
                        .addParameter("wa_ver", myVersion);
                return builderThumbNail.getURI().toURL().toExternalForm();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        } else {

            try {
                builderThumbNail.setFormat("raw");
                if (isFav) {
                    builderThumbNail.addParameter("fav_spot_id", String.valueOf(id));
                } else {
                    builderThumbNail.addParameter("spot_id", String.valueOf(id));
                }
                builderThumbNail
                        .addParameter("scale", SCALE_THUMBNAIL)
                        .addParameter("spot_types", "1")
                        .addParameter("graph_height",
                                String.valueOf(graphHeight))
                        .addParameter("graph_width",
                                String.valueOf(graphWidth))
                        .addParameter("hide_arrows", HIDE_ARROWS)
                        .addParameter("color_bg", COLOR_BG)
                        .addParameter("color_axes", COLOR_AXES)
                        .addParameter("font_size", "10")
                        .addParameter("device_id", myAndroidDeviceId)
                        .addParameter("device_type", "Android")
                        .addParameter("device_os", Build.VERSION.RELEASE)
                        .addParameter("wa_ver", myVersion);

                return builderThumbNail.getURI().toURL().toExternalForm();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static int getScreenOrientation(Context context) {
        // Returns the display's rotation through the deprecated getOrientation, where 1 means
        // turned 90 degrees.
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getOrientation();
    }

    public void setDeleteButtonVisibility(boolean isVisible) {
        this.isDeleteButtonVisible = isVisible;
    }

    /**
     * Maps a pressure value in mbar to the pressure seek bar fraction.
     */
    private static double getProgressIndicator(double pressure) {
        // Bands are 25 mbar wide from 850 upward, each adding 0.05. Below 800 gives 0.25, 800 to
        // 849 gives 0.30, 1013 falls in the 1000 to 1024 band for 0.65, and 1175 or more gives
        // 1.00.
        if (pressure < 800) {
            return 0.25;
        } else if (pressure < 850) {
            return 0.30;
        } else if (pressure < 875) {
            return 0.35;
        } else if (pressure < 900) {
            return 0.40;
        } else if (pressure < 925) {
            return 0.45;
        } else if (pressure < 950) {
            return 0.50;
        } else if (pressure < 975) {
            return 0.55;
        } else if (pressure < 1000) {
            return 0.60;
        } else if (pressure < 1025) {
            return 0.65;
        } else if (pressure < 1050) {
            return 0.70;
        } else if (pressure < 1075) {
            return 0.75;
        } else if (pressure < 1100) {
            return 0.80;
        } else if (pressure < 1125) {
            return 0.85;
        } else if (pressure < 1150) {
            return 0.90;
        } else if (pressure < 1175) {
            return 0.95;
        } else {
            return 1.00;
        }
    }

}
