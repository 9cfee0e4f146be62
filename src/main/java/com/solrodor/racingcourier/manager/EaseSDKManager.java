/*
 * Keeps the app's customer-service chat session logged in through the helpdesk ChatClient, and
 * wires up its UI and message hooks. login() first registers an account built from the current
 * driver's mobile number via CreateAccountRunnable, then logs in via LoginRunnable. While it
 * remains the active runnable, each one reschedules itself on the main-thread handler after 12000
 * ms when it fails. The static username, password, isAlreadyCreate and the two runnable fields are
 * state shared by these steps, and SDK callbacks are reposted to the main thread before their main
 * work runs. Incoming notification messages with two ticket event names are forwarded as
 * EASEListenerManager broadcasts.
 */
package com.solrodor.racingcourier.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.easeui.Notifier;
import com.hyphenate.helpdesk.easeui.UIProvider;
import com.hyphenate.helpdesk.easeui.util.CommonUtils;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;
import com.hyphenate.helpdesk.easeui.util.UserUtil;
import com.hyphenate.util.EasyUtils;
import com.solrodor.racingcourier.EASEChatActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.ODriver;

import java.util.List;

import org.json.JSONObject;

import xcoding.commons.util.LogManager;

public final class EaseSDKManager {
    public static final String APP_KEY = "YOUR_EASEMOB_APP_KEY";
    //用户系统
    public static final String TENANT_ID = "YOUR_TENANT_ID";// 租户id
    public static final String PROJECT_ID = "YOUR_PROJECT_ID";// 技能组id
    /**
     * Not final: initUserInfo overwrites it with the generated username each time account details
     * are built.
     */
    public static String CLIENT_NAME; //访客昵称
    public static final String TARGET = "YOUR_SERVICE_IM_NUMBER";

    private EaseSDKManager() {

    }

    /**
     * Bound to the main looper, so delayed retries and the reposted callback bodies run on the UI
     * thread, in the same order as login() and cancelLogin() calls made there.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The current login attempt. Posted callbacks compare themselves against this field, so a
     * runnable dropped by cancelLogin() neither logs success nor schedules another retry.
     */
    private static LoginRunnable loginRunnable = null;
    private static CreateAccountRunnable createAccountRunnable = null;
    /**
     * Set when registration succeeds or returns code 203. LoginRunnable clears it when credentials
     * are empty, which sends login() back to the registration branch.
     */
    private static boolean isAlreadyCreate = false;//是否已经创建过账户了
    /**
     * Null until initUserInfo runs, and set to empty strings after a successful logout;
     * LoginRunnable treats both as missing credentials.
     */
    private static String username;
    private static String password;
    private static UIProvider uiProvider;
    /**
     * Each registerEventListener() call replaces this with a new listener and adds that one to the
     * chat manager.
     */
    protected static ChatManager.MessageListener messageListener = null;

    /**
     * Picks the phase: before an account exists it drives CreateAccountRunnable, afterwards
     * LoginRunnable. An idle runnable has its pending delayed retry removed and is run at once, so
     * the queued copy cannot fire a second time. A runnable that is mid-request is left alone and
     * the call just returns. A new runnable is made only when the field is null.
     */
    public static void login() {
        if (!isAlreadyCreate) {
            if (createAccountRunnable != null) {
                if (!(createAccountRunnable.mIsCreating)) {
                    handler.removeCallbacks(createAccountRunnable);
                    createAccountRunnable.run();
                }
                return;
            }
            createAccountRunnable = new CreateAccountRunnable();
            createAccountRunnable.run();
            return;
        }
        if (loginRunnable != null) {
            if (!(loginRunnable.mIsLogining)) {
                handler.removeCallbacks(loginRunnable);
                loginRunnable.run();
            }
            return;
        }
        loginRunnable = new LoginRunnable();
        loginRunnable.run();
    }

    /**
     * Returns the SDK's own record of an earlier login. It does not check the stored username;
     * LoginRunnable does that separately.
     */
    public static boolean isLogged() {
        return ChatClient.getInstance().isLoggedInBefore();
    }

