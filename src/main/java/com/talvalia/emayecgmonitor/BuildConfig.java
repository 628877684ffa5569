package com.talvalia.emayecgmonitor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvalia.emayecgmonitor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100000012;
  public static final String VERSION_NAME = "1.2.11";
}
