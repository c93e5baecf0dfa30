/*
 * Wraps a JDK HttpClient whose TLS trust is reduced to one comparison: the Base64 SHA-256 of the
 * DER encoding of the first certificate in the peer chain must equal a fixed string. Every request
 * path is appended to a base URL normalised once in the constructor. GET, JSON POST and form POST
 * each build a request with a 20 s timeout, add the caller's headers, send synchronously, and
 * return the body for 2xx statuses or throw otherwise. downloadToFile streams a body to disk with
 * a 120 s timeout. main posts device information and prints fields from the JSON reply.
 */
package com.seltelio.blue;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.json.JSONObject;

/**
 * 使用证书 SHA-256 固定校验的 JDK 原生 HTTPS 客户端
 *
 * 注意：
 * certSha256Base64 是证书 DER 编码的 SHA-256 Base64，
 * 不是公钥 SPKI 的 SHA-256。
 */
public class Sha256HttpsClient {

    /**
     * Kept without a trailing slash, so buildUri can always join it with a path that begins with
     * '/'.
     */
    private final String baseUrl;
    /**
     * Shared by every request: built once with the pinned context, a 10 s connect timeout and
     * HTTP/1.1.
     */
    private final HttpClient client;

    /**
     * @param baseUrl 例如 https://example.com，末尾的 / 会被去掉
     * @param certSha256Base64 证书 DER 的 SHA-256，Base64 编码
     */
    public Sha256HttpsClient(String baseUrl, String certSha256Base64) throws Exception {
        // Called before any null check, so a null baseUrl throws here; "x///" becomes "x".
        this.baseUrl = trimEndSlash(baseUrl);

        // The pin is not checked now but during each TLS handshake.
        SSLContext sslContext = createPinnedSslContext(certSha256Base64);

        this.client = HttpClient.newBuilder()
                .sslContext(sslContext)
                .connectTimeout(Duration.ofSeconds(10))
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    /** 简单 GET */
    public String get(String path) throws Exception {
        // The nulls mean no query string and no extra headers.
        return get(path, null, null);
    }

    /** 带查询参数和请求头的 GET */
    public String get(String path, Map<String, String> queryParams, Map<String, String> headers) throws Exception {
        URI uri = buildUri(path, queryParams);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(20))
                .GET();

        // Builder.header adds rather than replaces, so a caller header with an existing name is
        // sent as a second value.
        addHeaders(builder, headers);

        // Blocks the calling thread until the whole body has been read as UTF-8 or the 20 s
        // timeout expires.
        HttpResponse<String> response = client.send(builder.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        return handleResponse(response);
    }

    /** 简单 JSON POST */
    public String postJson(String path, String json) throws Exception {
        return postJson(path, json, null);
    }

    /** 带自定义请求头的 JSON POST */
    public String postJson(String path, String json, Map<String, String> headers) throws Exception {
        // The JSON string is sent as given, without parsing or validation.
        URI uri = buildUri(path, null);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));

        // A Content-Type in headers is sent in addition to the JSON one set above.
        addHeaders(builder, headers);

        HttpResponse<String> response = client.send(builder.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        return handleResponse(response);
    }

    /** 简单表单 POST */
    public String postForm(String path, Map<String, String> formParams) throws Exception {
        return postForm(path, formParams, null);
    }

    /** 带自定义请求头的表单 POST */
    public String postForm(String path, Map<String, String> formParams, Map<String, String> headers) throws Exception {
        URI uri = buildUri(path, null);

        // A null or empty map gives an empty body, which is still posted.
        String formBody = buildFormBody(formParams);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(formBody, StandardCharsets.UTF_8));

        addHeaders(builder, headers);

        HttpResponse<String> response = client.send(builder.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        return handleResponse(response);
    }

    private URI buildUri(String path, Map<String, String> queryParams) {
        // A null path becomes "" and then "/", so the request goes to the base URL root; "a/b"
        // becomes "/a/b".
        String cleanPath = path == null ? "" : path.trim();
        if (!cleanPath.startsWith("/")) {
            cleanPath = "/" + cleanPath;
        }

        String url = baseUrl + cleanPath;

        // Only query names and values are encoded; the path is not, so characters that are illegal
        // in a URI make URI.create throw.
        if (queryParams != null && !queryParams.isEmpty()) {
            url = url + "?" + buildQuery(queryParams);
        }

        return URI.create(url);
    }

    private String handleResponse(HttpResponse<String> response) throws Exception {
        int code = response.statusCode();
        // The client's default redirect policy does not follow redirects, so 3xx statuses fall
        // through and throw as well.
        if (code >= 200 && code < 300) {
            return response.body();
        }
        // The message carries the status and the whole body.
        throw new RuntimeException("HTTPS request failed, status=" + code + ", body=" + response.body());
    }

    private static void addHeaders(HttpRequest.Builder builder, Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
    }

    /**
     * Pairs are joined in the map's iteration order, so a HashMap gives no fixed order.
     */
    private static String buildQuery(Map<String, String> params) {
        StringJoiner joiner = new StringJoiner("&");
        for (Map.Entry<String, String> e : params.entrySet()) {
            joiner.add(urlEncode(e.getKey()) + "=" + urlEncode(e.getValue()));
        }
        return joiner.toString();
    }

    private static String buildFormBody(Map<String, String> params) {
        // Handles a null or empty map here because buildQuery would throw on null.
        if (params == null || params.isEmpty()) return "";
        return buildQuery(params);
    }

