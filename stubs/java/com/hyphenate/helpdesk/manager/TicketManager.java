/*
 * Stand-in for the Hyphenate customer-service SDK's TicketManager (com.hyphenate.helpdesk.manager):
 * leave-message tickets. A working replacement of the helpdesk's ticket store: each ticket is kept in
 * memory for the tenant, service IM number and logged-in account it was written for, and read back
 * newest first, a page at a time, as the JSON TicketListResponse holds. Answers come on the manager's
 * worker thread, never on the caller's.
 */
package com.hyphenate.helpdesk.manager;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.util.ISO8601DateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TicketManager {
    // the SDK's error codes
    private static final int GENERAL_ERROR = 1;
    private static final int USER_NOT_LOGIN = 201;

    private static final TicketManager INSTANCE = new TicketManager();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TicketManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** tickets per tenant/IM number/account, newest first; touched on the worker only */
    private final Map<String, List<JSONObject>> tickets = new HashMap<String, List<JSONObject>>();
    private long nextId = 1;

    private TicketManager() {
    }

    public static TicketManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the ticket in body (a NewTicketBody as JSON: content, creator) and answers with the kept
     * ticket as JSON (id, subject, content, created_at, creator). The subject is the content.
     */
    public void createLeaveMessage(final String body, final String tenantId, final String imNumber,
                                   final ValueCallBack<String> callback) {
        final String user = ChatClient.getInstance().getCurrentUserName();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (user == null) {
                    callback.onError(USER_NOT_LOGIN, "not logged in");
                    return;
                }
                JSONObject ticket;
                try {
                    JSONObject newTicket = new JSONObject(body);
                    String content = newTicket.optString("content").trim();
                    if (content.isEmpty()) {
                        callback.onError(GENERAL_ERROR, "ticket content is empty");
                        return;
                    }
                    ticket = new JSONObject()
                            .put("id", nextId++)
                            .put("subject", content)
                            .put("content", content)
                            .put("created_at", new ISO8601DateFormat().format(new Date()))
                            .put("creator", newTicket.optJSONObject("creator"));
                } catch (JSONException e) {
                    callback.onError(GENERAL_ERROR, "invalid ticket: " + e.getMessage());
                    return;
                }
                String key = key(tenantId, imNumber, user);
                List<JSONObject> kept = tickets.get(key);
                if (kept == null) {
                    kept = new ArrayList<JSONObject>();
                    tickets.put(key, kept);
                }
                kept.add(0, ticket);
                callback.onSuccess(ticket.toString());
            }
        });
    }

    /** Answers page (from 0) of size tickets as {"entities":[...]}, empty past the last one. */
    public void getTickets(final String tenantId, final String imNumber, final int page, final int size,
                           final ValueCallBack<String> callback) {
        final String user = ChatClient.getInstance().getCurrentUserName();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (user == null) {
                    callback.onError(USER_NOT_LOGIN, "not logged in");
                    return;
                }
                if (page < 0 || size <= 0) {
                    callback.onError(GENERAL_ERROR, "invalid page " + page + " of size " + size);
                    return;
                }
                List<JSONObject> kept = tickets.get(key(tenantId, imNumber, user));
                JSONArray entities = new JSONArray();
                if (kept != null) {
                    for (int i = page * size; i < kept.size() && i < (page + 1) * size; i++) {
                        entities.put(kept.get(i));
                    }
                }
                try {
                    callback.onSuccess(new JSONObject().put("entities", entities).toString());
                } catch (JSONException e) {
                    callback.onError(GENERAL_ERROR, e.getMessage());
                }
            }
        });
    }

    private static String key(String tenantId, String imNumber, String user) {
        return tenantId + "/" + imNumber + "/" + user;
    }
}
