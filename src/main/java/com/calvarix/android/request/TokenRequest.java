/*
 * Fetches a session token: execute sends a GET to the URI from UrlBuilder.getTokenURI, reads the
 * whole response body into a string through convertStreamToString, and parses it as a JSON object.
 * Each failure along the way is logged and yields null rather than an exception, so callers must
 * check the result.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenRequest {

  /**
   * Reads the stream line by line and appends a newline after each line, so non-empty output ends
   * in "\n". On a read error it keeps what was read so far, and it closes the stream in every
   * case.
   */
  private static String convertStreamToString(InputStream is) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();

    String line = null;
    try {
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
    } catch (IOException e) {
      Log.e("CalvaRix", "Problem while reading input stream!", e);
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        Log.e("CalvaRix", "Unable to close connection!", e);
      }
    }
    return sb.toString();
  }

  public JSONObject execute(Context context) {
    HttpClient httpClient = new DefaultHttpClient();
    HttpGet request = new HttpGet(UrlBuilder.getTokenURI(context));
    HttpResponse response;
    JSONObject result = null;
    try {
      response = httpClient.execute(request);
      Log.d("CalvaRix", "Request->connect(): " + response.getStatusLine().toString());
      HttpEntity entity = response.getEntity();
      // With no entity, or on a protocol, I/O or JSON parse error, result stays null.
      if (entity != null) {
        InputStream instream = entity.getContent();
        String resultString = convertStreamToString(instream);
        Log.d("CalvaRix", "Request->connect(): " + resultString);
        result = new JSONObject(resultString);
        Log.d("CalvaRix", "Request->connect(): <jsonobject>\n" + result.toString() + "\n</jsonobject>");
        instream.close();
      }
    } catch (ClientProtocolException e) {
      Log.e("CalvaRix", "Unable to open a connection!", e);
    } catch (IOException e) {
      Log.e("CalvaRix", "Unable to open a connection!", e);
    } catch (JSONException e) {
      Log.e("CalvaRix", "Unable to open a connection!", e);
    }
    return result;
  }
}
