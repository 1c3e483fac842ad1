package com.melvinia.beacon.ui;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.melvinia.beacon.ui";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.3.0";
  // The services' addresses are settings: a system property of the same name (e.g.
  // -DBASE_API_URL=http://127.0.0.1:8089/v1/) overrides each default.
  public static final String BASE_API_CLOUD_FRONT_URL = setting("BASE_API_CLOUD_FRONT_URL", "https://cdn.support-widget.example/v1/");
  public static final String BASE_API_URL = setting("BASE_API_URL", "https://api.support-widget.example/v1/");
  public static final String BASE_CHAT_API_URL = setting("BASE_CHAT_API_URL", "https://chat.support-widget.example/");
  public static final String PUSHER_APP_CLUSTER = setting("PUSHER_APP_CLUSTER", "melvinia");
  public static final String PUSHER_APP_KEY = setting("PUSHER_APP_KEY", "YOUR_PUSHER_APP_KEY");
  // Empty: the realtime host follows from the cluster.
  public static final String PUSHER_HOST = setting("PUSHER_HOST", "");
  public static final int PUSHER_WS_PORT = Integer.parseInt(setting("PUSHER_WS_PORT", "443"));
  public static final boolean PUSHER_USE_TLS = Boolean.parseBoolean(setting("PUSHER_USE_TLS", "true"));
  public static final String BEACON_SDK_VERSION_NAME = "2.3.0";

  private static String setting(String name, String defaultValue) {
    return System.getProperty(name, defaultValue);
  }
}
