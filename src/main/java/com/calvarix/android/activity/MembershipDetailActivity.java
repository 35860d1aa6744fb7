/*
 * Shows one membership feature. The title and HTML description arrive as intent extras; the title
 * becomes the screen title and the description is parsed with Html.fromHtml into one text view.
 * The inherited logo is hidden on create and shown again in onDestroy.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calvarix.android.R;

public class MembershipDetailActivity extends CalvaRixActivity{

	private TextView mTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMarginToTitle();
		setContentView(R.layout.membership_detail);
		
		final String title =  getIntent().getStringExtra("title");
		final String description = getIntent().getStringExtra("description");
		
		setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		mLogo.setVisibility(View.GONE);
		
		mTextView = (TextView) findViewById(R.id.textViewMembershipDetail);
		// MembershipMatrixActivity puts break and bold tags in this extra, so it is parsed as HTML
		// rather than set as plain text.
		mTextView.setText(Html.fromHtml(description));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // The home item only closes this screen, returning to the matrix list that started
	            // it.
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

	@Override
	int getAppStateKey() {
		return 0;
	}
}
