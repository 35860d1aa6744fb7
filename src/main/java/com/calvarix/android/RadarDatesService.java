/*
 * Retrofit endpoint that sends GET timerange with api_key and type query parameters, resolved
 * against the Retrofit instance's base URL, and returns a Call<RadarDates>.
 */
package com.calvarix.android;

import com.calvarix.android.radar.RadarDates;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RadarDatesService {

    @GET("timerange")
    Call<RadarDates> getLatestRadarDate(
            @Query("api_key") String apiKey,
            @Query("type") String type
    );
}
