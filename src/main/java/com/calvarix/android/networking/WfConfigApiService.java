package com.calvarix.android.networking;

import com.calvarix.android.data.WfApiConfig;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Each call goes to its Retrofit base URL itself: getConfig to R.string.config_url and
 * postInstallID to R.string.AdjustIDUrl.
 */
public interface WfConfigApiService {

    @GET(".")
    Call<WfApiConfig> getConfig();

    /**
     * Sends the Adjust install id with the user's token, under the names the signup page uses.
     */
    @FormUrlEncoded
    @POST(".")
    Call<String> postInstallID(@Field("install_id") String installId, @Field("wf_token") String token);
}
