package icu.moonframe.tv;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "icu.moonframe.tv";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.0.4";

    public static final String APP_INFO_URL = "https://tvsite.example/api/tv-app";
    public static final String DEFAULT_SITE_URL = "https://tvsite.example/";
}
