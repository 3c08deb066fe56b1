package xyz.miretra;

public final class BuildConfig {
  public static final Boolean __DEV__ = false;

  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "sapi";
  public static final String APPLICATION_ID = "xyz.miretra.sapi";
  public static final String VERSION_NAME = "1.5.2";
  public static final int VERSION_CODE = 18;
  public static final String RESULT_SERVER_URL = "https://api.appserver.example/inapp/results";
  public static final String MENU_SERVER_URL = "https://api.appserver.example/inapp/bottommenu";
  public static final String SERVER_URL = "https://kompas.com/";
  public static final String ONESIGNAL_APPID = "YOUR_ONESIGNAL_APP_ID";
  public static final String MENU_LAYOUT = "BOTTOM";
  public static final Boolean AdjustTopBarHeight = false;
  public static final Boolean AllowAutoRotate = false;
  public static final Boolean HideStatusBar = false;
}
