/*
 * Helpers for relaunching the program with Windows administrator rights. requestAdministrator
 * prefers a native .exe launcher found by findPackagedLauncher; if there is none, it builds a java
 * or javaw command from the running JVM's home, class path and main class. It then hands the
 * command to shellRunAs, which asks ShellExecute for the runas verb. joinWindowsArguments and
 * quoteWindowsArgument turn the argument list into one command-line string that the new process
 * splits back into the same arguments.
 */
package com.seltelio.blue;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class WindowsNative {

    private WindowsNative() {
    }

    public static boolean isWindows() {
        // Matches any os.name containing "win" in any case; a missing property falls back to the
        // empty default and so gives false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    public static boolean isAdministrator() {
        // Off Windows this answers false without touching the JNA call.
        if (!isWindows()) return false;
        try {
            return Advapi32Util.isCurrentProcessElevated();
        } catch (LinkageError | RuntimeException e) {
            // Failures loading or calling the native code are rethrown unchecked, so a broken
            // native setup is not mistaken for an unelevated process.
            throw new IllegalStateException("Windows access-token query failed; check bundled JNA native libraries", e);
        }
    }

    /*
     * 依次尝试：jpackage.app-path 属性、当前进程的可执行文件（排除 java/javaw），
     * 以及安装目录下 app 文件夹旁边的启动器。
     */
    public static Path findPackagedLauncher() {
        // First choice is the jpackage.app-path property, accepted only if it names an existing
        // .exe file.
        Path configured = existingExecutable(System.getProperty("jpackage.app-path"));
        if (configured != null) return configured;

        Path fromProcess = existingExecutable(ProcessHandle.current().info().command().orElse(null));
        // The current process command counts only if it is an .exe other than java.exe or
        // javaw.exe, so a plain JVM launch falls through to the next step.
        if (fromProcess != null && !isJavaExecutable(fromProcess)) return fromProcess;

        try {
            // Code-source location of this class; for example a jar at <root>\app\x.jar gives
            // appDir <root>\app and root <root>.
            Path jarPath = Path.of(WindowsNative.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath().normalize();
            Path appDir = jarPath.getParent();
            if (appDir != null && "app".equalsIgnoreCase(appDir.getFileName().toString())) {
                Path root = appDir.getParent();
                if (root != null) {
                    // Two fixed launcher names are tried in order beside the app folder, and the
                    // first existing one wins.
                    for (String exeName : new String[]{"蓝山VPN.exe", "SyerVPN.exe"}) {
                        Path exe = existingExecutable(root.resolve(exeName).toString());
                        if (exe != null) return exe;
                    }
                }
            }
        } catch (URISyntaxException | RuntimeException ignored) {
        }
        // Null also covers a code-source URI that could not be turned into a path.
        return null;
    }

    public static void requestAdministrator(Class<?> mainClass, boolean console, String... extraArgs)
            throws IOException {
        if (!isWindows()) throw new IOException("Administrator elevation is Windows-only");
        if (mainClass == null) throw new IOException("Main class is required");

        final Path launcher = findPackagedLauncher();
        final List<String> args = new ArrayList<>();
        final Path executable;
        final Path workDir;
        // With a launcher, the process starts in the launcher's own folder and receives only
        // extraArgs.
        if (launcher != null) {
            executable = launcher;
            workDir = launcher.getParent();
        } else {
            Path java = Path.of(System.getProperty("java.home", ""));
            Path runtime = java.resolve("bin").resolve(console ? "java.exe" : "javaw.exe");
            // Falls back to java.exe when javaw.exe is absent; shellRunAs rejects the result if
            // that file is missing too.
            if (!Files.isRegularFile(runtime)) runtime = java.resolve("bin").resolve("java.exe");
            executable = runtime;
            workDir = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
            args.add("-Dfile.encoding=UTF-8");
            args.add("-Djava.net.preferIPv4Stack=true");
            final String classPath = System.getProperty("java.class.path", "");
            if (classPath.isBlank()) throw new IOException("Java classpath is unavailable for elevation");
            args.add("-cp");
            args.add(classPath);
            // JVM options and the class path must come before the main class name, because
            // everything after it becomes program arguments.
            args.add(mainClass.getName());
        }
        if (extraArgs != null) args.addAll(Arrays.asList(extraArgs));
        shellRunAs(executable, args, workDir);
    }

    public static void shellRunAs(Path executable, List<String> args, Path workDir) throws IOException {
        if (!isWindows()) throw new IOException("Windows ShellExecute requires Windows");
        if (executable == null || !Files.isRegularFile(executable)) {
            throw new IOException("Target executable is missing: " + executable);
        }
        final Path target = executable.toAbsolutePath().normalize();
        // A null list becomes an empty parameter string.
        final String parameters = joinWindowsArguments(args == null ? List.of() : args);
        final String directory = workDir == null
                ? target.getParent().toString()
                : workDir.toAbsolutePath().normalize().toString();
        try {
            // The null handle means no parent window; the runas verb makes the shell show the UAC
            // prompt, and the call does not wait for the elevated process to exit.
            final WinDef.INT_PTR result = Shell32.INSTANCE.ShellExecute(
                    null, "runas", target.toString(), parameters, directory, WinUser.SW_SHOWNORMAL);
            // A null result is read as code 0, which the check below treats as failure.
            long code = result == null ? 0 : result.longValue();
            // ShellExecute 返回值不大于 32 表示失败
            if (code <= 32) {
                throw new IOException("Windows UAC elevation failed (ShellExecute=" + code
                        + "); the prompt may have been declined or disabled");
            }
        } catch (LinkageError | RuntimeException e) {
            // The IOException thrown above for a low code is checked, so it passes through this
            // catch unchanged.
            throw new IOException("Windows ShellExecute unavailable; check bundled JNA and system Shell/UAC", e);
        }
    }

    public static String joinWindowsArguments(List<String> args) {
        final StringBuilder command = new StringBuilder();
        for (String arg : args) {
            // Arguments are joined by single spaces; an empty list yields an empty string.
            if (command.length() > 0) command.append(' ');
            command.append(quoteWindowsArgument(arg));
        }
        return command.toString();
    }

    /*
     * 按 Windows 命令行解析规则加引号：引号前的反斜杠加倍并转义引号，
     * 结尾的反斜杠加倍。
     */
    public static String quoteWindowsArgument(String argument) {
        // Every argument is wrapped in quotes, so null or empty still becomes "" and stays one
        // argument.
        String value = argument == null ? "" : argument;
        final StringBuilder quoted = new StringBuilder("\"");
        int backslashes = 0;
        for (int i = 0; i < value.length(); ++i) {
            final char character = value.charAt(i);
            if (character == '\\') {
                // Backslashes are only counted until the next character shows whether they precede
                // a quote.
                backslashes++;
            } else if (character == '"') {
                // Example: a\\"b gives 2*2+1 = 5 backslashes before the quote, which the parser
                // reads back as two backslashes and a literal quote.
                quoted.append("\\".repeat(backslashes * 2 + 1)).append('"');
                backslashes = 0;
            } else {
                // Backslashes not followed by a quote are literal to the parser and are emitted
                // unchanged.
                if (backslashes != 0) quoted.append("\\".repeat(backslashes));
                backslashes = 0;
                quoted.append(character);
            }
        }
        // Trailing backslashes are doubled so they cannot escape the closing quote, e.g. C:\dir\
        // becomes "C:\dir\\".
        if (backslashes != 0) quoted.append("\\".repeat(backslashes * 2));
        return quoted.append('"').toString();
    }

    private static Path existingExecutable(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            // Relative values resolve against the current directory; an invalid path string throws
            // a RuntimeException and yields null.
            Path path = Path.of(value).toAbsolutePath().normalize();
            // Only regular files whose names end in .exe, in any case, are accepted.
            return path.toString().toLowerCase(Locale.ROOT).endsWith(".exe")
                    && Files.isRegularFile(path) ? path : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean isJavaExecutable(Path path) {
        // Compares the file name alone, ignoring case.
        final String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return "java.exe".equals(name) || "javaw.exe".equals(name);
    }
}
