/*
 * Sends a local WF_LOGIN_SUCCESS broadcast as soon as it is created, then closes without setting
 * any layout.
 */
package com.calvarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LoginDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only receivers registered through LocalBroadcastManager in this app's process get this
        // broadcast.
        Intent i = new Intent("WF_LOGIN_SUCCESS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        finish();
    }
}
