package com.calvarix.android.alerts;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: the device's Firebase Cloud Messaging registration gives this app a token. */
@Implements(FirebaseMessaging.class)
public class FcmHost {
    public static final String TOKEN = "fcm-registration-of-this-device";

    private static FirebaseMessaging instance;

    /** One instance made without Firebase's set-up (no Firebase project here), carrying this shadow. */
    @Implementation
    protected static synchronized FirebaseMessaging getInstance() throws Exception {
        if (instance == null) {
            java.lang.reflect.Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            instance = (FirebaseMessaging) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, FirebaseMessaging.class);
            java.lang.reflect.Field shadow = FirebaseMessaging.class.getDeclaredField("__robo_data__");
            shadow.setAccessible(true);
            shadow.set(instance, new FcmHost());
        }
        return instance;
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
