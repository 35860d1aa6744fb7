/*
 * Builds a forecast grid from nested LinearLayouts, with one 30dp-wide column per ModelDataObject
 * and stacked rows for hour, wind, gust, sky, temperature and waves. When the model_format_pref
 * preference is 1, it also adds precipitation, cloud, pressure and run-name rows. The constructor
 * first scans every object to find per-field maxima, which scale the bar heights, and presence
 * flags, which decide which rows exist so that all columns share the same rows. While adding
 * columns it records each column's pixel x offset alongside two parallel label lists;
 * topHeaderValue and bottomFooterValue later snap an x position to the nearest offset and return
 * that column's labels. Colour helpers map wind speed and temperature to opaque RGB values.
 */
package com.calvarix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ForecastTableView extends LinearLayout {

	/**
	 * Parses local run times that carry an RFC 822 zone offset directly after the seconds; being
	 * static, it is shared by every instance.
	 */
	private static SimpleDateFormat sdfToDate = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ssZ");
	/**
	 * Formats a parsed time as the full weekday name, day of month and full month name in the
	 * default locale, for the header labels.
	 */
	private static SimpleDateFormat sdfToString = new SimpleDateFormat(
			"EEEE, d MMMM");
	private TextView textViewHeader;
	private TextView textViewFooter;

	/**
	 * Logs the action and the integer extra "xvalue" of a delivered broadcast; it changes no view
	 * state.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("CalvaRix", "broadcast receiver event: " + intent.getAction()
					+ ": " + intent.getExtras().getInt("xvalue"));
		}
	};

	/**
	 * Used when inflated from XML; it adds no child views, so the table stays empty.
	 */
	public ForecastTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds the whole table in one pass over the list, after a scan for maxima and flags; the
	 * list is only read. An empty list yields just the empty table and day row and leaves the
	 * header lists empty.
	 */
	public ForecastTableView(Context context,
			ArrayList<ModelDataObject> modelDataObjects) {
		super(context);

		final Resources res = getResources();
		final DisplayMetrics dm = res.getDisplayMetrics();
		// Density converts dp to pixels, for example 30dp becomes 60 pixels at density 2.
		float density = dm.density;

		Log.d("CalvaRix", "density: " + density);

		LinearLayout.LayoutParams paramsWrap = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, // width
				LayoutParams.WRAP_CONTENT); // height

		LinearLayout.LayoutParams paramsFill = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, // width
				(int) (50 * density)); // height

		// Column width in pixels; cells, bars and spacers in a column use it so the columns line
		// up.
		int size = (int) (30 * density);
		LinearLayout.LayoutParams paramsRow = new LinearLayout.LayoutParams(
				size, // width
				LayoutParams.WRAP_CONTENT); // height

		LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(
				size, // width
				size); // height

		// Two-dp-wide vertical strip placed between columns in the day row.
		LinearLayout.LayoutParams paramsDivider = new LinearLayout.LayoutParams(
				(int) (2 * density), LayoutParams.MATCH_PARENT);

		// Fixed 100dp container for the wind and wave bars, whose own heights stay between 40 and
		// 70dp.
		LinearLayout.LayoutParams paramsBar = new LinearLayout.LayoutParams(
				size, // width
				(int) (100 * density)); // height

		LinearLayout.LayoutParams paramsSpace = new LinearLayout.LayoutParams(
				size, // width
				(int) (2 * density)); // height

		LinearLayout dayColumn;
		LinearLayout table = new LinearLayout(context);
		table.setOrientation(LinearLayout.VERTICAL);
		// This view is a default horizontal LinearLayout holding one vertical table, and the table
		// holds the single horizontal day row that receives every column.
		this.addView(table, paramsWrap);

		LinearLayout dayRow = new LinearLayout(context);
		dayRow.setOrientation(LinearLayout.HORIZONTAL);
		table.addView(dayRow, paramsWrap);

		// Maxima start at 0, so a field whose values are all 0 or negative keeps a maximum of 0.
		double maxWindSpeed = 0.0;
		double maxWaveHeight = 0.0;
		double maxPressure = 0.0;

		// First pass: the flags are set once for the whole list, so a row appears in every column
		// if any one object has data for it, which keeps rows aligned across columns.
		for (ModelDataObject modelDataObject : modelDataObjects) {
			if (modelDataObject.getWind_speed() > maxWindSpeed)
				maxWindSpeed = modelDataObject.getWind_speed();
			if (modelDataObject.getWave_height() > maxWaveHeight)
				maxWaveHeight = modelDataObject.getWave_height();
			if (modelDataObject.getPressure() > maxPressure)
				maxPressure = modelDataObject.getPressure();
			if (modelDataObject.getWind_speed() > 0)
				hasWind = true;
			if (modelDataObject.getWind_gust() > 0)
				hasGust = true;
			// equalsIgnoreCase is called on the precipitation type, so each object's type must be
			// non-null here.
			if (!modelDataObject.getPrecip_type().equalsIgnoreCase("")
					|| modelDataObject.getCloud_cover() > 0)
				hasSky = true;
			// A temperature of -100 or below counts as no reading.
			if (modelDataObject.getTemperature() > -100)
				hasTemp = true;
			if (modelDataObject.getWave_dir() > 0
					|| modelDataObject.getWave_height() > 0
					|| modelDataObject.getWave_period() > 0)
				hasWaves = true;
			// Zero counts as present for precipitation, cloud and pressure, whereas wind and gust
			// need a value above 0.
			if (modelDataObject.getTotal_precip() >= 0)
				hasPrec = true;
			if (modelDataObject.getCloud_cover() >= 0)
				hasCloud = true;
			if (modelDataObject.getPressure() >= 0)
				hasPres = true;
		}

		// The three lists grow in step, one entry per object, so an index into forecastHeaders
		// picks that column's labels.
		forecastHeaders = new ArrayList<Integer>();
		forecastHeaderLabels1 = new ArrayList<String>();
		forecastHeaderLabels2 = new ArrayList<String>();
		int columnCounter = 0;

		// DATE COLUMN MODEL FROM TOP
		for (ModelDataObject modelDataObject : modelDataObjects) {

			// x-pixel position of the column; the labels at the same index
			// hold the model date for that position
			forecastHeaders.add(columnCounter);

			// Date (top)
			try {
				// Top label: the model name, then the formatted run time on a second line.
				forecastHeaderLabels1.add(" " + modelDataObject.getModel_name()
						+ "\n "
						+ sdfToString.format(sdfToDate.parse(modelDataObject
								.getModel_run_time_local())));
			} catch (ParseException e) {
				e.printStackTrace();
				// An empty label on parse failure keeps this list the same length as
				// forecastHeaders.
				forecastHeaderLabels1.add("");
			}

			// Date (bottom)
			try {
				// Bottom label: the formatted run time alone.
				forecastHeaderLabels2
						.add(" "
								+ sdfToString.format(sdfToDate
										.parse(modelDataObject
												.getModel_run_time_local())));
			} catch (ParseException e) {
				e.printStackTrace();
				forecastHeaderLabels2.add("");
			}

			dayColumn = new LinearLayout(context);
			dayColumn.setOrientation(LinearLayout.VERTICAL);
			dayRow.addView(dayColumn, paramsRow);

			// HOUR

			TextView textViewHour = new TextView(context);
			try {
				// getHours reads the parsed instant in the device's default time zone, so the hour
				// shown can differ from the hour in the text when the offsets differ; a parse
				// failure shows "-".
				textViewHour.setText(""
						+ sdfToDate.parse(
								modelDataObject.getModel_run_time_local())
								.getHours());
			} catch (ParseException e) {
				e.printStackTrace();
				textViewHour.setText("-");
			}
			textViewHour.setGravity(Gravity.CENTER);
			textViewHour.setTextColor(context.getResources().getColor(
					R.color.CellTextColor));
			textViewHour.setTextSize(12);
			dayColumn.addView(textViewHour, paramsItem);

			// A 2dp spacer follows the row; every row below repeats this pattern.
			dayColumn.addView(new View(context), paramsSpace);

			// WIND
			if (hasWind) {
				RelativeLayout layoutWind = new RelativeLayout(context);
				dayColumn.addView(layoutWind, paramsBar);

				View bar1 = new View(context);
				bar1.setBackgroundColor(this.getWindColor(Math
						.round(modelDataObject.getWind_speed())));

				// Bar height in dp is 40 plus up to 30 in proportion to the list maximum: speed 10
				// with maximum 20 gives 10/20*30 = 15, so 55dp, which is 110 pixels at density 2.
				// The strongest wind gets 70dp, and hasWind guarantees the maximum is above 0
				// here.
				int windSpeed = (int) (modelDataObject.getWind_speed() / maxWindSpeed * 30) + 40;
				RelativeLayout.LayoutParams paramsWind1 = new RelativeLayout.LayoutParams(
						size, // width
						(int) (windSpeed * density)); // height
				paramsWind1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				layoutWind.addView(bar1, paramsWind1);

				TextView text1 = new TextView(context);
				// The label view is 40 pixels taller than the bar and bottom-aligned with it, and
				// its text sits at the top, so the number appears just above the bar.
				RelativeLayout.LayoutParams paramsWind = new RelativeLayout.LayoutParams(
						size, // width
						(int) (40 + windSpeed * density)); // height
				paramsWind.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				text1.setText("" + Math.round(modelDataObject.getWind_speed()));
				text1.setGravity(Gravity.CENTER_HORIZONTAL);
				text1.setTextColor(context.getResources().getColor(
						R.color.CellTextColor));
				text1.setTextSize(12);
				layoutWind.addView(text1, paramsWind);

				// The direction arrow fills the bottom 40dp of the bar, centred horizontally.
				RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
						size, // width
						(int) (40 * density)); // height

				rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				Bitmap arrow = ((BitmapDrawable) res
						.getDrawable(R.drawable.arrow)).getBitmap();
				// The arrow bitmap is rotated by the wind direction value through Util before it
				// is shown.
				Drawable d = Util.rotateBitmap(arrow,
						modelDataObject.getWind_dir());
				ImageView iv_wind_dir = new ImageView(context);
				iv_wind_dir.setImageDrawable(d);
				layoutWind.addView(iv_wind_dir, rParams);

				dayColumn.addView(new View(context), paramsSpace);
			}

			// GUST WIND
			if (hasGust) {
				TextView textViewGust = new TextView(context);
				textViewGust.setText(""
						+ Math.round(modelDataObject.getWind_gust()));
				textViewGust.setGravity(Gravity.CENTER);
				textViewGust.setBackgroundColor(this.getWindColor(Math
						.round(modelDataObject.getWind_gust())));
				textViewGust.setTextSize(12);

				// Gusts that round below 20 get black text; all others get white.
				if (Math.round(modelDataObject.getWind_gust()) < 20)
					textViewGust.setTextColor(context.getResources().getColor(
							R.color.Black));
				else
					textViewGust.setTextColor(context.getResources().getColor(
							R.color.White));

				dayColumn.addView(textViewGust, paramsItem);

				dayColumn.addView(new View(context), paramsSpace);
			}

			// SKY
			if (hasSky) {
				// The sky icon comes from getSkyDrawable, using cloud cover and precipitation
				// type.
				ImageView iv = new ImageView(ForecastTableView.this.getContext());
				iv.setImageDrawable(getSkyDrawable(context,
						modelDataObject.getCloud_cover(),
						modelDataObject.getPrecip_type()));
				dayColumn.addView(iv, paramsItem);
				dayColumn.addView(new View(context), paramsSpace);
			}

			// TEMPERATURE
			if (hasTemp) {
				TextView textViewTemperature = new TextView(context);
				textViewTemperature.setText(""
						+ Math.round(modelDataObject.getTemperature()));
				textViewTemperature.setGravity(Gravity.CENTER);
				textViewTemperature.setBackgroundColor(this.getTempColor(Math
						.round(modelDataObject.getTemperature())));
				textViewTemperature.setTextSize(12);
				// Rounded temperatures below 70 get black text; 70 and above get white.
				if (Math.round(modelDataObject.getTemperature()) < 70)
					textViewTemperature.setTextColor(context.getResources()
							.getColor(R.color.Black));
				else
					textViewTemperature.setTextColor(context.getResources()
							.getColor(R.color.White));
				dayColumn.addView(textViewTemperature, paramsItem);
				dayColumn.addView(new View(context), paramsSpace);
			}

			// WAVE HEIGHT
			if (hasWaves) {
				RelativeLayout layoutWave = new RelativeLayout(context);
				dayColumn.addView(layoutWave, paramsBar);

				// Uses the same 40 to 70dp scaling as wind. If every wave height is 0 but
				// direction or period set hasWaves, 0/0 gives NaN, the int cast turns it into 0,
				// and each bar is 40dp.
				int waveHeight = (int) (modelDataObject.getWave_height() / maxWaveHeight * 30) + 40;

				RelativeLayout.LayoutParams paramsWave1 = new RelativeLayout.LayoutParams(
						size, // width
						(int) (waveHeight * density)); // height
				paramsWave1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				View bar = new View(context);
				bar.setBackgroundColor(context.getResources().getColor(
						R.color.DarkBlue));
				layoutWave.addView(bar, paramsWave1);

				TextView text = new TextView(context);
				RelativeLayout.LayoutParams paramsWave = new RelativeLayout.LayoutParams(
						size, // width
						(int) (40 + waveHeight * density)); // height
				paramsWave.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				text.setText("" + Math.round(modelDataObject.getWave_height()));
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				text.setTextColor(context.getResources().getColor(
						R.color.CellTextColor));
				text.setTextSize(12);
				layoutWave.addView(text, paramsWave);

				RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
						size, // width
						(int) (40 * density)); // height
				rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

				Bitmap arrow = ((BitmapDrawable) res
						.getDrawable(R.drawable.arrow1)).getBitmap();
				Drawable d = Util.rotateBitmap(arrow,
						modelDataObject.getWave_dir());
				ImageView iv_wave_dir = new ImageView(context);
				iv_wave_dir.setImageDrawable(d);
				layoutWave.addView(iv_wave_dir, rParams);

				dayColumn.addView(new View(context), paramsSpace);

				TextView textViewWavePeriod = new TextView(context);
				textViewWavePeriod.setText(""
						+ Math.round(modelDataObject.getWave_period()));
				textViewWavePeriod.setTextColor(context.getResources().getColor(
						R.color.White));
				textViewWavePeriod.setGravity(Gravity.CENTER);
				textViewWavePeriod.setBackgroundColor(context.getResources()
						.getColor(R.color.DarkBlue));
				textViewWavePeriod.setTextSize(12);
				dayColumn.addView(textViewWavePeriod, paramsItem);

				dayColumn.addView(new View(context), paramsSpace);
			}

			// The preference is read once per column; only the value 1 shows the extra rows, and 0
			// is the default when it is unset.
			if (PreferenceManager.getDefaultSharedPreferences(context).getInt(
					"model_format_pref", 0) == 1) {

				// PRECIPITATION
				if (hasPrec) {

					RelativeLayout.LayoutParams paramsR1 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams paramsR2 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams paramsR3 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams paramsR4 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

					// Fixed 80dp black cell that holds up to four stacked drops.
					RelativeLayout.LayoutParams paramsItemPrecip = new RelativeLayout.LayoutParams(
							size, // width
							(int) (80 * density)); // height

					RelativeLayout rlContainer = new RelativeLayout(context);
					rlContainer.setBackgroundColor(context.getResources()
							.getColor(R.color.Black));
					dayColumn.addView(rlContainer, paramsItemPrecip);

					// ids let each drop be stacked ABOVE the previous one
					final ImageView drop1 = new ImageView(context);
					drop1.setId(1);
					drop1.setImageDrawable(context.getResources().getDrawable(
							R.drawable.precipitation));
					drop1.setScaleType(ScaleType.CENTER);
					drop1.setPadding(0, 3, 0, 5);
					paramsR1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					paramsR1.addRule(RelativeLayout.CENTER_HORIZONTAL);

					// Drop count follows total precipitation: above 0 gives one, above 0.1 two,
					// above 0.2 three and above 0.3 four, so 0.25 gives three. Each threshold is
					// higher than the last, so a drop is only added when the drop it sits above is
					// already in the container.
					if (modelDataObject.getTotal_precip() > 0.0)
						rlContainer.addView(drop1, paramsR1);

					final ImageView drop2 = new ImageView(context);
					drop2.setId(2);
					drop2.setImageDrawable(context.getResources().getDrawable(
							R.drawable.precipitation));
					drop2.setScaleType(ScaleType.CENTER);
					drop2.setPadding(0, 3, 0, 0);
					paramsR2.addRule(RelativeLayout.ABOVE, drop1.getId());
					paramsR2.addRule(RelativeLayout.CENTER_HORIZONTAL);

					if (modelDataObject.getTotal_precip() > 0.1) {
						rlContainer.addView(drop2, paramsR2);
					}

					final ImageView drop3 = new ImageView(context);
					drop3.setId(3);
					drop3.setImageDrawable(context.getResources().getDrawable(
							R.drawable.precipitation));
					drop3.setScaleType(ScaleType.CENTER);
					drop3.setPadding(0, 3, 0, 0);
					paramsR3.addRule(RelativeLayout.ABOVE, drop2.getId());
					paramsR3.addRule(RelativeLayout.CENTER_HORIZONTAL);

					if (modelDataObject.getTotal_precip() > 0.2)
						rlContainer.addView(drop3, paramsR3);

					// No id is set because nothing is placed above the fourth drop.
					final ImageView drop4 = new ImageView(context);
					drop4.setImageDrawable(context.getResources().getDrawable(
							R.drawable.precipitation));
					drop4.setScaleType(ScaleType.CENTER);
					drop4.setPadding(0, 3, 0, 0);
					paramsR4.addRule(RelativeLayout.ABOVE, drop3.getId());
					paramsR4.addRule(RelativeLayout.CENTER_HORIZONTAL);

					if (modelDataObject.getTotal_precip() > 0.3) {
						rlContainer.addView(drop4, paramsR4);
					}
					dayColumn.addView(new View(context), paramsSpace);
				}

				// CLOUD COVER
				if (hasCloud) {
					TextView plot = new TextView(context);

					// Negative cover shows an empty cell so the row keeps its place.
					if (modelDataObject.getCloud_cover() >= 0)
						plot.setText(""
								+ Math.round(modelDataObject.getCloud_cover()));
					else
						plot.setText("");

					plot.setGravity(Gravity.CENTER);
					plot.setTextColor(context.getResources().getColor(
							R.color.White));
					plot.setBackgroundColor(context.getResources().getColor(
							R.color.Black));
					plot.setTextSize(12);
					dayColumn.addView(plot, paramsItem);

					dayColumn.addView(new View(context), paramsSpace);
				}

				// PRESSURE
				if (hasPres) {
					RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
							size, // width
							(int) (60 * density)); // height
					RelativeLayout layout = new RelativeLayout(context);

					dayColumn.addView(layout, rlParams);

					// Bar height is 30dp plus up to 30 in proportion to the maximum, inside a 60dp
					// cell: 1013 with maximum 1020 gives 29.79, cast to 29, so 59dp. A maximum of
					// 0 gives NaN, cast to 0, so 30dp.
					int pressureHeight = (int) (modelDataObject.getPressure() / maxPressure * 30) + 30;

					RelativeLayout.LayoutParams paramsPressureBar = new RelativeLayout.LayoutParams(
							size, // width
							(int) (pressureHeight * density)); // height
					paramsPressureBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					View vPres = new View(context);
					vPres.setBackgroundColor(context.getResources().getColor(
							R.color.Purple));
					layout.addView(vPres, paramsPressureBar);

					TextView plot = new TextView(context);
					plot.setTextColor(context.getResources().getColor(
							R.color.White));

					if (modelDataObject.getPressure() >= 0)
						plot.setText(""
								+ Math.round(modelDataObject.getPressure()));
					else
						plot.setText("");

					plot.setGravity(Gravity.CENTER);
					plot.setTextSize(9);
					// The label reuses the cell's own params, so it fills the 60dp cell and is
					// centred over the bar.
					layout.addView(plot, rlParams);

					dayColumn.addView(new View(context), paramsSpace);
				}

				// The model run name closes the optional rows.
				TextView modelName = new TextView(context);
				modelName.setText(modelDataObject.getModel_run_name());
				modelName.setTextSize(12);
				modelName.setGravity(Gravity.CENTER);
				modelName.setTextColor(context.getResources().getColor(R.color.CellTextColor));

				dayColumn.addView(modelName, paramsItem);
				dayColumn.addView(new View(context), paramsSpace);
			}

			// HOUR

			TextView textViewHour2 = new TextView(context);
			// A second hour label at the foot of the column mirrors the top one.
			try {
				textViewHour2.setText(""
						+ sdfToDate.parse(
								modelDataObject.getModel_run_time_local())
								.getHours());
			} catch (ParseException e) {
				e.printStackTrace();
				textViewHour2.setText("-");
			}
			textViewHour2.setGravity(Gravity.CENTER);
			textViewHour2.setTextColor(context.getResources().getColor(
					R.color.CellTextColor));
			textViewHour2.setTextSize(12);
			dayColumn.addView(textViewHour2, paramsItem);

			dayColumn.addView(new View(context), paramsSpace);

			// Every column is followed by a divider: white when the hour is 23, marking the end of
			// a day, and otherwise the detail background colour, including when parsing fails.
			final View divider = new View(context);

			try {
				if (sdfToDate.parse(modelDataObject.getModel_run_time_local())
						.getHours() == 23)
					divider.setBackgroundColor(context.getResources().getColor(
							R.color.White));
				else
					divider.setBackgroundColor(context.getResources().getColor(
							R.color.DetailBackgroundColor));
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				divider.setBackgroundColor(context.getResources().getColor(
						R.color.DetailBackgroundColor));
			} catch (ParseException e) {
				e.printStackTrace();
				divider.setBackgroundColor(context.getResources().getColor(
						R.color.DetailBackgroundColor));
			}

			// An hour of 23 wraps the divider in two blank 2dp views, one added here and one just
			// after the divider.
			try {
				if (sdfToDate.parse(modelDataObject.getModel_run_time_local())
						.getHours() == 23) {
					dayRow.addView(new View(context), paramsDivider);
					columnCounter = columnCounter + 2 * (int) (2 * density);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			dayRow.addView(divider, paramsDivider);

			try {
				if (sdfToDate.parse(modelDataObject.getModel_run_time_local())
						.getHours() == 23) {
					dayRow.addView(new View(context), paramsDivider);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Each column advances 32dp: a 30dp column plus one 2dp divider, and a day break adds
			// 4dp more for its two blank views. At density 2 the
			// offsets are 0, 64, 128 and so on.
			columnCounter = columnCounter + (int) (32 * density);
		}
	}

	/**
	 * Row flags read by the constructor. Field initializers run right after super(context) returns
	 * and before the constructor body, so these are false when the scan starts even though they
	 * are declared below it.
	 */
	private boolean hasWind = false, hasGust = false, hasSky = false,
			hasTemp = false, hasWaves = false, hasPrec = false,
			hasCloud = false, hasPres = false;

	/**
	 * Divides by densityDpi/160, so 64 pixels at 320 dpi gives 64/2 = 32dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Pixel x offset of each column in the day row, in list order; the two label lists share its
	 * indices.
	 */
	private ArrayList<Integer> forecastHeaders;
	private ArrayList<String> forecastHeaderLabels1;
	private ArrayList<String> forecastHeaderLabels2;

	/**
	 * Maps a speed to a colour in bands 2 units wide: 2 or less is the first band, then up to 4, 6
	 * and so on to 38, and anything above 38 takes the last entry. 13.4 rounds to 13 and falls in
	 * the band up to 14.
	 */
	public int getWindColor(double windSpeed) {
		windSpeed = Math.round(windSpeed);
		int color;

		if (windSpeed <= 2)
			color = 0xFFFFFF;
		else if (windSpeed <= 4)
			color = 0xCBCBFF;
		else if (windSpeed <= 6)
			color = 0xD0FCFA;
		else if (windSpeed <= 8)
			color = 0x8AF8F4;
		else if (windSpeed <= 10)
			color = 0x82F8C1;
		else if (windSpeed <= 12)
			color = 0x26FC59;
		else if (windSpeed <= 14)
			color = 0x00FF00;
		else if (windSpeed <= 16)
			color = 0x78F700;
		else if (windSpeed <= 18)
			color = 0xEBF100;
		else if (windSpeed <= 20)
			color = 0xFFCA09;
		else if (windSpeed <= 22)
			color = 0xFF9617;
		else if (windSpeed <= 24)
			color = 0xFF3C12;
		else if (windSpeed <= 26)
			color = 0xFF0000;
		else if (windSpeed <= 28)
			color = 0x7F0000;
		else if (windSpeed <= 30)
			color = 0x920011;
		else if (windSpeed <= 32)
			color = 0xA60027;
		else if (windSpeed <= 34)
			color = 0xBA0041;
		else if (windSpeed <= 36)
			color = 0xCD0060;
		else if (windSpeed <= 38)
			color = 0xE00084;
		else
			color = 0x0E000ACA;

		// Only the low 24 bits are used, so Color.rgb returns a fully opaque colour.
		int red = (color & 0xFF0000) >> 16;
		int green = (color & 0xFF00) >> 8;
		int blue = color & 0xFF;
		return Color.rgb(red, green, blue);
	}

	/**
	 * Picks entry i for the first i where temperature <= -18 + 3i: -18 or below gives entry 0, and
	 * 20 gives entry 13 because -18 + 39 = 21 is the first threshold at or above it.
	 */
	public int getTempColor(double temperature) {
		int colors[] = { 0x0000E1, 0x0FE1, 0x21E1, 0x31EB, 0x41F6, 0x4DF1,
				0x5AEB, 0x67E5, 0x74DF, 0x85D3, 0x98C7, 0xADBB, 0xC2AF, 0xD2A3,
				0x3CDD6E, 0x64E83C, 0x8CF41E, 0xB5FF0A, 0xC6FF07, 0xD7FF03,
				0xFFFF00, 0xFFF000, 0xFFE400, 0xFFD200, 0xFFC100, 0xFFB000,
				0xFF9E00, 0xFF8C00, 0xFF7B00, 0xFF6A00, 0xFF5900, 0xFF4800,
				0xFF3600, 0xFF2500, 0xFF1300, 0xF80A00, 0xEF0000, 0xDE0000,
				0xCD0000, 0xBB0000 };
		int color;

		float prev = -18;
		// Thresholds run from -18 to 99 across the 40 entries; anything above 99 falls through to
		// the last entry.
		for (int i = 0; i < 40; i++) {
			if (temperature <= prev) {
				color = colors[i];
				int red = (color & 0xFF0000) >> 16;
				int green = (color & 0xFF00) >> 8;
				int blue = color & 0xFF;
				return Color.rgb(red, green, blue);
			}
			prev = (float) prev + 3;
		}
		color = colors[colors.length - 1];
		int red = (color & 0xFF0000) >> 16;
		int green = (color & 0xFF00) >> 8;
		int blue = color & 0xFF;
		return Color.rgb(red, green, blue);
	}

	/**
	 * The default is sunny. With no precipitation type (null or empty), or "none", cloud cover
	 * picks one of four bands: under 25, 25 to 50, 50 to 75, and 75 or more. Cover of 0 or less,
	 * and any unrecognised precipitation type, keep sunny. Matching ignores case.
	 */
	public Drawable getSkyDrawable(Context context, double cloudCover,
			String precipType) {
		Drawable d = context.getResources().getDrawable(R.drawable.sunny);

		if (precipType == null || precipType.isEmpty() || precipType.equalsIgnoreCase("none")) {
			if (cloudCover > 0) {
				if (cloudCover < 25)
					d = context.getResources().getDrawable(R.drawable.cloud1);
				else if (cloudCover >= 25 && cloudCover < 50)
					d = context.getResources().getDrawable(R.drawable.cloud2);
				else if (cloudCover >= 50 && cloudCover < 75)
					d = context.getResources().getDrawable(R.drawable.cloud3);
				else if (cloudCover >= 75)
					d = context.getResources().getDrawable(R.drawable.cloud4);
			}
		} else {
			if (precipType.equalsIgnoreCase("rain"))
				d = context.getResources().getDrawable(R.drawable.rain);
			else if (precipType.equalsIgnoreCase("snow"))
				d = context.getResources().getDrawable(R.drawable.snow);
			else if (precipType.equalsIgnoreCase("freezing rain"))
				d = context.getResources()
						.getDrawable(R.drawable.freezing_rain);
			else if (precipType.equalsIgnoreCase("ice pellets"))
				d = context.getResources().getDrawable(R.drawable.ice_pellets);
		}
		return d;
	}

	/**
	 * Returns a new bitmap of the whole source rotated by angleDeg degrees with filtering on;
	 * createBitmap sizes the result to the rotated bounds.
	 */
	public static Bitmap rotate(Bitmap bitmap, float angleDeg) {
		Matrix m = new Matrix();
		m.postRotate(angleDeg);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), m, true);
	}

	/**
	 * Snaps x to the nearest value in arrayOfX and returns the top label of the column at that
	 * offset. The nearest value must be an entry of forecastHeaders, otherwise indexOf gives -1
	 * and get throws IndexOutOfBoundsException. arrayOfX is left sorted ascending afterwards.
	 */
	public String topHeaderValue(int x, ArrayList<Integer> arrayOfX) {
		int closestX = getNearestNumber(x, arrayOfX);
		Collections.sort(arrayOfX);
		return (forecastHeaderLabels1)
				.get(forecastHeaders.indexOf((int) closestX));
	}

	/**
	 * Same lookup as topHeaderValue, but returns the date-only label.
	 */
	public String bottomFooterValue(int x, ArrayList<Integer> arrayOfX) {
		int closestX = getNearestNumber(x, arrayOfX);
		Collections.sort(arrayOfX);
		return (forecastHeaderLabels2)
				.get(forecastHeaders.indexOf((int) closestX));
	}

	/**
	 * Sorts the caller's list in place by squared distance to xValue and returns the first
	 * element. For x 70 and offsets 0, 64 and 128 the distances are 4900, 36 and 3364, so 64 wins.
	 * The sort is stable, so on a tie the value earlier in the list wins; an empty list makes
	 * get(0) throw.
	 */
	public int getNearestNumber(final int xValue,
			ArrayList<Integer> arrayOfNumbers) {
		Collections.sort(arrayOfNumbers, new Comparator<Integer>() {
			@Override
			public int compare(Integer i1, Integer i2) {
				return ((i1 - xValue) * (i1 - xValue))
						- ((i2 - xValue) * (i2 - xValue));
			}
		});
		return arrayOfNumbers.get(0);
	}
}
