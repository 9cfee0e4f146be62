// Stand-in for the xcoding.commons framework's BaseAsyncLoader: a support Loader that runs one
// asynchronous request through loadAsync and delivers its data or failure on the main thread.
package xcoding.commons.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

public abstract class BaseAsyncLoader<T> extends Loader<LoaderResult<T>> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The request in flight; null when idle. A result from any other callback is dropped. */
    private AsyncCallback mCallback = null;
    /** The last result; one that came while stopped is delivered when the loader starts again. */
    private LoaderResult<T> mResult = null;
    /** Whether mResult reached the callbacks (the LoaderManager hands it to new ones itself). */
    private boolean mDelivered = false;
    /** The last loaded data, released when replaced or on reset. */
    private T mData = null;

    public BaseAsyncLoader(Context context) {
        super(context);
    }

    /**
     * Starts one request that reports through callback. isRefresh is true when started by
     * forceRefresh.
     */
    protected abstract void loadAsync(boolean isRefresh, AsyncCallback callback);

    protected abstract void cancelAsync();

    protected abstract void onReleaseData(T data);

    /**
     * Reloads from scratch, cancelling a request in flight; the result is flagged as a refresh.
     */
    public void forceRefresh() {
        startLoad(true, 1);
    }

    public boolean isLoading() {
        return mCallback != null;
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null && !mDelivered) {
            mDelivered = true;
            deliverResult(mResult);
        }
        if ((mResult == null && mCallback == null) || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        startLoad(false, 1);
    }

    @Override
    protected boolean onCancelLoad() {
        if (mCallback == null) {
            return false;
        }
        mCallback = null;
        cancelAsync();
        return true;
    }

    @Override
    protected void onReset() {
        onCancelLoad();
        if (mData != null) {
            onReleaseData(mData);
            mData = null;
        }
        mResult = null;
    }

    /**
     * Keeps a successful result and hands it to the callbacks if the loader is started.
     */
    protected void deliverLoadedData(LoaderResult<T> data) {
        T old = mData;
        mData = data.data;
        mResult = data;
        mDelivered = isStarted();
        if (mDelivered) {
            deliverResult(data);
        }
        if (old != null && old != data.data) {
            onReleaseData(old);
        }
    }

    void startLoad(boolean isRefresh, int page) {
        onCancelLoad();
        mCallback = new AsyncCallback(isRefresh, page);
        loadAsync(isRefresh, mCallback);
    }

    /**
     * The data delivered for a loaded response; BaseAsyncPageLoader merges pages here.
     */
    T onLoaded(AsyncCallback callback, T data) {
        return data;
    }

    private void finish(AsyncCallback callback, T data, Exception error) {
        if (callback != mCallback) {
            return;
        }
        mCallback = null;
        if (error != null) {
            mResult = new LoaderResult<T>(null, error, callback.mIsRefresh);
            mDelivered = isStarted();
            if (mDelivered) {
                deliverResult(mResult);
            }
        } else {
            deliverLoadedData(new LoaderResult<T>(onLoaded(callback, data), null, callback.mIsRefresh));
        }
    }

    /**
     * Reports the request's outcome; may be called on any thread.
     */
    public class AsyncCallback {
        final boolean mIsRefresh;
        /** The page this request loads, counting from 1. */
        final int mPage;

        AsyncCallback(boolean isRefresh, int page) {
            mIsRefresh = isRefresh;
            mPage = page;
        }

        public void onSuccess(T data) {
            post(data, null);
        }

        public void onFailure(Exception e) {
            post(null, e);
        }

        private void post(final T data, final Exception error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish(AsyncCallback.this, data, error);
                }
            });
        }
    }
}
