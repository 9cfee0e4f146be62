/*
 * Shows weekly earning reports as swipeable chart pages under tabs, loaded a page at a time by a
 * ReportsWeeklyLoader that is created in onCreateView. The first result, or the first after a
 * refresh, either builds the pager or shows an empty view whose retry re-arms that path. Later
 * results refill the shared mData list and make the adapter rebuild its pages. While more data may
 * exist, the adapter adds a trailing "more" page, and selecting it asks the loader for the next
 * page. First-or-refresh results, and failures as null, go to a parent EarningFragment so it can
 * update its summary and stop its spinner.
 */
package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OReportWeekly;
import com.solrodor.racingcourier.json.wrapper.BReportWeeklyWrapper;
import com.solrodor.racingcourier.loader.ReportsWeeklyLoader;
import com.solrodor.racingcourier.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.util.LogManager;

/**
 * 收益统计包裹页面
 */
public class EarningChartWrapperFragment extends BaseFragment {

    /** 查询limit数量 */
    private static final int DEFAULT_QUERY_LIMIT = 5;

    /**
     * Chooses between building or resetting the pager and only replacing page data. refreshData
     * and the empty-view retry set it; handling a first-or-refresh result, or a failure while
     * content is showing, clears it.
     */
    private boolean isFirstOrRefreshLoad = true;
    private ViewPager mViewPager;
    private LoadingView mContentView;
    private ReportsWeeklyLoader mReportsWeeklyLoader;
    /**
     * Report list shared with the pager adapter and the page listener. It is created in initPager,
     * so it stays null until the first non-empty result; later results clear and refill this same
     * list rather than replacing it.
     */
    private List<OReportWeekly> mData;
    /**
     * This is taken from the loader while not all data is loaded, and again on every refresh.
     */
    private boolean isLoadedAll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The tab and pager inside this layout are looked up only after toSuccess switches the
        // view to its content state.
        mContentView = new LoadingView(getActivity(), R.layout.earning_chart_wrapper);
        // initLoader reuses an existing loader with id 0 in this fragment's LoaderManager, so
        // onCreateLoader runs only when none exists yet.
        getLoaderManager().initLoader(0, null, new BaseLoaderCallbacks<BReportWeeklyWrapper>() {
            @Override
            public Loader<LoaderResult<BReportWeeklyWrapper>> onCreateLoader(int id, Bundle args) {
                // The same limit goes to the constructor and to setPageSize, so each page request
                // asks for five reports.
                mReportsWeeklyLoader = new ReportsWeeklyLoader(getActivity(), DEFAULT_QUERY_LIMIT);
                mReportsWeeklyLoader.setPageSize(DEFAULT_QUERY_LIMIT);
                return mReportsWeeklyLoader;
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BReportWeeklyWrapper>> loader, BReportWeeklyWrapper data, boolean isRefresh) {
                try {
                    final ReportsWeeklyLoader _loader = (ReportsWeeklyLoader) loader;
                    // Once the flag is true, a plain page load cannot change it; only a refresh
                    // reads it from the loader again.
                    if (!isLoadedAll || isRefresh) {
                        isLoadedAll = _loader.isLoadedAll();
                    }

                    if (isFirstOrRefreshLoad) {
                        isFirstOrRefreshLoad = false;

                        // The parent is told before the empty check, so an empty result still sets
                        // its income row to zero and stops its spinner.
                        reportDataCallback(data);

                        if (data.reports == null || data.reports.size() == 0) {
                            // The retry sets the first-load flag again so the next result rebuilds
                            // the view through this branch.
                            mContentView.toEmpty(new Runnable() {
                                @Override
                                public void run() {
                                    isFirstOrRefreshLoad = true;
                                    refresh();
                                }
                            });
                        } else {
                            // A refresh that arrives after the pager exists refills mData in
                            // place, rebuilds every page and moves back to the first page.
                            if (isRefresh) {
                                if (mData != null) {
                                    mData.clear();
                                    mData.addAll(data.reports);
                                }
                                if (mViewPager != null) {
                                    mViewPager.getAdapter().notifyDataSetChanged();
                                    mViewPager.setCurrentItem(0, true);
                                }
                            }

                            mContentView.toSuccess();
                            // The pager is set up only once; later first-or-refresh results reuse
                            // it and its listener.
                            if (mViewPager == null) {
                                TabLayout tab = (TabLayout) mContentView.findViewById(R.id.tab);
                                mViewPager = (ViewPager) mContentView.findViewById(R.id.pager);

                                initPager(mViewPager, data);
                                tab.setupWithViewPager(mViewPager);

                                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                    @Override
                                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                    }

                                    @Override
                                    public void onPageSelected(int position) {
                                        // 滑到“更多”页时加载下一页
                                        if (!isLoadedAll && !_loader.isLoading() && position == mData.size()) {
                                            // The placeholder page sits at index mData.size(), so
                                            // with five reports it is page 5. The isLoading check
                                            // stops a second request from starting while one is
                                            // still running.
                                            _loader.forcePageLoad();
                                        }
                                    }

                                    @Override
                                    public void onPageScrollStateChanged(int state) {

                                    }
                                });
                            }
                        }
                    } else {
                        if (data != null && data.reports != null) {
                            // isLoadedAll has already been updated for this result. Example: 5
                            // reports shown, the loader now reports everything loaded, so getCount
                            // is 5; a result that still holds 5 reports brings the "no more data"
                            // toast.
                            if (data.reports.size() == mViewPager.getAdapter().getCount() && !isRefresh) {
                                ToastManager.showLong(getActivity(), R.string.text_has_no_more_data);
                            }
                            // The list is refilled in place because the adapter and the page
                            // listener both read this same mData.
                            mData.clear();
                            mData.addAll(data.reports);

                        }

                        if (isRefresh) {
                            reportDataCallback(data);
                        }

                        // Since getItemPosition returns POSITION_NONE, this recreates every page
                        // with the new list.
                        mViewPager.getAdapter().notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BReportWeeklyWrapper>> loader, Exception error, boolean isRefresh) {
                // When content is already visible, a failure only shows a toast and keeps the
                // pager. The flag is cleared, so the next success takes the update path. Otherwise
                // the whole view switches to a failure state with a retry.
                if (mContentView.isContentShowing()) {
                    isFirstOrRefreshLoad = false;
                    ToastManager.showShort(mActivity, error.toString());
                } else {
                    LogManager.logE(EarningChartWrapperFragment.class, "get weekly report failed.", error);
                    mContentView.toFailure(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }

                // The parent receives null, which leaves its income value unchanged but still
                // stops its refresh spinner.
                Fragment parentFrag = getParentFragment();
                if (parentFrag instanceof EarningFragment) {
                    ((EarningFragment) parentFrag).reportDataCallback(null);
                }
            }
        });

