package com.velvetro.ccframework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.velvetro.ccframework";
  public static final String BUILD_TYPE = "pub_prod";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.2.0";
  public static final String LIBRARY_PACKAGE_NAME = "com.velvetro.ccframework";
  public static final String CF_ENV_CONFIG_FILENAME = "cf_env.json";
}
