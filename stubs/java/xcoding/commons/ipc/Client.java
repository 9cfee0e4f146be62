// Stand-in for the xcoding.commons framework's Client: binds to a ServerService, introduces itself
// with onInitInfo, sends it Bundles (with a reply callback and timeout) and receives its pushes.
// Calls to the subclass run on the main thread.
package xcoding.commons.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class Client {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            onServerMessage(message);
            return true;
        }
    }));
    /** Callbacks waiting for a reply, by token. */
    private final Map<String, ReplyCallback> mReplies = new HashMap<String, ReplyCallback>();
    private Messenger mServer = null;
    private boolean mBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!mBound || service == null) {
                return;
            }
            Messenger server = new Messenger(service);
            Message message = Message.obtain(null, ClientInfo.MSG_CONNECT);
            message.replyTo = mMessenger;
            Bundle data = new Bundle();
            data.putBundle(ClientInfo.KEY_INFO, onInitInfo().getInfo());
            message.setData(data);
            try {
                server.send(message);
            } catch (RemoteException e) {
                return;
            }
            mServer = server;
            Client.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServer = null;
            mReplies.clear();
            Client.this.onServiceDisconnected();
        }
    };

    public Client(Context context) {
        mContext = context;
    }

    /**
     * The identity sent to the service when connecting.
     */
    protected abstract ClientInfo onInitInfo();

    protected abstract void onServiceConnected();

    protected abstract void onServiceDisconnected();

    /**
     * A push from the service (token is null).
     */
    protected abstract void onReceiveMessage(Bundle msg, String token);

    /**
     * Binds to the ServerService that intent names, creating it if needed.
     */
    public void bindService(Intent intent) {
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Says goodbye to the service and unbinds; later messages and replies are dropped.
     */
    public void unbindService() {
        if (!mBound) {
            return;
        }
        mBound = false;
        if (mServer != null) {
            Message message = Message.obtain(null, ClientInfo.MSG_DISCONNECT);
            message.replyTo = mMessenger;
            try {
                mServer.send(message);
            } catch (RemoteException e) {
                // The service is gone already.
            }
            mServer = null;
        }
        mReplies.clear();
        mContext.unbindService(mConnection);
    }

    /**
     * Sends msg to the service; its reply goes to callback unless timeoutMillis pass first.
     *
     * @throws RemoteException when not connected or the service is gone
     */
    public void sendMessage(Bundle msg, ReplyCallback callback, long timeoutMillis) throws RemoteException {
        if (mServer == null) {
            throw new RemoteException("not connected to the service");
        }
        final String token = callback == null ? null : UUID.randomUUID().toString();
        Message message = Message.obtain(null, ClientInfo.MSG_MESSAGE);
        message.replyTo = mMessenger;
        Bundle data = new Bundle();
        data.putBundle(ClientInfo.KEY_MSG, msg);
        data.putString(ClientInfo.KEY_TOKEN, token);
        message.setData(data);
        if (token != null) {
            mReplies.put(token, callback);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mReplies.remove(token);
                }
            }, timeoutMillis);
        }
        mServer.send(message);
    }

    private void onServerMessage(Message message) {
        if (mServer == null) {
            return;
        }
        Bundle data = message.getData();
        data.setClassLoader(getClass().getClassLoader());
        Bundle msg = data.getBundle(ClientInfo.KEY_MSG);
        msg.setClassLoader(getClass().getClassLoader());
        String token = data.getString(ClientInfo.KEY_TOKEN);
        if (message.what == ClientInfo.MSG_REPLY) {
            ReplyCallback callback = mReplies.remove(token);
            if (callback != null) {
                callback.onReplyMessage(msg);
            }
        } else if (message.what == ClientInfo.MSG_MESSAGE) {
            onReceiveMessage(msg, token);
        }
    }
}
