/*
 * Runs Sha256HttpsClient against the RegisterServer stub, started once per class on a free port;
 * the stub's self-signed certificate is given to the client as the Base64 SHA-256 pin it prints.
 * Covers main's registration output, a different pin refused at the handshake, errors that carry
 * the HTTP status, form encoding of queries and bodies, and downloads that create missing folders.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Sha256HttpsClientTest {

    static StubProcess server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        server = new StubProcess("RegisterServer", "0");
        // The loopback IP, which the stub's certificate lists as a subject alternative name.
        base = "https://127.0.0.1:" + server.port() + "/";
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void mainRegistersThisDevice() throws Exception {
        // main is pointed at the stub through these system properties.
        System.setProperty("blue.baseUrl", base);
        System.setProperty("blue.pin", server.values.get("pin"));
        String[] lines = Console.capture(() -> Sha256HttpsClient.main(new String[0])).split("\\R");
        // Checks lines n-4 to n-2: parseInt fails the test unless the id is numeric, then a
        // 32-hex-digit session and grade free.
        int n = lines.length;
        Integer.parseInt(lines[n - 4]);
        assertTrue(lines[n - 3].matches("[0-9a-f]{32}"), lines[n - 3]);
        assertEquals("free", lines[n - 2]);
    }

    @Test
    void wrongPinFailsTheHandshake() throws Exception {
        // A pin that does not match the stub's certificate must stop the handshake before any
        // request.
        Sha256HttpsClient https = new Sha256HttpsClient(base, "C8vB53l1+BuPvl6lOjTl3fxdSxndFH/BY9jRgKWrCJE=");
        assertThrows(SSLHandshakeException.class, () -> https.get("/"));
    }

    @Test
    void errorStatusesThrowWithTheStatus() throws Exception {
        Sha256HttpsClient https = new Sha256HttpsClient(base, server.values.get("pin"));
        // The stub answers 400 for a body that is not a JSON object and 404 for an unknown path.
        RuntimeException e = assertThrows(RuntimeException.class, () -> https.postJson("register.php", "not json"));
        assertTrue(e.getMessage().contains("status=400"), e.getMessage());
        e = assertThrows(RuntimeException.class, () -> https.downloadToFile("missing", new File("unused")));
        assertTrue(e.getMessage().endsWith("404"), e.getMessage());
    }

    @Test
    void formAndQueryAreFormEncoded() throws Exception {
        Sha256HttpsClient https = new Sha256HttpsClient(base, server.values.get("pin"));
        Map<String, String> params = new LinkedHashMap<>();
        // A space becomes +, & becomes %26 and a null value is sent empty; LinkedHashMap keeps the
        // order, and the stub's errors echo the raw query and body.
        params.put("a b", "c&d");
        params.put("e", null);
        RuntimeException e = assertThrows(RuntimeException.class, () -> https.get("echo", params, Map.of("X-Test", "1")));
        assertTrue(e.getMessage().contains("not found: /echo?a+b=c%26d&e="), e.getMessage());
        e = assertThrows(RuntimeException.class, () -> https.postForm("/register.php", params));
        assertTrue(e.getMessage().contains("not a JSON object: a+b=c%26d&e="), e.getMessage());
    }

    @Test
    void downloadWritesIntoANewFolder(@TempDir Path dir) throws Exception {
        Sha256HttpsClient https = new Sha256HttpsClient(base, server.values.get("pin"));
        File out = dir.resolve("new/folder/root.txt").toFile();
        // base is GET /, which answers register stub; new/folder does not exist beforehand.
        https.downloadToFile(base, out);
        assertEquals("register stub", Files.readString(out.toPath()));
    }
}
