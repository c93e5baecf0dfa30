/*
 * Checks that getAvailableIpv4 picks an address that accepts TCP connections, or
 * UrlConfig.ip_static when none answers, and how UrlConfig builds URLs from the static NOW_IP and
 * port.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TcpPingUtilTest {

    @AfterEach
    void reset() {
        // NOW_IP and port are static and shared by every test, so each test's changes are undone
        // here.
        TcpPingUtil.NOW_IP = "";
        TcpPingUtil.port = 443;
    }

    @Test
    void answeringServerIsChosenAndUrlsFollowIt() throws Exception {
        try (StubProcess server = new StubProcess("RegisterServer", "0")) {
            TcpPingUtil.NOW_IP = TcpPingUtil.getAvailableIpv4("localhost", server.port(), 3000);
            assertEquals("127.0.0.1", TcpPingUtil.NOW_IP);
            // A successful probe also stores the probed port.
            assertEquals(server.port(), TcpPingUtil.port);
            assertEquals("https://127.0.0.1:" + server.port() + "/Fa4ATY9X/reg.php", UrlConfig.register());
            assertEquals("https://127.0.0.1:" + server.port() + "/upload_log.php", UrlConfig.UploadLog());
        }
    }

    @Test
    void noAnswerFallsBackToTheDefaultAddress() throws Exception {
        int closed;
        // Binding port 0 and closing it gives a port with no listener.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        assertEquals(UrlConfig.ip_static, TcpPingUtil.getAvailableIpv4("localhost", closed, 1000));
    }

    @Test
    void urlsDropPort443AndUseTheDefaultForABlankAddress() {
        // Spaces are trimmed and port 443 is left out; a blank address falls back to ip_static,
        // and 8080 is written.
        TcpPingUtil.NOW_IP = " 127.0.0.1 ";
        assertEquals("https://127.0.0.1/Fa4ATY9X/node3.php", UrlConfig.node());
        TcpPingUtil.NOW_IP = " ";
        TcpPingUtil.port = 8080;
        assertEquals("https://" + UrlConfig.ip_static + ":8080/Fa4ATY9X/config/1.txt", UrlConfig.NOTICE1());
    }
}