    private static String urlEncode(String value) {
        try {
            // Uses form encoding: a null value becomes "k=", and a space becomes '+', so "a b" is
            // sent as "a+b".
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String trimEndSlash(String url) {
        // Removes every trailing slash, not just the last one.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static SSLContext createPinnedSslContext(final String expectedSha256Base64) throws Exception {
        // Loads the platform default trust store only to borrow its accepted-issuers list; the
        // pinned manager never calls its chain checks.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);

        X509ExtendedTrustManager defaultTrustManager = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509ExtendedTrustManager) {
                defaultTrustManager = (X509ExtendedTrustManager) tm;
                break;
            }
        }
        if (defaultTrustManager == null) {
            throw new IllegalStateException("No X509ExtendedTrustManager found");
        }
        final X509ExtendedTrustManager finalDefaultTrustManager = defaultTrustManager;

        // 所有校验都只比对证书链首个证书的 SHA-256 指纹
        TrustManager pinnedTrustManager = new X509ExtendedTrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Each of the six check overloads, client and server alike, performs only this pin
                // comparison.
                checkSha256Pin(chain, expectedSha256Base64);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                checkSha256Pin(chain, expectedSha256Base64);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                checkSha256Pin(chain, expectedSha256Base64);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                checkSha256Pin(chain, expectedSha256Base64);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                checkSha256Pin(chain, expectedSha256Base64);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                checkSha256Pin(chain, expectedSha256Base64);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Borrowed from the default manager; the pin comparison does not use this list.
                return finalDefaultTrustManager.getAcceptedIssuers();
            }
        };

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null key managers means no client certificate is offered.
        sslContext.init(null, new TrustManager[]{pinnedTrustManager}, new SecureRandom());
        return sslContext;
    }

    private static void checkSha256Pin(X509Certificate[] chain, String expectedSha256Base64) throws CertificateException {
        // A null or empty chain is rejected before chain[0] is read.
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Server certificate chain is empty");
        }

        // Only the leaf is hashed, so a reissued leaf changes the pin even if the key and issuers
        // stay the same.
        X509Certificate serverCert = chain[0];
        String realSha256Base64 = sha256Base64(serverCert);

        // This is an exact string match, so the expected value must be standard Base64 with '='
        // padding, as Base64.getEncoder() produces it.
        if (!expectedSha256Base64.equals(realSha256Base64)) {
            throw new CertificateException("Certificate SHA-256 pin failed. Expected=" +
                    expectedSha256Base64 + ", Real=" + realSha256Base64);
        }
    }

    private static String sha256Base64(X509Certificate cert) throws CertificateException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getEncoded returns the DER form, so the hash covers the whole certificate rather
            // than only its public key.
            byte[] hash = digest.digest(cert.getEncoded());
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            // Any failure is wrapped as a CertificateException, so the handshake aborts with a
            // certificate error.
            throw new CertificateException("Calculate SHA-256 failed", e);
        }
    }

    // ============ 下面是使用示例 ============

    public static void main(String[] args) throws Exception {
        // 服务器证书 DER 的 SHA-256 指纹; -Dblue.pin and -Dblue.baseUrl point a run at another server
        String pin = System.getProperty("blue.pin", Config.server_md5);

        Sha256HttpsClient https =
                new Sha256HttpsClient(System.getProperty("blue.baseUrl", "https://api.example"), pin);

        // 获取设备信息 JSON
        JSONObject jsonObject = WindowsDeviceInfo.initDevice();
        System.out.println(jsonObject.toString());

        // POST 提交 JSON
        String path = "register.php";
        String json = jsonObject.toString();
        String postJsonResult = https.postJson(path, json);
        System.out.println("POST JSON结果:");
        System.out.println(postJsonResult);

        // getInt and getString throw if a key is missing or has the wrong type, so a reply lacking
        // any of these four fields ends main with an exception.
        JSONObject jsonObjectBack = new JSONObject(postJsonResult);
        System.out.println(jsonObjectBack.getInt("id"));
        System.out.println(jsonObjectBack.getString("session"));
        System.out.println(jsonObjectBack.getString("grade"));
        System.out.println(jsonObjectBack.getString("expired"));
    }


    /**
     * 下载文件并保存到本地
     *
     * @param urlOrPath 可以传完整 URL（http://、https://），也可以传相对路径
     * @param outFile   保存到本地的文件
     */
    public void downloadToFile(String urlOrPath, File outFile) throws Exception {
        URI uri;
        // Only these lowercase prefixes count as full URLs; anything else is resolved as a path
        // under baseUrl.
        if (urlOrPath.startsWith("http://") || urlOrPath.startsWith("https://")) {
            // A full URL still goes through the pinned client, so that host's leaf certificate
            // must match the same pin.
            uri = URI.create(urlOrPath);
        } else {
            uri = buildUri(urlOrPath, null);
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(120))
                .GET()
                .build();

        // The body arrives as a stream and is consumed below, after the status check.
        HttpResponse<InputStream> response =
                client.send(request, HttpResponse.BodyHandlers.ofInputStream());

        int code = response.statusCode();
        if (code >= 200 && code < 300) {
            // 确保输出目录存在
            File parent = outFile.getParentFile();
            // Creating missing parent directories lets the copy write into a new folder.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            // try-with-resources closes the response stream even if copying fails.
            try (InputStream in = response.body()) {
                // REPLACE_EXISTING overwrites an existing file; without it the copy would throw if
                // outFile already exists.
                Files.copy(
                        in,
                        outFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
            }
            return;
        }

        // Unlike handleResponse, this message reports only the status code and not the body,
        // which is closed unread.
        response.body().close();
        throw new RuntimeException("下载文件失败，HTTP 状态码：" + code);
    }
}
