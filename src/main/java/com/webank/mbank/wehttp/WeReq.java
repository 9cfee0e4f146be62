/*
 * Builds and runs one HTTP request over HttpURLConnection using the shared WeHttp.Config. execute
 * calls onStart on the caller's thread, runs send on a pool of daemon worker threads, and turns
 * the outcome into either a success or one of the ERROR_ codes. It then posts that callback
 * together with onFinish to the main thread. send applies the configured timeouts and cookies and
 * writes the JSON or multipart body. It reports the HTTP status through a one-element array, so
 * that the catch in execute can classify a failure even though send ended by throwing.
 */
package com.webank.mbank.wehttp;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.webank.normal.net.BaseParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One request: a JSON body (bodyJson), a multipart form of the object's public fields with File
 * fields as file parts (body), or none (GET). execute sends it on a worker thread and calls the
 * callback on the main thread: onStart, then onSuccess with the answer parsed from JSON into the
 * given class (null for an empty answer) or onFailed, then onFinish.
 */
public class WeReq {

    public interface WeCallback<T> {
        void onStart(WeReq req);

        void onSuccess(WeReq req, T result);

        /**
         * statusCode is the HTTP status (0 without an answer); errorCode is one of the ERROR_
         * constants.
         */
        void onFailed(WeReq req, int statusCode, int errorCode, String msg, IOException e);

        void onFinish();
    }

    /** No answer: connection or I/O failure. */
    public static final int ERROR_NETWORK = -1;
    /** An HTTP status outside 2xx. */
    public static final int ERROR_HTTP = -2;
    /** The answer is not the JSON of the expected class. */
    public static final int ERROR_PARSE = -3;

    private static final Gson GSON = new Gson();
    /**
     * The cached pool adds a thread whenever every existing one is busy, so concurrent requests
     * never queue. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "WeHttp");
            t.setDaemon(true);
            return t;
        }
    });

    private final WeHttp.Config config;
    private final String method;
    private final String url;
    private Object body;
    private boolean multipart;

    WeReq(WeHttp.Config config, String method, String url) {
        this.config = config;
        this.method = method;
        this.url = url.matches("^https?://.*") ? url : config.baseUrl + url;
    }

    /**
     * bodyJson and body share one field, so whichever is called last decides both the body and its
     * encoding.
     */
    public WeReq bodyJson(Object param) {
        body = param;
        multipart = false;
        return this;
    }

    public WeReq body(Object param) {
        body = param;
        multipart = true;
        return this;
    }

