package com.mitavia.icemmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.accantosystems.icemmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "accanto";
  public static final int VERSION_CODE = 226;
  public static final String VERSION_NAME = "2.0.26";
  // Fields from build type: release
  public static final String EULA = "http://www.vendor-site.example/eula";
  public static final String HOST_LOOKUP_URL = "https://proxy.vendor-site.example/master/hostlookup";
  public static final String PRIVACY_POLICY = "http://www.vendor-site.example/privacy";
}
