/*
 * Shows the current driver's completed trips as a paged list with pull-to-refresh, opening a
 * trip's details when a row is tapped. onCreateView registers a GetTripsLoader and returns a
 * LoadingView; each load result arrives in onLoadSuccess or onLoadFailure, which wire up the list
 * widgets on the first success and then only swap data, footer and state. A loading footer stays
 * attached while more pages remain, and the scroll listener uses it to decide when to ask for the
 * next page. The row builder reads the package-type map kept from the latest result, and a
 * "NOTIFY_TRIP_CANCEL" refresh event forces a reload through the stored loader.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OAddress;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OLocation;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.loader.GetTripsLoader;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.PackageCountUtils;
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
import xcoding.commons.util.CommonUtilities;
import xcoding.commons.util.LogManager;

public class CompletedTripsFragment extends BaseFragment
{
    /**
     * Its class name is the tag whose network requests onDestroy cancels.
     */
    public static final Class<CompletedTripsFragment> LOG_TAG = CompletedTripsFragment.class;

    /**
     * Passed to GetTripsLoader both as its limit and as its page size, so each request asks for 10
     * trips.
     */
    private static final int DEFAULT_QUERY_LIMIT = 10;

    private SwipeRefreshLayout mPullRefresh = null;
    private OnPageScrollListener mListListener = null;
    private ListView mListView = null;
    private LoadingFooterView mListFooter = null;
    private GenericAdapter<OTrip> mListAdapter = null;
    private LoadingView mLoadingView = null;
    /**
     * Replaced on every successful load and read by the row builder, so rows made or updated after
     * a load use that result's package types.
     */
    private Map<String, String> mPackageTypes;

    /**
     * Kept so the refresh-event callback can force a reload; it stays null until onCreateLoader
     * runs, and onDestroyView does not clear it.
     */
    private GetTripsLoader mGetHistoryTripLoader;

    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The LoadingView is the fragment's root view, and the list widgets are looked up inside
        // it on the first successful load.
        mLoadingView = new LoadingView(getActivity(), R.layout.fragment_completed_trips);

        // Loader id 0: LoaderManager reuses an existing loader with this id instead of calling
        // onCreateLoader again.
        getLoaderManager().initLoader(0, null,
                new BaseLoaderCallbacks<BTripListWrapper>() {

                    @Override
                    public Loader<LoaderResult<BTripListWrapper>> onCreateLoader(
                            int id, Bundle args)
                    {
                        // With no current driver the loader is created with an empty uuid rather
                        // than failing.
                        String unid = "";
                        ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
                        if (driver != null) {
                            unid = driver.uuid;
                        }
                        mGetHistoryTripLoader = new GetTripsLoader(
                                mActivity, unid, DEFAULT_QUERY_LIMIT, true);
                        mGetHistoryTripLoader.setPageSize(DEFAULT_QUERY_LIMIT);
                        return mGetHistoryTripLoader;
                    }

                    @Override
                    protected void onLoadSuccess(
                            final Loader<LoaderResult<BTripListWrapper>> loader,
                            BTripListWrapper data, boolean isForceRefresh)
                    {
                        try {
                            // Stored before any row is built so that both row callbacks see this
                            // result's package types.
                            mPackageTypes = data.getPackageTypes();
                            final GetTripsLoader tripLoader = (GetTripsLoader)loader;
                            // mListView is null on the first success after the view is created, or
                            // after onDestroyView cleared it, so listeners, adapter and colours
                            // are wired once per view.
                            if (mListView == null) {
                                mPullRefresh = (SwipeRefreshLayout) mLoadingView
                                        .findViewById(R.id.refresh_controller);
                                mListView = (ListView) mLoadingView
                                        .findViewById(R.id.history_trip_list);
                                mPullRefresh.setColorSchemeResources(
                                        R.color.pull_refresh_rotate_1,
                                        R.color.pull_refresh_rotate_2,
                                        R.color.pull_refresh_rotate_3);
                                // A pull starts forceRefresh, whose result comes back with
                                // isForceRefresh true; that case stops the spinner below, or shows
                                // a toast on failure.
                                mPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                    @Override
                                    public void onRefresh()
                                    {
                                        tripLoader.forceRefresh();
                                    }
                                });
                                // The next page is requested only when no load is running, a
                                // footer exists (it is removed once everything is loaded) and the
                                // footer is not showing a failure. After a failed page load,
                                // loading therefore resumes only through the footer's retry.
                                mListView
                                        .setOnScrollListener(
                                        mListListener = new OnPageScrollListener() {
                                            @Override
                                            public void onPageScrolled(
                                                    AbsListView view)
                                            {
                                                if (!tripLoader
                                                        .isLoading())
                                                {
                                                    if (mListFooter != null) {
                                                        if (!mListFooter
                                                                .isFailure()) {
                                                            tripLoader
                                                                    .forcePageLoad();
                                                        }
                                                    }
                                                }
                                            } 
                                        });

                                mListView
                                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(
                                                    AdapterView<?> parent,
                                                    View view, int index, long id)
                                            {
                                                try
                                                {
                                                    Bundle info = new Bundle();
                                                    // The trip at the tapped position is passed under
                                                    // "TRIP_INFO" as a Serializable; any exception from
                                                    // the lookup, cast or navigation is only printed.
                                                    info.putSerializable("TRIP_INFO",
                                                            (Serializable) mListAdapter.queryData(index));
                                                    startFragment(TripDetailFragment.class, info);
                                                } catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        );


                                // A temporary footer is added before setAdapter so the list accepts footers later
                                View footer = new View(getActivity());
                                mListView.addFooterView(footer, null, false);
                                // On the first success the adapter is built around this result's
                                // trip list and the row builder below.
                                mListAdapter = new GenericAdapter<OTrip>(
                                        getActivity(), data.trips,
                                        createListDataProcessor(inflater));
                                mListView.setAdapter(mListAdapter);
                                // The placeholder is removed again at once, so the only footer
                                // left is the loading footer added further down.
                                mListView.removeFooterView(footer);
                            } else {
                                // Only a forced refresh stops the pull spinner and scrolls back to
                                // the top; after a page load the list keeps its position.
                                if (isForceRefresh) {
                                    mPullRefresh.setRefreshing(false);
                                    mListView.smoothScrollToPosition(0);
                                }

                                // The adapter's contents are replaced with data.trips from this
                                // result.
                                mListAdapter.setData(data.trips);
                            }

                            // Whether the footer is attached mirrors whether more pages remain,
                            // and the scroll listener checks it before paging.
                            if (tripLoader.isLoadedAll()) {
                                if (mListFooter != null) {
                                    mListView.removeFooterView(mListFooter
                                            .getView());
                                    mListFooter = null;
                                }
                            } else {
                                if (mListFooter == null) {
                                    // The footer is created only once while pages remain. Its
                                    // width matches the list, and its height comes from the
                                    // loading_footer_height dimension.
                                    mListFooter = new LoadingFooterView(
                                            getActivity());
                                    View footer = mListFooter.getView();
                                    footer.setLayoutParams(new AbsListView.LayoutParams(
                                            AbsListView.LayoutParams.MATCH_PARENT,
                                            getResources()
                                                    .getDimensionPixelOffset(
                                                            R.dimen.loading_footer_height)));
                                    // Added as not selectable, so taps on the footer do not reach
                                    // the item click listener.
                                    mListView.addFooterView(footer, null, false);
                                }
                            }

                            // An empty result shows the empty state, whose action calls refresh()
                            // to try again.
                            if (data.trips.size() == 0) {
                                mLoadingView
                                .toEmpty(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        refresh();
                                    }
                                });
                            } else {
                                mLoadingView.toSuccess();
                            }

                        } catch (Exception e)
                        {
                            // Any exception while applying the result is only printed, and the
                            // screen keeps its previous state.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onLoadFailure(
                            final Loader<LoaderResult<BTripListWrapper>> loader,
                            Exception e, boolean isForceRefresh)
                    {
                        LogManager.logE(CompletedTripsFragment.class,
                                "get history trip failed.", e);
                        // Content is showing only after a successful load; the first failure
                        // instead gets the full-screen failure state below.
                        if (mLoadingView.isContentShowing()) {
                            if (isForceRefresh) {
                                mPullRefresh.setRefreshing(false);
                                ToastManager.showLong(getActivity(),
                                        R.string.pull_refresh_failed);
                                // After a failed pull-to-refresh, checkOnPageScrolled is run on
                                // the list so paging can continue from its current position.
                                mListListener.checkOnPageScrolled(mListView);
                            } else {
                                if (mListFooter != null) {
                                    final GetTripsLoader tripLoader = (GetTripsLoader) loader;

                                    // A failed page load marks the footer as failed. While it
                                    // reports failure the scroll listener skips paging, so the
                                    // footer's retry is what calls forcePageLoad again.
                                    mListFooter
                                            .toFailure(new Runnable() {

                                                @Override
                                                public void run()
                                                {
                                                    tripLoader.forcePageLoad();
                                                }

                                            }
                                                    );
                                }
                            }
                        } else {
                            // With nothing shown yet, the whole screen shows failure, and its
                            // retry action calls refresh().
                            mLoadingView
                                    .toFailure(new Runnable() {

                                        @Override
                                        public void run()
                                        {
                                            refresh();
                                        }
                                    });
                        }
                    }
        });
        return mLoadingView;
    }

    @SuppressLint("InflateParams")
	private DataProcessor<OTrip> createListDataProcessor(final LayoutInflater inflater)
    {
        // The dp sizes are converted to pixels once and captured by both row callbacks.
        final int margin = CommonUtilities.dip2px(mActivity, 5);
        final int vPadding = CommonUtilities.dip2px(mActivity, 2);
        final int hPadding = CommonUtilities.dip2px(mActivity, 5);
        return new DataProcessor<OTrip>() {

            @Override
            public View onCreateView(Context context, int index,
                    OTrip data)
            {
                // The row is inflated with no parent, which is why the InflateParams lint warning
                // is suppressed.
                View view = inflater.inflate(
                        R.layout.completed_trip_list_item, null);
                TextView address = (TextView) view
                        .findViewById(R.id.address);
                TextView name = (TextView) view.findViewById(R.id.name);
                LinearLayout packageParent = (LinearLayout) view.findViewById(R.id.package_parent);
                // Package views are added only when a row is created; onUpdateView just updates
                // the counts on the views added here.
                PackageCountUtils.addPackageTextViews(mActivity,
                        packageParent, data.request, mPackageTypes,
                        0, margin, vPadding, hPadding);
                PackageCountUtils.updatePackageCounts(mActivity,
                        packageParent, data.request, mPackageTypes,
                        0, margin, vPadding, hPadding);

                TextView mobile = (TextView) view
                        .findViewById(R.id.mobile);
                TextView abnormal = (TextView) view
                        .findViewById(R.id.abnormal);
                TextView orderType = (TextView) view
                        .findViewById(R.id.tv_order_type);
                // drop_off and its address must be non-null, because the address, receiver and
                // mobile fields are read without checks.
                OLocation dropOff = data.drop_off;
                OAddress addr = dropOff.address;
                address.setText(addr.getFullAddress());
                name.setText(addr.receiver);
                mobile.setText(addr.mobile);
                // Each branch sets colour, text, background and visibility together, so a row
                // reused for a trip with another status shows nothing left over from before.
                if (data.status == OTrip.TripStatusType.CANCELED) {
                    abnormal.setTextColor(color(R.color.color_yellow));
                    abnormal.setText(R.string.text_cancel);
                    abnormal.setBackgroundResource(R.drawable.bg_textview_cancel_border);
                    abnormal.setVisibility(View.VISIBLE);
                } else if (data.status == OTrip.TripStatusType.ABNORMAL) {
                    abnormal.setTextColor(color(R.color.color_red));
                    abnormal.setText(R.string.text_abnornal);
                    abnormal.setBackgroundResource(R.drawable.bg_textview_abnormal_border);
                    abnormal.setVisibility(View.VISIBLE);
                } else {
                    abnormal.setVisibility(View.GONE);
                }
                // The order-type label is shown only for requests where isFromDw() is true, and
                // hidden otherwise because rows are reused.
                if(data.request.isFromDw()){
                	orderType.setText(R.string.product_type_dawang);
                	orderType.setVisibility(View.VISIBLE);
                }
                else{
                	orderType.setVisibility(View.GONE);
                }
                
                
                // The order of the views here sets the indices that onUpdateView reads: 0 address,
                // 1 packageParent, 2 name, 3 mobile, 4 abnormal, 5 orderType.
                view.setTag(new DataProcessor.ViewHolder(address, packageParent,
                        name, mobile, abnormal ,orderType));
                return view;
            }

            @Override
            public void onUpdateView(Context context, int index,
                    View view, OTrip data)
            {
                // A recycled row gets its child views from the holder stored at creation; the
                // indices below must match the order passed there.
                DataProcessor.ViewHolder holder = (DataProcessor.ViewHolder) view.getTag();
                View[] views = holder.getParams();
                TextView address = (TextView) views[0];
                LinearLayout packageParent = (LinearLayout) views[1];
                // Only the counts are updated here; the package views themselves come from
                // onCreateView.
                PackageCountUtils.updatePackageCounts(mActivity,
                        packageParent, data.request, mPackageTypes,
                        0, margin, vPadding, hPadding);
                TextView name = (TextView) views[2];
                TextView mobile = (TextView) views[3];
                TextView abnormal = (TextView) views[4];
                TextView orderType = (TextView) views[5];


                OLocation dropOff = data.drop_off;
                OAddress addr = dropOff.address;
                address.setText(addr.getFullAddress());
                name.setText(addr.receiver);
                mobile.setText(addr.mobile);
                // Uses the same status mapping as onCreateView; the two must change together, or
                // new and reused rows would look different.
                if (data.status == OTrip.TripStatusType.CANCELED) {
                    abnormal.setTextColor(color(R.color.color_yellow));
                    abnormal.setText(R.string.text_cancel);
                    abnormal.setBackgroundResource(R.drawable.bg_textview_cancel_border);
                    abnormal.setVisibility(View.VISIBLE);
                } else if (data.status == OTrip.TripStatusType.ABNORMAL) {
                    abnormal.setTextColor(color(R.color.color_red));
                    abnormal.setText(R.string.text_abnornal);
                    abnormal.setBackgroundResource(R.drawable.bg_textview_abnormal_border);
                    abnormal.setVisibility(View.VISIBLE);
                } else {
                    abnormal.setVisibility(View.GONE);
                }
                if(data.request.isFromDw()){
                	orderType.setText(R.string.product_type_dawang);
                	orderType.setVisibility(View.VISIBLE);
                }
                else{
                	orderType.setVisibility(View.GONE);
                }
            }

        };
    }

    @Override
    public void onDestroyView()
    {
        // Clearing these references makes the next onLoadSuccess see a null mListView and rebuild
        // the widgets for the new view. mLoadingView is not cleared here, because onCreateView
        // replaces it.
        super.onDestroyView();
        mPullRefresh = null;
        mListView = null;
        mListListener = null;
        mListAdapter = null;
        mListFooter = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Outstanding requests tagged with this class's name are cancelled only when the fragment
        // is destroyed, not when its view is.
        NetManager.getInstance().cancelAllRequests(LOG_TAG.getName());
    }

    @Override
    protected void bindRefreshTypes(
            Map<String, RefreshTypeCallback> binder)
    {
        super.bindRefreshTypes(binder);

        // When a trip is cancelled, the list reloads so the new status appears. Nothing happens if
        // no loader has been created yet.
        binder.put("NOTIFY_TRIP_CANCEL", new RefreshTypeCallback() {

            @Override
            public void onRefresh(Bundle data)
            {
                if (mGetHistoryTripLoader != null) {
                    if (mLoadingView != null) {
                        // The loading view is reset before the forced reload, and the reset is
                        // skipped if the view does not exist.
                        mLoadingView.reset();
                    }
                    mGetHistoryTripLoader.forceRefresh();
                }
            }
        });
    }

}
