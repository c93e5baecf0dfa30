/*
 * Keeps the sing-box executable, its runtime folder and the log sink that VpnController hands
 * over when it creates the shared instance.
 */
package com.seltelio.blue;

import java.nio.file.Path;
import java.util.function.Consumer;

public class SingBoxManager {

    private final Path exe;
    private final Path runtimeDir;
    private final Consumer<String> log;

    public SingBoxManager(Path exe, Path runtimeDir, Consumer<String> log) {
        this.exe = exe;
        this.runtimeDir = runtimeDir;
        this.log = log;
    }
}
