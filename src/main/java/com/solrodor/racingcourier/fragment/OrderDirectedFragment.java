/*
 * Lets a courier enter directed-order codes one at a time, have each one checked by the server,
 * review the matching orders in a list, and then submit all the codes together. Each completed
 * code is put at the front of mCurrentCodeList, and the whole list goes to
 * OrderDirectedCheckLoader. A successful check replaces mListData with the returned requests in
 * reversed order, while a failed or rejected check drops that newest code again. After local
 * checks and a confirmation dialog, the confirm button sends the same list through
 * OrderDirectedLoader, then either shows the returned requests or stores the returned trips and
 * closes the activity. Row binding, deletion and the back key all read and edit the two lists by a
 * shared index.
 */
package com.solrodor.racingcourier.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.wrapper.BOrderDirectedCheckResponseWrapper;
import com.solrodor.racingcourier.json.wrapper.BOrderDirectedResponseWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.loader.OrderDirectedCheckLoader;
import com.solrodor.racingcourier.loader.OrderDirectedLoader;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.PackageCountUtils;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.CodeEditText;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.CommonUtilities;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.MathUtilities;

public class OrderDirectedFragment extends BaseFragment {

    private GenericAdapter<ORequest> mAdapter;
    /**
     * Rows shown in the list, as the last check or submit reply returned them after reversal. The
     * adapter is built on this same list object.
     */
    private List<ORequest> mListData;
    private Button mBtnConfirm;
    private CodeEditText mCodeEditText;
    private ListView mLvOrders;

    /**
     * Codes entered so far, newest at index 0. The whole list is sent to both loaders, and its
     * size is the count shown in the confirm dialog.
     */
    private List<String> mCurrentCodeList;

    /**
     * The dialog fields are kept so the back key and handleBeforeShowOrderDispatchView can find
     * and dismiss whichever dialog is open.
     */
    private Dialog mQuitDialog;
    private Dialog mConfirmDialog;

    private Dialog mDelDialog;
    /**
     * Package type map from the latest reply that carried constants. It stays null until then and
     * is passed to PackageCountUtils on every row bind.
     */
    private Map<String, String> mPackageTypes;
    /**
     * This and mPackageMargin are set to 3 dp in pixels in onViewCreated and used for every row's
     * package labels.
     */
    int mPackagePadding;

    int mPackageMargin;
    /**
     * Created on the first request and reused after that. onDestroyView clears it, so a new
     * progress dialog is built for the next view.
     */
    private Dialog mProgressDialog;
    private TextView mTvNotice;
    /**
     * Class object passed as the tag to every LogManager call here.
     */
    private final Class<OrderDirectedFragment> LOG_TAG = OrderDirectedFragment.class;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_directed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionBarTitle(R.string.order_directed_add_order);

        mCodeEditText = (CodeEditText) view.findViewById(R.id.checkcode);
        mCodeEditText.setDefaultType(CodeEditText.DefaultType.PANE);
        mCodeEditText.setAutoCallBack(true);
        mBtnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        mTvNotice = (TextView) view.findViewById(R.id.tv_notice);
        mLvOrders = (ListView) view.findViewById(R.id.lv_orders);

