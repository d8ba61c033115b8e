/*
 * Sets up, once per JVM in the static block, what the connector tests share. It empties the
 * working directory, makes an RSA key pair and writes its public half as public_key.pem into the
 * test classes folder, so the connector encrypts its log for that key. Tests then start the
 * connector once, write settings files and start a mosquitto broker on a free port. They poll the
 * decrypted log through waitFor and waitForLogLine, which retry every 100 ms for about 30 seconds.
 */
package com.zallaren.impinjreader;

import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.utils.ImpinjConnectorConstants;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.crypto.Cipher;

/**
 * What the tests share: a clean working directory (surefire runs in target/test-run), a log key
 * pair whose public half replaces public_key.pem on the test classpath, the connector started once
 * without a settings file, and a broker.
 */
public final class ConnectorRig {

    public static final Path RUN = Path.of(System.getProperty("user.dir"));
    /**
     * stubs.dir must be set as a system property. Without it, Path.of receives null, throws, and
     * the class fails to load.
     */
    public static final Path STUBS = Path.of(System.getProperty("stubs.dir"));
    public static final Path SETTINGS = RUN.resolve(ImpinjConnectorConstants.SETTINGS_FILE_PATH);
    public static final KeyPair LOG_KEYS;
    private static boolean started;

    static {
        try (Stream<Path> old = Files.list(RUN)) {
            for (Path path : old.toList()) {
                try (Stream<Path> tree = Files.walk(path)) {
                    // Each entry is walked in reverse order, so files are deleted before the
                    // directories holding them. A failed delete is ignored.
                    tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            LOG_KEYS = generator.generateKeyPair();
            Path classes = Path.of(ConnectorRig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.writeString(classes.resolve("public_key.pem"), "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(LOG_KEYS.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        } catch (Exception e) {
            // A failure here fails class initialization, so every later use of ConnectorRig in the
            // same JVM gets NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Starts the connector as a user would before writing its settings: it sets up and ends. */
    public static synchronized void startWithoutSettings() throws Exception {
        // The synchronized flag makes Application.main run at most once per JVM. The settings file
        // is removed first, so the connector starts without one.
        if (!started) {
            Files.deleteIfExists(SETTINGS);
            Application.main(new String[0]);
            started = true;
        }
    }

    public static void writeSettings(String... lines) throws Exception {
        Files.write(SETTINGS, List.of(lines), StandardCharsets.UTF_8);
    }

    public static String decrypt(String logLine) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-384AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, LOG_KEYS.getPrivate());
        StringBuilder text = new StringBuilder();
        // Each "::"-separated part is decrypted on its own, and the results are joined in order.
        // One OAEP SHA-384 block under a 2048-bit key holds at most 256 − 2·48 − 2 = 158 bytes, so
        // longer lines arrive in several parts.
        for (String part : logLine.split("::")) {
            text.append(new String(cipher.doFinal(Base64.getDecoder().decode(part)), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    public static List<String> decryptedLog() throws Exception {
        List<String> lines = new ArrayList<>();
        Path log = RUN.resolve("data/connector.log");
        // A missing log file gives an empty list. A line that does not decrypt throws from
        // decrypt.
        for (String line : Files.exists(log) ? Files.readAllLines(log) : List.<String>of()) {
            lines.add(decrypt(line));
        }
        return lines;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Up to 300 waits of 100 ms, about 30 seconds. The condition is checked once more after
        // the loop, so success on the last wait still counts.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Timed out waiting for " + what);
        }
    }

    /** Waits until a line of the decrypted log meets the condition. */
    public static void waitForLogLine(String what, Predicate<String> condition) throws Exception {
        waitFor(what, () -> {
            try {
                return decryptedLog().stream().anyMatch(condition);
            } catch (Exception e) {
                // A read or decrypt failure, such as a line caught while it is still being
                // written, counts as not yet met, and the wait retries.
                return false;
            }
        });
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed on return so the broker
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts Debian's mosquitto on 127.0.0.1:port and waits until it listens. */
    public static Process startBroker(int port) throws Exception {
        // mosquitto must be on the PATH. Its output and errors go together to mosquitto.log in the
        // working directory.
        Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(RUN.resolve("mosquitto.log").toFile()).start();
        waitFor("the broker", () -> {
            // The broker counts as ready once a TCP connection to the port succeeds, and the
            // socket is closed at once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return broker;
    }
}
