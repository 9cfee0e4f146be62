package com.solrodor.racingcourier.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xcoding.commons.ui.BaseAsyncLoader;
import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;

/**
 * The tests' side of the backend stand-in: uses the backend the JVM's settings name, or starts
 * server and broker once per JVM through stubs/server/run.sh (stopped again at exit if that
 * started them); puts the settings into the system properties AppConfig reads, runs the
 * app's loaders to their result and reads the SMS codes from the server's log.
 */
public final class LocalBackend {

    /** The settings run.sh wrote; null until started. */
    private static Properties sSettings;

    /**
     * Starts server and broker once per JVM and (again on every call, as other tests may point
     * the app elsewhere) puts their settings into the system properties.
     */
    public static synchronized void start() throws Exception {
        if (sSettings == null && System.getProperty("racingcourier.mqtt.port") != null) {
            // Settings given to the JVM (build/start.sh, or by hand) name a backend already running.
            sSettings = new Properties();
            for (String key : new String[]{"racingcourier.server.host", "racingcourier.server.port", "racingcourier.mqtt.port",
                    "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
                sSettings.setProperty(key, System.getProperty(key, ""));
            }
        }
        if (sSettings == null) {
            String before = pid();
            Process run = new ProcessBuilder("bash", "stubs/server/run.sh", "start").inheritIO().start();
            assertEquals("stubs/server/run.sh start", 0, run.waitFor());
            Properties settings = new Properties();
            try (FileInputStream in = new FileInputStream("target/backend/backend.properties")) {
                settings.load(in);
            }
            if (!pid().equals(before)) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        new ProcessBuilder("bash", "stubs/server/run.sh", "stop").inheritIO().start().waitFor();
                    } catch (Exception ignored) {
                        // the JVM is going anyway
                    }
                }));
            }
            sSettings = settings;
        }
        System.getProperties().putAll(sSettings);
    }

    /** Restarts the server alone, so that its state is the seed's again. */
    public static void reset() throws Exception {
        start();
        assertEquals("stubs/server/run.sh reset", 0, new ProcessBuilder("bash", "stubs/server/run.sh", "reset").inheritIO().start().waitFor());
    }

    /** The running server's process id as run.sh keeps it, or "" if none. */
    private static String pid() throws Exception {
        File file = new File("target/backend/server.pid");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    /** The last code the server "sent" by SMS to the receiver (its log lies beside the trust store). */
    public static String smsCode(String receiver) throws Exception {
        Matcher m = Pattern.compile("SMS to " + receiver + " \\[\\w+\\]: (\\d+)").matcher(
                new String(Files.readAllBytes(new File(sSettings.getProperty("javax.net.ssl.trustStore")).toPath()
                        .resolveSibling("server.log")), StandardCharsets.UTF_8));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        assertTrue("no SMS to " + receiver, code != null);
        return code;
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the loader and returns its data, or throws its failure. */
    public static <T> T load(BaseAsyncLoader<T> loader) throws Exception {
        final Object[] out = new Object[2];
        final BaseLoaderCallbacks<T> callbacks = new BaseLoaderCallbacks<T>() {
            @Override
            protected void onLoadSuccess(Loader<LoaderResult<T>> l, T data, boolean isRefresh) {
                out[0] = data;
                out[1] = Boolean.TRUE;
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<T>> l, Exception error, boolean isRefresh) {
                out[0] = error;
                out[1] = Boolean.FALSE;
            }

            @Override
            public Loader<LoaderResult<T>> onCreateLoader(int id, Bundle args) {
                return loader;
            }
        };
        loader.registerListener(0, callbacks::onLoadFinished);
        loader.startLoading();
        idleUntil(() -> out[1] != null);
        loader.stopLoading();
        if (out[1] == Boolean.FALSE) {
            throw (Exception) out[0];
        }
        @SuppressWarnings("unchecked")
        T data = (T) out[0];
        return data;
    }
}
