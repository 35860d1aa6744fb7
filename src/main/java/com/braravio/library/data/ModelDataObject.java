package com.braravio.library.data;

import java.io.Serializable;

/**
 * Serializable holder of model values. Setters store what they get, with no validation, range
 * check or unit conversion.
 */
public class ModelDataObject implements Serializable {

    /**
     * A fixed serialVersionUID; changing field names or types can still break reading stored
     * instances.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Fields are package-private, so same-package code can assign them directly and bypass the
     * setters.
     */
    int model_id;
    int model_run_id;
    /**
     * Directions are ints while the other measurements are doubles. A fractional direction must be
     * converted by the caller before setting.
     */
    int wind_dir;
    int wave_dir;
    /**
     * Primitive doubles default to 0.0, so an unset value cannot be told from a real zero.
     * Observation uses nullable Double instead.
     */
    double temperature;
    double relative_humidity;
    double max_wind_speed;
    double pressure;
    double cloud_cover;
    double total_precip;
    double wind_gust;
    double wind_speed;
    double wave_height;
    double wave_period;
    double latitude;
    double longitude;
    /**
     * Times are kept as strings. Nothing here parses them or checks that the local and UTC forms
     * agree.
     */
    String model_run_time_local;
    String model_run_time_utc;
    String model_run_name;
    String precip_type;
    /**
     * wind_dir_text is set separately from wind_dir, and nothing keeps the two consistent.
     */
    String wind_dir_text;
    String model_name;
    String model_short_name;
    String model_time_utc;

    /**
     * @return the cloud_cover
     */
    public double getCloud_cover() {
        return cloud_cover;
    }

    /**
     * @param cloud_cover the cloud_cover to set
     */
    public void setCloud_cover(double cloud_cover) {
        this.cloud_cover = cloud_cover;
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @param longitude the longitude to set
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the max_wind_speed
     */
    public double getMax_wind_speed() {
        return max_wind_speed;
    }

    /**
     * @param max_wind_speed the max_wind_speed to set
     */
    public void setMax_wind_speed(double max_wind_speed) {
        this.max_wind_speed = max_wind_speed;
    }

    /**
     * @return the pressure
     */
    public double getPressure() {
        return pressure;
    }

    /**
     * @param pressure the pressure to set
     */
    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    /**
     * @return the temperature
     */
    public double getTemperature() {
        return temperature;
    }

    /**
     * @param temperature the temperature to set
     */
    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * @return the total_precip
     */
    public double getTotal_precip() {
        return total_precip;
    }

    /**
     * @param total_precip the total_precip to set
     */
    public void setTotal_precip(double total_precip) {
        this.total_precip = total_precip;
    }

    /**
     * @return the wind_gust
     */
    public double getWind_gust() {
        return wind_gust;
    }

    /**
     * @param wind_gust the wind_gust to set
     */
    public void setWind_gust(double wind_gust) {
        this.wind_gust = wind_gust;
    }

    /**
     * @return the wind_speed
     */
    public double getWind_speed() {
        return wind_speed;
    }

    /**
     * @param wind_speed the wind_speed to set
     */
    public void setWind_speed(double wind_speed) {
        this.wind_speed = wind_speed;
    }

    /**
     * @return the wave_height
     */
    public double getWave_height() {
        return wave_height;
    }

    /**
     * @param wave_height the wave_height to set
     */
    public void setWave_height(double wave_height) {
        this.wave_height = wave_height;
    }

    /**
     * @return the wave_period
     */
    public double getWave_period() {
        return wave_period;
    }

    /**
     * @param wave_period the wave_period to set
     */
    public void setWave_period(double wave_period) {
        this.wave_period = wave_period;
    }

    /**
     * @return the model_id
     */
    public int getModel_id() {
        return model_id;
    }

    /**
     * @param model_id the model_id to set
     */
    public void setModel_id(int model_id) {
        this.model_id = model_id;
    }

    /**
     * @return the model_run_id
     */
    public int getModel_run_id() {
        return model_run_id;
    }

    /**
     * @param model_run_id the model_run_id to set
     */
    public void setModel_run_id(int model_run_id) {
        this.model_run_id = model_run_id;
    }

    /**
     * @return the relative_humidity
     */
    public double getRelative_humidity() {
        return relative_humidity;
    }

    /**
     * @param relative_humidity the relative_humidity to set
     */
    public void setRelative_humidity(double relative_humidity) {
        this.relative_humidity = relative_humidity;
    }

    /**
     * @return the wind_dir
     */
    public int getWind_dir() {
        return wind_dir;
    }

    /**
     * @param wind_dir the wind_dir to set
     */
    public void setWind_dir(int wind_dir) {
        this.wind_dir = wind_dir;
    }

    /**
     * @return the wave_dir
     */
    public int getWave_dir() {
        return wave_dir;
    }

    /**
     * @param wave_dir the wave_dir to set
     */
    public void setWave_dir(int wave_dir) {
        this.wave_dir = wave_dir;
    }

    /**
     * @return the model_run_name
     */
    public String getModel_run_name() {
        return model_run_name;
    }

    /**
     * @param model_run_name the model_run_name to set
     */
    public void setModel_run_name(String model_run_name) {
        this.model_run_name = model_run_name;
    }

    /**
     * @return the model_run_time_utc
     */
    public String getModel_run_time_utc() {
        return model_run_time_utc;
    }

    /**
     * @param model_run_time_utc the model_run_time_utc to set
     */
    public void setModel_run_time_utc(String model_run_time_utc) {
        this.model_run_time_utc = model_run_time_utc;
    }

    /**
     * @return the model_run_time_local
     */
    public String getModel_run_time_local() {
        return model_run_time_local;
    }

    /**
     * @param model_run_time_local the model_run_time_local to set
     */
    public void setModel_run_time_local(String model_run_time_local) {
        this.model_run_time_local = model_run_time_local;
    }

    /**
     * @return the precip_type
     */
    public String getPrecip_type() {
        return precip_type;
    }

    /**
     * @param precip_type the precip_type to set
     */
    public void setPrecip_type(String precip_type) {
        this.precip_type = precip_type;
    }

    /**
     * @return the wind_dir_text
     */
    public String getWind_dir_text() {
        return wind_dir_text;
    }

    /**
     * @param wind_dir_text the wind_dir_text to set
     */
    public void setWind_dir_text(String wind_dir_text) {
        this.wind_dir_text = wind_dir_text;
    }

    /**
     * @return the model_name
     */
    public String getModel_name() {
        return model_name;
    }

    /**
     * @param model_name the model_name to set
     */
    public void setModel_name(String model_name) {
        this.model_name = model_name;
    }

    /**
     * @return the model_short_name
     */
    public String getModel_short_name() {
        return model_short_name;
    }

    /**
     * @param model_short_name the model_short_name to set
     */
    public void setModel_short_name(String model_short_name) {
        this.model_short_name = model_short_name;
    }

    /**
     * @return the model_time_utc
     */
    public String getModel_time_utc() {
        return model_time_utc;
    }

    /**
     * @param model_time_utc the model_time_utc to set
     */
    public void setModel_time_utc(String model_time_utc) {
        this.model_time_utc = model_time_utc;
    }


}
