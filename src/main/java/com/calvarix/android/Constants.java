/*
 * Holds the base notification channel ID used by the push receiver.
 */
package com.calvarix.android;

public abstract class Constants {

    public static final String CLOUD_CHANNEL_ID = "com.android.calvarix.Notification";
}
