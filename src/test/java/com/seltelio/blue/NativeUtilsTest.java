/*
 * Checks that loadDllFromResources copies a classpath resource into syer_wintun under
 * java.io.tmpdir and returns the copy, and that a missing resource throws a RuntimeException
 * naming it.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class NativeUtilsTest {

    @Test
    void resourceIsCopiedToTheTempFolder() throws Exception {
        File copy = NativeUtils.loadDllFromResources("native-test.dll");
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "syer_wintun"), copy.getParentFile());
        assertEquals("test native library bytes\n", Files.readString(copy.toPath()));
    }

    @Test
    void missingResourceFails() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> NativeUtils.loadDllFromResources("absent.dll"));
        assertEquals("DLL not found in resources: absent.dll", e.getMessage());
    }
}
