/*
 * Stand-in for the service's register server, for runs and tests on this machine only.
 * Run: java stubs/RegisterServer.java [port]   (0 or nothing picks a free port)
 * It makes a self-signed certificate with the JDK's keytool, serves HTTPS on 127.0.0.1 and prints
 * "pin=<Base64 SHA-256 of the DER leaf>" and then "port=<port>".
 * POST /register.php takes a JSON device body and answers JSON id, session, grade and expired;
 * the same device keeps its id; a body that is not a JSON object gets 400 naming it. GET / answers
 * 200 with a short text. Other paths give 404 naming the path and query.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegisterServer {

    private static final Map<String, Integer> IDS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        char[] pass = "stubpass".toCharArray();
        Path dir = Files.createTempDirectory("register-stub");
        Path store = dir.resolve("stub.p12");
        Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", "stubpass", "-keypass", "stubpass")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, pass);
        }
        byte[] der = ks.getCertificate("stub").getEncoded();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", RegisterServer::handle);
        server.start();
        System.out.println("pin=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(der)));
        System.out.println("port=" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if ("/".equals(path) && "GET".equals(method)) {
            reply(ex, 200, "text/plain", "register stub");
        } else if ("/register.php".equals(path) && "POST".equals(method)) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!body.startsWith("{") || !body.endsWith("}")) {
                reply(ex, 400, "text/plain", "not a JSON object: " + body);
                return;
            }
            int id = IDS.computeIfAbsent(deviceKey(body), k -> IDS.size() + 1);
            byte[] token = new byte[16];
            RANDOM.nextBytes(token);
            String session = java.util.HexFormat.of().formatHex(token);
            reply(ex, 200, "application/json", "{\"id\":" + id + ",\"session\":\"" + session
                    + "\",\"grade\":\"free\",\"expired\":\"" + java.time.LocalDate.now().plusDays(30) + "\"}");
        } else {
            reply(ex, 404, "text/plain", "not found: " + ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
        }
    }

    /** The device is told by its model and fingerprint fields when present, else by the whole body. */
    private static String deviceKey(String body) {
        String model = field(body, "MODEL");
        String fingerprint = field(body, "FINGERPRINT");
        return model == null && fingerprint == null ? body : model + "|" + fingerprint;
    }

    private static String field(String body, String name) {
        String key = "\"" + name + "\":\"";
        int start = body.indexOf(key);
        if (start < 0) return null;
        int end = body.indexOf('"', start + key.length());
        return end < 0 ? null : body.substring(start + key.length(), end);
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
