/*
 * Restarts the application by starting a new process and then ending the current JVM. In installed
 * mode it relaunches the current process's own executable; otherwise it builds a java command from
 * the running JVM's home, its class path and the given main class. Any failure while building or
 * starting the process is printed, and the current process keeps running.
 */
package com.seltelio.blue;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AppRestartUtil {

    /**
     * @param jpackageMode 是否 jpackage 安装版
     * @param mainClass    IDE 环境下的主类
     * @param beforeExit   退出前想执行的清理逻辑，可为空
     */
    public static void restartApp(boolean jpackageMode, Class<?> mainClass, Runnable beforeExit) {
        try {
            // Any Throwable from the cleanup step is caught and printed, so a failing cleanup does
            // not stop the restart.
            if (beforeExit != null) {
                try {
                    beforeExit.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            ProcessBuilder pb;
            if (jpackageMode) {
                pb = buildJpackageRestartProcess();
            } else {
                pb = buildIdeRestartProcess(mainClass);
            }

            pb.start();
            // The JVM exits only when start() has returned without an exception.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new process runs the command path reported for the current process, with the
     * executable's folder as its working directory; a missing path or file raises an exception
     * that restartApp prints.
     */
    private static ProcessBuilder buildJpackageRestartProcess() throws Exception {
        String exePath = getCurrentExePath();
        if (safeText(exePath).length() == 0) {
            throw new RuntimeException("无法获取当前 exe 路径");
        }

        File exeFile = new File(exePath);
        if (!exeFile.exists()) {
            throw new RuntimeException("exe 文件不存在: " + exePath);
        }

        ProcessBuilder pb = new ProcessBuilder(exeFile.getAbsolutePath());

        File parent = exeFile.getParentFile();
        if (parent != null && parent.exists()) {
            pb.directory(parent);
        }

        return pb;
    }

    private static ProcessBuilder buildIdeRestartProcess(Class<?> mainClass) throws Exception {
        String javaHome = System.getProperty("java.home");
        String classPath = System.getProperty("java.class.path");
        String userDir = System.getProperty("user.dir");

        // On Windows javaw.exe is preferred because it opens no console, with java.exe as the
        // fallback; elsewhere both names are java, so the fallback is the same file.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        File javaw = new File(javaHome, "bin" + File.separator + (windows ? "javaw.exe" : "java"));
        File javaExe = javaw.exists() ? javaw
                : new File(javaHome, "bin" + File.separator + (windows ? "java.exe" : "java"));

        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(javaExe.getAbsolutePath());
        // Only the file-encoding property and the class path are passed on; no other options of
        // the current JVM are copied into the new command.
        cmd.add("-Dfile.encoding=UTF-8");
        cmd.add("-cp");
        cmd.add(classPath);
        cmd.add(mainClass.getName());

        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (safeText(userDir).length() > 0) {
            File dir = new File(userDir);
            if (dir.exists()) {
                pb.directory(dir);
            }
        }
        return pb;
    }

    private static String getCurrentExePath() {
        try {
            // Returns an empty string when the platform reports no command or the lookup fails,
            // which the caller treats as an error.
            return ProcessHandle.current().info().command().orElse("");
        } catch (Throwable e) {
            return "";
        }
    }

    private static String safeText(String s) {
        return s == null ? "" : s.trim();
    }
}
