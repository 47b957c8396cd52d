package com.example.parentlink;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.parentlink";
  public static final String BUILD_TYPE = "debug";
  public static final String TTS_API_KEY = "YOUR_TTS_API_KEY";
  // The stand-in server (stubs/server.py) on this machine serves both.
  public static final String API_BASE_URL = "http://127.0.0.1:8765/api/";
  public static final String TTS_BASE_URL = "http://127.0.0.1:8765/tts/api/v1/";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
