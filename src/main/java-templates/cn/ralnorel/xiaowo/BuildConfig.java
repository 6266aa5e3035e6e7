package cn.ralnorel.xiaowo;

/**
 * Build configuration constants for the app
 */
public final class BuildConfig {
  /**
   * A constant boolean for whether this is the debug build
   */
  public static final boolean DEBUG = ${buildconfig.debug};

  /**
   * A constant boolean for whether the splash exit signal is suppressed
   */
  public static final boolean SUPPRESS_SPLASH_EXIT_SIGNAL = false;

  /**
   * A constant String for the package name value
   */
  public static final String APPLICATION_ID = "cn.ralnorel.xiaowo";

  /**
   * A constant String for the build type
   */
  public static final String BUILD_TYPE = "${buildconfig.type}";

  /**
   * A constant int for the version code value
   */
  public static final int VERSION_CODE = 12;

  /**
   * A constant String for the version name value
   */
  public static final String VERSION_NAME = "0.4.0";

  /**
   * A constant String for the client-visible API base URL
   */
  public static final String API_BASE_URL = "${buildconfig.apiBaseUrl}";

}
