package com.elbevo.coach;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final boolean GRATIS = false;

  public static final String APPLICATION_ID = "com.elbevo.coach";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 94;

  public static final String VERSION_NAME = "3.93";

  public static final String ADMOB_FAIXA = "";

  public static final String APK_VALIDO_ATE = "2027-03-06";

  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

  public static final String PITWALL_API_BASE = "https://api.example/pitwall-api";
}
