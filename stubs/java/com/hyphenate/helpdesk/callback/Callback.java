/*
 * Stand-in for the Hyphenate customer-service SDK's Callback (com.hyphenate.helpdesk.callback): the
 * answer to an account call, given on the SDK's worker thread.
 */
package com.hyphenate.helpdesk.callback;

public interface Callback {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
