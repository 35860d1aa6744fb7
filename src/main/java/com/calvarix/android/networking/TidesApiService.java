/*
 * Declares one Retrofit call that looks up a tide site by name and parses the reply as a TideSet.
 */
package com.calvarix.android.networking;

import com.calvarix.android.data.TideSet;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TidesApiService {

    String BASE_URL = "https://tides.example";

    @GET("cgi-bin/tideJSON")
    Call<TideSet> getTidesByName(@Query("tideSiteName") String tideName);

}
