/*
 * Hands the stored user's token to the WFHelper library and asks that library's RequestManager to
 * check it with WFConfig.apiKey, notifying an optional listener.
 */
package com.calvarix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braravio.library.WFHelper;
import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;

public class LegacyBridgeUtils {

    public static void updateToken(Context context) {
        updateToken(context, null);
    }

    public static void updateToken(Context context, RequestListener listener) {
        // The handler runs on the main looper, so onComplete is called on the UI thread for any
        // message the token check sends.
        Handler tokenUpdateHandler = new Handler((Looper.getMainLooper())) {
            @Override
            public void handleMessage(Message msg) {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        };

        RequestManager rm = RequestManager.getInstance(context);
        User user = rm.getUser();

        // With no stored user nothing is sent, and the listener is never called.
        if (user != null) {
            WFHelper.getInstance().setToken(context, user.getToken());
            com.braravio.library.request.RequestManager.getInstance().checkToken(context, WFConfig.apiKey, tokenUpdateHandler);
        }
    }

    public interface RequestListener {
        public void onComplete();
    }

}
