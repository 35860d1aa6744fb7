// Stands in for Google's User Messaging Platform UserMessagingPlatform (user-messaging-platform is not served).
// Plain stand-in: hands out a ConsentInformation that says consent is not required.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {

    private static final ConsentInformation INFO = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return INFO;
    }
}
