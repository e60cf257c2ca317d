package com.bravevia.bravevia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravevia.bravevia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String IntercomApiKey = "YOUR_INTERCOM_API_KEY";
  public static final String IntercomAppId = "YOUR_INTERCOM_APP_ID";
  public static final String WebBaseURL = "https://www.cardservice.example";
}