        // Fires when the code field is complete. The callback argument is not used; the code is
        // read back from the field instead. A repeated code is rejected and cleared locally. Any
        // other code is put at index 0, so the check request and any rollback on failure can both
        // find it there.
        mCodeEditText.setInputCallBack(new CodeEditText.InputCallBack() {
            @Override
            public void onInputFinish(String s) {
                String code = mCodeEditText.getCodes();
                if (hasRepeat(code)) {
                    Utilities.showMessageSnackBar(getSnackbarParent(), getString(R.string.order_directed_repeat_error), Const.SnackbarMessageType.ERROR);
                    mCodeEditText.clearCodes();
                } else {
                    mCurrentCodeList.add(0, code);
                    requestOrderCheck();
                }
            }
        });


        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no codes collected, a half-typed code is told apart from no input. For a
                // field of 6 cells holding 4 characters, the incomplete-input message shows; an
                // empty field gives the empty message.
                if (mCurrentCodeList == null || mCurrentCodeList.isEmpty()) {
                    String codes = mCodeEditText.getCodes();
                    if (!TextUtils.isEmpty(codes) && codes.length() < mCodeEditText.getTotalCodeCount()) {
                        Utilities.showMessageSnackBar(getSnackbarParent(), getString(R.string.order_directed_input_complete_error), Const.SnackbarMessageType.ERROR);
                    } else {
                        Utilities.showMessageSnackBar(getSnackbarParent(), getString(R.string.order_directed_empty_error), Const.SnackbarMessageType.ERROR);
                    }
                } else if (hasIneffectedOrder()) {
                    Utilities.showMessageSnackBar(getSnackbarParent(), getString(R.string.order_directed_ineffective_error), Const.SnackbarMessageType.ERROR);
                } else {
                    // The dialog shows the number of collected codes, and only its positive button
                    // starts the submit.
                    mConfirmDialog = DialogManager.showAlertDialog(getContext(), null,
                            String.format(getString(R.string.order_directed_order_count), mCurrentCodeList.size()),
                            new String[]{getString(R.string.generic_dialog_confirm),
                                    getString(R.string.generic_dialog_cancel)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    switch (arg1) {
                                        case Dialog.BUTTON_POSITIVE:
                                            requestOrders();
                                            break;
                                        default:
                                            break;
                                    }
                                }

                            }, true, false);
                    // Outside taps are ignored, so the dialog closes only through its buttons or
                    // the back key.
                    mConfirmDialog.setCanceledOnTouchOutside(false);
                }
            }
        });

        // The lists are created after the listeners are attached. The listeners only read them on
        // later user input.
        mListData = new ArrayList<>();
        mAdapter = new GenericAdapter<>(getActivity(), mListData, createDataProcessor());
        mLvOrders.setAdapter(mAdapter);
        mCurrentCodeList = new ArrayList<>();

        // dip2px turns the 3 dp spacing into pixels for this screen's density.
        mPackageMargin = CommonUtilities.dip2px(mActivity, 3);
        mPackagePadding = CommonUtilities.dip2px(mActivity, 3);
    }

    /**
     * Builds the row binder. onCreateView inflates a row and keeps its eight child views in a
     * ViewHolder, and onUpdateView reuses those views by index. Both fill the same fields in the
     * same way.
     */
    private DataProcessor<ORequest> createDataProcessor() {
        DataProcessor<ORequest> dataProcessor = new DataProcessor<ORequest>() {
            @Override
            public View onCreateView(Context context, int position, ORequest oRequest) {
                View item = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_order_directed, null);

                TextView tvContact = (TextView) item.findViewById(R.id.tv_contact);
                TextView tvAddress = (TextView) item.findViewById(R.id.tv_address);
                TextView tvFree = (TextView) item.findViewById(R.id.tv_free);
                TextView tvCodeTitle = (TextView) item.findViewById(R.id.tv_code_title);
                TextView tvCode = (TextView) item.findViewById(R.id.tv_code);
                ImageView ivDel = (ImageView) item.findViewById(R.id.iv_del);
                TextView tvNum = (TextView) item.findViewById(R.id.tv_num);
                LinearLayout llPackageParent = (LinearLayout) item.findViewById(R.id.package_parent);

                // The argument order here fixes indexes 0 to 7, which onUpdateView reads back.
                // Changing one side means changing the other.
                item.setTag(new DataProcessor.ViewHolder(tvContact, tvAddress,
                        tvFree, tvCodeTitle, tvCode, ivDel, tvNum, llPackageParent));

                tvContact.setText(oRequest.target.address.receiver);
                tvAddress.setText(oRequest.target.address.street);
                // The quoted price is rounded to two decimal places before it is formatted into
                // the currency string.
                tvFree.setText(String.format(getString(R.string.order_directed_yuan), MathUtilities.round(oRequest.quote.price.doubleValue(), 2)));

                // A non-empty directed_message marks an order that cannot be submitted. It is
                // shown in red in the code's place and the code title is hidden. Otherwise the
                // directed_code attribute is shown in blue under its title.
                String directedMessage = oRequest.attributes.get("directed_message");
                if (directedMessage != null && !TextUtils.isEmpty(directedMessage)) {
                    tvCode.setText(directedMessage);
                    tvCode.setTextColor(color(R.color.color_rc_red));
                    tvCodeTitle.setVisibility(View.GONE);

                } else {
                    tvCode.setText(string(R.string.order_directed_pick_up_code));
                    tvCode.setTextColor(color(R.color.color_online_blue));
                    tvCode.setText(oRequest.getAttrValue("directed_code"));
                    tvCodeTitle.setVisibility(View.VISIBLE);
                }

                // The delete handler captures this row's position, which is used as the index into
                // both mListData and mCurrentCodeList.
                ivDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDelDialog(position);
                    }
                });
                // Rows are numbered from the bottom. With 3 rows, position 0 shows 3 and position
                // 2 shows 1.
                tvNum.setText("" + (mListData.size() - position));
                // Both package helpers run on every bind, with the same 3 dp margins and paddings
                // and the current mPackageTypes, which may still be null.
                PackageCountUtils.addPackageTextViews(getContext(), llPackageParent, oRequest, mPackageTypes,
                        mPackageMargin, mPackageMargin, mPackagePadding,
                        mPackagePadding);
                PackageCountUtils.updatePackageCounts(getContext(), llPackageParent, oRequest, mPackageTypes,
                        mPackageMargin, mPackageMargin, mPackagePadding,
                        mPackagePadding);
                return item;
            }

            @Override
            public void onUpdateView(Context context, final int position, View convertView, ORequest oRequest) {
                // Reads the views back in the order onCreateView stored them.
                View[] childs = ((DataProcessor.ViewHolder) convertView.getTag()).getParams();
                TextView tvContact = (TextView) childs[0];
                TextView tvAddress = (TextView) childs[1];
                TextView tvFree = (TextView) childs[2];
                TextView tvCodeTitle = (TextView) childs[3];
                TextView tvCode = (TextView) childs[4];
                ImageView ivDel = (ImageView) childs[5];
                TextView tvNum = (TextView) childs[6];
                LinearLayout llPackageParent = (LinearLayout) childs[7];

                tvContact.setText(oRequest.target.address.receiver);
                tvAddress.setText(oRequest.target.address.street);
                tvFree.setText(String.format(getString(R.string.order_directed_yuan), MathUtilities.round(oRequest.quote.price.doubleValue(), 2)));

                String directedMessage = oRequest.attributes.get("directed_message");
                if (directedMessage != null && !TextUtils.isEmpty(directedMessage)) {
                    tvCode.setText(directedMessage);
                    tvCode.setTextColor(color(R.color.color_rc_red));
                    tvCodeTitle.setVisibility(View.GONE);

                } else {
                    tvCode.setText(string(R.string.order_directed_pick_up_code));
                    tvCode.setTextColor(color(R.color.color_online_blue));
                    tvCode.setText(oRequest.getAttrValue("directed_code"));
                    tvCodeTitle.setVisibility(View.VISIBLE);
                }
                // A new listener is set on each bind, so a recycled row deletes its current
                // position rather than the one it was first created for.
                ivDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDelDialog(position);
                    }
                });
                tvNum.setText("" + (mListData.size() - position));
                PackageCountUtils.addPackageTextViews(getContext(), llPackageParent, oRequest, mPackageTypes,
                        mPackageMargin, mPackageMargin, mPackagePadding,
                        mPackagePadding);
                PackageCountUtils.updatePackageCounts(getContext(), llPackageParent, oRequest, mPackageTypes,
                        mPackageMargin, mPackageMargin, mPackagePadding,
                        mPackagePadding);
            }
        };
        return dataProcessor;
    }


    /**
     * Uses the same order as onBackPressed: the delete dialog first, then confirm, then quit,
     * closing one dialog per press. With none of them open, the quit flow starts.
     */
    @Override
    public void onBackBtnPressed() {
        if (mDelDialog != null && mDelDialog.isShowing()) {
            mDelDialog.dismiss();
            mDelDialog = null;
        } else if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
            mConfirmDialog = null;
        } else if (mQuitDialog != null && mQuitDialog.isShowing()) {
            mQuitDialog.dismiss();
            mQuitDialog = null;
        } else {
            showQuitDialog();
        }
    }

    /**
     * Always returns true. Each press either closes the first open dialog of the three and clears
     * its field, or goes on to showQuitDialog.
     */
    @Override
    public boolean onBackPressed() {
        if (mDelDialog != null && mDelDialog.isShowing()) {
            mDelDialog.dismiss();
            mDelDialog = null;
        } else if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
            mConfirmDialog = null;
        } else if (mQuitDialog != null && mQuitDialog.isShowing()) {
            mQuitDialog.dismiss();
            mQuitDialog = null;
        } else {
            showQuitDialog();
        }
        return true;
    }

    /**
     * With no codes entered, the activity finishes at once. Otherwise a quit dialog asks first,
     * and only its positive button finishes the activity.
     */
    public void showQuitDialog() {
        if (mCurrentCodeList == null || mCurrentCodeList.isEmpty()) {
            getActivity().finish();
        } else {
            mQuitDialog = DialogManager.showAlertDialog(getContext(), null,
                    getString(R.string.order_directed_quit),
                    new String[]{getString(R.string.generic_dialog_quit),
                            getString(R.string.generic_dialog_cancel)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            switch (arg1) {
                                case Dialog.BUTTON_POSITIVE:
                                    getActivity().finish();
                                    break;
                                default:
                                    break;
                            }
                        }

                    }, true, false);
            mQuitDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Asks before removing the row at position. On confirm, that index is removed from mListData
     * and mCurrentCodeList, and then from the adapter.
     */
    public void showDelDialog(final int position) {
        mDelDialog = DialogManager.showAlertDialog(getContext(), null,
                getString(R.string.order_directed_del),
                new String[]{getString(R.string.generic_dialog_del),
                        getString(R.string.generic_dialog_cancel)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        switch (arg1) {
                            case Dialog.BUTTON_POSITIVE:
                                mListData.remove(position);
                                mCurrentCodeList.remove(position);
                                mAdapter.removeData(position);
                                break;
                            default:
                                break;
                        }
                    }

                }, true, false);
        mDelDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Sends the whole code list, including the code just added, on loader id 0. restartLoader
     * replaces any earlier check still registered on that id.
     */
    private void requestOrderCheck() {
        if (mProgressDialog == null) {
            mProgressDialog = DialogManager.showProgressDialog(getContext(), string(R.string.order_directed_progress), null, null, null, false, true);
        }
        mProgressDialog.show();
        getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BOrderDirectedCheckResponseWrapper>(){
            @Override
            public Loader<LoaderResult<BOrderDirectedCheckResponseWrapper>> onCreateLoader(int loaderId, Bundle savedInstanceState) {
                return new OrderDirectedCheckLoader(getContext(), mCurrentCodeList);
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BOrderDirectedCheckResponseWrapper>> loader, Exception error, boolean isFirst) {
                // On failure the field is cleared and the code at index 0, the one just added, is
                // dropped. For example, [B, A] after entering B becomes [A] again.
                mCodeEditText.clearCodes();
                mProgressDialog.dismiss();
                mCurrentCodeList.remove(0);
                Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BOrderDirectedCheckResponseWrapper>> loader, BOrderDirectedCheckResponseWrapper data, boolean isFirst) {
                // The field is cleared on every reply, whether the code was accepted or not.
                mCodeEditText.clearCodes();
                mProgressDialog.dismiss();
                // A server notice is shown, and the notice view is hidden when the reply has none.
                if (data.notice != null) {
                    mTvNotice.setText(data.notice.message);
                    mTvNotice.setVisibility(View.VISIBLE);
                } else {
                    mTvNotice.setVisibility(View.GONE);
                }

                // A server error rejects the newest code in the same way as a load failure. The
                // listed rows are left unchanged.
                if (data.error != null) {
                    Utilities.showMessageSnackBar(getSnackbarParent(), data.error.message, Const.SnackbarMessageType.ERROR);
                    mCurrentCodeList.remove(0);
                } else {
                    if (data.constants != null) {
                        mPackageTypes = data.getPackageTypes();
                    }
                    // An empty or absent request list leaves the current rows as they are.
                    // Otherwise the server's list replaces them in reversed order.
                    if (data.requests != null && !data.requests.isEmpty()) {
                        mListData.clear();
                        Collections.reverse(data.requests);
                        mListData.addAll(data.requests);
                        mAdapter.setData(mListData);
                    }
                    // Jumps back to the top row with zero scroll duration.
                    mLvOrders.smoothScrollToPositionFromTop(0, 0, 0);
                }

            }
        });
    }

    /**
     * Submits every collected code on loader id 1. Depending on the reply, it either shows the
     * returned requests again or saves the returned trips and closes the activity.
     */
    private void requestOrders() {
        if (mProgressDialog == null) {
            mProgressDialog = DialogManager.showProgressDialog(getContext(), string(R.string.order_directed_progress), null, null, null, false, true);
        }
        mProgressDialog.show();
        // Set before the request starts. It is cleared on failure, on an error with no orders or
        // trips, when orders come back unaccepted, and in onDestroy; on the trip path it stays set
        // until this fragment is destroyed.
        SPManager.getInstance().setIsProcessingDirtectOrder(true);
        LogManager.logW(LOG_TAG, "-----start request direct order");
        getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks<BOrderDirectedResponseWrapper>(){
            @Override
            public Loader<LoaderResult<BOrderDirectedResponseWrapper>> onCreateLoader(int loaderId, Bundle savedInstanceState) {
                return new OrderDirectedLoader(getContext(), mCurrentCodeList);
            }

            // A load failure only clears the processing flag, hides progress and reports the
            // exception. The codes and rows stay as they were.
            @Override
            protected void onLoadFailure(Loader<LoaderResult<BOrderDirectedResponseWrapper>> loader, Exception error, boolean isFirst) {
                LogManager.logW(LOG_TAG, "-----request direct order fail");
                mProgressDialog.dismiss();
                SPManager.getInstance().setIsProcessingDirtectOrder(false);
                Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BOrderDirectedResponseWrapper>> loader, BOrderDirectedResponseWrapper data, boolean isFirst) {
                LogManager.logW(LOG_TAG, "-----request direct order success");
                mProgressDialog.dismiss();
                if (data.notice != null) {
                    mTvNotice.setText(data.notice.message);
                    mTvNotice.setVisibility(View.VISIBLE);
                } else {
                    mTvNotice.setVisibility(View.GONE);
                }

                // An error on its own ends here with the flag cleared. An error that still comes
                // with requests or trips falls through and is handled like a normal reply.
                if (data.error != null) {
                    Utilities.showMessageSnackBar(getSnackbarParent(), data.error.message, Const.SnackbarMessageType.ERROR);
                    if ((data.requests == null || data.requests.isEmpty()) && (data.trips == null || data.trips.isEmpty())) {
                        SPManager.getInstance().setIsProcessingDirtectOrder(false);
                        return;
                    }
                }
                if (data.constants != null) {
                    mPackageTypes = data.getPackageTypes();
                }
                // Returned requests replace the rows, reversed as in the check. The flag is
                // cleared and the fragment stays open for another submit.
                if (data.requests != null && !data.requests.isEmpty()) {
                    mListData.clear();
                    Collections.reverse(data.requests);
                    mListData.addAll(data.requests);
                    mAdapter.setData(mListData);
                    LogManager.logW(LOG_TAG, "-----request direct order success, but have errors, return, and set processing dirtect order false");
                    SPManager.getInstance().setIsProcessingDirtectOrder(false);
                } else {
                    // No requests means the trip path. Trips are saved together with the
                    // constants, and setTrips reports whether the stored trips changed.
                    LogManager.logW(LOG_TAG, "------accept trips success, data: " + JsonManager.createJsonString(data));
                    boolean hasChanged = StoreDataManager.getInstance().setTrips(new BTripListWrapper(data.trips, data.constants));
                    // An empty trip list is only logged and sent to the crash reporter. The flow
                    // still goes on below.
                    if(data == null || data.trips == null || data.trips.isEmpty()){
                        LogManager.logW(LOG_TAG, "------accept trips success, but data or data.trips is empty: " + JsonManager.createJsonString(data));
                        CrashReport.postCatchedException(new RuntimeException("------accept trips success, but data or data.trips is empty: " + JsonManager.createJsonString(data)));
                    }
                    // Changed trips open InTripDetailFragment; otherwise a NOTIFY_HAS_NEW_TRIPS
                    // refresh is broadcast. In both cases the hosting activity then finishes.
                    if (hasChanged) {
                        startFragment(InTripDetailFragment.class);
                    } else {
                        GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_HAS_NEW_TRIPS", null);
                    }
                    mActivity.finish();
                }
            }
        });
    }

    /**
     * A null or empty list means no repeat. Otherwise the code must exactly match one of the
     * collected codes.
     */
    private boolean hasRepeat(String code) {
        if (mCurrentCodeList == null || mCurrentCodeList.isEmpty()) {
            return false;
        }
        return mCurrentCodeList.contains(code);
    }

    /**
     * Returns true as soon as one row has a non-empty directed_message. An empty or null list
     * gives false.
     */
    private boolean hasIneffectedOrder() {
        if (mListData == null || mListData.isEmpty()) {
            return false;
        }
        int count = mListData.size();
        for (int i = 0; i < count; i++) {
            if (!TextUtils.isEmpty(mListData.get(i).getAttrValue("directed_message"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * View references and the progress dialog are released with the view. The next onViewCreated
     * and the next request rebuild them.
     */
    @Override
    public void onDestroyView() {
        mCodeEditText = null;
        mBtnConfirm = null;
        mLvOrders = null;
        mProgressDialog = null;
        super.onDestroyView();
    }

    /**
     * The lists, the adapter and the package map are released along with the fragment.
     */
    @Override
    public void onDestroy() {
        mListData = null;
        mAdapter = null;
        mCurrentCodeList = null;
        mPackageTypes = null;
        SPManager.getInstance().setIsProcessingDirtectOrder(false);
        super.onDestroy();
    }

    /**
     * Closes any open quit, confirm or delete dialog before the dispatch view appears. The fields
     * keep their references, and later isShowing checks find those dialogs closed.
     */
    @Override
    public void handleBeforeShowOrderDispatchView() {
        super.handleBeforeShowOrderDispatchView();
        dismissDialog(mQuitDialog);
        dismissDialog(mConfirmDialog);
        dismissDialog(mDelDialog);
    }

    /**
     * Dismisses the dialog only when it is non-null and currently showing.
     */
    private void dismissDialog(Dialog dialog){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
}
