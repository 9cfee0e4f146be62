/*
 * Shows the user's ratings as a paged list with pull-to-refresh, inside a LoadingView that
 * switches between loading, empty, failure and content states. onCreateView starts a
 * GetRatingListLoader that fetches ten items per page. On the first success it wires up the list,
 * and on later successes it replaces the adapter data. After each success it adds or removes a
 * loading footer, depending on whether the loader reports that everything is loaded. Swiping
 * forces a full refresh, and reaching the page end forces the next page load. Failures are shown
 * through a toast, the footer or the LoadingView, depending on what is already on screen. View
 * references are dropped in onDestroyView, and requests tagged with this class name are cancelled
 * in onDestroy.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.ORating;
import com.solrodor.racingcourier.json.wrapper.BRatingsWrapper;
import com.solrodor.racingcourier.loader.GetRatingListLoader;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.utility.DateUtils;
import com.solrodor.racingcourier.view.LoadingFooterView;
import com.solrodor.racingcourier.view.LoadingView;

import java.util.List;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.adapterview.OnPageScrollListener;
import xcoding.commons.util.LogManager;

public class RatingListFragment extends BaseFragment {

    /**
     * Serves as the class passed to logging and, through getName(), as the tag used to cancel this
     * fragment's network requests.
     */
    public static final Class<RatingListFragment> LOG_TAG = RatingListFragment.class;

    /**
     * Used both as the loader's constructor argument and as its page size, so each page asks for
     * ten ratings.
     */
    private static final int DEFAULT_QUERY_LIMIT = 10;

    /**
     * These view fields stay null until the first successful load and are reset in onDestroyView;
     * mListView being null marks the next success as a first load.
     */
    private SwipeRefreshLayout mPullRefresh = null;
    private ListView mListView;
    private OnPageScrollListener mListListener = null;
    private LoadingFooterView mListFooter = null;
    private GenericAdapter<ORating> mListAdapter = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(R.string.title_user_rating);
        final LoadingView loadingView = new LoadingView(getActivity(), R.layout.fragment_rating_list);
        getLoaderManager().initLoader(0, null, new BaseLoaderCallbacks<BRatingsWrapper>() {
            @Override
            public Loader<LoaderResult<BRatingsWrapper>> onCreateLoader(int id, Bundle args) {
                GetRatingListLoader loader = new GetRatingListLoader(mActivity, DEFAULT_QUERY_LIMIT);
                loader.setPageSize(DEFAULT_QUERY_LIMIT);
                return loader;
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BRatingsWrapper>> loader, BRatingsWrapper result,
                                         boolean isForced) {
                // This cast holds because onCreateLoader here only ever returns a
                // GetRatingListLoader.
                final GetRatingListLoader curLoader = (GetRatingListLoader) loader;
                List<ORating> mReportList = result.ratings;
                // This branch runs again after onDestroyView nulls mListView, so a recreated view
                // is wired up anew.
                if (mListView == null) {
                    // first load.
                    mPullRefresh = (SwipeRefreshLayout) loadingView.findViewById(R.id.refresh_controller);
                    mListView = (ListView) loadingView.findViewById(R.id.rating_list);

                    mPullRefresh.setColorSchemeResources(R.color.pull_refresh_rotate_1,
                            R.color.pull_refresh_rotate_2, R.color.pull_refresh_rotate_3);
                    mPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @SuppressWarnings("ConstantConditions")
                        @Override
                        public void onRefresh() {
                            curLoader.forceRefresh();
                        }
                    });

                    mListView.setOnScrollListener(mListListener = new OnPageScrollListener() {
                        @Override
                        public void onPageScrolled(AbsListView view) {
                            // Paging is skipped while a load is running, when there is no footer
                            // (all pages loaded), or when the footer shows a failure; in that last
                            // case only the footer's retry resumes paging.
                            if (!curLoader.isLoading() && (mListFooter != null) && !mListFooter.isFailure()) {
                                curLoader.forcePageLoad();
                            }
                        }
                    });

                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        }
                    });

                    // A footer added before setAdapter makes ListView wrap the adapter so footers
                    // can be added later, which older Android versions require for the loading
                    // footer below; this placeholder is removed right after.
                    View tempFooter = new View(getActivity());
                    mListView.addFooterView(tempFooter, null, false);

                    mListAdapter = new GenericAdapter<ORating>(getActivity(), mReportList,
                            createListDataProcessor(inflater));
                    mListView.setAdapter(mListAdapter);

                    mListView.removeFooterView(tempFooter);
                } else {
                    // A forced success comes from a swipe or a refresh, so the spinner is stopped
                    // and the list returns to the top.
                    if (isForced) {
                        mPullRefresh.setRefreshing(false);
                        mListView.smoothScrollToPosition(0);
                    }
                    mListAdapter.setData(mReportList);
                }

                // The footer's presence mirrors whether more pages remain; removing it also stops
                // the scroll listener from paging.
                if (curLoader.isLoadedAll()) {
                    if (mListFooter != null) {
                        mListView.removeFooterView(mListFooter.getView());
                        mListFooter = null;
                    }
                } else {
                    if (mListFooter == null) {
                        mListFooter = new LoadingFooterView(getActivity());
                        View footerView = mListFooter.getView();
                        footerView.setLayoutParams(new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                getResources().getDimensionPixelOffset(R.dimen.loading_footer_height)));
                        mListView.addFooterView(footerView, null, false);
                    }
                }

                // An empty result shows the empty state, whose retry calls refresh().
                if (mReportList.isEmpty()) {
                    loadingView.toEmpty(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                } else {
                    loadingView.toSuccess();
                }
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BRatingsWrapper>> loader, Exception exception,
                                         boolean isForced) {
                LogManager.logE(RatingListFragment.class, "get rating list failed.", exception);
                // If content is already showing, the failure came after an earlier success, so the
                // list stays visible; otherwise the initial load failed.
                if (loadingView.isContentShowing()) {
                    if (isForced) {
                        mPullRefresh.setRefreshing(false);
                        ToastManager.showLong(getActivity(), R.string.pull_refresh_failed);
                        // Runs the page-end check on the list again after a failed refresh.
                        mListListener.checkOnPageScrolled(mListView);
                    } else {
                        // A non-forced failure while content shows is a page load failure; the
                        // footer's retry forces that page load again.
                        if (mListFooter != null) {
                            final GetRatingListLoader curLoader = (GetRatingListLoader) loader;
                            mListFooter.toFailure(new Runnable() {
                                @Override
                                public void run() {
                                    curLoader.forcePageLoad();
                                }
                            });
                        }
                    }
                } else {
                    // The initial load failed, so the whole view shows the failure state with a
                    // retry that calls refresh().
                    loadingView.toFailure(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        });
        return loadingView;
    }

    /**
     * onCreateView inflates a row and stores its three views in a ViewHolder tag, and onUpdateView
     * reads them back by index, so the order passed to ViewHolder must stay content, bar, time.
     */
    private DataProcessor<ORating> createListDataProcessor(final LayoutInflater inflater) {
        return new DataProcessor<ORating>() {
            @SuppressLint("InflateParams")
            @Override
            public View onCreateView(Context context, int position, ORating r) {
                // The row is inflated without a parent, which is why the InflateParams lint
                // warning is suppressed.
                View view = inflater.inflate(R.layout.rating_list_item, null);
                TextView content = (TextView) view.findViewById(R.id.rating_content);
                RatingBar bar = (RatingBar) view.findViewById(R.id.rating_bar);
                TextView time = (TextView) view.findViewById(R.id.rating_time);

                content.setText(r.comment);
                bar.setRating(r.star);
                // The timestamp is shown as year, month, day, hour and minute.
                time.setText(DateUtils.format(r.timestamp, DateUtils.DateFormatType.YYYY_MM_DD_HH_MM));

                view.setTag(new ViewHolder(content, bar, time));
                return view;
            }

            @Override
            public void onUpdateView(Context context, int position, View view, ORating r) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // The indices 0, 1 and 2 match the order the views were given to ViewHolder in
                // onCreateView.
                View[] listItemParams = holder.getParams();
                TextView content = (TextView) listItemParams[0];
                RatingBar bar = (RatingBar) listItemParams[1];
                TextView time = (TextView) listItemParams[2];

                content.setText(r.comment);
                bar.setRating(r.star);
                time.setText(DateUtils.format(r.timestamp, DateUtils.DateFormatType.YYYY_MM_DD_HH_MM));
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling these lets the next onLoadSuccess treat the recreated view as a first load.
        mPullRefresh = null;
        mListView = null;
        mListListener = null;
        mListAdapter = null;
        mListFooter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This cancels requests whose tag is this class name.
        NetManager.getInstance().cancelAllRequests(LOG_TAG.getName());
    }
}
