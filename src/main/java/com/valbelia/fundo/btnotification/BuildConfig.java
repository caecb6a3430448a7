package com.valbelia.fundo.btnotification;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.healthday";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1488;
  public static final String VERSION_NAME = "3.4.10";
  public static final String versionNameInternal = "3.4.10.7";
  public static final String FunDoSDK_APP_KEY = "YOUR_APP_KEY";
  public static final String FunDoSDK_APP_SECRET = "YOUR_APP_SECRET";
  public static final boolean phoneCallsNotificationSupport = true;
  public static final boolean wechatSportShow = true;
  public static final boolean phoneCallsAnswer = true;
  public static final boolean checkAppUpdateEnabled = false;
  public static final boolean smsPushUseContentObserver = false;
  public static final String googlePlayAppSignSha1 = "3e35356bbd935050d2f158a0ff0f7390cd19c56a";
  public static final String kctAppSignSha1 = "96e6556258f7cb6726a63ab59d10e56956ef13e3";
  public static final boolean funcAppKeepAliveProtection = true;
  public static final boolean funcHotIssue = true;
  public static final String baseExternalStorageDir = "KCT/YouthHealth";
  public static final String mediaExternalStorageDir = "YouthHealth";
  public static final String remoteCameraPicFilenamePrefix = "IMG_YouthHealth_";
  public static final boolean funcMtkBtSMS = false;
  public static final boolean useGNSSAltitudeInWeatherIndex = false;
}
