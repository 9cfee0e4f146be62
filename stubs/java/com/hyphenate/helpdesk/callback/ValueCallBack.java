/*
 * Stand-in for the Hyphenate customer-service SDK's ValueCallBack (com.hyphenate.helpdesk.callback):
 * the answer to a call that returns a value, given on the SDK's worker thread.
 */
package com.hyphenate.helpdesk.callback;

public interface ValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String error);
}
