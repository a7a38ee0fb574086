package com.velvetro.acframework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.velvetro.acframework";
  public static final String BUILD_TYPE = "prod";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.8";
  public static final String LIBRARY_PACKAGE_NAME = "com.velvetro.acframework";
  public static final String APP_CONFIG_FILENAME = "application.json";
  public static final String ENV_CONFIG_FILENAME = "ac_env.json";
}
