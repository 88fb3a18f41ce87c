package com.qualevio.multitenant;

/**
 * The host app's build settings, read by com.cyvotor.android.helper.ConfigHelper by reflection.
 * API_URL is the community server: the backend stand-in on this machine (stubs/), whose address
 * the system property qualevio.api.url may set (the tests and the start set it to the port they
 * started it on).
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.qualevio.multitenant";
    public static final String VERSION_NAME = "1.0.0";
    public static final String API_URL = System.getProperty("qualevio.api.url", "http://127.0.0.1:8089");
    public static final String DYNAMIC_API = API_URL + "/c/%s";
    public static final String DYNAMIC_LOGO = API_URL.replaceFirst("//[^/:]+", "//%s") + "/api/communityLogo/%s";
    public static final String MIX_PANEL_TOKEN = "";
    public static final String QUALEVIO_PACKAGE = "com.qualevio.multitenant";
    public static final String APPDYNAMICS_KEY = "";
    public static final String GOOGLE_PROJECT_NUMBER = "";

    private BuildConfig() {}
}