    public <T> void execute(final Class<T> type, final WeCallback<T> callback) {
        // The handler is created for each call; it is used only to post the outcome to the main
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onStart(this);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A one-element array so send can record the status before throwing; it stays 0
                // when no answer arrived.
                int[] status = new int[1];
                Runnable outcome;
                try {
                    String text = send(status);
                    // A blank answer gives a null result without parsing. Malformed JSON makes
                    // Gson throw a JsonParseException subtype, which is reported as ERROR_PARSE.
                    final T result = text.trim().isEmpty() ? null : GSON.fromJson(text, type);
                    outcome = new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(WeReq.this, result);
                        }
                    };
                } catch (JsonParseException e) {
                    outcome = failure(callback, status[0], ERROR_PARSE, "bad answer: " + e.getMessage(), null);
                } catch (IOException e) {
                    // Status 0 (no answer) or 2xx (the failure came after a good status) is
                    // ERROR_NETWORK; anything else is ERROR_HTTP. For example, a connect timeout
                    // gives 0 and ERROR_NETWORK, and a 404 gives ERROR_HTTP with statusCode 404.
                    int errorCode = status[0] == 0 || (status[0] >= 200 && status[0] < 300)
                            ? ERROR_NETWORK : ERROR_HTTP;
                    outcome = failure(callback, status[0], errorCode, e.getMessage(), e);
                }
                final Runnable done = outcome;
                // The outcome and onFinish are posted as one runnable, so onFinish always directly
                // follows onSuccess or onFailed on the main thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        done.run();
                        callback.onFinish();
                    }
                });
            }
        });
    }

    private <T> Runnable failure(final WeCallback<T> callback, final int statusCode, final int errorCode,
                                 final String msg, final IOException e) {
        return new Runnable() {
            @Override
            public void run() {
                callback.onFailed(WeReq.this, statusCode, errorCode, msg, e);
            }
        };
    }

    /**
     * Sends the request and returns the answer's text; status[0] receives the HTTP status.
     */
    private String send(int[] status) throws IOException {
        log("--> " + method + " " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(config.connectTimeoutMs);
        conn.setReadTimeout(config.readTimeoutMs);
        conn.setRequestMethod(method);
        // The same URI is used to look up cookies before sending and to store them after the
        // answer.
        URI uri = URI.create(url);
        if (config.cookies != null) {
            // CookieManager.get returns the matching cookies as request headers, normally under
            // "Cookie".
            Map<String, List<String>> cookies = config.cookies.get(uri, Collections.<String, List<String>>emptyMap());
            for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
                for (String value : entry.getValue()) {
                    conn.addRequestProperty(entry.getKey(), value);
                }
            }
        }
        try {
            if (body != null) {
                // Must precede getOutputStream, which HttpURLConnection allows only for
                // output-enabled connections.
                conn.setDoOutput(true);
                if (multipart) {
                    writeMultipart(conn);
                } else {
                    // BaseParam bodies serialise themselves through toJson, so subclasses can
                    // choose their fields; other objects go through Gson.
                    String json = body instanceof BaseParam ? ((BaseParam) body).toJson() : GSON.toJson(body);
                    if (config.level == WeLog.Level.BODY) {
                        log(json);
                    }
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(json.getBytes("UTF-8"));
                    out.close();
                }
            }
            // getResponseCode sends the request if it is still pending and waits for the status
            // line; the status is recorded before any check.
            status[0] = conn.getResponseCode();
            log("<-- " + status[0] + " " + url);
            if (config.cookies != null) {
                // Cookies are stored from every answer, error statuses included, because this runs
                // before the status check.
                config.cookies.put(uri, conn.getHeaderFields());
            }
            // A non-2xx status becomes an IOException, which execute classifies as ERROR_HTTP from
            // the recorded status.
            if (status[0] < 200 || status[0] >= 300) {
                throw new IOException("HTTP " + status[0] + " " + conn.getResponseMessage());
            }
            String text = new String(readAll(conn.getInputStream()), "UTF-8");
            if (config.level == WeLog.Level.BODY) {
                log(text);
            }
            return text;
        } finally {
            // The connection is disconnected on every path, whether the answer was returned or an
            // exception was thrown.
            conn.disconnect();
        }
    }

    /**
     * Every public instance field that is not null becomes a part: a File as a file part named
     * after the field, anything else as its text.
     */
    private void writeMultipart(HttpURLConnection conn) throws IOException {
        // A random boundary made from a UUID without hyphens, so it is unlikely to occur inside
        // the part data.
        String boundary = "----WeHttp" + UUID.randomUUID().toString().replace("-", "");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        // getFields returns public fields, inherited ones included; static fields and null values
        // are skipped below.
        for (Field field : body.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object value;
            try {
                value = field.get(body);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (value == null) {
                continue;
            }
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(field.getName()).append('"');
            if (value instanceof File) {
                File file = (File) value;
                head.append("; filename=\"").append(file.getName()).append("\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    out.write(readAll(in));
                } finally {
                    in.close();
                }
            } else {
                head.append("\r\n\r\n").append(value);
                out.write(head.toString().getBytes("UTF-8"));
            }
            // Each part ends with CRLF before the next boundary; the closing boundary adds a
            // trailing "--".
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
    }

    /**
     * Reads until end of stream in 8 KB chunks; the whole answer or file is held in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private void log(String message) {
        // Nothing is logged unless a level other than NONE and a logger are both set.
        if (config.level != WeLog.Level.NONE && config.logger != null) {
            config.logger.log(message);
        }
    }
}
