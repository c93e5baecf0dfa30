/*
 * Exposes one shared manager whose executable and runtime directory resolve against the JVM's
 * working directory when the class loads.
 */
package com.seltelio.blue;

import java.nio.file.Path;

public class VpnController {
    private static final Path BASE = Path.of(System.getProperty("user.dir"));
    public static final SingBoxManager vpn = new SingBoxManager(
            BASE.resolve("app/core/sing-box.exe"),
            BASE.resolve("runtime"),
            System.out::println
    );
}
