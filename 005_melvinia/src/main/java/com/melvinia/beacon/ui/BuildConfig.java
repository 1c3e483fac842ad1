package com.melvinia.beacon.ui;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.melvinia.beacon.ui";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.3.0";
  public static final String BASE_API_CLOUD_FRONT_URL = "https://cdn.support-widget.example/v1/";
  public static final String BASE_API_URL = "https://api.support-widget.example/v1/";
  public static final String BASE_CHAT_API_URL = "https://chat.support-widget.example/";
  public static final String PUSHER_APP_CLUSTER = "melvinia";
  public static final String PUSHER_APP_KEY = "YOUR_PUSHER_APP_KEY";
  public static final String BEACON_SDK_VERSION_NAME = "2.3.0";
}
