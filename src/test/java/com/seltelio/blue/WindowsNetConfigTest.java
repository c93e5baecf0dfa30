package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Runs through stubs/cmd.exe, which the build puts on PATH; it echoes each command line. */
class WindowsNetConfigTest {

    @Test
    void bypassRouteRunsRouteCommandsAndRefusesUnsafeArguments() throws Exception {
        // The old host route is deleted, then a /32 route through the gateway with metric 1 is
        // added.
        String out = Console.capture(() -> WindowsNetConfig.addBypassRouteForServer("198.51.100.7", "192.168.1.1"));
        assertTrue(out.contains("cmd.exe /c route delete 198.51.100.7"), out);
        assertTrue(out.contains("cmd.exe /c route add 198.51.100.7 mask 255.255.255.255 192.168.1.1 metric 1"), out);
        assertTrue(out.contains("ExitCode: 0"), out);
        // Arguments with &, | or ; give empty output, so no command ran for them.
        assertEquals("", Console.capture(() -> {
            WindowsNetConfig.addBypassRouteForServer("198.51.100.7 & calc", "192.168.1.1");
            WindowsNetConfig.addBypassRouteForServer("198.51.100.7", "192.168.1.1|x");
            WindowsNetConfig.clearBypassRouteForServer("198.51.100.7;x");
        }));
    }

    @Test
    void powershellScriptsTravelEncoded() throws Exception {
        // The doubled quote must survive; -EncodedCommand takes UTF-16LE Base64, so cmd quoting
        // cannot alter the script.
        String result = WindowsNetConfig.powershellResult("Write-Output 'O''Neil'");
        String prefix = "cmd.exe /c powershell -NoProfile -ExecutionPolicy Bypass -EncodedCommand ";
        assertTrue(result.startsWith(prefix), result);
        assertEquals("Write-Output 'O''Neil'", new String(
                Base64.getDecoder().decode(result.substring(prefix.length())), StandardCharsets.UTF_16LE));
    }

    @Test
    void startWithoutAdminChangesNothing() throws Exception {
        // The test relies on not running as administrator.
        assertFalse(WindowsNetConfig.isAdmin());
        // The refusal must come before any command is echoed.
        String out = Console.capture(() -> assertThrows(RuntimeException.class,
                () -> WindowsNetConfig.startForceTunFast(7, "172.19.0.1", 30, "198.51.100.7", false)));
        assertEquals("", out);
    }
}
