package com.calvarix.android;

/**
 * The API key sent as wf_apikey by the library requests. It is read from the same string resource
 * that UrlBuilder uses, through the application instance, when this class is first used.
 */
public class WFConfig {

    public static String apiKey = CalvaRixApplication.getInstance().getString(R.string.ApiKey);
}
