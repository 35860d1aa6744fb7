/*
 * Runs paid sign-up in a WebView. It builds a signup URL from the secure_page resource with the
 * payment level (DX when missing), the user's token, the Adjust install id (empty when
 * unavailable) and the trimmed saved promo code. A WebViewClient watches each navigation for a
 * finish URL. On one, it sets "refresh_settings", asks the library RequestManager to check the
 * token with a handler that logs the outcome, and rebinds the left action-bar button to return to
 * StartActivity. The back key steps through web history before leaving.
 */
package com.calvarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.braravio.library.WFHelper;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;
import com.calvarix.android.request.RequestManager;

public class PaidSignUpActivity extends CalvaRixActivity {
	
	private WebView mWebView;
	private static boolean processComplete = false;
	public final static String PAYMENT_LEVEL = "payment_level";
	public final static String DX = "DX";
	public final static String PRO = "PRO";
	public final static String EX = "EX";
	public final static String GOLD = "GOLD";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMarginToTitle();
		setContentView(R.layout.sign_up_paid);
		mTitle.setText("Membership");
		mLogo.setVisibility(View.GONE);
		
		String paymentLevel = getIntent().getStringExtra(PAYMENT_LEVEL);
		if (paymentLevel == null) {
			paymentLevel = DX;
		}
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// commit writes synchronously, so the reset promo flag is saved before the page loads.
		editor.putString("pref_promo_action", "false");
		editor.commit();

		// Defaults to an empty promo code when none is saved.
		String promoCode = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_promo_code", "");
		String token = RequestManager.getInstance(this).getUser().getToken();

		String installId = Adjust.getAdid();
		if (installId == null) {
			installId = "";
		}

		String urlString = getResources().getString(R.string.secure_page) + "/signup?level=" + paymentLevel + "&wf_token=" + token + "&install_id=" + installId + "&promo_code=" + promoCode.trim();

		mWebView = (WebView)findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(urlString);
		mWebView.setWebViewClient(new CalvaRixViewClient());
	}

	private class CalvaRixViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.d("url", url);

			// Either marker ends the flow. The left button, once rebound, opens StartActivity with
			// FLAG_ACTIVITY_CLEAR_TOP, so it returns to an existing StartActivity instance rather
			// than stacking a new one.
			if (url.contains("level=thanks") || url.contains("calvaRix://closeWebView")) {
				PreferenceManager.getDefaultSharedPreferences(PaidSignUpActivity.this).edit().
						putBoolean("refresh_settings", true).apply();
				com.braravio.library.request.RequestManager.getInstance()
						.checkToken(getBaseContext(), WFConfig.apiKey, genericHandler);

				mBtnLeft = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.btnLeft);
				mBtnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent signUp = new Intent(PaidSignUpActivity.this, StartActivity.class);
						signUp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(signUp);
					}
				});
			}

			// Every URL, finish URLs included, is loaded into the same WebView before returning
			// false.
			view.loadUrl(url);
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back moves to the previous page while the WebView has history; only then does the key
		// reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLogo.setVisibility(View.VISIBLE);
	}

	/**
	 * Logs the request status code with its library message and the response text; an obj that is
	 * not a String makes the cast throw, which is caught and printed.
	 */
	private static Handler genericHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			try {
				Log.d("Request Status:", message.what + ": " + WFHelper.getInstance().getErrorCodeMessage(message.what));
				Log.d("CalvaRix", (String) message.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	int getAppStateKey() {
		return 0;
	}
}
