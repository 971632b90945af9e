package ru.peltalin.vpn;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.peltalin.vpn";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String MOBILE_API_BASE_URL = "http://127.0.0.1:8092";
  public static final String SPIKE_HOST = "";
  public static final String SPIKE_PORT = "";
  public static final String SPIKE_PUBLIC_KEY = "";
  public static final String SPIKE_SERVER_NAME = "";
  public static final String SPIKE_SHORT_ID = "";
  public static final String SPIKE_USER_ID = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2.0";
}
