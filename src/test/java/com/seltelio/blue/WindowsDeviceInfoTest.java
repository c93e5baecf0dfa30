/*
 * Checks that initDevice puts this machine's host name, OS version and architecture in the body,
 * and passes Config.versions and Build.BRAND through unchanged.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WindowsDeviceInfoTest {

    @Test
    void deviceBodyCarriesThisMachine() throws Exception {
        JSONObject json = WindowsDeviceInfo.initDevice();
        assertEquals(InetAddress.getLocalHost().getHostName(), json.getString("MODEL"));
        assertEquals(System.getProperty("os.version"), json.getString("SDK_INT"));
        assertEquals(System.getProperty("os.arch"), json.getString("BOARD"));
        assertEquals(Config.versions, json.getString("version"));
        assertEquals(Build.BRAND, json.getString("BRAND"));
    }
}
