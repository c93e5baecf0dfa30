/*
 * Builds each server endpoint URL on demand from TcpPingUtil's current IP and port, so every call
 * reflects the values of that moment rather than those at class load. Most endpoints sit under a
 * fixed private path; the log upload URL hangs directly off the base.
 */
package com.seltelio.blue;

public class UrlConfig {

    /**
     * A compile-time constant, so this forward reference to DEFAULT_IP is legal and yields the
     * same value.
     */
    public static final String ip_static = UrlConfig.DEFAULT_IP;

    private static final String HTTPS = "https://";
    private static final String DEFAULT_IP = "203.0.113.10";

    private static final String PRIVATE_PATH = "/Fa4ATY9X";

    /**
     * A null, empty or blank NOW_IP falls back to DEFAULT_IP; otherwise the trimmed value is
     * returned.
     */
    public static String getIp() {


        if (TcpPingUtil.NOW_IP != null) {
            String ip = TcpPingUtil.NOW_IP.trim();
            if (!ip.isEmpty()) {
                return ip;
            }
        }

        return UrlConfig.DEFAULT_IP;
    }

    public static String getBaseUrl() {
        int activePort = TcpPingUtil.port;
        if (activePort > 0 && activePort != 443) {
            return HTTPS + getIp() + ":" + activePort;
        }
        return HTTPS + getIp();
    }

    public static String getPrivateBaseUrl() {
        return getBaseUrl() + PRIVATE_PATH;
    }

    public static String register() {
        return getPrivateBaseUrl() + "/reg.php";
    }

    public static String node() {
        return getPrivateBaseUrl() + "/node3.php";
    }

    public static String UpdateTime() {
        return getPrivateBaseUrl() + "/get_user.php";
    }

    public static String GetPrice() {
        return getPrivateBaseUrl() + "/price.php";
    }

    public static String PayPlug() {
        return getPrivateBaseUrl() + "/plug.php";
    }

    public static String PostOrder() {
        return getPrivateBaseUrl() + "/orders.php";
    }

    public static String LoadDevice() {
        return getPrivateBaseUrl() + "/device.php";
    }

    public static String register_username() {
        return getPrivateBaseUrl() + "/register.php";
    }

    public static String login_username() {
        return getPrivateBaseUrl() + "/login.php";
    }

    public static String outlogin_username() {
        return getPrivateBaseUrl() + "/outlogin.php";
    }

    public static String RemoveDevice() {
        return getPrivateBaseUrl() + "/remove.php";
    }

    public static String CheckDevice() {
        return getPrivateBaseUrl() + "/checklogin.php";
    }

    public static String RePass() {
        return getPrivateBaseUrl() + "/repass.php";
    }

    public static String upData() {
        return getPrivateBaseUrl() + "/data.php";
    }

    public static String Update() {
        return getPrivateBaseUrl() + "/update.php";
    }

    public static String Type() {
        return getPrivateBaseUrl() + "/type.php";
    }

    public static String CONFIG1() {
        return getPrivateBaseUrl() + "/config/syer_config.txt";
    }

    public static String CONFIG2() {
        return getPrivateBaseUrl() + "/config/syer_app.txt";
    }

    public static String CONFIG3() {
        return getPrivateBaseUrl() + "/config/syer_pac.txt";
    }

    public static String NOTICE1() {
        return getPrivateBaseUrl() + "/config/1.txt";
    }

    public static String NOTICE2() {
        return getPrivateBaseUrl() + "/config/2.txt";
    }

    /**
     * Uses the plain base URL, without the private path.
     */
    public static String UploadLog() {
        return getBaseUrl() + "/upload_log.php";
    }
}
