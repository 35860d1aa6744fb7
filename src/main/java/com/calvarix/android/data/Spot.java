/*
 * Holds one weather spot's observations, status and position, and moves them between a database
 * cursor, an Android Parcel and list screens. populateFromCursor fills the fields from a row whose
 * column names live in the nested Spots class. writeToParcel and the private Parcel constructor
 * copy a fixed sequence of fields in step with each other. Display helpers turn stored values into
 * text: getName decodes HTML, getAge and getFormattedDate work from the observation time, and
 * generateTempText and generateInfoText round the air temperature. getComparator reads a sort mode
 * from default shared preferences once and returns a comparator for mixed SpotListItem lists.
 */
package com.calvarix.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Html;
import android.util.Log;

import com.calvarix.android.CalvaRixApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Spot implements Parcelable, SpotListItem {

    /**
     * Provider ids matched against getProvider; sort mode 3 orders by these raw numbers, so their
     * numeric order decides the sequence.
     */
    public static final int PROVIDER_TYPE_BRARAVIO = 1;

    public static final int PROVIDER_TYPE_AIB = 1370;
    public static final int PROVIDER_TYPE_SMARTWEATHER = 1047;

    /**
     * Values for statusID. STATUS_DOWN changes where getAge takes its time from, and it puts a
     * spot in the unsorted tail in getComparator.
     */
    public static final int STUS_ACTIVE = 1;
    public static final int STATUS_INACTIVE = 2;
    public static final int STATUS_FUTURE = 3;
    public static final int STATUS_DOWN = 4;
    public static final int STATUS_LITE = 5;
    public static final int STATUS_ASLEEP = 6;
    public static final int STATUS_LATE = 7;

    /**
     * A possible value for type; this class stores type without interpreting it.
     */
    public static final int SPOT_TYPE_MODEL_DATA = -1;

    /**
     * MIME type for one spot; Spots.CONTENT_TYPE is the directory form for many.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.calvarix.android.data.spot";

    /**
     * Built once at class load from the provider's authority; ends in /spot, unlike
     * Spots.CONTENT_URI which ends in /spots.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + CalvaRixProvider.getAuthority() + "/spot");

    private String name;
    private String sourceMessage;
    private String spotMessage;
    private String statusMessage;
    private String windDesc;
    private String windDirectionTxt;
    private double waterTemp;
    private double windSpeedAvg;
    private double windSpeedLull;
    private double windSpeedGust;

    private int provider;
    private int spotId;
    private int regionId;
    private int favSpotId;
    private int favoriteSortOrder;
    private int statusID;
    private int type;

    private double latitude;
    private double longitude;
    private boolean isFavorite;
    private boolean upgradeAvailable;
    private boolean calvaRixActive;
    private boolean calvaRixExists;
    private double rank;
    private double distance;
    private double waveHeight;
    private double wavePeriod;
    private double airTemp;
    private double pressure;
    private int windDirectionDeg;
    /**
     * Null when no time was given or both parse patterns failed; getAge, getFormattedDate and
     * getComparator each handle null in their own way.
     */
    private Date timestamp;
    /**
     * Epoch seconds, not milliseconds, since getAge subtracts it directly from the current
     * seconds; 0 means not set.
     */
    private long lastWindObTimestamp;
    private String currentLocalTime;

    /**
     * Starts empty, but setProductIds replaces it with the caller's own list or null, so later
     * changes by the caller show through here.
     */
    private List<String> productIds = new ArrayList<>();

    /**
     * thumbnail is not parceled; markerImage is.
     */
    private Drawable thumbnail;
    private Bitmap markerImage;

    public boolean isCheckedOnMap() {
        return isCheckedOnMap;
    }

    public void setCheckedOnMap(boolean checkedOnMap) {
        isCheckedOnMap = checkedOnMap;
    }

    public void setMarkerImage(Bitmap markerImage) {
        this.markerImage = markerImage;
    }

    public Bitmap getMarkerImage() {
        return markerImage;
    }

    /**
     * Neither parceled nor read from a cursor, so it is false on any freshly built or unparceled
     * spot.
     */
    private boolean isCheckedOnMap;

    /**
     * Identity is spotId alone, so two spots with the same id but different readings are equal,
     * which lets list lookups find an updated copy.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Spot && this.getSpotId() == ((Spot) obj).getSpotId()) {
            return true;
        }
        return false;
    }

    /**
     * Matches equals by returning the same id, so equal spots always share a hash.
     */
    @Override
    public int hashCode() {
        return getSpotId();
    }

    @Override
    public int getListItemType() {
        return SpotListItem.TYPE_SPOT;
    }

    /**
     * Required by Parcelable; each spot is rebuilt through the private Parcel constructor.
     */
    public static final Creator<Spot> CREATOR = new Creator<Spot>() {
        public Spot createFromParcel(Parcel source) {
            return new Spot(source);
        }

        public Spot[] newArray(int size) {
            return new Spot[size];
        }
    };

    public Spot() {

    }

    /**
     * All other fields keep their defaults, including a null timestamp, which puts this spot in
     * getComparator's unsorted tail.
     */
    public Spot(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads six strings, seven ints, twelve doubles, a long, a serialized Date, a string and a
     * Bitmap. Fields outside that sequence (favSpotId, isFavorite, upgradeAvailable, both CalvaRix
     * flags, thumbnail, isCheckedOnMap) come back at their defaults, and productIds comes back as
     * a new empty list.
     */
    private Spot(Parcel source) {
        this.windDirectionTxt = source.readString();
        this.name = source.readString();
        this.sourceMessage = source.readString();
        this.spotMessage = source.readString();
        this.statusMessage = source.readString();
        this.windDesc = source.readString();
        this.windDirectionDeg = source.readInt();
        this.favoriteSortOrder = source.readInt();
        this.provider = source.readInt();
        this.regionId = source.readInt();
        this.spotId = source.readInt();
        this.statusID = source.readInt();
        this.type = source.readInt();
        this.waterTemp = source.readDouble();
        this.windSpeedAvg = source.readDouble();
        this.distance = source.readDouble();
        this.windSpeedGust = source.readDouble();
        this.windSpeedLull = source.readDouble();
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
        this.waveHeight = source.readDouble();
        this.wavePeriod = source.readDouble();
        this.airTemp = source.readDouble();
        this.rank = source.readDouble();
        this.pressure = source.readDouble();
        this.lastWindObTimestamp = source.readLong();
        this.timestamp = (Date) source.readSerializable();
        this.currentLocalTime = source.readString();
        // Bitmap's class loader lets the parcel rebuild the image; a null markerImage comes back
        // as null.
        this.markerImage = (Bitmap) source.readParcelable(Bitmap.class.getClassLoader());

    }

    // readFromParcel needs to read them in the SAME order that writeToParcel writes them!!!
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.windDirectionTxt);
        // The raw, still-encoded name is written, so the receiver decodes it in getName exactly
        // once.
        dest.writeString(name);
        dest.writeString(this.sourceMessage);
        dest.writeString(this.spotMessage);
        dest.writeString(this.statusMessage);
        dest.writeString(this.windDesc);
        dest.writeInt(this.windDirectionDeg);
        dest.writeInt(this.favoriteSortOrder);
        dest.writeInt(this.provider);
        dest.writeInt(this.regionId);
        dest.writeInt(this.spotId);
        dest.writeInt(this.statusID);
        dest.writeInt(this.type);
        dest.writeDouble(this.waterTemp);
        dest.writeDouble(this.windSpeedAvg);
        dest.writeDouble(this.distance);
        dest.writeDouble(this.windSpeedGust);
        dest.writeDouble(this.windSpeedLull);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.waveHeight);
        dest.writeDouble(this.wavePeriod);
        dest.writeDouble(this.airTemp);
        dest.writeDouble(this.rank);
        dest.writeDouble(this.pressure);
        dest.writeLong(this.lastWindObTimestamp);
        // The Date travels as a Serializable, so a null timestamp survives the round trip as null.
        dest.writeSerializable(this.timestamp);
        dest.writeString(this.currentLocalTime);
        dest.writeParcelable(markerImage, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getWindDirectionTxt() {
        return windDirectionTxt;
    }

    public void setWindDirectionTxt(String windDirectionTxt) {
        this.windDirectionTxt = windDirectionTxt;
    }

    public void setProductIds(List<String> productIds) { this.productIds = productIds; }

    public List<String> getProductIds() { return productIds; }

    public String getWindDesc() {
        return windDesc;
    }

    public void setWindDesc(String windDesc) {
        this.windDesc = windDesc;
    }

    /**
     * Returns the decoded text; the stored name is left as it was set, and a null name gives null.
     */
    public String getName() {
        if (this.name == null) {
            return null;
        }
        // The single-argument fromHtml is deprecated from API 24, so newer devices pass the legacy
        // mode flag to keep the same parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(this.name, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(this.name).toString();
        }
    }

    /**
     * Stored as given, possibly with HTML entities; only getName decodes it.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getSourceMessage() {
        return sourceMessage;
    }

    public void setSourceMessage(String sourceMessage) {
        this.sourceMessage = sourceMessage;
    }

    public String getSpotMessage() {
        return spotMessage;
    }

    public void setSpotMessage(String spotMessage) {
        this.spotMessage = spotMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public double getWaterTemp() {
        return waterTemp;
    }

    public void setWaterTemp(double waterTemp) {
        this.waterTemp = waterTemp;
    }

    public double getWindSpeedAvg() {
        return windSpeedAvg;
    }

    public void setWindSpeedAvg(double windSpeedAvg) {
        this.windSpeedAvg = windSpeedAvg;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getWindSpeedGust() {
        return windSpeedGust;
    }

    public void setWindSpeedGust(double windSpeedGust) {
        this.windSpeedGust = windSpeedGust;
    }

    public double getWindSpeedLull() {
        return windSpeedLull;
    }

    public void setWindSpeedLull(double windSpeedLull) {
        this.windSpeedLull = windSpeedLull;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getWaveHeight() {
        return waveHeight;
    }

    public void setWaveHeight(double waveHeight) {
        this.waveHeight = waveHeight;
    }

    public double getWavePeriod() {
        return wavePeriod;
    }

    public void setWavePeriod(double wavePeriod) {
        this.wavePeriod = wavePeriod;
    }

    public double getAirTemp() {
        return airTemp;
    }

    public void setAirTemp(double airTemp) {
        this.airTemp = airTemp;
    }

    public int getWindDirectionDeg() {
        return windDirectionDeg;
    }

    public void setWindDirectionDeg(int windDirectionDeg) {
        this.windDirectionDeg = windDirectionDeg;
    }

    public int getFavoriteSortOrder() {
        return favoriteSortOrder;
    }

    public void setFavoriteSortOrder(int favoriteSortOrder) {
        this.favoriteSortOrder = favoriteSortOrder;
    }

    public int getProvider() {
        return provider;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public double getRank() {
        return rank;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getSpotId() {
        return spotId;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    public int getFavSpotId() {
        return favSpotId;
    }

    public void setFavSpotId(int favSpotId) {
        this.favSpotId = favSpotId;
    }

    public int getStatusID() {
        return statusID;
    }

    public void setStatusID(int statusID) {
        this.statusID = statusID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isUpgradeAvailable() {
        return upgradeAvailable;
    }

    public void setUpgradeAvailable(boolean upgradeAvailable) {
        this.upgradeAvailable = upgradeAvailable;
    }

    public boolean isCalvaRixActive() {
        return calvaRixActive;
    }

    public void setCalvaRixActive(boolean calvaRixActive) {
        this.calvaRixActive = calvaRixActive;
    }

    public boolean isCalvaRixExists() {
        return calvaRixExists;
    }

    public void setCalvaRixExists(boolean calvaRixExists) {
        this.calvaRixExists = calvaRixExists;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
    /**
     * Parses an observation time string into timestamp, trying a seconds pattern first and then a
     * milliseconds pattern.
     */
    public void setTimestampByString(String timestampStr) {
        Date timestampDate = null;
        // A real null and the literal text null, in any letter case, both leave the timestamp
        // null.
        if (timestampStr != null && !timestampStr.equalsIgnoreCase("null")) {
            // Z expects an RFC 822 offset directly after the seconds, such as a time part of
            // 14:05:09+0000.
            SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            try {
                timestampDate = sdfToDate.parse(timestampStr);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.d("CalvaRix", "set timestamp error");
                try {
                    // Fallback for strings with milliseconds, such as 14:05:09.250+0000.
                    sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
                    timestampDate = sdfToDate.parse(timestampStr);
                } catch (java.text.ParseException e2) {
                    e2.printStackTrace();
                    Log.d("CalvaRix", "set timestamp error with alternate format");
                }
            }
        }
        // Assigned after every attempt, so a failed parse clears any earlier timestamp rather than
        // keeping it.
        this.timestamp = timestampDate;
    }
    public Date getTimestamp() {
        return timestamp;
    }

    public void setThumbnail(Drawable thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Drawable getThumbnail() {
        return thumbnail;
    }

    /**
     * A null timestamp makes format throw; the catch leaves the empty string as the result.
     */
    public String getFormattedDate() {
        String formattedDate = "";

        try {
            // Day without a leading zero, abbreviated month in the default locale, two-digit
            // 12-hour clock and an AM/PM marker with no space before it.
            DateFormat inputFormat = new SimpleDateFormat("d MMM hh:mma");
            formattedDate = inputFormat.format(timestamp);
        } catch(Exception ex) {
            // do nothing
        }

        return formattedDate;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public long getLastWindObTimestamp() {
        return lastWindObTimestamp;
    }

    public void setLastWindObTimestamp(long lastWindObTimestamp) {
        this.lastWindObTimestamp = lastWindObTimestamp;
    }

    /**
     * Builds a relative age such as "5 mins ago" from epoch seconds. Down spots use
     * lastWindObTimestamp and all others use the timestamp. When the needed time is missing, the
     * method returns "0 min ago".
     */
    public String getAge() {

        long obTimestamp = 0;
        long currentTime = 0;
        Float minutesTemp;
        Long timeDiff;
        Long timeDiffF;
        try {
            //convert date to timestamp
            Log.d("CalvaRix", String.valueOf(getTimestamp()));
            // For down spots the last wind observation wins, and the general timestamp is used
            // only when that value is 0.
            if (getStatusID() == STATUS_DOWN) {
                if (getLastWindObTimestamp() != 0) {
                    obTimestamp = getLastWindObTimestamp();
                } else {
                    // Converts milliseconds to seconds to match lastWindObTimestamp; a null
                    // timestamp throws here and the catch returns "0 min ago".
                    obTimestamp = (getTimestamp().getTime() / 1000);
                }
            } else {
                // A null timestamp throws from getTime before this check runs, and that is how the
                // missing-time result is produced.
                if (!Objects.isNull(getTimestamp().getTime())) {
                    obTimestamp = (getTimestamp().getTime() / 1000);
                } else {
                    obTimestamp = -1;
                }
            }

            // Three measures of the same gap: fractional minutes, whole minutes truncated, and
            // seconds. Each one reads the clock separately.
            minutesTemp = (float) (((new Date().getTime() / 1000) - obTimestamp) / 60.0f);
            timeDiff = (Long) ((new Date().getTime() / 1000) - obTimestamp) / 60;
            timeDiffF = (new Date().getTime() / 1000) - obTimestamp;


        } catch (Exception e) {
            e.printStackTrace();
            return "0 min ago";
        }
        // calculate difference between date times
        Integer minutes = Math.round(minutesTemp);

        // Covers gaps under a minute, and also any observation time ahead of the clock, which
        // gives a negative seconds count.
        if (timeDiffF < 60) {
            return timeDiffF + " secs ago";
        }
        // Under 60 whole minutes the rounded value is shown, so 3590 s (timeDiff 59, 59.83
        // rounded) reads "60 mins ago".
        if (timeDiff/60 == 0) {
            if(minutes == 1)
                return minutes + " min ago";
            return minutes + " mins ago";
        } else if (timeDiff/60 < 24) {
            if(timeDiff/60 == 1)
                return (timeDiff/60) + " hr ago";

            return (timeDiff/60) + " hrs ago";

        }
        // Whole days are truncated: 3000 minutes is 50 hours, which reads "2 days ago".
        if((timeDiff / 60) / 24 == 1)
            return (timeDiff / 60) / 24 + " day ago";

        return (timeDiff / 60) / 24 + " days ago";
    }

    public void setCurrentLocalTime(String time) {
        currentLocalTime = time;
    }

    public String getCurrentLocalTime() {
        return currentLocalTime;
    }

    /**
     * Expects the cursor on a row that holds every column named here; currentLocalTime, thumbnail
     * and productIds are not read from it.
     */
    public void populateFromCursor(Cursor cursor) {
        setName(cursor.getString(cursor.getColumnIndex(Spots.NAME)));
        setSourceMessage(cursor.getString(cursor.getColumnIndex(Spots.SOURCE_MSG)));
        setSpotMessage(cursor.getString(cursor.getColumnIndex(Spots.MESSAGE)));
        setStatusMessage(cursor.getString(cursor.getColumnIndex(Spots.STATUS_MSG)));
        // The id comes from BaseColumns._ID, not from the Spots.SPOT_ID column.
        setSpotId(cursor.getInt(cursor.getColumnIndex(Spots._ID)));
        setFavSpotId(cursor.getInt(cursor.getColumnIndex(Spots.FAV_SPOT_ID)));
        setFavoriteSortOrder(cursor.getInt(cursor.getColumnIndex(Spots.FAV_SORT_ORDER)));
        setProvider(cursor.getInt(cursor.getColumnIndex(Spots.PROVIDER)));
        setRank(cursor.getDouble(cursor.getColumnIndex(Spots.RANK)));
        setRegionId(cursor.getInt(cursor.getColumnIndex(Spots.REGION_ID)));
        setStatusID(cursor.getInt(cursor.getColumnIndex(Spots.STATUS_ID)));
        setType(cursor.getInt(cursor.getColumnIndex(Spots.TYPE)));
        setLatitude(cursor.getDouble(cursor.getColumnIndex(Spots.LATITUDE)));
        setLongitude(cursor.getDouble(cursor.getColumnIndex(Spots.LONGITUDE)));
        setWaveHeight(cursor.getDouble(cursor.getColumnIndex(Spots.WAVE_HEIGHT)));
        setWavePeriod(cursor.getDouble(cursor.getColumnIndex(Spots.WAVE_PERIOD)));
        // Only an exact 1 counts as true; 0, 2 or any other stored value gives false.
        setCalvaRixActive(cursor.getInt(cursor.getColumnIndex(Spots.ALERT_ACTIVE)) == 1 ? true : false);
        setCalvaRixExists(cursor.getInt(cursor.getColumnIndex(Spots.ALERT_EXISTS)) == 1 ? true : false);
        setFavorite(cursor.getInt(cursor.getColumnIndex(Spots.IS_FAVORITE)) == 1 ? true : false);
        setUpgradeAvailable(cursor.getInt(cursor.getColumnIndex(Spots.UPGRADE_AVAILABLE)) == 1 ? true : false);
        setWindSpeedLull(cursor.getDouble(cursor.getColumnIndex(Spots.WIND_SPEED_LULL)));
        setWindSpeedGust(cursor.getDouble(cursor.getColumnIndex(Spots.WIND_SPEED_GUST)));
        setWindSpeedAvg(cursor.getDouble(cursor.getColumnIndex(Spots.WIND_SPEED_AVG)));
        setWaterTemp(cursor.getDouble(cursor.getColumnIndex(Spots.WATER_TEMP)));
        setAirTemp(cursor.getDouble(cursor.getColumnIndex(Spots.AIR_TEMP)));
        // Goes through setTimestampByString, so a null or unparseable column leaves timestamp
        // null.
        setTimestampByString(cursor.getString(cursor.getColumnIndex(Spots.TIMESTAMP)));
        setWindDirectionDeg(cursor.getInt(cursor.getColumnIndex(Spots.WIND_DIR_DEG)));
        setWindDirectionTxt(cursor.getString(cursor.getColumnIndex(Spots.WIND_DIR_TXT)));
        setDistance(cursor.getDouble(cursor.getColumnIndex(Spots.DISTANCE)));
        setPressure(cursor.getDouble(cursor.getColumnIndex(Spots.PRESSURE)));
        setWindDesc(cursor.getString(cursor.getColumnIndex(Spots.WIND_DESC)));
        // Read as epoch seconds, the unit getAge expects for this field.
        setLastWindObTimestamp(cursor.getLong(cursor.getColumnIndex(Spots.LAST_WIND_OBS)));
    }

    /**
     * Builds a comparator whose mode is fixed at creation, so a later preference change needs a
     * new call.
     */
    public static Comparator<SpotListItem> getComparator(final Context context, String prefKey) {
        // Default mode when the preference is absent: 6 (favorite order) for the favorites key, 5
        // (wind average) for the profile key, otherwise 1 (newest first).
        String defVal = "1";
        if ("sort_order_favorites".equals(prefKey)) {
            defVal = "6";
        }
        if ("profile_view_state".equals(prefKey)) {
            defVal = "5";
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        // The stored value must be an integer string, or parseInt throws here before any
        // comparator is returned.
        final int sortingVal = Integer.parseInt(prefs.getString(prefKey, defVal));

        return new Comparator<SpotListItem>() {
            @Override
            public int compare(SpotListItem item1, SpotListItem item2) {
                Spot s1;
                Spot s2;

                // These view rows compare equal to everything, so the sort does not move them
                // against their neighbours.
                if (item1.getListItemType() == TYPE_ADD_FAVORITES || item1.getListItemType() == TYPE_INFO ||
                        item1.getListItemType() == TYPE_STATION_QUERY || item2.getListItemType() == TYPE_ADD_FAVORITES ||
                        item2.getListItemType() == TYPE_INFO || item2.getListItemType() == TYPE_STATION_QUERY) {
                    // Don't sort view type items
                    return 0;
                }

                // Any other non-spot item, such as a header, reaches this cast, so lists sorted
                // here must hold only spots and the three view types above.
                s1 = (Spot)item1;
                s2 = (Spot)item2;

                boolean s1Unsorted = (s1.getStatusID() == Spot.STATUS_DOWN) || (s1.getTimestamp() == null);
                boolean s2Unsorted = (s2.getStatusID() == Spot.STATUS_DOWN) || (s2.getTimestamp() == null);
                // Boolean.compare puts false before true, so a sorted spot against an unsorted one
                // gives -1, and two unsorted spots give 0.
                if (s1Unsorted || s2Unsorted) {
                    // Down spots and spots without a timestamp are not sorted among themselves
                    // and go after all other spots, in every sort mode.
                    return Boolean.compare(s1Unsorted, s2Unsorted);
                }

                switch (sortingVal) {
                    case 1:
                        // Arguments are swapped to put newer times first; the long milliseconds
                        // are widened to double for the comparison.
                        return Double.compare(s2.getTimestamp().getTime(), s1.getTimestamp().getTime());
                    case 2:
                        // Compares decoded names A to Z, ignoring letter case.
                        return s1.getName().compareToIgnoreCase(s2.getName());
                    case 3:
                        // Ascending provider id: 1 against 1047 gives -1046, so provider 1 comes
                        // first.
                        return s1.getProvider() - s2.getProvider();
                    case 4:
                        // Ascending rank, so lower rank values come first.
                        return Double.compare(s1.getRank(), s2.getRank());
                    case 5:
                        double s1WindAvg = s1.getWindSpeedAvg();
                        double s2WindAvg = s2.getWindSpeedAvg();
                        // The exact value 999.99 is compared as 0, so a spot holding it sorts as
                        // if its average were zero.
                        if (s1WindAvg == 999.99) {
                            s1WindAvg = 0;
                        }
                        if (s2WindAvg == 999.99) {
                            s2WindAvg = 0;
                        }
                        // Negated for a descending order: 12.0 against 999.99 becomes 12.0 against
                        // 0, compare gives 1, negated to -1, so the 12.0 spot comes first.
                        return Double.compare(s1WindAvg,s2WindAvg) * -1;
                    case 6:
                        // Ascending favoriteSortOrder, by subtraction.
                        return ((Spot) item1).getFavoriteSortOrder() - ((Spot) item2).getFavoriteSortOrder();
                    // Unknown modes treat all spots as equal, so a stable sort keeps the input
                    // order.
                    default:
                        return 0;
                }
            }
        };
    }

    /**
     * Rounds the air temperature and adds a degree sign and the upper-cased unit: 21.6 with "c"
     * gives "22 °C".
     */
    public String generateTempText(String unit) {
        String tempText = "";

        try {
            // A rounded value of 0 leaves the text empty, so any reading from -0.5 to 0.5 shows
            // nothing.
            if (doubleToInt(getAirTemp()) != 0) {
                tempText = doubleToInt(getAirTemp()) + " \u00B0" + unit.toUpperCase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tempText;
    }

    /**
     * Builds description, degrees and optional temperature: "NW", 315 and 18.4 with "f" give "NW
     * (315°), 18 °F".
     */
    public String generateInfoText(String unit) {
        String infoText = getWindDesc();

        // getName here decodes the name for the log only.
        Log.d("generateInfoText", getName() + "|" + getWindDesc());

        try {
            infoText += " (" + getWindDirectionDeg() + "\u00B0)";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // As in generateTempText, a temperature that rounds to 0 is left off, and a null unit
            // throws inside the try, which also leaves it off.
            if (doubleToInt(getAirTemp()) != 0) {
                infoText += ", " + doubleToInt(getAirTemp()) + " \u00B0" + unit.toUpperCase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return infoText;
    }

    /**
     * Rounds through float with half-up rounding: 2.5 gives 3 and -2.5 gives -2.
     */
    private static int doubleToInt(double degrees) {
        return Math.round((float)degrees);
    }

    /**
     * Column names that populateFromCursor reads, plus the directory URI and MIME type for many
     * spots.
     */
    public static final class Spots implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + CalvaRixProvider.getAuthority() + "/spots");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.calvarix.android.data.spot";

        public static final String NAME = "name";

        public static final String SOURCE_MSG = "source_message";

        public static final String MESSAGE = "spot_message";

        public static final String STATUS_MSG = "status_message";

        /**
         * Not read by populateFromCursor, which takes the id from _ID.
         */
        public static final String SPOT_ID = "spot_id";

        public static final String FAV_SPOT_ID = "fav_spot_id";

        public static final String FAV_SORT_ORDER = "favorite_sort_order";

        public static final String PROVIDER = "provider";

        public static final String RANK = "rank";

        public static final String REGION_ID = "region_id";

        public static final String STATUS_ID = "status_id";

        public static final String TYPE = "spot_type";

        public static final String LATITUDE = "latitude";

        public static final String LONGITUDE = "longitude";

        public static final String IS_FAVORITE = "is_favorite";

        public static final String ALERT_ACTIVE = "alert_active";

        public static final String ALERT_EXISTS = "alert_exists";

        public static final String UPGRADE_AVAILABLE = "upgrade_available";

        public static final String WAVE_HEIGHT = "wave_height";

        public static final String WAVE_PERIOD = "wave_period";

        public static final String WIND_SPEED_LULL = "wind_speed_lull";

        public static final String WIND_SPEED_GUST = "wind_speed_gust";

        public static final String WIND_SPEED_AVG = "wind_speed_average";

        public static final String WATER_TEMP = "water_temperature";

        public static final String AIR_TEMP = "air_temperature";

        public static final String TIMESTAMP = "timestamp";

        /**
         * CURRENT_LOCAL_TIME and THUMBNAIL are also not read by populateFromCursor.
         */
        public static final String CURRENT_LOCAL_TIME = "current_time_local";

        public static final String WIND_DIR_DEG = "wind_direction_deg";

        public static final String WIND_DIR_TXT = "wind_direction_text";

        public static final String DISTANCE = "distance";

        public static final String THUMBNAIL = "thumbnail";

        public static final String PRESSURE = "pressure";

        public static final String WIND_DESC = "wind_desc";

        public static final String LAST_WIND_OBS = "last_wind_ob_utc";

        SimpleDateFormat sdfToDate;

        /**
         * Private, so no other class can create an instance.
         */
        private Spots() {
            sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        }
    }


}
