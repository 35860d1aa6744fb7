/*
 * Base for activities that show fragments in R.id.root. When shouldInitActionBar is true, onCreate
 * installs the custom action_bar layout and caches its views in an ActionBarHolder. Every
 * navigation method writes "load_from_favorite" before committing its transaction, and activity
 * results go to the fragment currently in R.id.root. One indeterminate progress dialog is shared
 * by the show and hide helpers; onPause hides it and onResume shows it again.
 */
package com.calvarix.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.calvarix.android.R;
import com.calvarix.android.interfaces.IFragmentLoader;

public abstract class BaseFragmentActivity extends AppCompatActivity implements IFragmentLoader {

	/**
	 * Must be false before this onCreate runs to skip the action bar setup; otherwise the theme
	 * must supply a support action bar, because getSupportActionBar is used without a null check.
	 */
	protected boolean shouldInitActionBar = true;
	/**
	 * Stays null when shouldInitActionBar is false.
	 */
	protected ActionBarHolder actionBarHolder;
	private ProgressDialog progressDialog;
	/**
	 * True only when onPause hid a showing dialog, so onResume knows to show it again.
	 */
	private boolean isAutoHided = false;
	
	public static class ActionBarHolder {
		public View actionBarView;
		public ImageButton btnMenu;
		public ImageButton btnLocation;
		public ImageButton btnSearch;
		public ImageButton btnStar;
		public EditText searchBar;
		public TextView title;
		public ProgressBar progressBar;
		public ImageButton refresh;
		public ImageButton quickAction;
		public TextView btnRightText;
		public TextView btnLeftText;
		public AppCompatImageView headerLogo;
		public CardView headerIcon;
		public View fillerView;
		public ImageButton btnReport;
		public ImageButton btnSettings;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog is created before the action bar branch so the progress helpers work even
		// without the action bar.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);

		if (shouldInitActionBar) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setCustomView(R.layout.action_bar);
			// The custom view's parent is the Toolbar; clearing its insets and padding lets the
			// layout span the full width.
			Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().getParent();
			parent.setContentInsetsAbsolute(0,0);
			parent.getContentInsetEnd();
			parent.setPadding(0,0,0,0);
			getSupportActionBar().show();

