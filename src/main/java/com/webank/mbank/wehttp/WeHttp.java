package com.webank.mbank.wehttp;

import android.content.Context;

import java.net.CookieManager;

/**
 * The WeBank SDKs' HTTP client. One process-wide configuration (timeouts, logging, cookies, base
 * URL); get/post build a request whose relative URL is resolved against the base URL.
 */
public class WeHttp {
    private static final Config CONFIG = new Config();

    public static Config config() {
        return CONFIG;
    }

    public static WeReq get(String url) {
        return new WeReq(CONFIG, "GET", url);
    }

    public static WeReq post(String url) {
        return new WeReq(CONFIG, "POST", url);
    }

    public static class Config {
        int connectTimeoutMs = 15000;
        int readTimeoutMs = 15000;
        WeLog.Level level = WeLog.Level.NONE;
        WeLog.Logger logger;
        /**
         * Null until cookieWebView is called; then the cookies the servers set go back with every
         * later request.
         */
        CookieManager cookies;
        String baseUrl = "";

        /**
         * Timeouts in seconds. HttpURLConnection has no write timeout: writing counts against the
         * read timeout.
         */
        public Config timeout(int connect, int read, int write) {
            connectTimeoutMs = connect * 1000;
            readTimeoutMs = Math.max(read, write) * 1000;
            return this;
        }

        public Config log(WeLog.Level level, WeLog.Logger logger) {
            this.level = level;
            this.logger = logger;
            return this;
        }

        /**
         * Keeps a session cookie store for the SDK's requests (the original shares it with the
         * WebView's cookies; only the SDK's own requests use it here).
         */
        public Config cookieWebView(Context context) {
            if (cookies == null) {
                cookies = new CookieManager();
            }
            return this;
        }

        public Config baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }
    }
}
