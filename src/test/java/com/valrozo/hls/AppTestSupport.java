package com.valrozo.hls;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in from stubs/ once, and lets a test wait on the app's own callbacks. */
public final class AppTestSupport {
    public static final File BACKEND_DIR = new File("target/backend");
    public static final File BACKEND_LOG = new File(BACKEND_DIR, "backend.log");

    private AppTestSupport() {
    }

    public static synchronized void startBackend() throws Exception {
        if (listening()) {
            return;
        }
        BACKEND_DIR.mkdirs();
        String java = System.getProperty("java.home") + "/bin/java";
        new ProcessBuilder(java, "stubs/server/BackendServer.java", BACKEND_DIR.getPath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(BACKEND_LOG))
                .start();
        long end = System.currentTimeMillis() + 60000;
        while (!listening()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("backend stand-in did not start: " + BACKEND_LOG);
            }
            Thread.sleep(200);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 300);
            return new File(BACKEND_DIR, "truststore.jks").exists();
        } catch (Exception e) {
            return false;
        }
    }

    /** The last SMS code the stand-in printed for this phone, as a user reads it. */
    public static String smsCode(String phone) throws Exception {
        String code = null;
        List<String> lines = Files.readAllLines(BACKEND_LOG.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith("SMS " + phone + " ")) {
                code = line.substring(("SMS " + phone + " ").length()).trim();
            }
        }
        return code;
    }

    /** Runs the main looper (and the fake clock) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
