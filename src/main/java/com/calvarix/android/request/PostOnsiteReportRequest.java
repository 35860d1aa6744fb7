/*
 * Posts one onsite report as JSON and reports the outcome to a listener. doInBackground serializes
 * only the @Expose fields of the post data and sends them with HttpPost, then parses the reply. On
 * status 0 with a non-empty status message, it copies the link, narrative and server ID onto the
 * report object; any error is kept in ex. onPostExecute then calls onPostFailed when ex is set and
 * onPostSuccess with that report otherwise.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calvarix.android.data.OnsiteReportData;
import com.calvarix.android.data.OnsiteReportPost;
import com.calvarix.android.data.OnsiteReportServerResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class PostOnsiteReportRequest extends Request {
	public static interface IOnRequestPostedListener {
		void onPostSuccess(OnsiteReportData onsiteReport);
		void onPostFailed(Exception e);
	}
	
	private Exception ex = null;
	
	private IOnRequestPostedListener listener;
	private OnsiteReportPost postData;
	
	public PostOnsiteReportRequest(Context context, OnsiteReportPost postData, IOnRequestPostedListener listener) {
		super(context);
		
		this.listener = listener;
		this.postData = postData;
	}

	@Override
	protected JSONObject doInBackground(UrlBuilder... params) {
		// Asks for wind values in the reply to use speedUnit, a field inherited from Request.
		params[0].addParameter("response_units_wind", speedUnit);
		
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpClient client = new DefaultHttpClient(httpParams);
		
		// A literal plus becomes %2B so the server does not decode it as a space.
		String url = params[0].getURI().toString().replace("+", "%2B");
		
		Gson gson = new GsonBuilder()
		.excludeFieldsWithoutExposeAnnotation()
		.create();
		
		String json = gson.toJson((postData));
		
		// Only the part before "?" is logged, which keeps the query string out of the log.
		Log.i("PostOnsiteReportRequest", "url: " + url.split("\\?", 2)[0]);
		Log.i("PostOnsiteReportRequest", "json: " + json);
		
		HttpPost post = new HttpPost(url);
		post.setHeader("Content-type", "application/json;charset=UTF-8");
		post.setHeader("Accept-Language", Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry());
		try {
			post.setEntity(new StringEntity(json, "UTF-8"));
		} catch (UnsupportedEncodingException e2) {
			ex = e2;
			e2.printStackTrace();
			
			// Returns before any network call, with ex set so the failure is reported.
			return null;
		}
		
		try {
			HttpResponse response = client.execute(post);
			
			if (response != null) {
				StringBuilder responseString = new StringBuilder();
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						responseString.append(line);
					}
				} finally {
					reader.close();
				}
				
				Log.i("PostOnsiteReportRequest", "response: " + responseString.toString());
				OnsiteReportServerResponse serverResponse = new Gson().fromJson(responseString.toString(), OnsiteReportServerResponse.class);
				
				// A nonzero server status becomes the error, using the server's status message as
				// its text.
				if (serverResponse.getStatusCode() != 0) {
					ex = new Exception(serverResponse.getStatusMessage());
					return null;
				}
				
				// On success the status message carries the report's link; if it is empty, the
				// report is left unchanged, but success is still reported.
				String link = serverResponse.getStatusMessage();			
				if (!TextUtils.isEmpty(link)) {
					// The setters return the report, so the three values are set in one chain on
					// the same object that onPostSuccess later receives.
					postData.getOnsiteReport().setLink(link).setNarrative(serverResponse.getNarrative()).setServerId(serverResponse.getOnsiteReportId());
				}
			}
		} catch (SocketTimeoutException e) {
			// Timeouts, protocol errors and unknown hosts get one generic message. These catches
			// must come before the IOException catch, since all four exception types extend it.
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
		
		if (listener != null) {			
			if (ex != null) {
				listener.onPostFailed(ex);
			} else {
				listener.onPostSuccess(postData.getOnsiteReport());
			}
		}
	}
}
