package com.example.parentlink;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.parentlink";
  public static final String BUILD_TYPE = "debug";
  public static final String TTS_API_KEY = "YOUR_TTS_API_KEY";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
