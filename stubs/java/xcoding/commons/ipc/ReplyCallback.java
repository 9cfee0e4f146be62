// Stand-in for the xcoding.commons framework's ReplyCallback: receives the ServerService's reply
// to a Client.sendMessage.
package xcoding.commons.ipc;

import android.os.Bundle;

public interface ReplyCallback {
    void onReplyMessage(Bundle msg);
}
