/*
 * Builds the forecast home-screen widget's RemoteViews in two passes. When no model data is held
 * yet (mda is null), buildWidget picks an endpoint and parameters from the spot's type, starts
 * GetModelDataTask on the thread pool and returns the bare layout. The task parses the JSON rows
 * into ModelDataObject entries, presence flags, pixel offsets and label lists. Its onPostExecute
 * then calls updateWidget again, and that call finds mda set, renders a ForecastTableView to a
 * bitmap and fills in the spot name, header and footer date. The thisWidgetId and thisSpotId
 * fields carry the ids from buildWidget to that callback; the static helpers turn views into
 * bitmaps or rescale them.
 */
package com.calvarix.android;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calvarix.android.activity.ObservableScrollView;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetForecastBuilder {

    /**
     * Table view rebuilt from mda on every render pass and captured into the widget bitmap.
     */
    private ForecastTableView ftd;
    private TextView mForecastTableAxisRunLabel;
    private TextView mForecastTableAxisWindLabel;
    private TextView mForecastTableAxisWindGustLabel;
    private TextView mForecastTableAxisSkyLabel;
    private TextView mForecastTableAxisTempLabel;
    private TextView mForecastTableAxisWaveHeightLabel;
    private TextView mForecastTableAxisHeaderLabel1;
    private TextView mForecastTableAxisPrecLabel;
    private TextView mForecastTableAxisCloudLabel;
    private TextView mForecastTableAxisPresLabel;
    private TextView mForecastTableAxisWavePeriodLabel;
    private TextView mForecastTableAxisHour1Label;
    private TextView mForecastTableAxisHour2Label;
    private TextView textViewHeader, textViewFooter;
    private ObservableScrollView mForecastTableScrollView;
    private LinearLayout mScrollingForecastTable;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Parsed forecast rows; its null state decides whether buildWidget renders or starts a fetch,
     * and once set it stays set, so later builds on the same instance render the held rows instead
     * of fetching.
     */
    private ArrayList<ModelDataObject> mda;
    /**
     * One pixel offset per row, built in parallel with the two label lists so index i in each
     * refers to the same row.
     */
    private ArrayList<Integer> forecastHeaders;
    private ArrayList<String> forecastHeaderLabels1;
    private ArrayList<String> forecastHeaderLabels2;
    private ArrayList<ArrayList<String>> availableModels;
    /**
     * Each flag becomes true during parsing when at least one row carries a usable value for that
     * quantity.
     */
    private boolean hasWind = false;
    private boolean hasGust = false;
    private boolean hasSky = false;
    private boolean hasTemp = false;
    private boolean hasWaves = false;
    private boolean hasPrec = false;
    private boolean hasCloud = false;
    private boolean hasPres = false;
    private static SimpleDateFormat sdfToString = new SimpleDateFormat("EEEE, d MMMM");
    /**
     * Shared static formatters; parsing in the task is synchronized on sdfToDate because
     * SimpleDateFormat keeps mutable state between calls. The trailing Z expects a numeric zone
     * offset such as +0100.
     */
    private static SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
    /**
     * Stored by buildWidget so the task's onPostExecute can repeat the update for the same widget
     * and spot.
     */
    int thisWidgetId;
    int thisSpotId;

    public WidgetForecastBuilder(Context c) {
        context = c;
        preferences  = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public RemoteViews getRemoteViews() {
        return new RemoteViews(context.getPackageName(), R.layout.forecast_table_holder);
    }

    /**
     * Passes -1 as the width; buildWidget does not read that argument.
     */
    public void updateWidget(int appWidgetId, int thisSpotIdfw) {
        RemoteViews views = buildWidget(appWidgetId, thisSpotIdfw, -1);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    /**
     * Returns a layout right away: fully filled when mda is held, otherwise bare while a fetch
     * runs in the background.
     */
    public RemoteViews buildWidget(int appWidgetId, int thisSpotIdfw, int width)
    {
        RemoteViews views = getRemoteViews();
        // A spot id of 0 is treated as no spot bound to this widget.
        if(thisSpotIdfw == 0)
        {
            Log.e("CalvaRix", "WIDGET ERROR! Trying to update non existing widget!");
            return views;
        }
        thisWidgetId = appWidgetId;
        thisSpotId = thisSpotIdfw;

        Spot widgetSpot = RequestManager.getInstance(context).getSpotById(thisSpotIdfw);
        if(widgetSpot == null)//widget has been deleted in edit screen
            return views;

        UrlBuilder builder;

        // Render path. Anything thrown inside is caught and the partly filled views are still
        // returned, so an empty data set keeps the bitmap but no header or footer text.
        if(mda != null)
        {
            try {

                Log.d("BUILDFORECAST ", "SETTING VIEWS");
                float scale = context.getResources().getDisplayMetrics().density;
                ftd = null;
                ftd = new ForecastTableView(context,mda);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                Log.d("CalvaRix", ""+settings.getInt("model_format_pref", 0));
                int format = settings.getInt("model_format_pref", 0);
                // view2Bitmap measures with UNSPECIFIED specs, so the bitmap takes the table's
                // natural size rather than the widget's.
                Bitmap bmp = view2Bitmap(ftd);
                Log.d("BUILDFORECAST ", "BITMAP SIZE "+bmp.getHeight()+" WIDTH "+bmp.getWidth());

                views.setImageViewBitmap(R.id.ForecastTableViewInsert, bmp);
                // Scroll position 0 selects the offset nearest 0, which is the first row's date
                // label. With no rows the lookup index is -1 and the call throws into the catch
                // below.
                views.setCharSequence(R.id.FooterViewText, "setText", bottomFooterValue(0, forecastHeaders));
                views.setCharSequence(R.id.ForecastSpotTitle, "setText", widgetSpot.getName());
                views.setCharSequence(R.id.HeaderViewText, "setText", forecastHeaderLabels1.get(0).toString());

                return views;
            }
            catch(Exception e) {
                Log.d("BUILDFORECAST ", "CATCH "+e.getLocalizedMessage());
                e.printStackTrace();
                return views;
            }

        }
        Log.d("BUILDFORECAST MDA ", "IS NULL.");
        // Type -1 marks a spot known only by coordinates, so it uses the lat/lon endpoint; every
        // other type uses the by-spot endpoint.
        if(widgetSpot.getType() == -1){

            builder = new UrlBuilder(context, "/wxengine/rest/model/getModelDataByLatLon");

        }else{

            builder = new UrlBuilder(context, "/wxengine/rest/model/getModelDataBySpot");
        }


        // Type 101 sends the favourite-spot id, type -1 sends coordinates, and all other types
        // send the plain spot id.
        if (widgetSpot.getType() == 101) {

            builder.addParameter("fav_spot_id", widgetSpot.getSpotId());

        }else if(widgetSpot.getType() == -1){

            builder.addParameter("lat", widgetSpot.getLatitude());
            builder.addParameter("lon", widgetSpot.getLongitude());

        }else{

            builder.addParameter("spot_id", widgetSpot.getSpotId());
        }

        builder.addParameter("model_id", "-1");

        // Runs on the shared thread pool, so it does not queue behind other serial AsyncTasks.
        // Results land in the outer fields, not in the returned views.
        new GetModelDataTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);

        return views;
    }

    /**
     * Fetches through Request's doInBackground and writes its results into WidgetForecastBuilder's
     * fields; its own return value is never used.
     */
    private class GetModelDataTask extends Request {

        public GetModelDataTask(Context context) {
            super(context);
        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... params) {

            // Fresh lists each run, so offsets and labels from an earlier fetch are not mixed with
            // the new rows.
            forecastHeaders= null;
            forecastHeaderLabels1 = null;
            forecastHeaderLabels2 = null;
            forecastHeaders = new ArrayList<>();
            forecastHeaderLabels1 = new ArrayList<>();
            forecastHeaderLabels2 = new ArrayList<>();
            hasWind = false;
            hasGust = false;
            hasSky = false;
            hasTemp = false;
            hasWaves = false;
            ftd = null;
            JSONObject json = super.doInBackground(params);
            try {
                // A single model name from the top-level object is applied to every row.
                String modelName = json.getString("model_name");
                JSONArray ArrayOfModelData = json.getJSONArray("model_data");
                ModelDataObject aModel;
                try {
                    if(mda != null) {
                        for (ModelDataObject m : mda) {
                        }
                        mda.clear();
                        mda = null;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                // New list assigned before the loop, so a JSONException part-way through leaves
                // mda holding only the rows parsed so far.
                mda = new ArrayList<>();
                for(int i=0;i<ArrayOfModelData.length();i++){

                    JSONObject element = ArrayOfModelData.getJSONObject(i);
                    aModel = new ModelDataObject();

                    // Missing fields default to -1 as a "no value" mark, except temperature, which
                    // uses -100 because negative temperatures are real values.
                    aModel.setCloud_cover(element.optDouble("cloud_cover", -1d));
                    aModel.setLatitude(element.optDouble("lat", 0d));
                    aModel.setLongitude(element.optDouble("lon", 0d));
                    aModel.setMax_wind_speed(element.optDouble("max_wind_speed", -1d));
                    aModel.setModel_id(element.optInt("model_id", -1));
                    aModel.setModel_name(modelName);
                    aModel.setModel_run_id(element.optInt("model_run_id", 0));
                    aModel.setModel_run_name(element.optString("model_run_name", ""));
                    aModel.setModel_run_time_local(element.optString("model_time_local", ""));
                    aModel.setModel_run_time_utc(element.optString("model_run_time_utc", ""));
                    aModel.setPrecip_type(element.optString("precip_type", ""));
                    aModel.setPressure(element.optDouble("pres", -1d));
                    aModel.setRelative_humidity(element.optDouble("relative_humidity", -1d));
                    aModel.setTemperature(element.optDouble("temp", -100d));
                    aModel.setTotal_precip(element.optDouble("total_precip", -1d));
                    aModel.setWave_dir(element.optInt("wave_direction", -1));
                    aModel.setWave_height(element.optDouble("wave_height", -1d));
                    aModel.setWave_period(element.optDouble("wave_period", -1d));
                    aModel.setWind_dir(element.optInt("wind_dir", 0));
                    aModel.setWind_dir_text(element.optString("wind_dir_txt", ""));
                    aModel.setWind_gust(element.optDouble("wind_gust", -1d));
                    aModel.setWind_speed(element.optDouble("wind_speed", -1d));
                    if(mda != null)
                        mda.add(aModel);
                    // Wind, gust and waves need a strictly positive value, while precipitation,
                    // cloud and pressure below count 0 as present.
                    if(aModel.getWind_speed() > 0d)
                        hasWind = true;
                    if(aModel.getWind_gust() > 0d)
                        hasGust = true;
                    // Sky counts as present when a precipitation type string is given or cloud
                    // cover is above zero.
                    if(!aModel.getPrecip_type().equalsIgnoreCase("") || aModel.getCloud_cover() > 0d)
                        hasSky = true;
                    if(aModel.getTemperature() > -100d)
                        hasTemp = true;
                    if(aModel.getWave_dir() > 0 || aModel.getWave_height() > 0d || aModel.getWave_period() > 0d)
                        hasWaves = true;
                    if(aModel.getTotal_precip() >= 0d)
                        hasPrec = true;
                    if(aModel.getCloud_cover() >= 0d)
                        hasCloud = true;
                    if(aModel.getPressure() >= 0d)
                        hasPres = true;

                    float scale = context.getResources().getDisplayMetrics().density;

                    // Rows are spaced 30 dp apart in pixels; with density 2.0, row 3 gets 3*30*2 =
                    // 180.
                    forecastHeaders.add((int)(i*30*scale));
                    forecastHeaderLabels1.add(" "+aModel.getModel_name()+" ");

                    // format the local run time as a day label for the footer
                    try {
                        // Both formatters are used inside this block, so one lock covers the parse
                        // and the format.
                        synchronized (sdfToDate) {
                            Date resultdate = sdfToDate.parse(aModel.getModel_run_time_local());
                            forecastHeaderLabels2.add(" "+sdfToString.format(resultdate));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // An empty label on parse failure keeps forecastHeaderLabels2 the same
                        // length as forecastHeaders, so index lookups stay aligned.
                        forecastHeaderLabels2.add("");
                    }
                }
            }
            catch(JSONException j){
                j.printStackTrace();
            }

            // Returns null; onPostExecute checks mda instead of this result.
            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(JSONObject result) {

            // Runs on the main thread. A non-null mda sends updateWidget down the render path;
            // otherwise the widget keeps the bare layout.
            if (mda != null)
                updateWidget(thisWidgetId, thisSpotId);

        }
    }

    /**
     * Finds the offset nearest the scroll position, then returns the date label at that offset's
     * index. When tablePositions is forecastHeaders, getNearestNumber reorders it by distance, and
     * sorting it back ascending restores row order (offsets grow with i) before indexOf. Example:
     * offsets [0,60,120] with scroll 70 give 60, index 1, the second label.
     */
    public String bottomFooterValue(int thisScrollPos, ArrayList<Integer> tablePositions)
    {
        int ret = getNearestNumber(thisScrollPos, tablePositions);
        Collections.sort(tablePositions);

        return forecastHeaderLabels2.get(forecastHeaders.indexOf(ret));
    }

    /**
     * Sorts y in place by squared distance to xValue, so its first element is the nearest;
     * Collections.sort is stable, so ties keep their earlier order. An empty list yields 0.
     */
    public int getNearestNumber(final int xValue, final ArrayList<Integer> y)
    {
        Collections.sort(y, new Comparator<Integer>() {
            @Override
            public int compare(Integer y, Integer y2) {
                return (y - xValue) * (y - xValue) - (y2 - xValue) * (y2 - xValue);  // int overflow danger
            }
        });

        if (!y.isEmpty())
            return y.get(0);
        return 0;
    }

    /**
     * Fits the longer side to its limit and keeps the aspect ratio with integer division. Example:
     * 440x200 is wider, giving 220 by 200*220/440 = 100; 100x300 gives 144 by 100*144/300 = 48.
     */
    private static Bitmap downscaleToMaxAllowedDimension(Bitmap b) {

        int requestMaxWidth = 220;
        int requestMaxHeight = 144;

        int bWidth = b.getWidth();
        int bHeight = b.getHeight();

        int outWidth = -1;
        int outHeight = -1;

        if (bWidth > bHeight) {
            outWidth = requestMaxWidth;
            outHeight = bHeight * requestMaxWidth / bWidth;
        } else  {
            outHeight = requestMaxHeight;
            outWidth = bWidth * requestMaxHeight / bHeight;
        }

        Bitmap newBitmap = Bitmap.createScaledBitmap(b, outWidth, outHeight, false);
        return newBitmap;
    }

    /**
     * Always returns exactly newWidth x newHeight, stretching each axis separately, so the aspect
     * ratio is not kept. The source is centred on the new canvas and scaled about that centre;
     * 100x50 into 200x200 scales x by 2 and y by 4.
     */
    public static Bitmap bitmapResizer(Bitmap bitmap,int newWidth,int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight,Bitmap.Config.ARGB_8888);
    
        float ratioX = newWidth / (float) bitmap.getWidth();
        float ratioY = newHeight / (float) bitmap.getHeight();
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;
    
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
    
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
    
        return scaledBitmap;
}

    /**
     * Temporarily forces the drawing cache on and restores both cache flags before returning. Each
     * branch returns a new bitmap rather than the cache itself, which destroyDrawingCache releases
     * at the end. Returns null only for a null view.
     */
    public static Bitmap view2Bitmap(LinearLayout scrollView) {
        Bitmap bitmap = null;
        if (scrollView == null) {
            return null;
        }

        // Get the ScrollView’s drawable state
        boolean savedDrawingCacheEnabled = scrollView.isDrawingCacheEnabled();
        boolean savedWillNotCacheDrawing = scrollView.willNotCacheDrawing();
        scrollView.setDrawingCacheEnabled(true);
        scrollView.setWillNotCacheDrawing(false);

        Bitmap cache = scrollView.getDrawingCache();
        if (cache == null) {
            // No cache yet, so measure, lay out and build it
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            scrollView.measure(widthMeasureSpec, heightMeasureSpec);
            scrollView.layout(0, 0, scrollView.getMeasuredWidth(), scrollView.getMeasuredHeight());
            scrollView.buildDrawingCache();
            cache = scrollView.getDrawingCache();
            if (cache != null) {
            // Got it! So create a bitmap from it
                Log.d("BUILDFORECAST ", "FIXEDappWidgetMaxWidth");
                bitmap = bitmapResizer(cache, scrollView.getMeasuredWidth(), scrollView.getMeasuredHeight());
            }
            else {
                // Still no cache, so draw the view into a new bitmap
                Log.d("BUILDFORECAST ", "LOWER");
                // Blank bitmap of the measured size, reshaped to 150 pixels shorter; the view is
                // then drawn at its own size onto that canvas, so its bottom 150 pixels fall
                // outside.
                Bitmap b = Bitmap.createBitmap(scrollView.getMeasuredWidth(), scrollView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                b = bitmapResizer(b, scrollView.getMeasuredWidth(), scrollView.getMeasuredHeight() - 150);
                Canvas canvas = new Canvas(b);
                scrollView.draw(canvas);
                bitmap = b;
            }
        } else {// Cache already available, copy it
            Log.d("BUILDFORECAST ", "UNHANDLED");
                // The cache is copied first, because the original is released when the cache is
                // destroyed below.
                bitmap = bitmapResizer(Bitmap.createBitmap(cache), scrollView.getMeasuredWidth(), scrollView.getMeasuredHeight());
        }

        // Restore the ScrollView to its intial state
        scrollView.destroyDrawingCache();
        scrollView.setWillNotCacheDrawing(savedWillNotCacheDrawing);
        scrollView.setDrawingCacheEnabled(savedDrawingCacheEnabled);

        return bitmap;
    }

    /***
     * Draws the view into a 220x144 bitmap
     */
    public static Bitmap loadBitmapFromView(View view) {

       // Get desired height and width of bitmap

       final int heightMeasure = view.getMeasuredHeight();
       // A height of zero or less means the view has not been measured yet, so it is measured at
       // its natural size first.
       if (heightMeasure <= 0) {
           view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                   View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

           Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                   Bitmap.Config.ARGB_8888);
           // Only the blank bitmap is scaled; the view then draws at its own pixel size, so
           // content beyond 220x144 falls outside the canvas.
           bitmap = Bitmap.createScaledBitmap(bitmap,220,144,true);
           Canvas canvas = new Canvas(bitmap);
           view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
           view.draw(canvas);
           return bitmap;
       } else {
           // Requires concrete pixel sizes in the layout params; MATCH_PARENT and WRAP_CONTENT are
           // negative constants, and createBitmap rejects sizes of zero or less.
           Bitmap bitmap = Bitmap.createBitmap(view.getLayoutParams().width,
                   view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
           bitmap = Bitmap.createScaledBitmap(bitmap,220,144,true);
           Canvas canvas = new Canvas(bitmap);
           view.layout(0, 0, view.getLayoutParams().width, view.getLayoutParams().height);
           view.draw(canvas);
           return bitmap;
       }
   }

}
