/*
 * Sends feedback text for a forecast as query parameters on a GET request and logs the response
 * body. The text is URL-encoded as UTF-8. Any connection or read error is caught and kept in a
 * field, and doInBackground returns null whether or not the call succeeds.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.util.Log;

import com.calvarix.android.data.Feedback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class FeedbackRequest extends Request {
	private Exception ex;
	private Feedback feedback;
	
	public FeedbackRequest(Context context, Feedback feedback) {
		super(context);
		this.feedback = feedback; 
	}

	@Override
	public JSONObject doInBackground(UrlBuilder... builders) {		
		BasicHttpParams httpParams = new BasicHttpParams();
		// The connect and read timeouts are both 30 seconds, given in milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpClient client = new DefaultHttpClient(httpParams);
		
		// A literal plus is escaped as %2B so the server does not read it as a space.
		String url = builders[0].getURI().toString().replace("+", "%2B");
		
		String feedbackStr = "";
		
		try {
			// If encoding fails, the feedback parameter is sent empty.
			feedbackStr = URLEncoder.encode(feedback.getFeedback(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// The parameters are appended directly, so the builder's URI must already end where a
		// parameter can start, such as after "?" or "&".
		url += "forecast_id=" + feedback.getForecastId() + "&published_forecast_id="+feedback.getPublisherForecastId()+"&feedback=" + feedbackStr;
		// Any of the three image formats, png, gif or jpg, adds the same raw format and v=1.3
		// parameters; other URLs get neither.
		if(url.contains("image_format=png"))
			url += "&format=raw&v=1.3";
		else if(url.contains("image_format=gif"))
			url += "&format=raw&v=1.3";
		else if(url.contains("image_format=jpg"))
			url += "&format=raw&v=1.3";
		
		HttpGet request = new HttpGet(url);
		request.setHeader("Content-type", "application/json;charset=UTF-8");
		request.setHeader("Accept-Language", Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry());
		
		try {
			HttpResponse response = client.execute(request);
			
			if (response != null) {
				StringBuilder responseString = new StringBuilder();
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				try {
					String line;
					// Lines are joined without their line breaks, which affects only the logged
					// text.
					while ((line = reader.readLine()) != null) {
						responseString.append(line);
					}
				} finally {
					reader.close();
				}
				
				Log.i("PostOnsiteReportRequest", "response: " + responseString.toString());
			}
		} catch (SocketTimeoutException e) {
			// Timeouts, protocol errors and unknown hosts are replaced by one generic connection
			// message; other errors are kept as thrown.
			ex = new Exception("Unable to connect, please check your connection...");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			ex = new Exception("Unable to connect, please check your connection...");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			ex = e;
			e.printStackTrace();
		} catch (UnknownHostException e) {
			ex = new Exception("Unable to connect, please check your connection...");
			e.printStackTrace();
		} catch (IOException e) {
			ex = e;
			e.printStackTrace();
		} catch (Exception e) {
			ex = e;
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);		
	}
	
}