    /**
     * Removes queued retries and nulls both fields. A request already in flight still completes,
     * but its posted callback then fails the identity check and stops there. isAlreadyCreate is
     * kept, so the next login() skips registration.
     */
    public static void cancelLogin() {
        if (createAccountRunnable != null) {
            handler.removeCallbacks(createAccountRunnable);
            createAccountRunnable = null;
        }
        if (loginRunnable != null) {
            handler.removeCallbacks(loginRunnable);
            loginRunnable = null;
        }
    }

    /**
     * Does nothing when the SDK reports no session. The credentials are cleared only in the
     * success callback, so after a failed logout they stay set.
     */
    public static void logout() {
        if (isLogged()) {
            ChatClient.getInstance().logout(true, new Callback() {
                @Override
                public void onError(int code, String error) {
                    LogManager.logE(EaseSDKManager.class, "failed to logout(" + error + ")");
                }

                @Override
                public void onProgress(int progress, String status) {
                }

                @Override
                public void onSuccess() {
                    username = "";
                    password = "";
                    LogManager.logI(EaseSDKManager.class, "logout successfully!");
                }
            });
        }
    }

    public static void setDebugMode(boolean debug) {
        ChatClient.getInstance().setDebugMode(debug);
    }

    /**
     * Opens the SDK chat screen addressed to the TARGET service number.
     */
    public static void startSessionActivity(Context context) {
        //会话界面
        Intent intent = new IntentBuilder(context)
                .setServiceIMNumber(TARGET)
                .build();
        context.startActivity(intent);
    }

    //生成客服的账号
    private static void initUserInfo(ODriver userInfo) {
        // The account name is a fixed prefix plus the driver's mobile, so mobile 12345 gives
        // jisudi12345. The same value also becomes CLIENT_NAME.
        username = "jisudi" + userInfo.mobile;
        CLIENT_NAME = username;
        password = "YOUR_ACCOUNT_PASSWORD";
    }

    //注册服务端的事件的监听器
    public static void registerEventListener() {
        messageListener = new ChatManager.MessageListener() {

            @Override
            public void onMessage(List<Message> msgs) {
                for (Message message : msgs) {
                    // A notification is raised only while the app is in the foreground and
                    // UIProvider reports no foreground activity of its own.
                    if (!UIProvider.getInstance().hasForegroundActivies() && EasyUtils.isAppRunningForeground(RootApplication.getInstance())) {
                        UIProvider.getInstance().getNotifier().onNewMsg(message);
                    }
                    if (message.isNotificationMessage()) {
                        String eventName = getEventNameByNotification(message);
                        // Only notification messages whose event name is one of these two are
                        // forwarded; a null or empty name from getEventNameByNotification is
                        // skipped.
                        if (!TextUtils.isEmpty(eventName)
                                && (eventName.equals("TicketStatusChangedEvent") || eventName.equals("CommentCreatedEvent"))) {
                            JSONObject jsonObject = null;
                            // If any level of weichat.event.ticket is missing, the exception is
                            // swallowed and the broadcast still goes out with a null payload, so
                            // receivers must accept null.
                            try {
                                jsonObject = message.getJSONObjectAttribute("weichat").getJSONObject("event").getJSONObject("ticket");
                            } catch (Exception e) {

                            }
                            EASEListenerManager.getInstance().sendBroadCast(eventName, jsonObject);
                        }
                    }
                }
            }

            @Override
            public void onCmdMessage(List<Message> msgs) {

            }

            @Override
            public void onMessageStatusUpdate() {

            }

            @Override
            public void onMessageSent() {

            }
        };

        ChatClient.getInstance().getChat().addMessageListener(messageListener);
    }

