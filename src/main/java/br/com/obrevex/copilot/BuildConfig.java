package br.com.obrevex.copilot;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean ALLOW_LOCAL_DISCOVERY = false;
    public static final String  APPLICATION_ID = "br.com.obrevex.copilot";
    public static final String  BUILD_TYPE = "release";
    public static final int     VERSION_CODE = 97;
    public static final String  VERSION_NAME = "0.9.81";
    public static final String  COPILOT_API_BASE_URL = "https://api.example";
}
