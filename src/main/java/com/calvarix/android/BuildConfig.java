package com.calvarix.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvarix.android.ikitesurf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iKitesurf";
  public static final int VERSION_CODE = 641;
  public static final String VERSION_NAME = "5.0";
}
