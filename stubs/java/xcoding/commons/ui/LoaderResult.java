// Stand-in for the xcoding.commons framework's LoaderResult: what a BaseAsyncLoader delivers, the
// data or the failure, and whether the load was a refresh.
package xcoding.commons.ui;

public class LoaderResult<T> {
    final T data;
    final Exception error;
    final boolean isRefresh;

    LoaderResult(T data, Exception error, boolean isRefresh) {
        this.data = data;
        this.error = error;
        this.isRefresh = isRefresh;
    }
}
