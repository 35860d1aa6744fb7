/*
 * Collects an email and password from the sign-up form, checks them locally, and asks
 * RequestManager to create a free account while a progress dialog is shown. The reply comes back
 * as a Message to mHandler. A what of 0 means success: favorites are fetched and StartActivity
 * replaces this screen. A what of 1 carries an error text that is shown in a toast. mDestroyed and
 * the cleanup in onDestroy keep late replies from touching a finished activity.
 */
package com.calvarix.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.calvarix.android.R;
import com.calvarix.android.request.RequestManager;

public class FreeSignUpActivity extends CalvaRixActivity {

	String email, password;
	Boolean newsletter;
	ProgressDialog mDialog;
	/**
	 * Set in onDestroy so that mHandler ignores any reply arriving after the activity is gone.
	 */
	boolean mDestroyed;
	
	
	
	@Override
	int getAppStateKey() {
		return 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMarginToTitle();
		setContentView(R.layout.sign_up_free);
		mTitle.setVisibility(View.GONE);
		mLogo.setVisibility(View.GONE);
        findViewById(R.id.SignUpButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				email = ((TextView)findViewById(R.id.SignUpEmail)).getText().toString();
				password = ((TextView)findViewById(R.id.SignUpPassword)).getText().toString();
				CheckBox newsletterCheckbox = (CheckBox)findViewById(R.id.SignUpNewsletterCheckbox);
				// check if enough is filled out
				if (email.length() == 0) {
					Toast.makeText(FreeSignUpActivity.this, R.string.PleaseFillAllRequiredFields, Toast.LENGTH_SHORT).show();
					return;
				}
				// Passwords shorter than six characters are rejected before any request is sent;
				// for example, "abc12" (5 characters) only shows PasswordTooShort.
				if (password.length() < 6) {
					Toast.makeText(FreeSignUpActivity.this, R.string.PasswordTooShort, Toast.LENGTH_SHORT).show();
					return;
				}
				// The result is delivered to mHandler. The dialog is cancelable with no cancel
				// listener, so cancelling it only hides it.
				RequestManager.getInstance(FreeSignUpActivity.this).createFreeAccount(email, password, newsletterCheckbox.isChecked(), mHandler);
				mDialog = ProgressDialog.show(FreeSignUpActivity.this, getString(R.string.FreeMemberShip), getString(R.string.CreatingNewAccount) + " ...", true);
				mDialog.setCancelable(true);
			}
		});			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
        	finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	
	
	/**
	 * Runs replies on the main thread; a what other than 0 or 1 only dismisses the dialog.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mDestroyed) {
            	return;
            }
            mDialog.dismiss();
            switch (msg.what) {
            case 0:
            	int duration = Toast.LENGTH_LONG;
            	Toast toast = Toast.makeText(FreeSignUpActivity.this, R.string.SuccessfullyCreatedAccount, duration);
            	toast.show();
                // get favorites
                RequestManager.getInstance(FreeSignUpActivity.this).getFavorites(null);
            	// Closes sign-up and opens StartActivity in its place.
            	finish();
            	startActivity(new Intent(FreeSignUpActivity.this, StartActivity.class));
            	break;
            case 1:
            	// account creation failed
                String errText = (String) msg.obj;
            	Toast.makeText(FreeSignUpActivity.this, getString(R.string.FailedToCreateNewAccount) + ":\n" + errText, Toast.LENGTH_LONG).show();
            	break;
            }
        }
    };

    @Override
    protected void onDestroy() {
    	mDestroyed = true;
    	// Drops queued replies so none runs after destruction; mDestroyed also catches any that
    	// are posted later.
    	mHandler.removeCallbacksAndMessages(null);
    	if (mDialog != null && mDialog.isShowing()) {
    		mDialog.dismiss();
    	}
    	super.onDestroy();
		mLogo.setVisibility(View.VISIBLE);
    }
	
}
