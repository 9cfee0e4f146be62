/*
 * Shows the courier's list of trips still to be handled and lets a trip be pinned to the top or
 * reported as an exception. A list loader fetches the trips. Each result is stored in
 * StoreDataManager and folded by groupTripItems so that a request split across fake merged trips
 * shows once. GenericAdapter then renders the rows through a DataProcessor that builds new rows or
 * rebinds recycled ones. Pull-to-refresh and the two registered refresh types all call
 * forceRefresh on the loader instance captured in onCreateLoader. mPackageTypes and mListTrip are
 * replaced on every successful load, both by the list loader and by the pin loader, and the row
 * binder reads them.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OAddress;
import com.solrodor.racingcourier.json.OLocation;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.wrapper.BSortTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.loader.GetNeedHandleTripsLoader;
import com.solrodor.racingcourier.loader.SortTripsLoader;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.PackageCountUtils;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.LoadingView;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.CommonUtilities;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.MathUtilities;

/**
 * Loader id 0 drives the trip list and id 1 drives the pin request; both callbacks write the same
 * list fields and adapter.
 */
public class NeedHandleTripsFragment extends BaseFragment {
    /**
     * Passed as the tag to LogManager.logW when a load returns no trips.
     */
    public static final Class<NeedHandleTripsFragment> LOG_TAG = NeedHandleTripsFragment.class;

    private ListView mListView;

    // 行程集合
    private List<OTrip> mListTrip;
    // 包裹类型集合
    private Map<String, String> mPackageTypes;

    /**
     * Built while mListTrip is still null; each load hands the list over through setData, not by
     * mutating a shared list.
     */
    private GenericAdapter<OTrip> mListAdapter;

    // 置顶弹框
    private Dialog mStickTopDialog;

    /**
     * Created lazily once and then reused for every pin request; while it is showing,
     * onBackPressed swallows the back key.
     */
    private Dialog mProgressDialog;

    private SwipeRefreshLayout mPullRefresh = null;
    private LoadingView mLoadingView;

    /**
     * Null until initLoader calls onCreateLoader, which is why every refresh path checks it before
     * calling forceRefresh.
     */
    private GetNeedHandleTripsLoader mGetNeedHandleTripsLoader;

    // 运单号弹框
    private Dialog mTrackNumsDialog;

