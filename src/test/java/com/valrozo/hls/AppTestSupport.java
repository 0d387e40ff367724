/*
 * Shared helpers for the Robolectric tests. startBackend launches the backend server from stubs/
 * as a separate Java process, once per JVM, and waits until it is reachable; smsCode reads SMS
 * codes from that process's log. waitUntil drives the main looper while background work proceeds,
 * and installWeChat and weChatAnswer play WeChat's side of the SDK exchange. exitStatus traps
 * System.exit, and Screens tracks activities so that each test can destroy what it opened.
 */
package com.valrozo.hls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.valrozo.hls.config.ApiConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.security.Permission;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in from stubs/ once, and lets a test wait on the app's own callbacks. */
public final class AppTestSupport {
    /**
     * Working directory handed to the server, where its log and truststore live.
     */
    public static final File BACKEND_DIR = new File("target/backend");
    public static final File BACKEND_LOG = new File(BACKEND_DIR, "backend.log");

    private AppTestSupport() {
    }

    /**
     * Synchronized and idempotent: if the backend is already listening, no second process starts.
     */
    public static synchronized void startBackend() throws Exception {
        if (listening()) {
            return;
        }
        BACKEND_DIR.mkdirs();
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the server source file directly with the JVM that runs the tests. Output is
        // appended, so the log keeps entries from earlier runs.
        new ProcessBuilder(java, "stubs/server/BackendServer.java", BACKEND_DIR.getPath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(BACKEND_LOG))
                .start();
        // Polls every 200 ms for up to 60 seconds, then fails with the log path in the message.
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
        // The last matching line wins, so a resent code replaces the earlier one; returns null
        // when no line matches.
        String code = null;
        List<String> lines = Files.readAllLines(BACKEND_LOG.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            // The trailing space in the prefix stops phone 1391 from matching a line for
            // 13912345678.
            if (line.startsWith("SMS " + phone + " ")) {
                code = line.substring(("SMS " + phone + " ").length()).trim();
            }
        }
        return code;
    }

    /** Runs the main looper (and the fake clock) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 20-second real-time deadline bounds the wait.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // Advances the main looper's clock by 50 ms and runs tasks that are due. It then
            // sleeps 20 ms of real time so background threads can finish their network work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Runs any task posted by the last step before the test inspects state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WeChat's part: its package is on the device, as when the user has WeChat installed. */
    public static void installWeChat(Application app) {
        // Registers a package named com.tencent.mm with the shadow package manager, so the app's
        // check for an installed WeChat succeeds.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * WeChat's part: it answers the app the way WeChat does, and the Intent it starts (for the
     * app's callback activity, e.g. com.valrozo.hls.wxapi.WXEntryActivity) is returned.
     */
    public static Intent weChatAnswer(Application app, BaseResp resp, String activityClass) {
        Bundle bundle = new Bundle();
        // Serialises the response into the bundle the SDK sends to the app.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = activityClass;
        args.bundle = bundle;
        // The content URI carries the app's WeChat appId, matching the app's configuration.
        args.content = "weixin://sendresponse?appid=" + ApiConfig.WEIXIN_APP_ID;
        // The wrapper reports WeChat's package name, so the SDK sends as if from WeChat.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.send(weChat, args);
        // The SDK call starts an activity, which Robolectric records; that Intent is returned for
        // the test to open.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the action with System.exit trapped; returns the status it asked for, or -1. */
    @SuppressWarnings("removal")
    public static int exitStatus(Runnable action) {
        // An array so that the anonymous manager can write the exit code; it stays -1 when no exit
        // happens.
        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        // A permissive manager that allows everything except exit, which it records and turns into
        // an exception.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
            // Idles the main looper so that an exit posted by the action also runs while the trap
            // is installed.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
            // the exit the app asked for
        } finally {
            // The previous manager is restored even if the action throws something else.
            System.setSecurityManager(before);
        }
        return status[0];
    }

    /** The screens a test opened, closed again after it so that none outlives the test. */
    public static final class Screens {
        /**
         * Holds controllers rather than activities, so their lifecycles can be driven afterwards.
         */
        private final List<ActivityController<?>> opened = new ArrayList<>();

        public <T extends Activity> T open(Class<T> type, Intent intent) {
            // setup() takes the activity through create, start and resume before the test uses it.
            ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
            opened.add(c);
            return c.get();
        }

        public void closeAll() {
            for (ActivityController<?> c : opened) {
                // Each opened screen is paused, stopped and destroyed, in the order it was opened.
                c.pause().stop().destroy();
            }
        }
    }
}