    /**
     * 获取easemob的事件的类型
     */
    private static String getEventNameByNotification(Message message) {

        // Reads weichat.event.eventName. It returns null when either object or the key is absent
        // or when reading throws.
        try {
            JSONObject weichat = message.getJSONObjectAttribute("weichat");
            if (weichat != null && weichat.has("event")) {
                JSONObject event = weichat.getJSONObject("event");
                if (event != null && event.has("eventName")) {
                    return event.getString("eventName");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // easemob登陆的runnable
    private static class LoginRunnable implements Runnable {
        /**
         * True from the start of run() until the attempt succeeds, fails or is rescheduled;
         * login() checks it so it does not start a second request.
         */
        public boolean mIsLogining = false;

        @Override
        public void run() {
            mIsLogining = true;
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // If the SDK already holds a session for this username, nothing is sent. A session
                // for another user is logged out, and the credentials are rebuilt from the current
                // driver before logging in.
                if (isLogged()) {
                    String currentUser = ChatClient.getInstance().getCurrentUserName();
                    if (username.equals(currentUser)) {
                        LogManager.logI(EaseSDKManager.class, "already login!");
                        mIsLogining = false;
                        return;
                    } else {
                        logout();
                        ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
                        // Without a driver the credentials cannot be rebuilt, so the attempt is
                        // retried 12000 ms later, but only while this runnable is still
                        // loginRunnable.
                        if (driver == null) {
                            if (loginRunnable == LoginRunnable.this) {
                                LogManager.logE(EaseSDKManager.class, "driver is null,would retry again later...");
                                mIsLogining = false;
                                handler.postDelayed(LoginRunnable.this, 12000L);
                            }
                            return;
                        }
                        initUserInfo(driver);
                    }
                }
                ChatClient.getInstance().login(username, password, new Callback() {
                    @Override
                    public void onError(int code, final String error) {
                        // The SDK callback is moved onto the main handler before it reads
                        // loginRunnable or reschedules.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (loginRunnable == LoginRunnable.this) {
                                    LogManager.logE(EaseSDKManager.class, "failed to login(" + error
                                            + "),would retry again later...");
                                    mIsLogining = false;
                                    handler.postDelayed(LoginRunnable.this, 12000L);
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onSuccess() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (loginRunnable == LoginRunnable.this) {
                                    LogManager.logI(EaseSDKManager.class, "login successfully!");
                                    mIsLogining = false;
                                }
                            }
                        });
                    }
                });
            } else {
                // Empty credentials mean no account has been set up. The flag is cleared and
                // login() is re-entered, which takes the registration branch, and that branch
                // fills username and password through initUserInfo.
                isAlreadyCreate = false;
                LogManager.logE(EaseSDKManager.class, "username or/and password is empty,would retry again later...");
                mIsLogining = false;
                login();
                return;
            }
        }
    }

    // create account runnable
    private static class CreateAccountRunnable implements Runnable {
        /**
         * True while a register request or a direct run is in progress; login() leaves a busy
         * runnable alone.
         */
        public boolean mIsCreating = false;

