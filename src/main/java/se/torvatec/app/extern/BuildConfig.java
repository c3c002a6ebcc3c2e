package se.torvatec.app.extern;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "se.torvatec.app.extern";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.0";
  public static final String[] LIBRARIES = { "se.evrivik.lib.android.emc.adal:2.2.2", "se.evrivik.lib.android.emc.afjob:2.1.6", "se.evrivik.lib.android.common.common:2.9", "se.evrivik.lib.android.emc.egerup_food:2.1.7", "se.evrivik.lib.android.common.ego:1.4.4", "se.evrivik.lib.android.emc.egomfr:2.2.7", "se.evrivik.lib.android.emc.esmaker:2.2.6", "se.evrivik.lib.android.common.geo:2.3.4", "se.evrivik.lib.android.emc.mfr:5.7.4", "se.evrivik.common.util:1.2" };
}
