// Stand-in for the xcoding.commons framework's ServerService: a bound Service that exchanges
// Bundles with its Clients through Messengers, pushes to them and answers their requests. Calls
// to the subclass run on the main thread.
package xcoding.commons.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ServerService extends Service {
    /** The connected clients by their Messenger's binder. */
    private final Map<IBinder, ClientInfo> mClients = new LinkedHashMap<IBinder, ClientInfo>();
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            onClientMessage(message);
            return true;
        }
    }));

    protected abstract void onClientConnected(ClientInfo client);

    protected abstract void onClientDisconnected(ClientInfo client);

    /**
     * A request from a client; token is non-null when the client waits for replyMessage.
     */
    protected abstract void onReceiveMessage(ClientInfo from, Bundle msg, String token);

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        synchronized (mClients) {
            mClients.clear();
        }
        super.onDestroy();
    }

    /**
     * The clients bound now; safe from any thread.
     */
    protected ClientInfo[] getConnectedClients() {
        synchronized (mClients) {
            return mClients.values().toArray(new ClientInfo[mClients.size()]);
        }
    }

    /**
     * Pushes msg to the client's onReceiveMessage.
     */
    protected void sendMessage(ClientInfo to, Bundle msg) throws RemoteException {
        send(to, ClientInfo.MSG_MESSAGE, msg, null);
    }

    /**
     * Answers the request that came with token; the client's ReplyCallback gets msg.
     */
    protected void replyMessage(ClientInfo to, Bundle msg, String token) throws RemoteException {
        send(to, ClientInfo.MSG_REPLY, msg, token);
    }

    private void send(ClientInfo to, int what, Bundle msg, String token) throws RemoteException {
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putBundle(ClientInfo.KEY_MSG, msg);
        data.putString(ClientInfo.KEY_TOKEN, token);
        message.setData(data);
        to.mMessenger.send(message);
    }

    private void onClientMessage(Message message) {
        if (message.replyTo == null) {
            return;
        }
        Bundle data = message.getData();
        data.setClassLoader(getClassLoader());
        IBinder key = message.replyTo.getBinder();
        ClientInfo client;
        switch (message.what) {
            case ClientInfo.MSG_CONNECT:
                client = new ClientInfo(data.getBundle(ClientInfo.KEY_INFO));
                client.mMessenger = message.replyTo;
                synchronized (mClients) {
                    mClients.put(key, client);
                }
                onClientConnected(client);
                break;
            case ClientInfo.MSG_DISCONNECT:
                synchronized (mClients) {
                    client = mClients.remove(key);
                }
                if (client != null) {
                    onClientDisconnected(client);
                }
                break;
            case ClientInfo.MSG_MESSAGE:
                synchronized (mClients) {
                    client = mClients.get(key);
                }
                if (client != null) {
                    Bundle msg = data.getBundle(ClientInfo.KEY_MSG);
                    msg.setClassLoader(getClassLoader());
                    onReceiveMessage(client, msg, data.getString(ClientInfo.KEY_TOKEN));
                }
                break;
            default:
                break;
        }
    }
}
