package tv.ip.my;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.ip.manotv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "manoBox";
  public static final int VERSION_CODE = 293;
  public static final String VERSION_NAME = "0.17.14";
  public static final boolean BOX_MODE = true;
  public static final boolean GLASS_MODE = false;
  public static final String DOCUMENTS_AUTHORITY = "tv.ip.manotv.documents";
  public static final String FILE_PROVIDER_AUTHORITY = "tv.ip.manotv.fileprovider";
  public static final boolean GET_EXTRA_LIFE = false;
  public static final boolean ENABLE_MULTI_LOGIN = true;
  public static final boolean ALLOW_REMOTE_UPDATE = true;
  public static final boolean ENABLE_CHANGE_ACCOUNT = true;
  public static final boolean HIDE_WEBCHAT = false;
  public static final boolean HAS_SPONSOR = false;
  public static final boolean HIDE_CREATE_LIVE = false;
  public static final boolean USE_DATAMI = false;
}
