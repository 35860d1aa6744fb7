/*
 * Replaces the support action bar with a custom header layout and binds its title, back text, logo
 * and right-hand buttons. The back text finishes the activity, and the logo stores a menu
 * selection and returns to StartActivity. Subclasses supply getAppStateKey; onStop writes that
 * value to default shared preferences under "app_state", and getLastAppState reads it back. The
 * setTitle overrides write into mTitle, so they need onCreate or setMarginToTitle to have bound it
 * first.
 */
package com.calvarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.calvarix.android.R;

import java.lang.reflect.Field;

abstract public class CalvaRixActivity extends BaseFragmentActivity {
	/**
	 * App state values; getLastAppState returns SEARCH when "app_state" has never been written.
	 */
	public static final int SEARCH = 1;
	public static final int DETAIL = 2;
	public static final int FAVORITE = 3;
	public static final int PREFERENCES = 4;
	public static final int ALERT = 5;
	public static final int INFO = 6;
	public static final String KEY_GO_TO_WIND_LIST_SEARCH = "goToWindListSearch";
	
  protected CardView mLogo;
	protected ImageView mIcon;
  protected ImageView mLargeLogo;
	protected TextView mTitle, btnRightText;
	protected TextView mBtnLeft;
	protected ImageButton mBtnRight1, mBtnRight2;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		shouldInitActionBar = false;
		super.onCreate(savedInstanceState);
		
		
		setTheme(R.style.CalvaRixTheme);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom);
		getSupportActionBar().show();
		// The custom view's parent is cast to Toolbar; clearing its insets and padding lets the
		// custom header span the full bar width.
		Toolbar parent =(Toolbar) getSupportActionBar().getCustomView().getParent();
		parent.setContentInsetsAbsolute(0,0);
			parent.getContentInsetEnd();
			parent.setPadding(0,0,0,0);
		btnRightText = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.btnRightText);
		mTitle = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.title);
		mBtnLeft = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.btnLeft);
		mLogo = (CardView)getSupportActionBar().getCustomView().findViewById(R.id.card_view);
		mBtnRight1 = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.btnRight1);
		mBtnRight2 = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.btnRight2);
		
		mBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
			
		// Hidden by default; subclasses that want the large logo must show it themselves.
		mLargeLogo = (AppCompatImageView) getSupportActionBar().getCustomView().findViewById(R.id.ic_header_logo);
		mLargeLogo.setVisibility(View.GONE);
		mLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the value 14 is stored before StartActivity is
				// launched and can read it.
				PreferenceManager
						.getDefaultSharedPreferences(CalvaRixActivity.this)
						.edit()
						.putInt("currentSelectedMenuItem", 14)
						.commit();
				Intent intent = new Intent(CalvaRixActivity.this,
						StartActivity.class);
				intent.putExtra(KEY_GO_TO_WIND_LIST_SEARCH, true);
				// CLEAR_TOP with SINGLE_TOP reuses an existing StartActivity on the back stack,
				// removing activities above it and delivering this intent through onNewIntent
				// instead of recreating it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});

		// Disable Hardware Button Detection (menu key)
		try {
			// Reflection on the framework's private menu-key flag makes it report no permanent
			// menu key. If the field is absent, getDeclaredField throws and the catch logs it, so
			// onCreate still completes.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Swaps in the margin layout and rebinds only mTitle, mBtnLeft, mLogo and mIcon. btnRightText,
	 * the right buttons and mLargeLogo still reference views of the previous layout, and the logo
	 * gets no click listener here.
	 */
	protected void setMarginToTitle() {
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_with_margin);
		mTitle = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.title);
		mBtnLeft = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.btnLeft);
		mLogo = (CardView)getSupportActionBar().getCustomView().findViewById(R.id.card_view);
		mLogo.setVisibility(View.VISIBLE);
		mIcon = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.brand_icon);
		mBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Single line with a 70-pixel fading edge and marquee ellipsizing, so long titles scroll
		// instead of wrapping.
		mTitle.setSingleLine(true);
		mTitle.setHorizontalFadingEdgeEnabled(true);
		mTitle.setFadingEdgeLength(70);
		mTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		mTitle.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		mTitle.setText(getString(titleId));
	}

	@Override
	protected void onStart() {
		super.onStart();
		getWindow().setFormat(PixelFormat.RGBA_8888);
		}

	private void saveAppState() {
		int value = getAppStateKey();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();

		edit.putInt("app_state", value);
		edit.commit();
	}

	@Override
	protected void onStop() {
		// Saved before super.onStop, and the log reads back the value just committed.
		saveAppState();
		Log.d("CalvaRix", "App state is now " + getLastAppState() + " (onStop)");
		super.onStop();
	}



	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the stored intent so that later getIntent calls see the new extras; super
		// is not called.
		setIntent(intent);
	};

	

	/**
	 * Value that onStop persists as "app_state"; the constants above are the values
	 * getLastAppState compares against.
	 */
	abstract int getAppStateKey();

	protected int getLastAppState() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		return prefs.getInt("app_state", SEARCH);
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the map fragment in StartActivity and returns false, so the platform search UI is
		// not started.
		Intent intent = new Intent(this, StartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("change_fragment_key",
				"UniversalMapFragment");
		startActivity(intent);

		return false;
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
	
	

}
