/*
 * Stand-in for the Hyphenate customer-service SDK's ChatManager (com.hyphenate.chat): keeps the
 * message listeners. No chat server is reached here, so none of them is ever called.
 */
package com.hyphenate.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

    ChatManager() {
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    /** Told of incoming messages and of the state of sent ones. */
    public interface MessageListener {
        void onMessage(List<Message> msgs);

        void onCmdMessage(List<Message> msgs);

        void onMessageStatusUpdate();

        void onMessageSent();
    }
}
