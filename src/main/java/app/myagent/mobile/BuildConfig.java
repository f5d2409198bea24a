package app.myagent.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.myagent.mobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "github";
    public static final String STORE = "";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "1.9.1";
}
