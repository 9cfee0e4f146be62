// Stand-in for the xcoding.commons framework's ClientInfo: a Client's identity Bundle, and on the
// ServerService's side the Messenger that reaches that client.
package xcoding.commons.ipc;

import android.os.Bundle;
import android.os.Messenger;

public class ClientInfo {
    /** Message kinds between Client and ServerService. */
    static final int MSG_CONNECT = 1;
    static final int MSG_DISCONNECT = 2;
    static final int MSG_MESSAGE = 3;
    static final int MSG_REPLY = 4;
    static final String KEY_INFO = "info";
    static final String KEY_MSG = "msg";
    static final String KEY_TOKEN = "token";

    private final Bundle mInfo;
    /** Set by ServerService for a connected client. */
    Messenger mMessenger = null;

    public ClientInfo(Bundle info) {
        mInfo = info;
    }

    public Bundle getInfo() {
        return mInfo;
    }
}
