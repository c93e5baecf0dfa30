/*
 * Launches a stub as a child JVM running its source file and blocks until it prints its port,
 * keeping every earlier key=value line, such as pin, in values. A child that exits before port=
 * makes the constructor throw; close kills it.
 */
package com.seltelio.blue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts a stand-in from stubs/ as "java stubs/Name.java args" and reads its key=value lines up to "port=". */
final class StubProcess implements AutoCloseable {

    final Process process;
    final Map<String, String> values = new HashMap<>();

    StubProcess(String name, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/" + name + ".java"));
        command.addAll(List.of(args));
        // Standard error is discarded so an unread error pipe cannot fill and stall the child.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int eq = line.indexOf('=');
            // Lines without = or starting with it are skipped; a repeated key keeps its last
            // value.
            if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1));
            // Output after port= is never read.
            if (line.startsWith("port=")) return;
        }
        throw new IllegalStateException(name + " did not start");
    }

    int port() {
        return Integer.parseInt(values.get("port"));
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
