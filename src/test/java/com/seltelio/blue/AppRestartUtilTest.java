/*
 * Runs Relaunched in a fresh JVM in a temporary folder and reads the runs.txt it writes to check
 * that restartApp runs the cleanup and then starts the same main class again in that folder.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppRestartUtilTest {

    /** First run: cleans up and restarts itself; the restarted run, in the same folder, notes that. */
    public static final class Relaunched {
        public static void main(String[] args) throws Exception {
            Path log = Path.of("runs.txt");
            // The file's existence tells the restarted run apart from the first.
            if (Files.exists(log)) {
                Files.writeString(log, "restarted\n", StandardOpenOption.APPEND);
                return;
            }
            Files.writeString(log, "first\n");
            AppRestartUtil.restartApp(false, Relaunched.class,
                    () -> note(log, "cleanup\n"));
            // The expected log has no such line, so restartApp must not return here.
            note(log, "still running\n");
        }

        static void note(Path log, String text) {
            try {
                Files.writeString(log, text, StandardOpenOption.APPEND);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    void restartRunsTheMainClassAgainInTheSameFolder(@TempDir Path dir) throws Exception {
        Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Relaunched.class.getName())
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, first.waitFor());
        Path log = dir.resolve("runs.txt");
        // The first process can exit before the restarted one writes, so this waits up to 100 ×
        // 100 ms = 10 s.
        for (int i = 0; i < 100 && !Files.readString(log).endsWith("restarted\n"); i++) Thread.sleep(100);
        assertEquals("first\ncleanup\nrestarted\n", Files.readString(log));
    }
}