        return mContentView;
    }

    /**
     * Data is forwarded only when the parent is an EarningFragment; otherwise it is dropped.
     */
    private void reportDataCallback(BReportWeeklyWrapper data) {
        Fragment parentFrag = getParentFragment();
        if (parentFrag instanceof EarningFragment) {
            ((EarningFragment) getParentFragment()).reportDataCallback(data);
        }
    }

    /**
     * 初始化Pager
     */
    private void initPager(ViewPager pager, BReportWeeklyWrapper data) {

        // The adapter and the page listener rely on mData from here on.
        mData = new ArrayList<OReportWeekly>();
        mData.addAll(data.reports);

        // The child fragment manager is used because the chart pages are nested inside this
        // fragment.
        pager.setAdapter(new ReportsFragmentStatePagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(0);
    }

    /**
     * 收益统计FragmentStatePagerAdapter
     */
    class ReportsFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        public ReportsFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment singleChart;
            // This position exists only while not all data is loaded (see getCount). It holds the
            // "more" placeholder instead of a chart.
            if (position == mData.size()) {
                singleChart = FragmentFactory.createFragment(PlaceholderFragment.class);
            } else {
                OReportWeekly report = mData.get(position);
                singleChart = FragmentFactory.createFragment(EarningChartFragment.class);
                Bundle data = new Bundle();
                // Each chart page receives its report as a serializable argument under this key.
                data.putSerializable("EARNINGCHART_CHARTDATA", report);
                singleChart.setArguments(data);
            }
            return singleChart;
        }

        @Override
        public int getCount() {
            // Example: with 5 reports and more still to load there are 6 pages, and the last one
            // is "more".
            return isLoadedAll ? mData.size() : mData.size() + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // When all data is loaded, every position maps to a report. Otherwise the last
            // position is titled with the "more" string.
            return isLoadedAll ? mData.get(position).title : position == mData.size() ? string(R.string.text_more) : mData.get(position).title;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate each page on notifyDataSetChanged,
            // so pages never keep a report from before the list was refilled.
            return POSITION_NONE;
        }
    }

    /**
     * Requests the next page without touching the load flags. It does nothing before the loader is
     * created.
     */
    public void retryPageLoad() {
        if (mReportsWeeklyLoader != null) {
            mReportsWeeklyLoader.forcePageLoad();
        }
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        super.bindRefreshTypes(binder);
        // A completed trip triggers a full refresh of the weekly reports.
        binder.put("NOTIFY_TRIP_COMPLETED", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                refreshData();
            }
        });
    }

    public void refreshData() {
        // The flag is set before forceRefresh so the result resets the pager and is passed on to
        // the parent.
        isFirstOrRefreshLoad = true;
        if (mReportsWeeklyLoader != null) {
            mReportsWeeklyLoader.forceRefresh();
        }
    }
}
