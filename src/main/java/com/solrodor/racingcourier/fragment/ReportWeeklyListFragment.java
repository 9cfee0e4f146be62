/*
 * Shows a paged, pull-to-refresh list of weekly reports inside a LoadingView that switches between
 * loading, empty, failure and content states. One loader with id 0 is created with a page size of
 * 10 and sends its results to the callbacks. The first successful result wires up the list, its
 * listeners and the adapter, and later results replace the adapter's data. Scrolling to the end
 * asks the loader for the next page, and a trailing footer shows paging progress or a retry.
 * Tapping a row opens the detail fragment with that report, and a trip-completed notification
 * forces a reload.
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
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OReportWeekly;
import com.solrodor.racingcourier.json.wrapper.BReportWeeklyWrapper;
import com.solrodor.racingcourier.loader.ReportsWeeklyListLoader;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.utility.DateUtils;
import com.solrodor.racingcourier.view.LoadingFooterView;
import com.solrodor.racingcourier.view.LoadingView;

import java.io.Serializable;
import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.adapterview.OnPageScrollListener;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.MathUtilities;

public class ReportWeeklyListFragment extends BaseFragment {
    /**
     * Passed to the loader both as its constructor argument and through setPageSize.
     */
    private static final int DEFAULT_QUERY_LIMIT = 10;

    private SwipeRefreshLayout mPullRefresh = null;
    private ListView mList = null;
    /**
     * Kept so that a failed pull refresh can ask the listener to re-check the list's scroll
     * position.
     */
    private OnPageScrollListener mListListener = null;
    private GenericAdapter<OReportWeekly> mListAdapter = null;
    /**
     * Non-null only while the loader reports that more pages remain; onLoadSuccess adds or drops
     * it as isLoadedAll changes.
     */
    private LoadingFooterView mListFooter = null;
    /**
     * Set from the value initLoader returns and again inside onCreateLoader; the notification
     * callback checks it for null before using it.
     */
    private ReportsWeeklyListLoader mReportsWeeklyListLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setActionBarTitle(R.string.report_weekly_list_title);

        // The list views inside this LoadingView are looked up only after the first successful
        // load, so they stay null until then.
        final LoadingView loadingView = new LoadingView(getActivity(), R.layout.report_weekly_list);
        // initLoader reuses an existing loader with id 0 and calls onCreateLoader only when none
        // exists.
        mReportsWeeklyListLoader = (ReportsWeeklyListLoader)getLoaderManager().initLoader(0, null, new BaseLoaderCallbacks<BReportWeeklyWrapper>() {
            @Override
            public Loader<LoaderResult<BReportWeeklyWrapper>> onCreateLoader(int loaderId, Bundle bundle) {
                mReportsWeeklyListLoader = new ReportsWeeklyListLoader(getActivity(), DEFAULT_QUERY_LIMIT);
                mReportsWeeklyListLoader.setPageSize(DEFAULT_QUERY_LIMIT);
                return mReportsWeeklyListLoader;
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BReportWeeklyWrapper>> curLoader, BReportWeeklyWrapper data, boolean isRefresh) {
                final ReportsWeeklyListLoader loader = (ReportsWeeklyListLoader)curLoader;
                // mList is null on the first delivery and again after onDestroyView clears it, so
                // a recreated view rebuilds all list wiring in this branch.
                if (mList == null) {
                    mPullRefresh = (SwipeRefreshLayout)loadingView.findViewById(R.id.refresh_controller);
                    mList = (ListView)loadingView.findViewById(R.id.list);
                    mPullRefresh.setColorSchemeResources(R.color.pull_refresh_rotate_1, R.color.pull_refresh_rotate_2, R.color.pull_refresh_rotate_3);
                    mPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The refresh spinner stays on until a success or failure with
                            // isRefresh set turns it off.
                            loader.forceRefresh();
                        }
                    });

                    mList.setOnScrollListener(mListListener = new OnPageScrollListener() {
                        @Override
                        public void onPageScrolled(AbsListView view) {
                            // No page is requested while a load is running, when the footer is
                            // gone because everything has loaded, or while the footer shows a
                            // failure; in that last case paging resumes only through the footer's
                            // retry.
                            if (!loader.isLoading() && mListFooter != null && !mListFooter.isFailure()) {
                                loader.forcePageLoad();
                            }
                        }
                    });
                    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            Bundle params = new Bundle();
                            // Footers are added as not selectable, so clicks come only from report
                            // rows, and position indexes the adapter's data.
                            params.putSerializable("REPORTWEEKLYDETAIL_REPORT", (Serializable)mListAdapter.queryData(position));
                            startFragment(ReportWeeklyDetailFragment.class, params);
                        }
                    });

                    // Adding a footer before setAdapter makes ListView wrap the adapter for
                    // headers and footers, which older platform versions require before a footer
                    // can be added later. The placeholder is removed once the wrapping exists.
                    View footerPlaceholder = new View(getActivity());
                    mList.addFooterView(footerPlaceholder, null, false);

                    mListAdapter = new GenericAdapter<OReportWeekly>(getActivity(), data.reports, createListDataProcessor(inflater));
                    mList.setAdapter(mListAdapter);

                    mList.removeFooterView(footerPlaceholder);
                }
                else {
                    // After a pull refresh the spinner is stopped and the list scrolls back to the
                    // top.
                    if (isRefresh) {
                        mPullRefresh.setRefreshing(false);
                        mList.smoothScrollToPosition(0);
                    }

                    // setData gets the loader's whole result each time rather than a page to
                    // append.
                    mListAdapter.setData(data.reports);
                }

                // Once the loader reports everything loaded, the footer is removed and cleared.
                // While more remain, a footer is created once, with its fixed height from the
                // loading_footer_height dimension.
                if (loader.isLoadedAll()) {
                    if (mListFooter != null) {
                        mList.removeFooterView(mListFooter.getView());
                        mListFooter = null;
                    }
                }
                else if (mListFooter == null) {
                    mListFooter = new LoadingFooterView(getActivity());
                    View footerView = mListFooter.getView();
                    footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.loading_footer_height)));
                    mList.addFooterView(footerView, null, false);
                }

                // An empty result shows the empty state, whose retry calls refresh(). Because the
                // check runs on every delivery, an empty refresh also lands here.
                if (data.reports.size() == 0) {
                    loadingView.toEmpty(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
                else {
                    loadingView.toSuccess();
                }
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BReportWeeklyWrapper>> curLoader, Exception error, boolean isRefresh) {
                LogManager.logE(ReportWeeklyListFragment.class, "load report weekly list failed.", error);
                // Content is showing only if an earlier load succeeded, so this failure came from
                // a refresh or a page request rather than the first load.
                if (loadingView.isContentShowing()) {
                    if (isRefresh) {
                        mPullRefresh.setRefreshing(false);
                        ToastManager.showLong(getActivity(), R.string.pull_refresh_failed);
                        // The failed refresh may have left the list at its end with no new scroll
                        // event, so the listener is asked to re-check and can request a page.
                        mListListener.checkOnPageScrolled(mList);
                    }
                    else if (mListFooter != null) {
                        final ReportsWeeklyListLoader loader = (ReportsWeeklyListLoader)curLoader;
                        mListFooter.toFailure(new Runnable() {
                            @Override
                            public void run() {
                                loader.forcePageLoad();
                            }
                        });
                    }
                }
                else {
                    // Nothing has loaded yet, so the whole view shows the failure state with a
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These fields point at views of the destroyed view. The loader stays with the
        // LoaderManager, so the next delivery goes through the mList == null branch and rebuilds
        // them.
        mPullRefresh = null;
        mList = null;
        mListListener = null;
        mListAdapter = null;
        mListFooter = null;
    }

    private DataProcessor<OReportWeekly> createListDataProcessor(final LayoutInflater inflater) {
        return new DataProcessor<OReportWeekly>() {
            @Override
            @SuppressLint("InflateParams")
            public View onCreateView(Context context, int position, final OReportWeekly reportWeekly) {
                // The ViewHolder tag stores the two TextViews in the order date range, income,
                // which onUpdateView relies on when it reads them back.
                View item = inflater.inflate(R.layout.report_weekly_list_item, null);
                TextView dateRange = (TextView)item.findViewById(R.id.date_range);
                TextView income = (TextView)item.findViewById(R.id.income);
                // The row shows the start and end dates, both in MM_SPRIT_DD format, joined by " -
                // ".
                dateRange.setText(DateUtils.format(reportWeekly.start, DateUtils.DateFormatType.MM_SPRIT_DD) + " - " + DateUtils.format(reportWeekly.end, DateUtils.DateFormatType.MM_SPRIT_DD));
                // Income is the currency string resource followed by the weekly total rounded to
                // two places by MathUtilities.round.
                income.setText(string(R.string.text_rmb_dollar) + MathUtilities.round(reportWeekly.data.total.floatValue(), 2));
                item.setTag(new ViewHolder(dateRange, income));
                return item;
            }

            @Override
            public void onUpdateView(Context context, int position, View convertView, final OReportWeekly reportWeekly) {
                System.out.println("-----reportWeekly: " + JsonManager.createJsonString(reportWeekly));
                //Update data.
                View[] childs = ((ViewHolder)convertView.getTag()).getParams();
                TextView dateRange = (TextView)childs[0];
                TextView income = (TextView)childs[1];
                dateRange.setText(DateUtils.format(reportWeekly.start, DateUtils.DateFormatType.MM_SPRIT_DD) + " - " + DateUtils.format(reportWeekly.end, DateUtils.DateFormatType.MM_SPRIT_DD));
                income.setText(string(R.string.text_rmb_dollar) + MathUtilities.round(reportWeekly.data.total.floatValue(), 2));
            }
        };
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        super.bindRefreshTypes(binder);
        // The callback is registered under the NOTIFY_TRIP_COMPLETED key and forces the loader to
        // reload. It does nothing before a loader exists.
        binder.put("NOTIFY_TRIP_COMPLETED", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                if (mReportsWeeklyListLoader != null) {
                    // The refresh layout only exists once the first page has been shown.
                    if (mPullRefresh != null) {
                        mPullRefresh.setRefreshing(true);
                    }
                    mReportsWeeklyListLoader.forceRefresh();
                }
            }
        });
    }
}
