package ch.nth.android.apload;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.example.clientapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "clientapp";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.0";
}
