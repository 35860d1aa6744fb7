/*
 * Builds a Retrofit client for a given base URL. Every request passes through a WfApiInterceptor
 * built from the API key, the two passwords and "json", and response bodies are turned into
 * objects by Gson.
 */
package com.calvarix.android.networking;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitProvider {

    public static Retrofit getWfApiRetrofit(String baseUrl, String apiKey, String wfPass, String devPass) {
        // Initialize OkHttpBuilder
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
        okHttpClient.addInterceptor(
                new WfApiInterceptor(apiKey,
                                     wfPass,
                                     devPass,
                                     "json")
        );

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        GsonConverterFactory factory = GsonConverterFactory.create(gson);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(factory)
                .client(okHttpClient.build())
                .build();
        return retrofit;
    }

}
