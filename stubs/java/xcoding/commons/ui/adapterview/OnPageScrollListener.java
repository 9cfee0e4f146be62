// Stand-in for the xcoding.commons framework's OnPageScrollListener: calls onPageScrolled when a
// list is scrolled to its last item, for loading the next page.
package xcoding.commons.ui.adapterview;

import android.widget.AbsListView;

public abstract class OnPageScrollListener implements AbsListView.OnScrollListener {

    public abstract void onPageScrolled(AbsListView view);

    /**
     * Calls onPageScrolled now if the list shows its last item.
     */
    public void checkOnPageScrolled(AbsListView view) {
        int count = view.getCount();
        if (count > 0 && view.getLastVisiblePosition() >= count - 1) {
            onPageScrolled(view);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            onPageScrolled(view);
        }
    }
}
