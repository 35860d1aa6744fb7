package com.calvarix.android.networking;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the API credentials and the response format to the query of every request, as UrlBuilder
 * does for the app's other requests. A null value is left out.
 */
public class WfApiInterceptor implements Interceptor {

    private final String apiKey;
    private final String wfPass;
    private final String devPass;
    private final String format;

    public WfApiInterceptor(String apiKey, String wfPass, String devPass, String format) {
        this.apiKey = apiKey;
        this.wfPass = wfPass;
        this.devPass = devPass;
        this.format = format;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl.Builder url = request.url().newBuilder();
        addParameter(url, "wf_apikey", apiKey);
        addParameter(url, "wf_pass", wfPass);
        addParameter(url, "dev_pass", devPass);
        addParameter(url, "format", format);
        return chain.proceed(request.newBuilder().url(url.build()).build());
    }

    private static void addParameter(HttpUrl.Builder url, String name, String value) {
        if (value != null) {
            url.setQueryParameter(name, value);
        }
    }
}
