/*
 * Stand-in for the Hyphenate (Easemob) customer-service SDK's ChatClient (com.hyphenate.chat): the
 * visitor account. Accounts are kept in memory by this stand-in (register, then log in with the same
 * password); no chat server is reached, so no agent message ever arrives. Each call answers on the
 * SDK's own worker thread, in call order, never on the caller's thread.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.helpdesk.callback.Callback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ChatClient {
    // the SDK's error codes
    private static final int INVALID_USER_NAME = 101;
    private static final int INVALID_PASSWORD = 102;
    private static final int USER_ALREADY_LOGIN = 200;
    private static final int USER_AUTHENTICATION_FAILED = 202;
    private static final int USER_ALREADY_EXIST = 203;
    private static final int USER_NOT_FOUND = 204;

    private static final ChatClient INSTANCE = new ChatClient();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ChatClient");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** user name to password; touched on the worker only */
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final ChatManager chatManager = new ChatManager();
    private volatile String currentUser;

    private ChatClient() {
    }

    public static ChatClient getInstance() {
        return INSTANCE;
    }

    /** Fails without an app key, as the SDK does. */
    public boolean init(Context context, Options options) {
        return options != null && !TextUtils.isEmpty(options.appkey);
    }

    public void setDebugMode(boolean debug) {
    }

    public void register(final String username, final String password, final Callback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(username)) {
                    callback.onError(INVALID_USER_NAME, "username is empty");
                } else if (TextUtils.isEmpty(password)) {
                    callback.onError(INVALID_PASSWORD, "password is empty");
                } else if (accounts.containsKey(username)) {
                    callback.onError(USER_ALREADY_EXIST, "user already exist");
                } else {
                    accounts.put(username, password);
                    callback.onSuccess();
                }
            }
        });
    }

    public void login(final String username, final String password, final Callback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (currentUser != null) {
                    callback.onError(USER_ALREADY_LOGIN, "user already login");
                } else if (!accounts.containsKey(username)) {
                    callback.onError(USER_NOT_FOUND, "user not found");
                } else if (!accounts.get(username).equals(password)) {
                    callback.onError(USER_AUTHENTICATION_FAILED, "wrong password");
                } else {
                    currentUser = username;
                    callback.onSuccess();
                }
            }
        });
    }

    public void logout(boolean unbindToken, final Callback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                currentUser = null;
                callback.onSuccess();
            }
        });
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    /** The logged-in account, or null. */
    public String getCurrentUserName() {
        return currentUser;
    }

    public ChatManager getChat() {
        return chatManager;
    }

    /** What init needs: the app key and the customer-service tenant. */
    public static class Options {
        private String appkey;
        private String tenantId;

        public Options setAppkey(String appkey) {
            this.appkey = appkey;
            return this;
        }

        public Options setTenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }
    }
}
