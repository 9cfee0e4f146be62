/*
 * Runs the payment screen for the current trip's request. It labels the order as prepaid or
 * collect, shows the highlighted total price, and draws a QR code of the request's pay service
 * path. A paid result can arrive in two ways: the user taps the sync link, which runs
 * SyncPayResultLoader, or a NOTIFY_PAY_RESULT refresh broadcast arrives. Both apply the same rule:
 * on a matching, paid request, broadcast NOTIFY_FINISH_PAY. A FREIGHT_DELAYED request then tries
 * an automatic pick-up from the fragment arguments, and any other pay type opens the drop-off
 * event screen. mTripWrapper and mBGroupTripsWrapper are read from StoreDataManager in
 * onCreateView, before any control uses them.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.OTripEvent;
import com.solrodor.racingcourier.json.wrapper.BGroupTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BPayResultWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.loader.ChangeTripGroupStatusLoader;
import com.solrodor.racingcourier.loader.ChangeTripStatusLoader;
import com.solrodor.racingcourier.loader.SyncPayResultLoader;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.MathUtilities;
import xcoding.commons.util.StringUtilities;

public class PayFragment extends BaseFragment {

    /**
     * LogManager takes this Class object as its log tag.
     */
    public static final Class<PayFragment> LOG_TAG = PayFragment.class;
    /**
     * The current trip from StoreDataManager. Its request supplies the pay type, the price, the QR
     * uuid and the uuid that every incoming pay result is matched against.
     */
    private BTripWrapper mTripWrapper;
    private ImageView mIvQRCode;
    /**
     * Shown while a pick-up submission runs. While it is showing, requestPickUp ignores further
     * calls, so two submissions cannot overlap.
     */
    private Dialog mProgressDialog;
    /**
     * Shown while a sync request runs. Its showing state also blocks repeated taps on the sync
     * link.
     */
    private Dialog mSyncProgressDialog;
    private Dialog mExceptionProgressDialog;
    private Dialog mExceptionDialog;

    /**
     * Group data used by requestPickUp. It is kept only when its group_id equals the current
     * trip's trip_group_uuid, and is null otherwise.
     */
    private BGroupTripsWrapper mBGroupTripsWrapper;

    @SuppressLint({"InflateParams", "HandlerLeak"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setShowActionBarBackBtn(true);
        // The trip must be loaded first, because initGroupTripsWrapperAndTripIds compares against
        // mTripWrapper.trip.
        mTripWrapper = StoreDataManager.getInstance().getCurrentTrip();
        initGroupTripsWrapperAndTripIds();
        LogManager.logW(LOG_TAG, "-------payfragmnt oncreate , mTripWrapper, request pay type: " + mTripWrapper.trip.request.pay_type);
        // The layout is inflated with a null parent, which is why InflateParams is suppressed.
        View rootView = inflater.inflate(R.layout.fragment_pay, null);
        initializeControls(rootView);
        return rootView;
    }

    private void initializeControls(View rootView) {

        setActionBarTitle(R.string.title_pay);

        TextView payType = (TextView) rootView.findViewById(R.id.pay_type);
        // FREIGHT_PREPAID and FREIGHT_DELAYED are both labelled as prepaid. Every other pay type
        // is labelled as collect.
        if (mTripWrapper.trip.request.pay_type == ORequest.RequestPayType.FREIGHT_PREPAID || mTripWrapper.trip.request.pay_type == ORequest.RequestPayType.FREIGHT_DELAYED) {
            payType.setText(R.string.text_prepaid_order);
        } else {
            payType.setText(R.string.text_collect_order);
        }

        // The {0} placeholder is replaced by the string form of MathUtilities.round(real_price,
        // 2).
        String content = StringUtilities.replaceWordsAll(getString(R.string.text_total_price), "{0}", MathUtilities.round(mTripWrapper.trip.request.quote.real_price, 2) + "");
        Spannable allPrice = new SpannableString(content);
        // The colour covers index 3 up to, but not including, the last character, so the first
        // three characters and the final one keep the default colour. setSpan needs content to be
        // at least 4 characters long. At length 4 the span is empty (3 to 3), and anything shorter
        // gives a start past the end.
        allPrice.setSpan(new ForegroundColorSpan(color(R.color.color_online_blue)),
                3, content.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) rootView.findViewById(R.id.total_price)).setText(allPrice);

        mIvQRCode = (ImageView) rootView.findViewById(R.id.qr_code);
        TextView tvSyncPayResult = (TextView) rootView.findViewById(R.id.sync_pay_result);
        // The underline flag is ORed in, so the existing paint flags are kept.
        tvSyncPayResult.getPaint().setFlags(tvSyncPayResult.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvSyncPayResult.getPaint().setAntiAlias(true);

        tvSyncPayResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created on the first tap and reused afterwards. If it is already
                // showing, a sync is in flight and the tap is dropped.
                if (mSyncProgressDialog == null) {
                    mSyncProgressDialog = DialogManager.showProgressDialog(getContext(), null, string(R.string.text_sync_info), null, null, false, true);
                } else if (mSyncProgressDialog.isShowing()) {
                    return;
                } else {
                    mSyncProgressDialog.show();
                }

                // restartLoader discards any earlier result for id 1, so each tap queries the
                // server again. The pick-up loader uses id 0, so the two do not collide.
                getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks<BPayResultWrapper>() {

                    @Override
                    public Loader<LoaderResult<BPayResultWrapper>> onCreateLoader(int id, Bundle args) {
                        return new SyncPayResultLoader(mActivity, mTripWrapper.trip.uuid);
                    }

                    @Override
                    protected void onLoadFailure(Loader<LoaderResult<BPayResultWrapper>> loader, Exception e, boolean isAutoRefresh) {
                        mSyncProgressDialog.dismiss();
                        Utilities.showMessageSnackBar(getSnackbarParent(), e.toString(), Const.SnackbarMessageType.ERROR);
                    }

                    @Override
                    protected void onLoadSuccess(Loader<LoaderResult<BPayResultWrapper>> loader, BPayResultWrapper data, boolean isAutoRefresh) {

                        mSyncProgressDialog.dismiss();

                        // Trips are stored even when the list is empty. Only a null result skips
                        // the store.
                        if (data != null)
                            StoreDataManager.getInstance().setTrips(new BTripListWrapper(data.trips, data.constants));

                        // 检查data.trips为空的情况，上报bugly
                        if (data == null || data.trips == null || data.trips.isEmpty()) {
                            LogManager.logW(LOG_TAG, "------sycn pay result success, but data or data.trips is empty: " + JsonManager.createJsonString(data));
                            CrashReport.postCatchedException(new RuntimeException("------sycn pay result success, but data or data.trips is empty: " + JsonManager.createJsonString(data)));
                            if (data == null)
                                return;
                        }

                        // A result is acted on only when its request uuid equals this screen's
                        // request. Any other request is logged and reported, and nothing else
                        // happens.
                        if (data.request.uuid.equals(mTripWrapper.trip.request.uuid)) {
                            if (data.request.hasPaid()) {
                                // 通知请求状态为已支付
                                notifyFinishPay(data.request.uuid);
                                ToastManager.showShort(mActivity, R.string.text_pay_success);
                                // A delayed-freight order goes straight to pick-up. If
                                // autoRequestPickUpEvent starts nothing, the activity simply
                                // closes.
                                if (data.request.pay_type == ORequest.RequestPayType.FREIGHT_DELAYED) {
                                    if (!autoRequestPickUpEvent()) {
                                        mActivity.finish();
                                    }
                                } else {
                                    jumpToDropOff();
                                }
                            } else {
                                // An unpaid result shows the server message, if there is one, and
                                // leaves the screen open so the user can sync again.
                                if (!TextUtils.isEmpty(data.message))
                                    Utilities.showMessageSnackBar(getSnackbarParent(), data.message, Const.SnackbarMessageType.ERROR);
                            }
                        } else {
                            LogManager.logW(LOG_TAG, "------sycn pay result success, but request uuid is inequality: " + JsonManager.createJsonString(data));
                            CrashReport.postCatchedException(new RuntimeException("------sycn pay result success, but request uuid is inequality: " + JsonManager.createJsonString(data)));
                        }
                    }
                });
            }
        });
        // The QR content is the service path with this request's uuid put in place of %1$s.
        final String url = AppConfig.ServiceConfig.getParameterizedServicePath("/requests/%1$s/pay", mTripWrapper.trip.request.uuid);
        // Posting defers the work until after layout, when the view has a real size. The bitmap is
        // sized to the smaller side: for example, a 600x480 view gets a 480 QR code.
        mIvQRCode.post(new Runnable() {
            @Override
            public void run() {
                int controlSize = Math.min(mIvQRCode.getWidth(), mIvQRCode.getHeight());
                mIvQRCode.setImageBitmap(Utilities.createQRCode(url, controlSize));
            }
        });
    }

    /**
     * Tells other screens, through a NOTIFY_FINISH_PAY refresh carrying REQUEST_ID, that this
     * request is paid. A null or empty id sends nothing.
     */
    private void notifyFinishPay(String requestId) {
        if (!TextUtils.isEmpty(requestId)) {
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_ID", requestId);
            GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_FINISH_PAY", bundle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dialogs still attached to the window are dismissed so they do not outlive the destroyed
        // fragment.
        releaseDialog(mSyncProgressDialog);
        releaseDialog(mProgressDialog);
        releaseDialog(mExceptionProgressDialog);
        releaseDialog(mExceptionDialog);
        // Frees the QR bitmap's memory once the screen is gone.
        releaseRes();
    }

    /**
     * Starts the pick-up request from the fragment arguments.
     * Returns true when a request was started.
     */
    private boolean autoRequestPickUpEvent() {
        Bundle bundle = getArguments();
        // Missing arguments, or arguments without SELECTION_TYPE, return false, and the caller
        // then finishes the activity.
        if (bundle != null && bundle.containsKey("SELECTION_TYPE")) {
            try {
                int selectionType = bundle.getInt("SELECTION_TYPE");
                ArrayList<OPackage> packages = (ArrayList<OPackage>) bundle.getSerializable("PACKAGES");
                // Type 0 commits the chosen packages and needs a non-null PACKAGES list; a null
                // list is reported and returns false. Type 1 skips package selection and passes
                // null. Any other type returns false without a report.
                if (selectionType == 0) {
                    if (packages != null) {
                        LogManager.logW(LOG_TAG, "------pay success, auto request commit, type: " + selectionType);
                        requestPickUp(selectionType, packages);
                        return true;
                    } else {
                        LogManager.logW(LOG_TAG, "------pay success, auto request commit, type: " + selectionType + "  , but params error: packages is null: " + (packages == null));
                        CrashReport.postCatchedException(new RuntimeException("------pay success, auto request commit, type: " + selectionType + "  , but params error: packages is null: " + (packages == null)));
                    }
                } else if (selectionType == 1) {
                    LogManager.logW(LOG_TAG, "------pay success, auto request jump over, type: " + selectionType);
                    requestPickUp(selectionType, null);
                    return true;
                }
            } catch (Exception e) {
                LogManager.logE(LOG_TAG, "------pay success, auto request error, type", e);
                CrashReport.postCatchedException(new RuntimeException("------pay success, auto request error, type", e));
            }
        }
        return false;
    }

    /**
     * Dismisses only a dialog that exists. Unlike dismissDialog, it does not check whether the
     * dialog is showing.
     */
    private void releaseDialog(Dialog selectionDialog) {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
        }
    }

    private void releaseRes() {
        if (mIvQRCode != null) {
            Drawable drawable = mIvQRCode.getDrawable();
            // Only a BitmapDrawable is recycled. The isRecycled check avoids recycling the same
            // bitmap twice.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mExceptionProgressDialog != null) {
            mExceptionProgressDialog.dismiss();
        }
    }

    /**
     * Passes the trip and the DROP_OFF_OPTION name to SubmitTripEventOptionFragment, then finishes
     * this activity so the payment screen is not returned to.
     */
    private void jumpToDropOff() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_TRIP_WRAPPER", mTripWrapper);
        bundle.putString("TRIP_EVENT_OPTION_TYPE", OTrip.TripEventOptionType.DROP_OFF_OPTION.toString());
        startFragment(SubmitTripEventOptionFragment.class, bundle);
        mActivity.finish();
    }

    /**
     * type 0 means commit and type 1 means jump over. The type changes only the log and report
     * texts, while the packages argument sets the request detail. A call made while
     * mProgressDialog is showing is only logged.
     */
    private void requestPickUp(final int type, final ArrayList<OPackage> packages) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (type == 0)
                LogManager.logW(LOG_TAG, "------request commit, return: mProgressDialog is showing");
            else
                LogManager.logW(LOG_TAG, "------request jump over, return: mProgressDialog is showing");
        } else {
            if (mProgressDialog == null)
                mProgressDialog = DialogManager.showProgressDialog(getContext(), null, string(R.string.text_please_wait_for_a_moment),
                        null, null, false, true);
            mProgressDialog.show();
            // Loader id 0 is kept apart from the sync loader's id 1. restartLoader makes each call
            // submit afresh.
            getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BTripListWrapper>() {
                @Override
                public Loader<LoaderResult<BTripListWrapper>> onCreateLoader(int id, Bundle args) {
                    HashMap<String, Object> detail = new HashMap<>();
                    // The "packages" key is always present, and it holds null for the jump-over
                    // path.
                    detail.put("packages", packages);

                    // 是否含有多个运单（单个/批量)
                    if (mBGroupTripsWrapper != null && mBGroupTripsWrapper.trips.size() > 1) {
                        return new ChangeTripGroupStatusLoader(getActivity(), mBGroupTripsWrapper.group_id, new OCoordinate(RootApplication.getInstance().getCurrentLocation()), OTripEvent.TripEventType.PICK_UP, detail);
                    } else {
                        return new ChangeTripStatusLoader(getActivity(), mTripWrapper.trip.uuid,
                                new OCoordinate(RootApplication.getInstance().getCurrentLocation()), OTripEvent.TripEventType.PICK_UP, detail);
                    }
                }

                @Override
                protected void onLoadFailure(Loader<LoaderResult<BTripListWrapper>> loader, Exception e, boolean isAutoRefresh) {
                    // On failure the screen stays open, so the user can act again. The error is
                    // shown and reported.
                    mProgressDialog.dismiss();
                    Utilities.showMessageSnackBar(getSnackbarParent(), e.toString(), Const.SnackbarMessageType.ERROR);
                    if (type == 0) {
                        LogManager.logW(LOG_TAG, "------request commit error: " + e.toString());
                        CrashReport.postCatchedException(new RuntimeException("------request commit error: " + e.toString()));
                    } else {
                        LogManager.logW(LOG_TAG, "------request jump over error: " + e.toString());
                        CrashReport.postCatchedException(new RuntimeException("------request jump over error: " + e.toString()));
                    }
                }

                @Override
                protected void onLoadSuccess(Loader<LoaderResult<BTripListWrapper>> loader, BTripListWrapper data, boolean isAutoRefresh) {
                    if (type == 0)
                        LogManager.logW(LOG_TAG, "------request commit success");
                    else
                        LogManager.logW(LOG_TAG, "------request jump over success");
                    ToastManager.showShort(mActivity, R.string.text_pick_up_finish);
                    // The result is stored before the emptiness check, so the store gets whatever
                    // the server returned.
                    StoreDataManager.getInstance().setTrips(data);
                    // 检查data.trips为空的情况，上报bugly
                    if (data == null || data.trips == null || data.trips.isEmpty()) {
                        LogManager.logW(LOG_TAG, "------change trips status success, but data or data.trips is empty: " + JsonManager.createJsonString(data));
                        CrashReport.postCatchedException(new RuntimeException("------change trips status success, but data or data.trips is empty: " + JsonManager.createJsonString(data)));
                    }
                    // Broadcasts NOTIFY_REQUEST_FINISH_HAND_OVER without a bundle, then closes the
                    // progress dialog and the activity.
                    GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_REQUEST_FINISH_HAND_OVER", null);
                    mProgressDialog.dismiss();
                    mActivity.finish();
                }
            });
        }
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> bindTypes) {
        super.bindRefreshTypes(bindTypes);
        // Push path for pay results. It expects an ORequest under NOTIFY_REQUEST and an optional
        // error text under NOTIFY_REQUEST_PAY_RESULT_MESSAGE.
        bindTypes.put("NOTIFY_PAY_RESULT", new RefreshTypeCallback() {

            @Override
            public void onRefresh(Bundle bundle) {
                if (bundle == null || !bundle.containsKey("NOTIFY_REQUEST")) {
                    LogManager.logW(LOG_TAG, "------get pay result notification, but bundle is empty");
                    CrashReport.postCatchedException(new RuntimeException("------sycn pay result success, but bundle is empty"));
                    return;
                }
                try {
                    ORequest request = (ORequest) bundle.getSerializable("NOTIFY_REQUEST");
                    if (request == null) {
                        LogManager.logW(LOG_TAG, "------get pay result notification, but request is empty");
                        CrashReport.postCatchedException(new RuntimeException("------sycn pay result success, but request is empty"));
                        return;
                    }
                    // Same decision as the sync path: match the uuid, then branch on the paid
                    // state and the pay type.
                    if (request.uuid.equals(mTripWrapper.trip.request.uuid)) {
                        if (request.hasPaid()) {
                            notifyFinishPay(request.uuid);
                            ToastManager.showShort(mActivity, R.string.text_pay_success);
                            if (request.pay_type == ORequest.RequestPayType.FREIGHT_DELAYED) {
                                if (!autoRequestPickUpEvent()) {
                                    mActivity.finish();
                                }
                            } else {
                                jumpToDropOff();
                            }
                        } else {
                            final String message = bundle.getString("NOTIFY_REQUEST_PAY_RESULT_MESSAGE");
                            if (!TextUtils.isEmpty(message)) {
                                Utilities.showMessageSnackBar(getSnackbarParent(), message, Const.SnackbarMessageType.ERROR);
                            }
                        }
                    } else {
                        LogManager.logW(LOG_TAG, "------get pay result notification, but reeust uuid is inequality");
                        CrashReport.postCatchedException(new RuntimeException("------sycn pay result success, but reeust uuid is inequality"));
                    }
                } catch (Exception e) {
                    LogManager.logE(LOG_TAG, "------get pay result notification, handle error", e);
                    CrashReport.postCatchedException(new RuntimeException("------get pay result notification, handle error", e));
                }
            }
        });
    }

    @Override
    public void handleBeforeShowOrderDispatchView() {
        super.handleBeforeShowOrderDispatchView();
        // Only a showing dialog is dismissed, through dismissDialog.
        dismissDialog(mExceptionDialog);
    }

    private void dismissDialog(Dialog exceptionDialog) {
        if (exceptionDialog != null && exceptionDialog.isShowing()) {
            exceptionDialog.dismiss();
        }
    }

    // 提取批量运单标志数据
    private void initGroupTripsWrapperAndTripIds() {
        // If the stored group belongs to a different group than the current trip, it is dropped
        // here and cleared in the store. This keeps a stale group from redirecting the pick-up to
        // other trips.
        mBGroupTripsWrapper = StoreDataManager.getInstance().getGroupTrips();
        if (mBGroupTripsWrapper != null && !mBGroupTripsWrapper.group_id.equals(mTripWrapper.trip.trip_group_uuid)) {
            mBGroupTripsWrapper = null;
            StoreDataManager.getInstance().setGroupTrips(null, null);
        }
    }

}
