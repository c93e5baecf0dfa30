/*
 * Stand-in for a Trojan node, for runs and tests on this machine only.
 * Run: java stubs/TrojanServer.java <password> [port]   (0 or no port picks a free one)
 * It makes a self-signed certificate with the JDK's keytool, listens with TLS on 127.0.0.1 and
 * prints "port=<port>". A client must send the hex SHA-224 of the password, CRLF, the command
 * (1 = CONNECT), the address type (1 = IPv4, 3 = domain), the address, the port and CRLF; the
 * stream after that is relayed to the target. A wrong password or a bad request closes the
 * connection. The same stub serves GET /connecttest.txt ("Microsoft Connect Test") over plain
 * HTTP on a loopback port, and www.msftconnecttest.com:80 is mapped to it; the setting
 * -Dtrojan.map=host:port=host:port[,...] maps other targets to other addresses.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class TrojanServer {

    private static final Map<String, String> MAP = new HashMap<>();
    private static String expectedHash;

    public static void main(String[] args) throws Exception {
        expectedHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-224")
                .digest(args[0].getBytes(StandardCharsets.UTF_8)));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/connecttest.txt", ex -> {
            byte[] body = "Microsoft Connect Test".getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        MAP.put("www.msftconnecttest.com:80", "127.0.0.1:" + http.getAddress().getPort());
        for (String pair : System.getProperty("trojan.map", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) MAP.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }

        char[] pass = "stubpass".toCharArray();
        Path store = Files.createTempDirectory("trojan-stub").resolve("stub.p12");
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
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("port=" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    private static void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] hash = new byte[56];
            in.readFully(hash);
            if (!expectedHash.equals(new String(hash, StandardCharsets.US_ASCII)) || !crlf(in)) return;
            int command = in.readUnsignedByte();
            int type = in.readUnsignedByte();
            String host;
            if (type == 1) {
                byte[] ip = new byte[4];
                in.readFully(ip);
                host = InetAddress.getByAddress(ip).getHostAddress();
            } else if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                return;
            }
            int port = in.readUnsignedShort();
            if (command != 1 || !crlf(in)) return;

            String target = MAP.getOrDefault(host + ":" + port, host + ":" + port);
            int colon = target.lastIndexOf(':');
            try (Socket upstream = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)))) {
                Thread up = new Thread(() -> pump(in, upstream));
                up.start();
                upstream.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (Exception ignored) {
            // the client sees the connection close
        }
    }

    private static void pump(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception ignored) {
            // either side closed
        }
    }

    private static boolean crlf(DataInputStream in) throws java.io.IOException {
        return in.readUnsignedByte() == '\r' && in.readUnsignedByte() == '\n';
    }
}
