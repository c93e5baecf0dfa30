/*
 * Fills the Build fields that this machine can tell (its name, OS version and architecture) and
 * returns every Build field together with the version numbers from Config as one JSON object,
 * the device body that Sha256HttpsClient.main posts to register.php.
 */
package com.seltelio.blue;

import java.net.InetAddress;

import org.json.JSONObject;

public class WindowsDeviceInfo {

    public static JSONObject initDevice() {
        String name = System.getenv("COMPUTERNAME");
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Keeps the environment's name, or Build's own value when there is none.
        }
        if (name != null && !name.isEmpty()) {
            Build.MODEL = name;
            Build.DEVICE = name;
        }
        Build.SDK_INT = System.getProperty("os.version", Build.SDK_INT);
        Build.BOARD = System.getProperty("os.arch", Build.BOARD);

        JSONObject json = new JSONObject();
        json.put("MODEL", Build.MODEL);
        json.put("FINGERPRINT", Build.FINGERPRINT);
        json.put("ANDROID", Build.ANDROID);
        json.put("BRAND", Build.BRAND);
        json.put("BOARD", Build.BOARD);
        json.put("DEVICE", Build.DEVICE);
        json.put("MANUFACTURER", Build.MANUFACTURER);
        json.put("SDK_INT", Build.SDK_INT);
        json.put("version", Config.versions);
        json.put("vcode", Config.vcode);
        return json;
    }
}
