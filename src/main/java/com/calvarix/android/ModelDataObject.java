/*
 * Holds one forecast model run's values for a single point, with no logic of its own beyond plain
 * get and set accessors. It carries the model's identity and names, the run time as two separate
 * strings, and the surface weather values and the wave values, each set independently by whatever
 * code fills it. The fields are package-private, so code in the same package can read or write
 * them directly without going through the accessors. Nothing is validated or derived, and fields
 * never set keep Java defaults: 0 for numbers and null for strings.
 */
package com.calvarix.android;

public class ModelDataObject {

    /**
     * The numeric model id and run id sit apart from the model and run names, and nothing here
     * keeps the ids and names consistent with each other.
     */
    int model_id;

    int model_run_id;

    String model_name;

    String model_short_name;

    /**
     * Both run times are kept as strings exactly as given; no parsing or time-zone conversion
     * links the UTC value to the local one, so a caller must set each one.
     */
    String model_run_time_utc;

    String model_run_time_local;

    double total_precip;

    double wind_speed;

    double wind_gust;

    double max_wind_speed;

    double temperature;

    double pressure;

    /**
     * The numeric direction and its text form are separate fields; setting one leaves the other
     * unchanged.
     */
    int wind_dir;

    String wind_dir_text;

    double cloud_cover;

    /**
     * The coordinates are plain doubles with no range check, so an unset object reports 0, 0
     * rather than a missing position.
     */
    double latitude;

    double longitude;

    String model_run_name;

    /**
     * The precipitation type is a free string beside the numeric total; an unset type is null, not
     * empty.
     */
    String precip_type;

    double relative_humidity;

    double wave_height;

    double wave_period;

    int wave_dir;

    /**
     * Each accessor pair reads or writes exactly one field, and the accessor names keep the
     * fields' underscores.
     */
    public double getCloud_cover() {
        return cloud_cover;
    }

    public void setCloud_cover(double cloud_cover) {
        this.cloud_cover = cloud_cover;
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

    public double getMax_wind_speed() {
        return max_wind_speed;
    }

    public void setMax_wind_speed(double max_wind_speed) {
        this.max_wind_speed = max_wind_speed;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getTotal_precip() {
        return total_precip;
    }

    public void setTotal_precip(double total_precip) {
        this.total_precip = total_precip;
    }

    public double getWind_gust() {
        return wind_gust;
    }

    public void setWind_gust(double wind_gust) {
        this.wind_gust = wind_gust;
    }

    public double getWind_speed() {
        return wind_speed;
    }

    public void setWind_speed(double wind_speed) {
        this.wind_speed = wind_speed;
    }

    public double getWave_height() {
        return wave_height;
    }

    public void setWave_height(double wave_height) {
        this.wave_height = wave_height;
    }

    public double getWave_period() {
        return wave_period;
    }

    public void setWave_period(double wave_period) {
        this.wave_period = wave_period;
    }

    public int getModel_id() {
        return model_id;
    }

    public void setModel_id(int model_id) {
        this.model_id = model_id;
    }

    public int getModel_run_id() {
        return model_run_id;
    }

    public void setModel_run_id(int model_run_id) {
        this.model_run_id = model_run_id;
    }

    public double getRelative_humidity() {
        return relative_humidity;
    }

    public void setRelative_humidity(double relative_humidity) {
        this.relative_humidity = relative_humidity;
    }

    public int getWind_dir() {
        return wind_dir;
    }

    public void setWind_dir(int wind_dir) {
        this.wind_dir = wind_dir;
    }

    public int getWave_dir() {
        return wave_dir;
    }

    public void setWave_dir(int wave_dir) {
        this.wave_dir = wave_dir;
    }

    public String getModel_run_name() {
        return model_run_name;
    }

    public void setModel_run_name(String model_run_name) {
        this.model_run_name = model_run_name;
    }

    public String getModel_run_time_utc() {
        return model_run_time_utc;
    }

    public void setModel_run_time_utc(String model_run_time_utc) {
        this.model_run_time_utc = model_run_time_utc;
    }

    public String getModel_run_time_local() {
        return model_run_time_local;
    }

    public void setModel_run_time_local(String model_run_time_local) {
        this.model_run_time_local = model_run_time_local;
    }

    public String getPrecip_type() {
        return precip_type;
    }

    public void setPrecip_type(String precip_type) {
        this.precip_type = precip_type;
    }

    public String getWind_dir_text() {
        return wind_dir_text;
    }

    public void setWind_dir_text(String wind_dir_text) {
        this.wind_dir_text = wind_dir_text;
    }

    public String getModel_name() {
        return model_name;
    }

    public void setModel_name(String model_name) {
        this.model_name = model_name;
    }

    public String getModel_short_name() {
        return model_short_name;
    }

    public void setModel_short_name(String model_short_name) {
        this.model_short_name = model_short_name;
    }
}
