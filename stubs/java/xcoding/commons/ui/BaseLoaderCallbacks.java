// Stand-in for the xcoding.commons framework's BaseLoaderCallbacks: splits a LoaderResult into
// onLoadSuccess and onLoadFailure.
package xcoding.commons.ui;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public abstract class BaseLoaderCallbacks<T> implements LoaderManager.LoaderCallbacks<LoaderResult<T>> {

    /**
     * isRefresh is true when the result comes from forceRefresh.
     */
    protected abstract void onLoadSuccess(Loader<LoaderResult<T>> loader, T data, boolean isRefresh);

    protected abstract void onLoadFailure(Loader<LoaderResult<T>> loader, Exception error, boolean isRefresh);

    @Override
    public void onLoadFinished(Loader<LoaderResult<T>> loader, LoaderResult<T> result) {
        if (result.error != null) {
            onLoadFailure(loader, result.error, result.isRefresh);
        } else {
            onLoadSuccess(loader, result.data, result.isRefresh);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult<T>> loader) {
    }
}
