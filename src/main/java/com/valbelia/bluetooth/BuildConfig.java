package com.valbelia.bluetooth;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.valbelia.bluetooth";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "2.1.0";
  public static final int FunDoSDK_VERSION_CODE = 62;
  public static final String FunDoSDK_VERSION_NAME = "2.1.0";
}
