package com.calvarix.android.data;

/**
 * The refresh timer of the station detail screen. It runs apart from AutoUpdateService, which the
 * map and graph screens use, and reads its Messenger from its own extra.
 */
public class AutoUpdateDetailService extends AutoUpdateService {

    public static final String EXTRA_MESSENGER = "com.calvarix.android.autoupdatedetailservice.EXTRA_MESSENGER";

    @Override
    protected String getMessengerExtra() {
        return EXTRA_MESSENGER;
    }
}
