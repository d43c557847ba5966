package com.npaw.youbora.lib6.velnodex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  @Deprecated
  public static final String APPLICATION_ID = "com.npaw.youbora.lib6.velnodex";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6007001;
  public static final String VERSION_NAME = "6.7.1";
  public static final String LIBRARY_PACKAGE_NAME = "com.npaw.youbora.lib6.velnodex";
}
