/*
 * Shows the current driver's past trips in a paged, pull-to-refresh list wrapped in a LoadingView.
 * Loader 0 is a GetTripsLoader. Its first successful result for a view builds the list, adapter,
 * paging scroll listener and item clicks, and later results replace the adapter data. A loading
 * footer is present while more pages remain and is removed once the loader reports everything
 * loaded. Trip-completed and trip-cancel notifications force a refresh through the stored loader
 * reference, and onDestroyView clears the view references so the next view is set up from scratch.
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
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.loader.GetTripsLoader;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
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

public class HistoryTripFragment extends BaseFragment {

    /**
     * The class serves as the log tag, and its name is the tag passed to cancelAllRequests in
     * onDestroy.
     */
    public static final Class<HistoryTripFragment> LOG_TAG = HistoryTripFragment.class;
    /**
     * Passed both as the query limit in the loader constructor and as the loader's page size.
     */
    private static final int DEFAULT_QUERY_LIMIT = 10;
    private SwipeRefreshLayout mPullRefresh = null;
    private OnPageScrollListener mListListener = null;
    private ListView mListView = null;
    private LoadingFooterView mListFooter = null;
    private GenericAdapter<OTrip> mListAdapter;
    /**
     * Kept so the refresh notifications can reach the loader. It stays null until onCreateLoader
     * runs, which the notification handlers check.
     */
    private GetTripsLoader mGetHistoryTripLoader;
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(R.string.title_history_trip);
        // The LoadingView wraps the trip layout and is the root view returned. It switches between
        // the failure, empty and success states below.
        final LoadingView loadingView = new LoadingView(getActivity(), R.layout.fragment_historytrip);
        // initLoader only calls onCreateLoader when no loader with id 0 exists, so a loader that
        // survives view recreation is reused with its stored reference.
        getLoaderManager().initLoader(0, null, new BaseLoaderCallbacks<BTripListWrapper>(){
            @Override
            public Loader<LoaderResult<BTripListWrapper>> onCreateLoader(int id, Bundle args) {
                ODriver oDriver = StoreDataManager.getInstance().getCurrentDriver();
                // Without a current driver the loader receives an empty uuid rather than null.
                String driverUuid = "";
                if(oDriver != null)
                    driverUuid = oDriver.uuid;
                mGetHistoryTripLoader = new GetTripsLoader(mActivity, driverUuid, DEFAULT_QUERY_LIMIT, true);
                mGetHistoryTripLoader.setPageSize(DEFAULT_QUERY_LIMIT);
                return mGetHistoryTripLoader;
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BTripListWrapper>> curLoader, Exception error, boolean mayRetry) {
                LogManager.logE(LOG_TAG, "get history trip failed.", error);
                // Failure handling depends on whether content is already on screen. Before the
                // first success, the whole LoadingView shows failure with a retry that calls
                // refresh(). After that, a true mayRetry is handled as a failed pull refresh, and
                // otherwise as a failed page load.
                if (loadingView.isContentShowing()) {
                    if (mayRetry) {
                        mPullRefresh.setRefreshing(false);
                        ToastManager.showLong(getActivity(), R.string.pull_refresh_failed);
                        // Asks the scroll listener to re-check the list position after a failed
                        // refresh.
                        mListListener.checkOnPageScrolled(mListView);
                    } else if (mListFooter != null) {
                        final GetTripsLoader loader = (GetTripsLoader)curLoader;
                        // The footer's retry action forces the next page load on the loader that
                        // failed.
                        mListFooter.toFailure(new Runnable() {
                            @Override
                            public void run() {
                                loader.forcePageLoad();
                            }});
                    }
                } else {
                    loadingView.toFailure(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }});
                }
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BTripListWrapper>> curLoader, BTripListWrapper data, boolean mayRetry) {
                try {
                    final GetTripsLoader loader = (GetTripsLoader)curLoader;
                    // A null list means this is the first success since the view was created or
                    // cleared in onDestroyView, so the one-time setup runs.
                    if (mListView == null) {
                        mPullRefresh = (SwipeRefreshLayout)loadingView.findViewById(R.id.refresh_controller);
                        mListView = (ListView)loadingView.findViewById(R.id.history_trip_list);
                        mPullRefresh.setColorSchemeResources(R.color.pull_refresh_rotate_1,
                                R.color.pull_refresh_rotate_2,
                                R.color.pull_refresh_rotate_3);
                        mPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                loader.forceRefresh();
                            }});
                        // The listener is also stored in mListListener so the failure path can
                        // call checkOnPageScrolled on it.
                        mListView.setOnScrollListener(mListListener = new OnPageScrollListener() {
                            @Override
                            public void onPageScrolled(AbsListView view) {
                                // A page load starts only while the loader is idle and a
                                // non-failed footer exists. After a footer failure, only the
                                // footer's retry loads the next page.
                                if (!loader.isLoading()
                                        && mListFooter != null && !mListFooter.isFailure()) {
                                    loader.forcePageLoad();
                                }
                            }});
                        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView,View curView, int position, long id) {
                                try {
                                    Bundle bundle = new Bundle();
                                    // The tapped trip is passed as a Serializable under TRIP_INFO
                                    // to TripDetailFragment.
                                    bundle.putSerializable("TRIP_INFO", (Serializable)mListAdapter.queryData(position));
                                    startFragment(TripDetailFragment.class, bundle);
                                }  catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // A temporary footer is added before setAdapter so that footers can be added later
                        View tempFooterView = new View(getActivity());
                        mListView.addFooterView(tempFooterView, null, false);
                        mListAdapter = new GenericAdapter<OTrip>(getActivity(), data.trips, createListDataProcessor(inflater));
                        mListView.setAdapter(mListAdapter);
                        mListView.removeFooterView(tempFooterView);
                    } else {
                        // On later results, a true mayRetry is treated as a finished pull refresh:
                        // the spinner stops and the list scrolls back to the top. In either case
                        // the adapter's data is replaced with the list the loader returned.
                        if (mayRetry) {
                            mPullRefresh.setRefreshing(false);
                            mListView.smoothScrollToPosition(0);
                        }
                        mListAdapter.setData(data.trips);
                    }
                    // The footer follows the loader's state. If not everything is loaded and there
                    // is no footer, one is added; once everything is loaded, an existing footer is
                    // removed and nulled so the paging check above stops firing.
                    if (loader.isLoadedAll()) {
                        if (mListFooter != null) {
                            mListView.removeFooterView(mListFooter.getView());
                            mListFooter = null;
                        }
                    } else if (mListFooter == null) {
                        mListFooter = new LoadingFooterView(getActivity());
                        View footerView = mListFooter.getView();
                        // Footer rows need AbsListView layout params; the height comes from the
                        // loading_footer_height dimension.
                        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.loading_footer_height)));
                        mListView.addFooterView(footerView, null, false);
                    }
                    // An empty trip list switches to the empty state with a retry that calls
                    // refresh(), even if content was shown before.
                    if(data.trips.size() == 0){
                        loadingView.toEmpty(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                            }});
                    }else{
                        loadingView.toSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }});
        return loadingView;
    }


    @SuppressLint("InflateParams")
    private DataProcessor<OTrip> createListDataProcessor(final LayoutInflater inflater){
        return new DataProcessor<OTrip>(){
            @Override
            public View onCreateView(Context context, int position, OTrip oTrip) {
                View item = inflater.inflate(R.layout.history_trip_list_item, null);
                TextView time = (TextView)item.findViewById(R.id.time);
                TextView abnormal = (TextView)item.findViewById(R.id.abnormal);
                TextView address = (TextView)item.findViewById(R.id.address);
                TextView fare = (TextView)item.findViewById(R.id.fare);
                // The time shown is the driver's accept time when the summary has one, otherwise
                // the pick-up coordinate timestamp.
                if(null != oTrip.summary && null != oTrip.summary.driver_accept_time)
                    time.setText(DateUtils.format(oTrip.summary.driver_accept_time, DateUtils.DateFormatType.YYYY_MM_DD_HH_MM));
                else
                    time.setText(DateUtils.format(oTrip.pick_up.coordinate.timestamp, DateUtils.DateFormatType.YYYY_MM_DD_HH_MM));
                address.setText(oTrip.pick_up.address.getFullAddress());
                // The fare total is rounded to two places by MathUtilities.round and prefixed with
                // the currency string.
                fare.setText(string(R.string.text_rmb_dollar) + MathUtilities.round(oTrip.fare.total.floatValue(), 2));

                // The badge is shown only for CANCELED and ABNORMAL trips, each with its own
                // color, text and border.
                if(oTrip.status == OTrip.TripStatusType.CANCELED){
                    abnormal.setTextColor(color(R.color.color_yellow));
                    abnormal.setText(R.string.text_cancel);
                    abnormal.setBackgroundResource(R.drawable.bg_textview_cancel_border);
                    abnormal.setVisibility(View.VISIBLE);
                }else if(oTrip.status == OTrip.TripStatusType.ABNORMAL){
                    abnormal.setTextColor(color(R.color.color_red));
                    abnormal.setText(R.string.text_abnornal);
                    abnormal.setBackgroundResource(R.drawable.bg_textview_abnormal_border);
                    abnormal.setVisibility(View.VISIBLE);
                }else{
                    abnormal.setVisibility(View.GONE);
                }
                item.setTag(new DataProcessor.ViewHolder(time, address, fare, abnormal));

                return item;
            }

            @Override
            public void onUpdateView(Context context, int position,
                                     View convertView, OTrip oTrip) {
                // Indices 0 to 3 follow the order used when the ViewHolder was built in
                // onCreateView.
                View[] childs = ((DataProcessor.ViewHolder)convertView.getTag()).getParams();
                TextView time = (TextView) childs[0];
                TextView address = (TextView) childs[1];
                TextView fare = (TextView) childs[2];
                TextView abnormal = (TextView)childs[3];
                if(null != oTrip.summary && null != oTrip.summary.driver_accept_time) {
                    time.setText(DateUtils.format(oTrip.summary.driver_accept_time, DateUtils.DateFormatType.YYYY_MM_DD_HH_MM));
                }else{
                    time.setText(DateUtils.format(oTrip.pick_up.coordinate.timestamp, DateUtils.DateFormatType.YYYY_MM_DD_HH_MM));
                }
                address.setText(oTrip.pick_up.address.getFullAddress());
                fare.setText(string(R.string.text_rmb_dollar) + MathUtilities.round(oTrip.fare.total.floatValue(), 2));
                if(oTrip.status == OTrip.TripStatusType.CANCELED){
                    abnormal.setTextColor(color(R.color.color_yellow));
                    abnormal.setText(R.string.text_cancel);
                    abnormal.setBackgroundResource(R.drawable.bg_textview_cancel_border);
                    abnormal.setVisibility(View.VISIBLE);
                }else if(oTrip.status == OTrip.TripStatusType.ABNORMAL){
                    abnormal.setTextColor(color(R.color.color_red));
                    abnormal.setText(R.string.text_abnornal);
                    abnormal.setBackgroundResource(R.drawable.bg_textview_abnormal_border);
                    abnormal.setVisibility(View.VISIBLE);
                }else{
                    // A recycled row may still show the badge from an earlier trip, so it must be
                    // hidden explicitly here.
                    abnormal.setVisibility(View.GONE);
                }
            }};
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPullRefresh = null;
        mListView = null;
        mListListener = null;
        mListAdapter = null;
        mListFooter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending network requests tagged with this class's name when the fragment itself
        // is destroyed.
        NetManager.getInstance().cancelAllRequests(LOG_TAG.getName());
    }
    
    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
    	super.bindRefreshTypes(binder);
        // Both notifications use the same handling: show the refresh spinner if the view exists,
        // then force the loader to reload from the start.
        binder.put("NOTIFY_TRIP_COMPLETED", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                // Before onCreateLoader has run there is no loader to refresh, so the notification
                // is ignored.
                if(mGetHistoryTripLoader != null) {
                    if(mPullRefresh != null) {
                        mPullRefresh.setRefreshing(true);
                    }
                    mGetHistoryTripLoader.forceRefresh();
                }
            }});

        binder.put("NOTIFY_TRIP_CANCEL", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                // The spinner is stopped again by the next success or failure callback through
                // setRefreshing(false) on the mayRetry path.
                if(mGetHistoryTripLoader != null) {
                    if(mPullRefresh != null) {
                        mPullRefresh.setRefreshing(true);
                    }
                    mGetHistoryTripLoader.forceRefresh();
                }
            }});
    }
}
