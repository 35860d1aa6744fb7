/*
 * Has no layout. On create it sends a local "WF_UPGRADE_REQ" broadcast so a registered receiver in
 * this app can react, then finishes at once.
 */
package com.calvarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MembershipRequiredActivity  extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent returnIntent = new Intent("WF_UPGRADE_REQ");
		LocalBroadcastManager.getInstance(this).sendBroadcast(returnIntent);
		
		finish();
	}
}