        @Override
        public void run() {
            mIsCreating = true;
            // Registration needs the driver's mobile. With no driver yet it reschedules itself
            // instead of failing, but only while it is still createAccountRunnable.
            ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
            if (driver == null) {
                if (createAccountRunnable == this) {
                    LogManager.logE(EaseSDKManager.class, "driver is null,would retry again later...");
                    retryDelayed();
                }
                return;
            }
            initUserInfo(driver);
            ChatClient.getInstance().register(username, password, new Callback() {
                @Override
                public void onError(int code, final String error) {
                    // Error code 203 is handled like success: the account is marked created and
                    // login() moves on to LoginRunnable. Every other code schedules a retry after
                    // 12000 ms.
                    if (203 == code) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isAlreadyCreate = true;
                                if (createAccountRunnable == CreateAccountRunnable.this) {
                                    LogManager.logI(EaseSDKManager.class, "account is already exist");
                                    mIsCreating = false;
                                    EaseSDKManager.login();
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (createAccountRunnable == CreateAccountRunnable.this) {
                                    LogManager.logE(EaseSDKManager.class, "failed to create account(" + error
                                            + "),would retry again later...");
                                    retryDelayed();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onProgress(int progress, String status) {
                }

                @Override
                public void onSuccess() {
                    // Set directly in the callback, before the post, so it holds even if
                    // cancelLogin() has since nulled createAccountRunnable. The posted part
                    // continues to login() only when this runnable is still current.
                    isAlreadyCreate = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (createAccountRunnable == CreateAccountRunnable.this) {
                                LogManager.logI(EaseSDKManager.class, "create account successfully!");
                                mIsCreating = false;
                                EaseSDKManager.login();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Clears the busy flag first, so a later login() call may run this runnable early and
         * remove the posted copy instead of waiting the full 12000 ms.
         */
        private void retryDelayed() {
            mIsCreating = false;
            handler.postDelayed(this, 12000L);
        }
    }

    /**
     * Returns null before initUserInfo runs, and an empty string after a successful logout.
     */
    public static String getUsername() {
        return username;
    }

    /**
     * Initialises UIProvider with context and installs the profile and notification providers. The
     * notification callbacks below capture this context and use it for titles, digests and launch
     * intents.
     */
    public static void initEaseUIProvider(final Context context) {
        // UIProvider对象中提供用户信息
        uiProvider = UIProvider.getInstance();
        uiProvider.init(context);
        UIProvider.getInstance().setUserProfileProvider(new UIProvider.UserProfileProvider() {
            @Override
            public void setNickAndAvatar(Context context, Message message, ImageView userAvatarView,
                                         TextView usernickView) {
                // Received messages show the agent's nick and avatar. Sent ones only get the
                // default avatar, and the null check covers layouts with no avatar view.
                if (message.direct() == Message.Direct.RECEIVE) {
                    UserUtil.setAgentNickAndAvatar(context, message, userAvatarView, usernickView);
                } else {
                    if (userAvatarView != null) {
                        userAvatarView.setImageResource(R.drawable.hd_default_avatar);
                    }
                }
            }

        });

        // 消息铃声通知栏
        uiProvider.getNotifier().setNotificationInfoProvider(new Notifier.NotificationInfoProvider() {
            @Override
            public String getTitle(Message message) {
                String nickname = context.getString(R.string.text_kefu);
                return nickname;
            }

            @Override
            public int getSmallIcon(Message message) {
                return 0;
            }

            @Override
            public String getDisplayedText(Message message) {
                String digest = CommonUtils.getMessageDigest(message, context);
                if (message.getType() == Message.Type.TXT) {
                    // In text digests, bracketed tokens of two or three characters are replaced,
                    // so "hi[ab]" becomes "hi[表情]"; bracketed text of other lengths is kept. The
                    // result is prefixed with the sender, as in "agent1: hi[表情]".
                    digest = digest.replaceAll("\\[.{2,3}\\]", "[表情]");
                }
                return message.getFrom() + ": " + digest;
            }

            @Override
            public String getLatestText(Message message, int fromUsersNum, int messageNum) {
                return null;
            }

            @Override
            public Intent getLaunchIntent(Message message) {
                // Tapping the notification opens EASEChatActivity addressed to the message sender,
                // with user nicks shown.
                Intent intent = new IntentBuilder(context)
                        .setTargetClass(EASEChatActivity.class)
                        .setServiceIMNumber(message.getFrom())
                        .setShowUserNick(true)
                        .build();
                return intent;
            }
        });

    }

    /**
     * Replaces the provider set in initEaseUIProvider with one that swaps the sides. Received
     * messages get the default avatar. Sent ones get the agent nick and avatar and then, when url
     * is non-empty, the image at url is loaded into the same view, with the default drawable
     * passed along.
     */
    public static void updateUserAvatar(final String url) {
        UIProvider.getInstance().setUserProfileProvider(new UIProvider.UserProfileProvider() {
            @Override
            public void setNickAndAvatar(Context context, Message message, ImageView userAvatarView,
                                         TextView usernickView) {
                userAvatarView.setBackground(null);
                if (message.direct() == Message.Direct.RECEIVE) {
                    userAvatarView.setImageResource(R.drawable.hd_default_avatar);
                } else {
                    UserUtil.setAgentNickAndAvatar(context, message, userAvatarView, usernickView);

                    if (!TextUtils.isEmpty(url)) {
                        NetManager.getInstance().loadImageFromUrl(context, url, userAvatarView,
                                R.drawable.hd_default_avatar, false);
                    }
                }

            }

        });
    }

}
