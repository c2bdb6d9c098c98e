package uni.UNI8EB808A;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI8EB808A";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 138;
  public static final String VERSION_NAME = "1.3.8";
  public static final String UVERNAME = "38454238303841";
  public static final String OAK = "YOUR_OAK";
}
