/*
 * Checks whether a Trojan-style proxy node actually relays traffic. It opens a direct TCP
 * connection, wraps it in TLS and sends a password-hash header naming a fixed test host, followed
 * by an HTTP request. It succeeds only when a 200 response with the expected body text comes back.
 * Every failure, timeout or exception collapses to false, and the interrupt flag is polled between
 * steps so a caller can cancel a check.
 */
package com.seltelio.blue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TrojanChecker {

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 3000;
    private static final int MAX_RESPONSE_CHARS = 8192;
    private static final String TARGET_HOST = "www.msftconnecttest.com";
    private static final String EXPECTED_BODY = "Microsoft Connect Test";

    private TrojanChecker() {
    }

    /**
     * Returns false with no network I/O for a blank host, an out-of-range port, an empty password
     * or an already-interrupted thread.
     */
    public static boolean check(String serverHost, int serverPort, String sni, String password, boolean verifyCert) {
        if (serverHost == null || serverHost.trim().isEmpty()
                || serverPort < 1 || serverPort > 65535
                || password == null || password.isEmpty()
                || Thread.currentThread().isInterrupted()) {
            return false;
        }

        // NO_PROXY connects straight to the node regardless of JVM-wide proxy settings, and
        // try-with-resources closes the socket even if TLS setup fails.
        try (Socket tcp = new Socket(Proxy.NO_PROXY)) {
            tcp.connect(new InetSocketAddress(serverHost, serverPort), CONNECT_TIMEOUT_MS);
            tcp.setSoTimeout(READ_TIMEOUT_MS);
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            // Uses the server host when no SNI is given; with verification on, this is the name
            // the certificate is matched against.
            String tlsHost = sni == null || sni.trim().isEmpty() ? serverHost : sni.trim();
            SSLSocketFactory factory = sslFactory(verifyCert);
            // autoClose is true, so closing the TLS socket also closes the underlying TCP socket.
            try (SSLSocket ssl = (SSLSocket) factory.createSocket(tcp, tlsHost, serverPort, true)) {
                ssl.setSoTimeout(READ_TIMEOUT_MS);

                SSLParameters params = ssl.getSSLParameters();
                // Address literals stay out of SNI, which carries host names only; anything
                // containing a colon or made only of digits and dots is treated as an address.
                if (sni != null && !sni.trim().isEmpty() && !looksLikeIp(sni.trim())) {
                    params.setServerNames(Collections.singletonList(new SNIHostName(sni.trim())));
                }
                if (verifyCert) {
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                }
                ssl.setSSLParameters(params);
                ssl.startHandshake();
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                byte[] hostBytes = TARGET_HOST.getBytes(StandardCharsets.US_ASCII);
                ByteArrayOutputStream data = new ByteArrayOutputStream(256);
                // Header layout: 56 hex characters of the password's SHA-224, then CRLF. Next come
                // bytes 1 and 3, a one-byte length and the host, then port bytes 0 and 80
                // (big-endian 80). A CRLF follows, and the payload goes out in the same write.
                data.write(sha224Hex(password).getBytes(StandardCharsets.US_ASCII));
                data.write('\r');
                data.write('\n');
                data.write(1);
                data.write(3);
                data.write(hostBytes.length);
                data.write(hostBytes);
                data.write(0);
                data.write(80);
                data.write('\r');
                data.write('\n');
                String request = "GET /connecttest.txt HTTP/1.1\r\n"
                        + "Host: " + TARGET_HOST + "\r\n"
                        + "Connection: close\r\n\r\n";
                data.write(request.getBytes(StandardCharsets.US_ASCII));

                ssl.getOutputStream().write(data.toByteArray());
                ssl.getOutputStream().flush();

                byte[] buffer = new byte[1024];
                StringBuilder response = new StringBuilder(1024);
                // Re-checks the whole accumulated text after every chunk, so a body split across
                // reads still matches; reaching the cap or end of stream without a match gives
                // false.
                while (response.length() < MAX_RESPONSE_CHARS) {
                    if (Thread.currentThread().isInterrupted()) return false;
                    int read = ssl.getInputStream().read(buffer);
                    if (read < 0) return false;
                    if (read == 0) continue;
                    int remaining = MAX_RESPONSE_CHARS - response.length();
                    // ISO-8859-1 maps each byte to one char, so the cap is exact: with 8000 stored
                    // and 1024 read, only 192 are appended.
                    response.append(new String(buffer, 0, Math.min(read, remaining), StandardCharsets.ISO_8859_1));
                    String value = response.toString();
                    boolean statusOk = value.startsWith("HTTP/1.1 200 ") || value.startsWith("HTTP/1.0 200 ");
                    int bodyIndex = value.indexOf("\r\n\r\n");
                    if (statusOk && bodyIndex >= 0 && value.substring(bodyIndex + 4).contains(EXPECTED_BODY)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, and masking with 0xff stops sign extension, so
     * byte -89 (0xa7) yields 'a','7'; 28 digest bytes give 56 characters.
     */
    private static String sha224Hex(String password) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-224")
                .digest(password.getBytes(StandardCharsets.UTF_8));
        char[] hex = "0123456789abcdef".toCharArray();
        char[] out = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) {
            out[i * 2] = hex[(hash[i] & 0xff) >>> 4];
            out[i * 2 + 1] = hex[hash[i] & 0x0f];
        }
        return new String(out);
    }

    private static boolean looksLikeIp(String host) {
        return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
    }

    /**
     * With verification on, the platform default factory is used, and check() adds HTTPS host-name
     * matching.
     */
    private static SSLSocketFactory sslFactory(boolean verifyCert) throws Exception {
        if (verifyCert) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
        return context.getSocketFactory();
    }
}
