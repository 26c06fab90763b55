package selberia.dfdiscover.dfcollect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "selberia.dfdiscover.dfcollect";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 287;
  public static final String VERSION_NAME = "5.9.0";
}
