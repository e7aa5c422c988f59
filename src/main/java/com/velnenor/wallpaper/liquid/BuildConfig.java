package com.velnenor.wallpaper.liquid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnenor.wallpaper.dq";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pdx234";
  public static final int VERSION_CODE = 10485761;
  public static final String VERSION_NAME = "5.0.A.0.1";
  public static final int ROTATION_TYPE = 0;
}
