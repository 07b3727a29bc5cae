package bhakti.sagar;

public final class BuildConfig {
  // Fields from default config.
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "5.3";
  // Fields from build type: release
  public static final String APPLICATION_ID = "bhakti.sagar.tabla";
  public static final String BUILD_TYPE = "release";
  // Fields from product flavor: tabla
  public static final String FLAVOR = "tabla";
  public static final boolean DEBUG = false;
}
