/*
 * Static server endpoint settings. The two derived URLs are built from baseUrl once, at class
 * initialization, so reassigning baseUrl later leaves them unchanged.
 */
package veltafen.SDK.util;

public class ServerConfig {
    public static String baseUrl = "http://test.backend.example";
    public static String postHealthScript = "PostHealth";
    public static String registerTagScript = "RegisterTag";
    public static final String legacyCheckOtaUpdatesUrl = "http://192.168.0.50:9050/OTA/CheckOtaUpdates.php";
    public static String checkOtaUpdatesUrl = ServerConfig.baseUrl + "/OTA/" + "CheckOtaUpdates.php";
    public static String postHealthUrl = ServerConfig.baseUrl + "/OTA/" + "PostHealth.php";

}