			initActionBar();
		}
	}

	/**
	 * Looks up each action bar view once by id, so later code reads the holder instead of
	 * searching again.
	 */
	private void initActionBar() {
		actionBarHolder = new ActionBarHolder();
		actionBarHolder.actionBarView = getSupportActionBar().getCustomView();
		actionBarHolder.btnMenu = (ImageButton)actionBarHolder.actionBarView.findViewById(R.id.btnMenu);
		actionBarHolder.searchBar = (EditText)actionBarHolder.actionBarView.findViewById(R.id.menuEditText);
		actionBarHolder.title = (TextView)actionBarHolder.actionBarView.findViewById(R.id.title);
		actionBarHolder.progressBar = (ProgressBar)actionBarHolder.actionBarView.findViewById(R.id.progressBar);
		actionBarHolder.refresh = (ImageButton)actionBarHolder.actionBarView.findViewById(R.id.btnRefres);
		actionBarHolder.quickAction = (ImageButton)actionBarHolder.actionBarView.findViewById(R.id.btnQuickAction);		
		actionBarHolder.btnRightText = (TextView)actionBarHolder.actionBarView.findViewById(R.id.btnRightText);
		actionBarHolder.btnLeftText = (TextView)actionBarHolder.actionBarView.findViewById(R.id.btnLeftText);
		actionBarHolder.headerLogo = (AppCompatImageView) actionBarHolder.actionBarView.findViewById(R.id.ic_header_logo);
		actionBarHolder.headerIcon =(CardView)actionBarHolder.actionBarView.findViewById(R.id.icon_card_view);
		actionBarHolder.fillerView = actionBarHolder.actionBarView.findViewById(R.id.filler);

		actionBarHolder.btnSearch = (ImageButton)actionBarHolder.actionBarView.findViewById(R.id.btnSearch);
		actionBarHolder.btnLocation = (ImageButton)actionBarHolder.actionBarView.findViewById(R.id.btnLocation);
		actionBarHolder.btnStar = (ImageButton)actionBarHolder.actionBarView.findViewById(R.id.btnStar);
		actionBarHolder.btnReport = (ImageButton)actionBarHolder.actionBarView.findViewById(R.id.btnReport);
		actionBarHolder.btnSettings = (ImageButton)actionBarHolder.actionBarView.findViewById(R.id.btnSettings);

		// Default state: title, text buttons and search field hidden; location, refresh and quick
		// action shown; progress bar invisible but still taking space.
		actionBarHolder.title.setVisibility(View.GONE);
		actionBarHolder.btnLocation.setVisibility(View.VISIBLE);
		actionBarHolder.progressBar.setVisibility(View.INVISIBLE);
		actionBarHolder.refresh.setVisibility(View.VISIBLE);
		actionBarHolder.quickAction.setVisibility(View.VISIBLE);
		actionBarHolder.btnRightText.setVisibility(View.GONE);
		actionBarHolder.btnLeftText.setVisibility(View.GONE);
		actionBarHolder.searchBar.setVisibility(View.GONE);
	}

	public ActionBarHolder getActionBarHolder() {
		return actionBarHolder;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isAutoHided) {
			isAutoHided = false;
			progressDialog.show();
		}
	}
	
	/**
	 * onPause runs on the UI thread, so hideProgressDialog's runnable runs at once and clears the
	 * flag. The flag must therefore be set to true after that call, or onResume would not show the
	 * dialog again.
	 */
	@Override
	protected void onPause() {
		if(progressDialog.isShowing()) {
			hideProgressDialog();
			isAutoHided = true;
		}
		super.onPause();
	}

	/**
	 * Adds the fragment over the current one in R.id.root and records it on the back stack, so
	 * Back removes it.
	 */
	@Override
	public void addFragment(Fragment fragment) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes the flag synchronously, so it is saved before the transaction is
		// committed.
		prefs.edit().putBoolean("load_from_favorite", false).commit();
		
		getSupportFragmentManager().beginTransaction()
		.add(R.id.root, fragment)
		.addToBackStack(null)
		.commit();
	}
	
	@Override
	public void replaceFragment(Fragment fragment) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("load_from_favorite", false).commit();
		
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.root, fragment)
		.addToBackStack(null)
		.commit();
	}
	
	/**
	 * Same as replaceFragment but not on the back stack, so Back does not restore the previous
	 * fragment.
	 */
	@Override
	public void replaceFragmentNoBackstack(Fragment fragment) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("load_from_favorite", false).commit();
		
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.root, fragment)
		.commit();
	}
	
	/**
	 * The only navigation method that sets "load_from_favorite" to true.
	 */
	@Override
	public void replaceFavouriteFragment(Fragment fragment) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("load_from_favorite", true).commit();
		
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.root, fragment)
		.addToBackStack(null)
		.commit();
	}

	/**
	 * Only the fragment currently in R.id.root receives the result; the activity's own handling
	 * runs only when that container is empty.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
		
		if(fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from background threads; the title and message
	 * replace the previous ones each time.
	 */
	protected void showProgressDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setTitle(title);
				progressDialog.setMessage(message);
				progressDialog.show();
			}
		});
	}

	/**
	 * Shows the string resource as the message with an empty title.
	 */
	protected void showProgressDialog(int resId) {
		showProgressDialog("", getString(resId));
	}

	protected void showProgressDialog(String message) {
		showProgressDialog("", message);
	}

	/**
	 * Clearing the flag here means a dialog the caller hides on purpose is not shown again by
	 * onResume.
	 */
	protected void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isAutoHided = false;
				progressDialog.dismiss();
			}
		});
	}
}
