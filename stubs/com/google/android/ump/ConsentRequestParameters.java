// Stands in for Google's User Messaging Platform ConsentRequestParameters (user-messaging-platform is not served).
// Plain stand-in.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
