package tdc.testesdecodigo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tdc.testesdecodigo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "15.2";
  public static final int VERSION_CODE = 178;
}
