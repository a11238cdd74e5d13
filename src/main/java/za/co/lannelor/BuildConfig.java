package za.co.lannelor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lannelor.appstore.lannelor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "themeStoreAppLive";
  public static final int VERSION_CODE = 138;
  public static final String VERSION_NAME = "3.0.1";
  // Fields from product flavor: themeStoreAppLive
  public static final String FLAVOR_environment = "live";
  public static final String FLAVOR_resources = "app";
  public static final String FLAVOR_storetype = "store";
  public static final String FLAVOR_theme = "theme";
}