    /**
     * Backing list of the tracking-number grid; it is cleared and refilled in place so the
     * SimpleAdapter holding it sees the new rows.
     */
    private List<HashMap<String, Object>> mGridData;
    private SimpleAdapter mGridViewAdapter;
    /**
     * Index of the row whose tracking numbers were last shown; -1 means the dialog has never been
     * shown.
     */
    private int mPreClickIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The LoadingView wraps the fragment layout and is the returned root; it switches between
        // the content, failure, and empty states.
        mLoadingView = new LoadingView(getActivity(), R.layout.fragment_need_handle_trips);
        initializeControls(inflater);
        return mLoadingView;
    }

    private void initializeControls(final LayoutInflater inflater) {
        mPullRefresh = (SwipeRefreshLayout) mLoadingView.findViewById(R.id.refresh_controller);
        mPullRefresh.setColorSchemeResources(R.color.pull_refresh_rotate_1,
                R.color.pull_refresh_rotate_2,
                R.color.pull_refresh_rotate_3);
        mPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe that arrives before the loader exists does nothing.
                if (mGetNeedHandleTripsLoader != null){
                    mGetNeedHandleTripsLoader.forceRefresh();
                }
            }
        });

        mListView = (ListView) mLoadingView.findViewById(R.id.listview);
        mListAdapter = new GenericAdapter<>(getActivity(), mListTrip, createListDataProcessor(inflater));
        mListView.setAdapter(mListAdapter);

        // initLoader with id 0 creates the list loader on first use; the same callbacks receive
        // both the first load and every forceRefresh result.
        getLoaderManager().initLoader(0,
                null, new BaseLoaderCallbacks<BTripListWrapper>() {

                    @Override
                    public Loader<LoaderResult<BTripListWrapper>> onCreateLoader(int id, Bundle args) {
                        mGetNeedHandleTripsLoader = new GetNeedHandleTripsLoader(mActivity);
                        return mGetNeedHandleTripsLoader;
                    }

                    @Override
                    protected void onLoadFailure(Loader<LoaderResult<BTripListWrapper>> loader, Exception error, boolean isRefresh) {
                        // Only refresh-triggered loads stop the pull spinner; the first load never
                        // started it.
                        if (isRefresh) {
                            mPullRefresh.setRefreshing(false);
                        }

                        // On failure the whole view switches to the failure state, whose retry
                        // action calls refresh().
                        mLoadingView.toFailure(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                            }
                        });
                    }

                    @Override
                    protected void onLoadSuccess(Loader<LoaderResult<BTripListWrapper>> loader, BTripListWrapper data, boolean isRefresh) {
                        if (isRefresh) {
                            mPullRefresh.setRefreshing(false);
                        }

                        // An empty, non-null list shows the empty state with a retry action. A
                        // null trips list falls through to toSuccess, and the adapter then gets an
                        // empty grouped list.
                        if (data.trips != null && data.trips.isEmpty()) {
                            mLoadingView.toEmpty(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            });
                        } else {
                            mLoadingView.toSuccess();
                        }

                        // store trip info
                        StoreDataManager.getInstance().setTrips(data);

                        // An empty result is only logged and reported through
                        // CrashReport.postCatchedException as a caught exception; nothing is
                        // thrown and the UI keeps going.
                        if (data == null || data.trips == null || data.trips.isEmpty()) {
                            LogManager.logW(LOG_TAG, "------request ongoing task success, but data or data.trips is empty: " +
                                    JsonManager.createJsonString(data));
                            CrashReport.postCatchedException(new RuntimeException("------request ongoing task success, but data or data.trips is empty: " +
                                    JsonManager.createJsonString(data)));
                        }
                        // The package type map must be set before setData, because row binding
                        // passes it to PackageCountUtils.
                        mPackageTypes = data.getPackageTypes();
                        mListTrip = groupTripItems(data.trips);

                        mListAdapter.setData(mListTrip);
                    }
                });
    }

    // 因为我们现在有假合单的概念，所以同一ORequest可能会出现在两个（或两个以上）OTrip对象中。UI显示时，必须将其合并，避免重复展示
    private List<OTrip> groupTripItems(List<OTrip> trips) {
        // Each trip is compared only with the trip just before it, so merging works only when
        // trips of one group are adjacent. With a different uuid and the same non-empty group
        // uuid, a pick-up trip's packages are appended to the last kept trip, while a drop-off
        // trip is kept. With the same uuid, the trip is kept if either group uuid is empty; if
        // both are set, it is kept only when the groups match and it is not in pick-up phase.
        // Example: A(u1,g1,pickup), B(u2,g1,pickup), C(u3,g1,dropoff) gives [A holding A's and B's
        // packages, C].
        List<OTrip> result = new ArrayList<>();

        OTrip preTrip = null;
        if (trips != null && !trips.isEmpty()) {
            for (OTrip trip : trips) {
                if (preTrip == null) {
                    result.add(trip);
                } else if (!preTrip.uuid.equals(trip.uuid)) {
                    if (!TextUtils.isEmpty(preTrip.trip_group_uuid) && !TextUtils.isEmpty(trip.trip_group_uuid) &&
                            preTrip.trip_group_uuid.equals(trip.trip_group_uuid)) {
                        // 假合单取件
                        if (trip.isPickUpPhase()) {
                            // result is never empty here, because the first trip is always added
                            // and preTrip is non-null only after that. addAll mutates the request
                            // of a trip object taken from the input list.
                            OTrip lastTrip = result.get(result.size() - 1);
                            lastTrip.request.packages.addAll(trip.request.packages);
                        } else {
                            // 假合单派件  不为合单版本就展示
                            result.add(trip);
                        }
                    } else {
                        // 非假合单
                        result.add(trip);
                    }
                } else {

                    // 合单版本
                    if (!TextUtils.isEmpty(preTrip.trip_group_uuid) && !TextUtils.isEmpty(trip.trip_group_uuid)) {
                        if (preTrip.trip_group_uuid.equals(trip.trip_group_uuid)) {
                            // 假合单派件  不为合单版本就展示
                            if (!trip.isPickUpPhase()) {
                                result.add(trip);
                            }
                        }
                    } else {
                        // 非合单版本
                        result.add(trip);
                    }
                }

                // Updated even for trips that were dropped or merged, so the next comparison is
                // always with the raw previous trip.
                preTrip = trip;
            }
        }
        return result;
    }

    /**
     * Builds one grid row per package with a non-empty tracking number. The "track_number" key
     * must match the from-array of the SimpleAdapter in showTrackNumsDialog.
     */
    private List<HashMap<String, Object>> getTrackNums(OTrip oTrip) {
        List<OPackage> packages = oTrip.request.packages;
        List<HashMap<String, Object>> trackNums = new ArrayList<>();
        for (OPackage oPackage : packages) {
            if (!TextUtils.isEmpty(oPackage.tracking_number)) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("track_number", oPackage.tracking_number);
                trackNums.add(map);
            }
        }

        return trackNums;
    }

    @SuppressLint("InflateParams")
    private void showTrackNumsDialog(LayoutInflater inflater, final int index, final List<HashMap<String, Object>> trackNums) {
        // The bottom dialog and its grid are built once; the first trackNums list seeds mGridData,
        // so that first show needs no refill.
        if (mTrackNumsDialog == null) {
            View view = inflater.inflate(R.layout.dialog_track_number_gridview, null);
            AlertDialog.Builder buidler = new AlertDialog.Builder(mActivity, R.style.ButtomDialogStyle).setView(view);
            mTrackNumsDialog = buidler.create();
            Window dialogWindow = mTrackNumsDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(R.style.ButtomDialogAnimationStyle);  //底部进入底部删除动画
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);   //消除边距
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();

            lp.width = WindowManager.LayoutParams.MATCH_PARENT;  //宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;   //高度

            dialogWindow.setAttributes(lp);

            GridView gridView = (GridView) view.findViewById(R.id.gridView);

            mGridData = new ArrayList<>();
            mGridData.addAll(trackNums);

            mGridViewAdapter = new SimpleAdapter(mActivity, mGridData,
                    R.layout.track_number_gridview_item_trip_detail, new String[]{"track_number"}, new int[]{R.id.track_number});
            gridView.setAdapter(mGridViewAdapter);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }

        // If the dialog is already open, data is swapped only when a different row was tapped.
        // Example: tapping row 3 and then row 5 refills the grid, while tapping row 3 twice leaves
        // it unchanged.
        if (mTrackNumsDialog.isShowing()) {
            if (mPreClickIndex != index) {
                mGridData.clear();
                mGridData.addAll(trackNums);
                mGridViewAdapter.notifyDataSetChanged();
            }
        } else {
            // A reopened dialog is refilled with this row's numbers; on the first ever show
            // mPreClickIndex is -1 and the seeded data is used as is.
            if (mPreClickIndex != -1) {
                mGridData.clear();
                mGridData.addAll(trackNums);
                mGridViewAdapter.notifyDataSetChanged();
            }
            mTrackNumsDialog.show();
        }

        mPreClickIndex = index;
    }

    @SuppressLint("InflateParams")
    private DataProcessor<OTrip> createListDataProcessor(final LayoutInflater inflater) {

        // Dip values are converted to pixels once here rather than for every row bound.
        final int packageMarginLandscape = CommonUtilities.dip2px(mActivity, 5f);
        final int packagePaddingVertical = CommonUtilities.dip2px(mActivity, 2f);
        final int packagePaddingLandscape = CommonUtilities.dip2px(mActivity, 5f);
        return new DataProcessor<OTrip>() {
            @Override
            public View onCreateView(Context context, int position, OTrip trip) {
                // Inflated with no parent, which the InflateParams suppression covers; the adapter
                // receives the finished item view.
                View item = inflater.inflate(R.layout.need_handle_trip_list_item, null);

                TextView address = (TextView) item.findViewById(R.id.address);
                ImageView statusIcon = (ImageView) item.findViewById(R.id.status_icon);
                TextView name = (TextView) item.findViewById(R.id.name);
                LinearLayout packageParent = (LinearLayout) item.findViewById(R.id.package_parent);
                // Package views are added only when a row is created; recycled rows get only
                // updatePackageCounts in onUpdateView.
                PackageCountUtils.addPackageTextViews(mActivity, packageParent, trip.request, mPackageTypes, 0,
                        packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                PackageCountUtils.updatePackageCounts(mActivity, packageParent, trip.request, mPackageTypes, 0,
                        packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                TextView mobile = (TextView) item.findViewById(R.id.mobile);
                TextView exception = (TextView) item.findViewById(R.id.abnormal);
                View headLayout = item.findViewById(R.id.head_layout);
                TextView canStick = (TextView) item.findViewById(R.id.canstick);
                TextView orderType = (TextView) item.findViewById(R.id.tv_order_type);
                TextView payType = (TextView) item.findViewById(R.id.tv_pay_type);
                TextView payPrice = (TextView) item.findViewById(R.id.tv_pay_price);

                //支付方式
                payType.setText(trip.request.getPayTypeName(mActivity, trip.request.pay_type));
                payType.setVisibility(View.VISIBLE);

                // The shown address, receiver, and mobile come from pick_up in the pick-up phase
                // and from drop_off otherwise.
                OLocation oLocation = null;
                //是否取件
                if (trip.isPickUpPhase()) {
                    statusIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_pick_up));
                    oLocation = trip.pick_up;
                    // The exception action is always visible during pick-up; in the drop-off phase
                    // it shows only when isDropOffStatus holds.
                    exception.setVisibility(View.VISIBLE);
                    if (trip.request.isFromDw()) {
                        orderType.setText(R.string.product_type_dawang);
                        orderType.setVisibility(View.VISIBLE);
                    } else {
                        orderType.setVisibility(View.GONE);
                    }
                    payPrice.setVisibility(View.GONE);
                } else {
                    statusIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_drop_off));
                    oLocation = trip.drop_off;
                    if (!trip.isDropOffStatus()) {
                        exception.setVisibility(View.GONE);
                    } else {
                        exception.setVisibility(View.VISIBLE);
                    }

                    // 是否是大王订单
                    if (trip.request.isFromDw()) {
                        orderType.setText(R.string.product_type_dawang);
                        orderType.setVisibility(View.VISIBLE);
                    } else {
                        orderType.setVisibility(View.GONE);
                    }

                    // A price is shown only for freight-collect drop-offs, rounded to two places
                    // and followed by the yuan unit string. If real_price is null, the text is not
                    // set but the view is still made visible.
                    if (trip.request.pay_type == ORequest.RequestPayType.FREIGHT_COLLECT) {
                        if (trip.request.quote.real_price != null) {
                            payPrice.setText(MathUtilities.round(trip.request.quote.real_price.doubleValue(), 2) + getString(R.string.money_unit_yuan));
                        }
                        payPrice.setVisibility(View.VISIBLE);
                    } else {
                        payPrice.setVisibility(View.GONE);
                    }
                }

                // With no location, the three text views are left untouched.
                if (oLocation != null) {
                    OAddress oAddress = oLocation.address;
                    address.setText(oAddress.getFullAddress());
                    name.setText(oAddress.receiver);
                    mobile.setText(oAddress.mobile);
                }

                // The head layout appears only on the second row, at position 1.
                if (position == 1) {
                    headLayout.setVisibility(View.VISIBLE);
                } else {
                    headLayout.setVisibility(View.GONE);
                }

                // The pin action is offered only for stickable trips that are not already at
                // position 0.
                if (trip.can_stick) { // 顶部 不显示 置顶  其它显示
                    if (position == 0) {
                        canStick.setVisibility(View.GONE);
                    } else {
                        canStick.setVisibility(View.VISIBLE);
                    }
                } else {
                    canStick.setVisibility(View.GONE);
                }

                // The order of views given to ViewHolder is the index order that onUpdateView
                // reads back (0 address through 10 payPrice); change both together.
                item.setTag(R.id.listview_item_tag_views, new ViewHolder(address, statusIcon, packageParent, name, mobile, exception, headLayout, canStick, orderType, payType,payPrice));
                setStickClickListener(canStick, trip);

                // The wrapper is stored on the row so that onUpdateView can swap in the new trip,
                // and the exception listener reads the trip from it at click time.
                BTripWrapper bTripWrapper = new BTripWrapper(trip);
                setExceptionClickListener(exception, trip.status, bTripWrapper);
                item.setTag(R.id.listview_item_tag_data, bTripWrapper);

                return item;
            }

            @Override
            public void onUpdateView(Context context, int position, View convertView, OTrip trip) {
                // Recycled row: views come from the holder tag instead of findViewById, and the
                // binding below repeats onCreateView's rules.
                ViewHolder holder = (ViewHolder) convertView.getTag(R.id.listview_item_tag_views);
                View[] childs = holder.getParams();

                TextView address = (TextView) childs[0];
                ImageView statusIcon = (ImageView) childs[1];
                LinearLayout packageParent = (LinearLayout) childs[2];
                PackageCountUtils.updatePackageCounts(mActivity, packageParent, trip.request, mPackageTypes, 0, packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                TextView name = (TextView) childs[3];
                TextView mobile = (TextView) childs[4];
                TextView exception = (TextView) childs[5];
                View headLayout = childs[6];
                TextView canStick = (TextView) childs[7];
                TextView orderType = (TextView) childs[8];
                TextView payType = (TextView) childs[9];
                TextView payPrice = (TextView) childs[10];

                //支付方式
                payType.setText(trip.request.getPayTypeName(mActivity, trip.request.pay_type));
                payType.setVisibility(View.VISIBLE);

                OLocation oLocation = null;
                //是否取件
                if (trip.isPickUpPhase()) {
                    statusIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_pick_up));
                    oLocation = trip.pick_up;
                    exception.setVisibility(View.VISIBLE);
                    if (trip.request.isFromDw()) {
                        orderType.setText(R.string.product_type_dawang);
                        orderType.setVisibility(View.VISIBLE);
                    } else {
                        orderType.setVisibility(View.GONE);
                    }
                    payPrice.setVisibility(View.GONE);
                } else {
                    statusIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.icon_drop_off));
                    oLocation = trip.drop_off;
                    if (!trip.isDropOffStatus()) {
                        exception.setVisibility(View.GONE);
                    } else {
                        exception.setVisibility(View.VISIBLE);
                    }

                    // 是否是大王订单
                    if (trip.request.isFromDw()) {
                        orderType.setText(R.string.product_type_dawang);
                        orderType.setVisibility(View.VISIBLE);
                    } else {
                        orderType.setVisibility(View.GONE);
                    }

                    if (trip.request.pay_type == ORequest.RequestPayType.FREIGHT_COLLECT) {
                        if (trip.request.quote.real_price != null) {
                            payPrice.setText(MathUtilities.round(trip.request.quote.real_price.doubleValue(), 2) + getString(R.string.money_unit_yuan));
                        }
                        payPrice.setVisibility(View.VISIBLE);
                    } else {
                        payPrice.setVisibility(View.GONE);
                    }
                }

                if (oLocation != null) {
                    OAddress oAddress = oLocation.address;
                    address.setText(oAddress.getFullAddress());
                    name.setText(oAddress.receiver);
                    mobile.setText(oAddress.mobile);
                }

                if (position == 1) {
                    headLayout.setVisibility(View.VISIBLE);
                } else {
                    headLayout.setVisibility(View.GONE);
                }

                if (trip.can_stick) { // 顶部 不显示 置顶  其它显示
                    if (position == 0) {
                        canStick.setVisibility(View.GONE);
                    } else {
                        canStick.setVisibility(View.VISIBLE);
                    }
                } else {
                    canStick.setVisibility(View.GONE);
                }
                // Listeners are rebound on every bind because they capture the trip object.
                setStickClickListener(canStick, trip);

                BTripWrapper bTripWrapper = (BTripWrapper) convertView.getTag(R.id.listview_item_tag_data);
                // Mutating the tagged wrapper keeps the wrapper object that was created with the
                // row.
                bTripWrapper.trip = trip;
                setExceptionClickListener(exception, trip.status, bTripWrapper);
            }
        };
    }

    /**
     * The option type is chosen at click time from bTripWrapper.trip, so it follows the trip most
     * recently bound to the row. The wrapper travels as a Serializable in the bundle to
     * SubmitTripEventOptionFragment.
     */
    private void setExceptionClickListener(TextView exception, final OTrip.TripStatusType status, final BTripWrapper bTripWrapper) {
        exception.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("BUNDLE_TRIP_WRAPPER", bTripWrapper);

                if (bTripWrapper.trip.isDropOffStatus()) {
                    bundle.putString("TRIP_EVENT_OPTION_TYPE", OTrip.TripEventOptionType.TO_DROP_OFF_OPTION.toString());
                } else {
                    bundle.putString("TRIP_EVENT_OPTION_TYPE", OTrip.TripEventOptionType.TO_PICK_UP_OPTION.toString());
                }

                startFragment(SubmitTripEventOptionFragment.class, bundle);
            }
        });
    }

    // 置顶
    private void setStickClickListener(TextView canStick, final OTrip oTrip) {
        // Each tap builds a new confirmation dialog, and only BUTTON_POSITIVE starts the pin
        // request. The latest dialog is kept so that handleBeforeShowOrderDispatchView can dismiss
        // it.
        canStick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStickTopDialog = DialogManager.showAlertDialog(getContext(),
                        getString(R.string.generic_dialog_title),
                        getString(R.string.text_stick_top_tips),
                        new String[]{getString(R.string.generic_dialog_confirm), getString(R.string.text_stick_top_no)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        requestSortTrips(oTrip);
                                        break;
                                }
                            }
                        }, false, false);
                // The dialog is shown only if DialogManager has not already shown it.
                if (!mStickTopDialog.isShowing()) {
                    mStickTopDialog.show();
                }
            }
        });
    }

    /**
     * restartLoader with id 1 discards any earlier pin loader, so each confirmation sends a fresh
     * SortTripsLoader request for this trip's uuid and task phase.
     */
    private void requestSortTrips(final OTrip oTrip) {
        if (mProgressDialog == null) {
            mProgressDialog = DialogManager.showProgressDialog(getContext(),
                    string(R.string.order_directed_progress),
                    null, null, null,
                    false, true);
        }
        mProgressDialog.show();
        getLoaderManager().restartLoader(1,
                null, new BaseLoaderCallbacks<BSortTripsWrapper>() {

                    @Override
                    public Loader<LoaderResult<BSortTripsWrapper>> onCreateLoader(int id, Bundle param) {
                        return new SortTripsLoader(mActivity, oTrip.uuid, oTrip.task_phase);
                    }

                    @Override
                    protected void onLoadFailure(Loader<LoaderResult<BSortTripsWrapper>> loader, Exception error, boolean isRefesh) {
                        mProgressDialog.dismiss();
                        // A transport failure shows the exception's toString text in an error
                        // snackbar.
                        Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
                    }

                    @Override
                    protected void onLoadSuccess(Loader<LoaderResult<BSortTripsWrapper>> loader, BSortTripsWrapper data, boolean isRefesh) {
                        mProgressDialog.dismiss();
                        // A server-side error carried in the response is shown and leaves the
                        // current list untouched.
                        if (data.error != null) {
                            Utilities.showMessageSnackBar(getSnackbarParent(), data.error.message, Const.SnackbarMessageType.ERROR);
                        } else {
                            // store trip info
                            StoreDataManager.getInstance().setTrips(new BTripListWrapper(data.trips, data.constants));
                            // The first trip of the reordered list is recorded as the current
                            // trip.
                            if (data.trips != null && !data.trips.isEmpty()) {
                                StoreDataManager.getInstance().updateCurrentTripInfo(data.trips.get(0));
                            }

                            if (data == null || data.trips == null || data.trips.isEmpty()) {
                                LogManager.logW(LOG_TAG, "------request ongoing task success, but data or data.trips is empty: " +
                                        JsonManager.createJsonString(data));
                                CrashReport.postCatchedException(new RuntimeException("------request ongoing task success, but data or data.trips is empty: " +
                                        JsonManager.createJsonString(data)));
                            }
                            mPackageTypes = data.getPackageTypes();
                            mListTrip = groupTripItems(data.trips);

                            mListAdapter.setData(mListTrip);
                            // Jumps the list to the top with zero offset and zero duration after
                            // the new order is applied.
                            mListView.smoothScrollToPositionFromTop(0, 0, 0);
                        }
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        // Back is blocked only while a pin request's progress dialog is visible.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // 在有loading view，且在转圈圈时，我们拦截当前action
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        super.bindRefreshTypes(binder);
        // A trip cancellation resets the loading view and then forces a reload, the same steps the
        // new-trips type below uses.
        binder.put("NOTIFY_TRIP_CANCEL", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                if (mGetNeedHandleTripsLoader != null) {
                    if (mLoadingView != null) {
                        mLoadingView.reset();
                    }

                    mGetNeedHandleTripsLoader.forceRefresh();
                }
            }
        });

        //刷新列表页
        binder.put("NOTIFY_HAS_NEW_TRIPS", new RefreshTypeCallback() {
            // New trips trigger the same reset and forced reload; nothing happens if the list
            // loader has not been created yet.
            @Override
            public void onRefresh(Bundle bundle) {
                if (mGetNeedHandleTripsLoader != null) {
                    if (mLoadingView != null) {
                        mLoadingView.reset();
                    }

                    mGetNeedHandleTripsLoader.forceRefresh();
                }
            }
        });
    }

    @Override
    public void handleBeforeShowOrderDispatchView() {
        super.handleBeforeShowOrderDispatchView();

        // The pin and tracking-number dialogs are closed before the dispatch view appears.
        dismissDialog(mStickTopDialog);
        dismissDialog(mTrackNumsDialog);
    }

    /**
     * Dialogs that were never created stay null, so this skips them, and it skips any dialog that
     * is not showing.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
