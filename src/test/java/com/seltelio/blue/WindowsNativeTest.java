/*
 * Checks Windows command-line quoting, and that off Windows isAdministrator is false and both
 * elevation calls throw IOException.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class WindowsNativeTest {

    @Test
    void argumentsAreQuotedForTheWindowsParser() {
        assertEquals("\"\"", WindowsNative.quoteWindowsArgument(null));
        // Backslashes before a quote are doubled and the quote escaped; a trailing backslash is
        // doubled so it cannot escape the closing quote.
        assertEquals("\"a\\\\\\\"b\"", WindowsNative.quoteWindowsArgument("a\\\"b"));
        assertEquals("\"C:\\dir\\\\\"", WindowsNative.quoteWindowsArgument("C:\\dir\\"));
        // Every argument, even an empty one, is quoted, and they are joined by single spaces.
        assertEquals("\"-cp\" \"C:\\a b\\x.jar\" \"\"",
                WindowsNative.joinWindowsArguments(Arrays.asList("-cp", "C:\\a b\\x.jar", "")));
    }

    @Test
    void elevationIsRefusedOffWindows() {
        assumeFalse(WindowsNative.isWindows());
        assertEquals(false, WindowsNative.isAdministrator());
        assertThrows(IOException.class, () -> WindowsNative.requestAdministrator(WindowsNativeTest.class, true));
        assertThrows(IOException.class, () -> WindowsNative.shellRunAs(null, List.of(), null));
    }
}
