/*
 * Runs TrojanChecker.check against the TrojanServer stub, started with password node-secret on a
 * free port, and expects success only for the right password on a listening port and a non-blank
 * address.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrojanCheckerTest {

    static StubProcess node;

    @BeforeAll
    static void start() throws Exception {
        node = new StubProcess("TrojanServer", "node-secret", "0");
    }

    @AfterAll
    static void stop() {
        node.close();
    }

    @Test
    void rightPasswordReachesTheConnectTest() {
        assertTrue(TrojanChecker.check("127.0.0.1", node.port(), "localhost", "node-secret", false));
    }

    @Test
    void wrongPasswordClosedPortAndEmptyHostFail() throws Exception {
        int closed;
        // Binding port 0 and closing it gives a port that refuses connections.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        assertFalse(TrojanChecker.check("127.0.0.1", node.port(), "localhost", "other", false));
        assertFalse(TrojanChecker.check("127.0.0.1", closed, "localhost", "node-secret", false));
        // A blank address must return false, not throw.
        assertFalse(TrojanChecker.check(" ", node.port(), "localhost", "node-secret", false));
    }
}
