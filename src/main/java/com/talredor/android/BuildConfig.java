package com.talredor.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean IS_DEV = false;
  public static final String APPLICATION_ID = "com.talredor.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.0.0";
  public static final String UPDATE_FEEDS = "https://feeds.example/dl/android.json,https://mirror.example/dl/android.json";
}
