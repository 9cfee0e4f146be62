/*
 * Message record whose MessageType returns the constant name from toString. The three constructors
 * set the type and, optionally, the receiver and the content. They never set uuid, sender or
 * timestamp, so those stay null unless assigned later.
 */
package com.solrodor.racingcourier.json;

import java.util.Date;

public class OMessage {

    public enum MessageType {
        REGISTER_VERIFY_SMS("REGISTER_VERIFY_SMS"),
        LOGIN_VERIFY_SMS("LOGIN_VERIFY_SMS"),
        RESET_PASSWORD_VERIFY_SMS("RESET_PASSWORD_VERIFY_SMS"),
        DELIVER_VERIFY_SMS("DELIVER_VERIFY_SMS"),
        SFPAY_VERIFY_SMS("SFPAY_VERIFY_SMS");

        private String text;

        private MessageType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public String uuid;
    public MessageType type;
    public String sender;
    public String receiver;
    public String content;
    public Date timestamp;

    /**
     * Leaves receiver and content null.
     */
    public OMessage(MessageType type) {
        this.type = type;
    }

    /**
     * Leaves content null; the third constructor adds it.
     */
    public OMessage(MessageType type, String receiver) {
        this.type = type;
        this.receiver = receiver;
    }

    public OMessage(MessageType type, String receiver, String content) {
        this.type = type;
        this.receiver = receiver;
        this.content = content;
    }
}
