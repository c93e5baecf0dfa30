/*
 * Copies a named class-path resource into a fixed folder under the system temporary directory and
 * returns the copied file. The resource name is used both to find the resource and as the file
 * name, and each call overwrites any earlier copy.
 */
package com.seltelio.blue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class NativeUtils {

    public static File loadDllFromResources(String dllName) throws Exception {
        InputStream in = NativeUtils.class
                .getClassLoader()
                .getResourceAsStream(dllName);

        // A missing resource fails at once, before any folder or file is created.
        if (in == null) {
            throw new RuntimeException("DLL not found in resources: " + dllName);
        }

        // This folder is shared by every call and every run, so each copy replaces the file left
        // by the one before.
        File tempDir = new File(
                System.getProperty("java.io.tmpdir"),
                "syer_wintun"
        );

        if (!tempDir.exists()) {
            boolean ok = tempDir.mkdirs();
            if (!ok) {
                in.close();
                throw new RuntimeException(
                        "Create temp dir failed: " + tempDir.getAbsolutePath()
                );
            }
        }

        File dllFile = new File(tempDir, dllName);
        // Opening the stream empties any existing file with the same name before the copy begins.
        // try-with-resources closes both streams even when opening or copying fails.
        try (in; FileOutputStream out = new FileOutputStream(dllFile)) {
            byte[] buffer = new byte[8192];
            int len;

            // Copies in chunks of up to 8 KiB until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            out.flush();
        }

        System.out.println("DLL copied to: " + dllFile.getAbsolutePath());

        return dllFile;
    }
}
