/*
 * Configures Windows networking for a TUN adapter by running cmd.exe and PowerShell commands. Most
 * methods build a command string and pass it through exec, powershell or powershellResult, which
 * all end in execResult; it echoes each command and its output to standard output. The usual
 * sequence is startForceTunFast, which checks for admin rights, assigns the TUN address and
 * installs the split routes plus an optional server host route. stopForceTun removes those routes
 * and flushes DNS. No state is kept between calls; each script rereads the system's current routes
 * and adapters.
 */
package com.seltelio.blue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class WindowsNetConfig {

    /**
     * Process base names that refreshBrowserNetwork hands to taskkill with .exe appended.
     */
    private static final String[] BROWSERS = {
            "chrome", "msedge", "firefox", "opera", "brave", "browser"
    };

    public static void exec(String cmd) {
        // Output is still echoed; only the returned text is dropped.
        execResult(cmd);
    }

    public static String execResult(String cmd) {
        StringBuilder sb = new StringBuilder();
        Process p = null;

        try {
            System.out.println("CMD: " + cmd);

            // Stderr is merged into stdout so one reader drains both streams and the child cannot
            // block on a full error pipe.
            p = new ProcessBuilder("cmd.exe", "/c", cmd)
                    .redirectErrorStream(true)
                    .start();

            // Output bytes are decoded as GBK.
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "GBK")
            );

            String line;
            // Reading to end of stream before waitFor keeps the child from stalling on a full
            // output pipe.
            while ((line = br.readLine()) != null) {
                System.out.println(line);
                sb.append(line).append("\n");
            }

            // The exit code is only printed; callers learn of a failing command only from its
            // output text.
            int code = p.waitFor();
            System.out.println("ExitCode: " + code);

        } catch (Exception e) {
            // Any exception is printed and swallowed, so the caller gets whatever output was
            // collected, possibly empty.
            e.printStackTrace();
        } finally {
            // Releases the process's pipes, and ends it if an exception left it running.
            if (p != null) p.destroy();
        }

        // Trimming drops the final newline and any surrounding blank lines.
        return sb.toString().trim();
    }

    public static void powershell(String cmd) {
        // Passing the script encoded means it needs no quoting for cmd.exe; -NoProfile and the
        // bypassed policy keep the user's profile and script policy out of the run.
        exec("powershell -NoProfile -ExecutionPolicy Bypass -EncodedCommand " + encodePowerShell(cmd));
    }

    public static String powershellResult(String cmd) {
        return execResult("powershell -NoProfile -ExecutionPolicy Bypass -EncodedCommand " + encodePowerShell(cmd));
    }

    // -EncodedCommand 需要 UTF-16LE 的 Base64，结果只含字母数字和 +/=
    private static String encodePowerShell(String s) {
        // Null is sent as an empty script.
        String script = s == null ? "" : s;
        return Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
    }

    private static String psString(String s) {
        if (s == null) {
            // Single-quoted PowerShell literal with no variable expansion; an embedded quote is
            // doubled, e.g. O'Neil becomes 'O''Neil'.
            return "''";
        }
        return "'" + s.replace("'", "''") + "'";
    }

    // 只允许地址类字符，防止拼进 cmd 命令行时注入其它命令
    private static boolean isSafeRouteArg(String s) {
        return s.trim().matches("[0-9A-Za-z.:\\-]+");
    }

    public static boolean isAdmin() {
        try {
            // Only the exit code of net session decides elevation; its output is never read, and
            // any failure to start or wait counts as not admin.
            Process p = new ProcessBuilder("cmd.exe", "/c", "net session")
                    .redirectErrorStream(true)
                    .start();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void showAdapters() {
        // Diagnostic only: the table reaches standard output through execResult.
        powershell(
                "Get-NetAdapter -IncludeHidden | " +
                "Format-Table Name,ifIndex,Status,InterfaceDescription"
        );
    }

    public static void showRoutes() {
        // Lowest RouteMetric comes first, matching the order Windows prefers.
        powershell(
                "Get-NetRoute -AddressFamily IPv4 | " +
                "Sort-Object RouteMetric | " +
                "Format-Table DestinationPrefix,NextHop,InterfaceIndex,RouteMetric,InterfaceMetric"
        );
    }

    /*
     * 这里只查指定名字的网卡是否存在，并尝试重命名旧的 Wintun 网卡。
     * 不创建、不删除、不改这些网卡的 binding。
     */
    public static void prepareReuseWintunAdapter(String adapterName) {
        // A null or empty name does nothing.
        if (adapterName == null || adapterName.length() == 0) {
            return;
        }

        // An adapter already carrying the name is kept as is. Otherwise the Wintun or WireGuard
        // adapter with the lowest ifIndex is renamed, and a rename error is printed instead of
        // stopping the script.
        String ps =
                "$name=" + psString(adapterName) + "; " +
                "$a=Get-NetAdapter -IncludeHidden -ErrorAction SilentlyContinue | " +
                "Where-Object { $_.Name -eq $name } | Select-Object -First 1; " +

                "if($a){ Write-Output ('Reuse adapter by name: ' + $a.Name); exit 0 }; " +

                "$w=Get-NetAdapter -IncludeHidden -ErrorAction SilentlyContinue | " +
                "Where-Object { $_.InterfaceDescription -like '*Wintun*' -or " +
                "$_.InterfaceDescription -like '*WireGuard*' } | " +
                "Sort-Object ifIndex | Select-Object -First 1; " +

                "if($w){ " +
                "  Write-Output ('Found old Wintun adapter: ' + $w.Name + ', try rename to ' + $name); " +
                "  try { Rename-NetAdapter -Name $w.Name -NewName $name -Confirm:$false -ErrorAction Stop } catch { Write-Output $_.Exception.Message }; " +
                "} else { " +
                "Write-Output 'No reusable Wintun adapter found' " +
                "}";

        powershell(ps);
    }

    /**
     * Metric first, then address, then DNS servers, and finally the resulting addresses are
     * printed.
     */
    public static void configTunIpOnlyFast(int ifIndex, String tunIp, int prefixLength) {
        System.out.println("Config TUN IP fast. ifIndex=" + ifIndex);

        String ps =
                "$if=" + ifIndex + "; " +
                "$ip=" + psString(tunIp) + "; " +
                "$prefix=" + prefixLength + "; " +

                "Set-NetIPInterface -InterfaceIndex $if -AddressFamily IPv4 " +
                "-AutomaticMetric Disabled -InterfaceMetric 1 -ErrorAction SilentlyContinue; " +

                "$current=Get-NetIPAddress -InterfaceIndex $if -AddressFamily IPv4 -ErrorAction SilentlyContinue | " +
                "Where-Object { $_.IPAddress -eq $ip -and $_.PrefixLength -eq $prefix }; " +

                "if(-not $current){ " +
                "  Get-NetIPAddress -InterfaceIndex $if -AddressFamily IPv4 -ErrorAction SilentlyContinue | " +
                "Remove-NetIPAddress -Confirm:$false -ErrorAction SilentlyContinue; " +
                "  New-NetIPAddress -InterfaceIndex $if -IPAddress $ip -PrefixLength $prefix -ErrorAction Stop | Out-Null; " +
                "} " +

                "Set-DnsClientServerAddress -InterfaceIndex $if -ServerAddresses 8.8.8.8,8.8.4.4 -ErrorAction SilentlyContinue; " +

                "Get-NetIPAddress -InterfaceIndex $if -AddressFamily IPv4 | " +
                "Format-Table InterfaceIndex,IPAddress,PrefixLength";

        powershell(ps);
    }

    public static void configTunIpOnly(int ifIndex, String tunIp, int prefixLength) {
        configTunIpOnlyFast(ifIndex, tunIp, prefixLength);
    }

    public static void forceTunMetric(int ifIndex) {
        // The same metric change that configTunIpOnlyFast makes first, available on its own.
        powershell(
                "Set-NetIPInterface -InterfaceIndex " + ifIndex +
                " -AddressFamily IPv4 -AutomaticMetric Disabled -InterfaceMetric 1 " +
                "-ErrorAction SilentlyContinue"
        );
    }

    /*
     * 切全局路由：
     * 这里不重启 TUN、不卸载 Wintun、不删除网卡。
     */
    public static void enableFullTunnelRouteForceFast(int tunIfIndex, String serverIp, boolean softRefreshBrowser) {
        System.out.println("Enable FORCE full tunnel FAST. tunIfIndex=" + tunIfIndex + ", serverIp=" + serverIp);

        // A null or blank server becomes '', so the script skips the host route.
        String server = serverIp == null ? "" : serverIp.trim();

        // Order matters: the physical gateway is read from default routes off the TUN before the
        // split routes appear. Old /1 routes are removed so repeat calls do not stack them. The
        // server host route goes in before the new /1 routes, so traffic to the server keeps
        // leaving through the physical gateway. The two /1 routes cover all IPv4 and, being longer
        // than /0, win without deleting the existing default route.
        String ps =
                "$if=" + tunIfIndex + "; " +
                "$server=" + psString(server) + "; " +

                "Set-NetIPInterface -InterfaceIndex $if -AddressFamily IPv4 " +
                "-AutomaticMetric Disabled -InterfaceMetric 1 -ErrorAction SilentlyContinue; " +

                "$gw=$null; " +
                "$r=Get-NetRoute -AddressFamily IPv4 -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | " +
                "Where-Object { $_.InterfaceIndex -ne $if -and $_.NextHop -ne '0.0.0.0' } | " +
                "Sort-Object RouteMetric,InterfaceMetric | Select-Object -First 1; " +

                "if($r){ $gw=$r.NextHop; Write-Output ('Physical gateway: ' + $gw) } " +

                "Get-NetRoute -AddressFamily IPv4 -DestinationPrefix '0.0.0.0/1' -ErrorAction SilentlyContinue | " +
                "Remove-NetRoute -Confirm:$false -ErrorAction SilentlyContinue; " +

                "Get-NetRoute -AddressFamily IPv4 -DestinationPrefix '128.0.0.0/1' -ErrorAction SilentlyContinue | " +
                "Remove-NetRoute -Confirm:$false -ErrorAction SilentlyContinue; " +

                "if($server -ne '' -and $gw){ " +
                "  route delete $server | Out-Null; " +
                "  route add $server mask 255.255.255.255 $gw metric 1 | Out-Null; " +
                "} " +

                "New-NetRoute -DestinationPrefix '0.0.0.0/1' -InterfaceIndex $if -NextHop 0.0.0.0 -RouteMetric 1 -ErrorAction SilentlyContinue | Out-Null; " +
                "New-NetRoute -DestinationPrefix '128.0.0.0/1' -InterfaceIndex $if -NextHop 0.0.0.0 -RouteMetric 1 -ErrorAction SilentlyContinue | Out-Null; " +

                "Clear-DnsClientCache -ErrorAction SilentlyContinue; " +
                "ipconfig /flushdns | Out-Null; " +
                "netsh interface ipv4 delete destinationcache | Out-Null; " +
                "arp -d * | Out-Null; " +

                "Get-NetRoute -DestinationPrefix '0.0.0.0/1','128.0.0.0/1' -ErrorAction SilentlyContinue | " +
                "Format-Table DestinationPrefix,NextHop,InterfaceIndex,RouteMetric";

        powershell(ps);

        if (softRefreshBrowser) {
            // The soft refresh flushes caches again from Java and never kills browsers.
            refreshBrowserNetwork(false);
        }
    }

    public static void enableFullTunnelRouteForce(int ifIndex) {
        // A null server means this overload adds no host route.
        enableFullTunnelRouteForceFast(ifIndex, null, true);
    }

    public static void enableFullTunnelRouteForce(int tunIfIndex, String serverIp) {
        enableFullTunnelRouteForceFast(tunIfIndex, serverIp, true);
    }

    /*
     * 刷新 DNS、目标缓存和 ARP 缓存；
     * killBrowser 为 true 时强制结束常见浏览器进程。
     */
    public static void refreshBrowserNetwork(boolean killBrowser) {
        System.out.println("Refresh browser network. killBrowser=" + killBrowser);

        // Clears the DNS cache, the IPv4 destination cache and the ARP table, in that order.
        exec("ipconfig /flushdns");
        exec("netsh interface ipv4 delete destinationcache");
        exec("arp -d *");

        if (killBrowser) {
            for (int i = 0; i < BROWSERS.length; i++) {
                // /F forces termination of every process with that image name; a browser that is
                // not running only produces an error line in the output.
                exec("taskkill /F /IM " + BROWSERS[i] + ".exe");
            }
        }
    }

    /*
     * 只临时禁用/启用 TUN 网卡本身，不删除、不卸载 Wintun、不改 binding。
     */
    public static void bounceTunInterface(int ifIndex) {
        // Nothing happens when no adapter has that index; the 250 ms pause separates the disable
        // from the enable.
        powershell(
                "$if=" + ifIndex + "; " +
                "$a=Get-NetAdapter -IncludeHidden -InterfaceIndex $if -ErrorAction SilentlyContinue; " +
                "if($a){ " +
                "  Disable-NetAdapter -InterfaceIndex $if -Confirm:$false -ErrorAction SilentlyContinue; " +
                "  Start-Sleep -Milliseconds 250; " +
                "  Enable-NetAdapter -InterfaceIndex $if -Confirm:$false -ErrorAction SilentlyContinue; " +
                "}"
        );
    }

    public static String getPhysicalDefaultGateway(int tunIfIndex) {
        // Same selection as in enableFullTunnelRouteForceFast: the lowest-metric IPv4 default
        // route not on the TUN and with a real next hop.
        String cmd =
                "$r = Get-NetRoute -AddressFamily IPv4 -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | " +
                "Where-Object { $_.InterfaceIndex -ne " + tunIfIndex + " -and $_.NextHop -ne '0.0.0.0' } | " +
                "Sort-Object RouteMetric,InterfaceMetric | Select-Object -First 1; " +
                "if ($r) { $r.NextHop }";

        String result = powershellResult(cmd);

        result = result.trim();

        if (result.contains("\n")) {
            String[] lines = result.split("\\r?\\n");
            result = lines[lines.length - 1].trim();
        }

        System.out.println("Physical default gateway: " + result);
        return result;
    }

    public static void clearFullTunnelRoute() {
        System.out.println("Clear full tunnel route");

        // Removes only the two /1 split routes; the server host route is left for
        // clearBypassRouteForServer.
        String ps =
                "Get-NetRoute -AddressFamily IPv4 -DestinationPrefix '0.0.0.0/1' -ErrorAction SilentlyContinue | " +
                "Remove-NetRoute -Confirm:$false -ErrorAction SilentlyContinue; " +
                "Get-NetRoute -AddressFamily IPv4 -DestinationPrefix '128.0.0.0/1' -ErrorAction SilentlyContinue | " +
                "Remove-NetRoute -Confirm:$false -ErrorAction SilentlyContinue; " +
                "Clear-DnsClientCache -ErrorAction SilentlyContinue; " +
                "netsh interface ipv4 delete destinationcache | Out-Null";

        powershell(ps);
    }

    public static void restoreSystemDefaultRoute() {
        clearFullTunnelRoute();
        flushDns();
        System.out.println("System default route restored");
    }

    public static void addBypassRouteForServer(String serverIp, String gateway) {
        if (serverIp == null || serverIp.length() == 0) {
            return;
        }

        if (gateway == null || gateway.length() == 0) {
            return;
        }

        // Both values must pass the character check; otherwise nothing runs and nothing is
        // printed.
        if (!isSafeRouteArg(serverIp) || !isSafeRouteArg(gateway)) {
            return;
        }

        System.out.println("Add bypass route. serverIp=" + serverIp + ", gateway=" + gateway);

        // Deleting first means a repeated call replaces the host route rather than failing on an
        // existing one.
        exec("route delete " + serverIp);
        exec("route add " + serverIp + " mask 255.255.255.255 " + gateway + " metric 1");
    }

    public static void clearBypassRouteForServer(String serverIp) {
        if (serverIp == null || serverIp.length() == 0) {
            return;
        }

        if (!isSafeRouteArg(serverIp)) {
            return;
        }

        exec("route delete " + serverIp);
    }

    public static void flushDns() {
        exec("ipconfig /flushdns");
    }

    /*
     * 需要管理员权限：先配置 TUN 地址，再切换全局路由。
     */
    public static void startForceTunFast(
            int tunIfIndex,
            String tunIp,
            int prefixLength,
            String serverIp,
            boolean softRefreshBrowser
    ) {
        // The check comes before any change, so without elevation the exception leaves the
        // configuration untouched.
        if (!isAdmin()) {
            throw new RuntimeException("Please run as Administrator");
        }

        // The address is set before routes through this interface are added.
        configTunIpOnlyFast(tunIfIndex, tunIp, prefixLength);

        enableFullTunnelRouteForceFast(
                tunIfIndex,
                serverIp,
                softRefreshBrowser
        );
    }

    public static void startForceTun(
            int tunIfIndex,
            String tunIp,
            int prefixLength,
            String serverIp
    ) {
        startForceTunFast(tunIfIndex, tunIp, prefixLength, serverIp, true);
    }

    public static void stopForceTun(String serverIp) {
        // Undoes startForceTunFast in reverse: split routes, then the server host route, then DNS.
        clearFullTunnelRoute();

        // Unlike restoreSystemDefaultRoute, this also removes the host route, and only when a
        // server address is given.
        if (serverIp != null && serverIp.length() > 0) {
            clearBypassRouteForServer(serverIp);
        }

        flushDns();
    }
}
