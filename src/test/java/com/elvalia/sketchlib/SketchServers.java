/*
 * Starts one of two HTTPS servers for the app's sketch requests to reach. One is a separate JVM
 * that runs stubs/sketchserver/SketchServer.java; the other is an in-process HttpsServer that
 * answers every request with a fixed status and plain-text body. The static fields hold whichever
 * one is running, and each starter stops the other first. Tests call standIn or fake before
 * starting an activity. Both servers use the server.p12 key store, found in the directory of the
 * JVM's trust store.
 */
package com.elvalia.sketchlib;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.robolectric.shadows.ShadowLooper;

/** Runs the sketch server stand-in (its own process) or, for answers it never gives, a fake in its place. */
final class SketchServers {
    /**
     * Null until standIn runs; while the process stays alive it is reused, so it starts once per
     * test JVM unless fake kills it.
     */
    private static Process process;
    private static HttpsServer fake;

    private static File certs(String name) {
        // Needs the javax.net.ssl.trustStore system property; if it is unset, the File constructor
        // receives null and throws.
        return new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), name);
    }

    static void standIn() throws Exception {
        // Stops the in-process server first, with no delay, so the address is free before the
        // process is checked or started.
        if (fake != null) fake.stop(0);
        fake = null;
        if (process != null && process.isAlive()) return;
        // The java launcher runs the single .java source file directly; its arguments are the
        // hosts file, the key store and its password.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/sketchserver/SketchServer.java",
                certs("hosts").getPath(), certs("server.p12").getPath(), "changeit").redirectErrorStream(true).start();
        // Kills the child JVM when the test JVM exits, because the process is otherwise left
        // running between tests.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Blocks until the process prints its first line; since stderr is merged into stdout, a
        // startup error becomes that line and appears in the assertion message.
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertTrue(String.valueOf(line), line != null && line.startsWith("ready"));
        process = p;
    }

    /** Stops the stand-in; every request then gets this status and plain-text body. */
    static void fake(int status, String body) throws Exception {
        if (process != null) process.destroy();
        // Waits for the process to exit so the port it held is released before the new server
        // binds.
        if (process != null) process.waitFor();
        process = null;
        if (fake != null) fake.stop(0);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(certs("server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Passing null trust managers and null randomness makes the SSLContext use its defaults;
        // only the server's own key is supplied.
        ssl.init(managers.getKeyManagers(), null, null);
        // Binds port 443 on the address the host name resolves to; a backlog of 0 lets the system
        // choose its default.
        fake = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("render.service.example"), 443), 0);
        fake.setHttpsConfigurator(new HttpsConfigurator(ssl));
        fake.createContext("/", exchange -> {
            // The request body is read in full before any reply is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // The Content-Length is the body's byte count, and getBytes uses the platform default
            // charset.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
    }

    /** Runs the main looper until the condition holds (the network answers on OkHttp's threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, idling the main looper after each sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more, so a timeout ends in an AssertionError instead of a silent return.
        assertTrue(condition.getAsBoolean());
    }
}
