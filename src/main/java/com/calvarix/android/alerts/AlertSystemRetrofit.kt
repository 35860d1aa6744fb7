package com.calvarix.android.alerts

import com.calvarix.android.CalvaRixApplication
import com.calvarix.android.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit for AlertSystemService. R.string.ProductionApiUrl holds the API host only, so the
 * scheme and trailing slash are added here.
 */
val retrofit: Retrofit by lazy {
    Retrofit.Builder()
        .baseUrl("https://" + CalvaRixApplication.getInstance().getString(R.string.ProductionApiUrl) + "/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
