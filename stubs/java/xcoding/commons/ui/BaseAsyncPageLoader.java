// Stand-in for the xcoding.commons framework's BaseAsyncPageLoader: a BaseAsyncLoader that loads
// page after page and delivers all pages loaded so far, merged.
package xcoding.commons.ui;

import android.content.Context;

public abstract class BaseAsyncPageLoader<T> extends BaseAsyncLoader<T> {
    private int mPageSize = 20;
    /** The last page loaded, counting from 1; 0 before the first. */
    private int mPage = 0;
    private boolean mLoadedAll = false;
    /** The pages loaded so far, merged. */
    private T mPages = null;

    public BaseAsyncPageLoader(Context context) {
        super(context);
    }

    /**
     * Loads one page; page counts from 1 and start is the offset of its first item.
     */
    protected abstract void loadPageAsync(boolean isRefresh, int start, int page, AsyncCallback callback);

    protected abstract int getCount(T data);

    /**
     * Appends newData to oldData and returns the merged data.
     */
    protected abstract T merge(T oldData, T newData);

    /**
     * A page with fewer items than this is the last one.
     */
    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    /**
     * Loads the next page; does nothing while a request is in flight.
     */
    public void forcePageLoad() {
        if (!isLoading()) {
            startLoad(false, mPages == null ? 1 : mPage + 1);
        }
    }

    public boolean isLoadedAll() {
        return mLoadedAll;
    }

    @Override
    protected void loadAsync(boolean isRefresh, AsyncCallback callback) {
        loadPageAsync(isRefresh, callback.mPage == 1 ? 0 : getCount(mPages), callback.mPage, callback);
    }

    @Override
    T onLoaded(AsyncCallback callback, T data) {
        mLoadedAll = getCount(data) < mPageSize;
        mPages = callback.mPage == 1 ? data : merge(mPages, data);
        mPage = callback.mPage;
        return mPages;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mPages = null;
        mPage = 0;
        mLoadedAll = false;
    }
}
