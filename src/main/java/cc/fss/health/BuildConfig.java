package cc.fss.health;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cc.fss.health";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50502;
  public static final String VERSION_NAME = "1.0.3";
  public static final String NETWORK_SERVICE_URL = "https://service.example";
}
