/*
 * Stand-in for Glide 3's Volley integration (com.bumptech.glide.integration.volley.VolleyUrlLoader),
 * which no registry serves for Glide 3. A working replacement: each GlideUrl is fetched through the
 * app's Volley RequestQueue, with its headers and Glide's priority, and the body is handed back to
 * Glide as the stream.
 */
package com.bumptech.glide.integration.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class VolleyUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    private final RequestQueue requestQueue;

    public VolleyUrlLoader(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl url, int width, int height) {
        return new VolleyStreamFetcher(requestQueue, url);
    }

    /** Registered with Glide for GlideUrl to InputStream; every loader it builds shares the queue. */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final RequestQueue requestQueue;

        /**
         * Only the constructor taking a RequestQueue exists in this stub. Glide's Volley Factory
         * also has a Context constructor that builds and shares its own internal queue.
         */
        public Factory(RequestQueue requestQueue) {
            this.requestQueue = requestQueue;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new VolleyUrlLoader(requestQueue);
        }

        @Override
        public void teardown() {
        }
    }

    /** Runs on Glide's loader thread: it queues the request and waits for Volley's answer. */
    private static final class VolleyStreamFetcher implements DataFetcher<InputStream> {
        private final RequestQueue requestQueue;
        private final GlideUrl url;
        private volatile BytesRequest request;

        VolleyStreamFetcher(RequestQueue requestQueue, GlideUrl url) {
            this.requestQueue = requestQueue;
            this.url = url;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            BytesRequest bytesRequest = new BytesRequest(url, priority);
            request = bytesRequest;
            requestQueue.add(bytesRequest);
            return new ByteArrayInputStream(bytesRequest.await());
        }

        @Override
        public void cleanup() {
        }

        @Override
        public String getId() {
            return url.getCacheKey();
        }

        @Override
        public void cancel() {
            BytesRequest bytesRequest = request;
            if (bytesRequest != null) {
                bytesRequest.cancel();
            }
        }
    }

    /** A GET whose body is the result; the waiting thread is woken by the answer or by cancel(). */
    private static final class BytesRequest extends Request<byte[]> {
        private final GlideUrl url;
        private final Request.Priority priority;
        private boolean finished;
        private byte[] body;
        private VolleyError error;

        BytesRequest(GlideUrl url, com.bumptech.glide.Priority glidePriority) {
            super(Method.GET, url.toStringUrl(), null);
            this.url = url;
            this.priority = Request.Priority.valueOf(glidePriority.name());
        }

        @Override
        public Map<String, String> getHeaders() {
            return url.getHeaders();
        }

        @Override
        public Request.Priority getPriority() {
            return priority;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            finish(response, null);
        }

        @Override
        public void deliverError(VolleyError volleyError) {
            finish(null, volleyError);
        }

        @Override
        public void cancel() {
            super.cancel();
            finish(null, null);
        }

        private synchronized void finish(byte[] data, VolleyError volleyError) {
            if (!finished) {
                finished = true;
                body = data;
                error = volleyError;
                notifyAll();
            }
        }

        synchronized byte[] await() throws Exception {
            while (!finished) {
                wait();
            }
            if (error != null) {
                throw error;
            }
            if (body == null) {
                throw new IOException("Request cancelled: " + getUrl());
            }
            return body;
        }
    }
}
