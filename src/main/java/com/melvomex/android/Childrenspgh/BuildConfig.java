package com.melvomex.android.Childrenspgh;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melvomex.android.Childrenspgh";
  public static final String BUILD_TYPE = "pub_prod";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "5.1.1";
}
