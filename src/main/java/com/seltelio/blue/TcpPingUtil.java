/*
 * Resolves a domain to its IPv4 addresses and probes them all in parallel with a TLS handshake
 * followed by a plain HTTP GET. It returns the first address whose reply starts with a well-formed
 * status line. The port that passed is published through the static port field, which URL builders
 * read, so the returned IP and that field belong together. Port 443 is tried first, and 8080 is
 * probed only after every address fails there. If both fail, the fixed fallback address is
 * returned rather than null.
 */
package com.seltelio.blue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public  class TcpPingUtil {


    public static final String USED_IP = "config.example";

    //暂时使用的IP地址，用来修复并未解析到IP的情况
    private static final  String DEFAULT_IP = "203.0.113.10";

    //当前使用的IP地址
    public static String NOW_IP = "";
    public static int port = 443;  // 记录实际使用的端口，供业务拼接URL使用

    /**
     * Server name sent in the handshake by the three-argument overload; it is independent of the
     * domain being resolved and of the Host header.
     */
    private static final String CUSTOM_SNI = "www.biliimg.com";

    /**
     * 优先检测443端口（TLS SNI），阻塞直到得到可用IP后返回，同时记录使用的端口
     * 443端口全部失败时再检测8080端口
     */
    public static String getAvailableIpv4(String domain, int defaultPort, int timeoutMs) {
        return getAvailableIpv4(domain, defaultPort, timeoutMs, CUSTOM_SNI);
    }

    /**
     * Never returns null: every path ends in a probed IP or DEFAULT_IP. It blocks for DNS plus one
     * probe round per port tried, and each probe's connect and reads are bounded by timeoutMs.
     */
    public static String getAvailableIpv4(String domain, int defaultPort, int timeoutMs, String sni) {
        // Resets the shared port at the start of a 443 run so that a value left by an earlier 8080
        // success does not leak into this result.
        if (defaultPort == 443) {
            TcpPingUtil.port = 443;
        }

        ExecutorService executor = null;
        try {
            // 解析IPv4
            InetAddress[] allIps = InetAddress.getAllByName(domain);
            List<InetAddress> ipv4List = new ArrayList<>();
            for (InetAddress ip : allIps) {
                if (ip instanceof Inet4Address) {
                    ipv4List.add(ip);
                    Logs.i("Get IPv4: " + ip.getHostAddress());
                }
            }

            // An empty list, such as a host with only IPv6 records, returns at once and skips the
            // 8080 fallback as well.
            if (ipv4List.isEmpty()) {
                Logs.i("No IPv4，Used old IP:" + DEFAULT_IP);
                Logs.i("没有解析到IPv4，使用备用IP");
                return DEFAULT_IP;
            }

            // One thread per address lets all probes start together; the size is never zero here
            // because the empty case has already returned.
            executor = Executors.newFixedThreadPool(ipv4List.size());
            CompletionService<String> service = new ExecutorCompletionService<>(executor);

            for (InetAddress ip : ipv4List) {
                // Each task yields the IP string on success and null on any failure, catching its
                // own exceptions so that a failed probe shows up as null.
                service.submit(() -> {
                    String ipStr = ip.getHostAddress();
                    long startTime = System.currentTimeMillis();
                    try {
                        boolean httpsOk = testHttps(domain, ipStr, defaultPort, timeoutMs, sni);
                        if (!httpsOk) return null;
                        long cost = System.currentTimeMillis() - startTime;
                        Logs.i("HTTPS检测成功:" + ipStr + ":" + defaultPort + " 耗时=" + cost + "ms");
                        return ipStr;
                    } catch (Exception e) {
                        Logs.i("HTTPS检测异常:" + ipStr + ":" + defaultPort + " " + e.getClass().getSimpleName() + ":" + e.getMessage());
                    }
                    return null;
                });
            }

            // 取第一个可用IP
            for (int i = 0; i < ipv4List.size(); i++) {
                // take() hands back probes in the order they finish, so the fastest working
                // address wins; after size() takes, every task has been consumed and the loop
                // falls through if all were null.
                String success = service.take().get();
                if (success != null) {
                    // Only a successful probe writes the tested port, which is how the 8080
                    // fallback below detects success.
                    TcpPingUtil.port = defaultPort;  // 记录检测通过的端口
                    Logs.i("最终选择HTTPS可用IP:" + success + ":" + defaultPort);
                    return success;
                }
            }
        } catch (Exception e) {
            Logs.i("域名解析或HTTPS检测异常:" + domain + " " + e.getClass().getSimpleName() + ":" + e.getMessage());
            // 保留中断标记，后续等待立即结束，落到备用IP
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        } finally {
            // Interrupts probes still running once a winner is found, and also runs on the
            // exception path.
            if (executor != null) executor.shutdownNow();
        }

        // 443端口所有IP不可用，才切换8080作为备用（仅兜底）
        if (defaultPort == 443) {
            Logs.i("443端口检测全部失败，开始检测备用端口8080");
            // With port 8080 the inner call skips the 443-only reset and fallback, so it recurses
            // once at most; it also returns DEFAULT_IP on failure, so the string alone cannot show
            // success.
            String backupIp = getAvailableIpv4(domain, 8080, timeoutMs, sni);
            // The port reads 8080 only when an inner probe succeeded, because a failure leaves it
            // at the 443 set on entry.
            if (TcpPingUtil.port == 8080) {
                Logs.i("备用端口8080检测成功，最终选择IP:" + backupIp + ":8080");
                return backupIp;
            } else {
                TcpPingUtil.port = 443;  // 8080也不通，切回443
                Logs.i("备用端口8080也检测失败，端口保持443");
            }
        }

        // 最终兜底：备用IP
        Logs.i("所有HTTPS IP均失败，使用备用IP:" + DEFAULT_IP);
        return DEFAULT_IP;
    }

    // ================= HTTPS 严格检测 =================
    private static boolean testHttps(String host, String ip, int port, int timeoutMs, String sni) {
        SSLSocket sslSocket = null;
        try {
            // 1. 创建SSLSocket（TCP连接 + TLS握手）
            TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                        public void checkServerTrusted(X509Certificate[] certs, String authType) {}
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            SSLSocketFactory factory = sslContext.getSocketFactory();

            // Created unconnected so that connect() can take its own timeout; setSoTimeout then
            // bounds the handshake and the status-line read with the same value.
            sslSocket = (SSLSocket) factory.createSocket();
            sslSocket.setSoTimeout(timeoutMs);

            sslSocket.connect(new InetSocketAddress(ip, port), timeoutMs);
            Logs.i("TCP连接成功:" + ip + ":" + port);

            // 2. 设置SNI
            try {
                // Server names must be set before startHandshake; an invalid sni makes SNIHostName
                // throw, and the probe fails without attempting the handshake.
                SSLParameters params = sslSocket.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                sslSocket.setSSLParameters(params);
            } catch (Exception e) {
                Logs.i("设置SNI失败:" + sni + " " + e.getMessage());
                return false;
            }

            // 3. TLS握手
            long handshakeStart = System.currentTimeMillis();
            sslSocket.startHandshake();
            long handshakeTime = System.currentTimeMillis() - handshakeStart;

            Logs.i("TLS握手成功:" + ip + " SNI=" + sni + " " + handshakeTime + "ms");

            // 4. 发送HTTP GET请求
            OutputStream out = sslSocket.getOutputStream();
            // The IP is dialled directly, so the Host header carries the domain while the SNI may
            // name another host; Connection: close asks the server to end the stream after one
            // response.
            String request = "GET / HTTP/1.1\r\n" +
                    "Host: " + host + "\r\n" +
                    "User-Agent: Mozilla/5.0\r\n" +
                    "Accept: */*\r\n" +
                    "Connection: close\r\n\r\n";

            out.write(request.getBytes("UTF-8"));
            out.flush();

            // 5. 读取HTTPS响应首行
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(sslSocket.getInputStream())
            );
            String statusLine = reader.readLine();

            if (statusLine == null || statusLine.trim().isEmpty()) {
                Logs.i("HTTPS没有HTTP响应:" + ip);
                return false;
            }

            Logs.i("HTTPS响应:" + ip + " " + statusLine);
            int code = getHttpStatusCode(statusLine);
            // Any status from 100 to 599, including 4xx and 5xx, counts as reachable; the parser's
            // -1 fails this check.
            if (code < 100 || code > 599) {
                Logs.i("HTTP状态码无效:" + ip + " status=" + statusLine);
                return false;
            }

            Logs.i("HTTPS状态正常:" + ip + " code=" + code);
            return true;

        } catch (Exception e) {
            Logs.i("HTTPS检测失败:" + ip + " " + e.getClass().getSimpleName() + ":" + e.getMessage());
            return false;
        } finally {
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Splits on whitespace and parses the second token: "HTTP/1.1 404 Not Found" gives 404, while
     * "HTTP/1.1" alone, "FOO 200" or a non-numeric code give -1.
     */
    private static int getHttpStatusCode(String statusLine) {
        if (statusLine == null) return -1;
        try {
            String line = statusLine.trim();
            // 标准 HTTP 状态行示例：
            // HTTP/1.1 200 OK
            // HTTP/1.0 404 Not Found
            String[] parts = line.split("\\s+");
            if (parts.length < 2) return -1;
            if (!parts[0].startsWith("HTTP/")) return -1;

            // 提取状态码（第二个字段）
            return Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return -1;
        }
    }
}
