/*
 * Shows a list of payout accounts with a single sfpay row, built from the current driver that
 * StoreDataManager holds, and lets the driver bind, change or unbind that account. init fills
 * mAccountList through initPayAccounts, then hands it to a GenericAdapter whose DataProcessor
 * draws each row from the int[] entries. A row button either opens BindSFPayFragment or asks to
 * confirm an unbind. An unbind runs UnbindSFPayLoader, clears the stored account and broadcasts
 * "NOTIFY_REFRESH_BIND_PAY_ACCOUNTS", and this fragment handles that broadcast itself in
 * bindRefreshTypes by refilling the same list.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.loader.UnbindSFPayLoader;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.dialog.DialogManager;

public class BindPayAccountListFragment extends BaseFragment {

    private LoadingView mLoadingView;
    private GenericAdapter<int[]> mListAdapter;
    private ListView mLvAccount;
    /**
     * Each entry is {string resource id of the label, 1 if bound else 0}; the click handler
     * switches on the row position, so entry order matters.
     */
    private List<int[]> mAccountList;
    /**
     * Confirm dialog built on the first unbind request and reused afterwards.
     */
    private Dialog mDialog;
    /**
     * Assigned anew each time the unbind loader is created, and dismissed on both success and
     * failure.
     */
    private Dialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(R.string.earning_list_withdrawals);
        mLoadingView = new LoadingView(getActivity(), R.layout.fragment_bind_pay_account_list);
        mLvAccount = (ListView) mLoadingView.findViewById(R.id.lv_data);
        // init needs mLvAccount and mLoadingView, so it must run after both are set.
        init();
        return mLoadingView;
    }

    private void init() {
        // The list is filled before the adapter is built because the adapter is constructed around
        // this list object.
        initPayAccounts();
        mListAdapter = new GenericAdapter<>(getActivity(), mAccountList, new DataProcessor<int[]>() {
            @Override
            public View onCreateView(Context context, final int position, int[] curData) {
                // A fresh row view is inflated each time; the ViewHolder built below stores its
                // eight child views so onUpdateView can reuse them.
                View lConvertView = LayoutInflater.from(getContext()).inflate(R.layout.bind_pay_list_item, null);
                TextView lTvPayType = (TextView) lConvertView.findViewById(R.id.tv_pay_type);
                Button lBtnOption = (Button) lConvertView.findViewById(R.id.btn_option);
                LinearLayout lLlInfo = (LinearLayout) lConvertView.findViewById(R.id.ll_account_info);
                RelativeLayout lRlRealName = (RelativeLayout) lConvertView.findViewById(R.id.rl_real_name);
                RelativeLayout lRlIDCard = (RelativeLayout) lConvertView.findViewById(R.id.rl_idcard);
                TextView lTvRealName = (TextView) lConvertView.findViewById(R.id.tv_real_name);
                TextView lTvIDCard = (TextView) lConvertView.findViewById(R.id.tv_idcard);
                TextView lTvAccount = (TextView) lConvertView.findViewById(R.id.tv_account);
                // Flag 1 means bound: the row shows the bound and change texts and reveals the
                // account details read from the current driver.
                if (mAccountList.get(position)[1] == 1) {
                    lTvPayType.setText(getString(R.string.text_sfpay_binded));
                    lBtnOption.setText(getString(R.string.text_sfpay_change));
                    lLlInfo.setVisibility(View.VISIBLE);
                    ODriver lODriver = StoreDataManager.getInstance().getCurrentDriver();
                    // TextUtils.isEmpty treats null and "" alike, so a missing name attribute
                    // hides the whole name row.
                    if (TextUtils.isEmpty(lODriver.getAttrValue("sfpay_cert_name")))
                        lRlRealName.setVisibility(View.GONE);
                    else {
                        lRlRealName.setVisibility(View.VISIBLE);
                        lTvRealName.setText(lODriver.getAttrValue("sfpay_cert_name"));
                    }
                    if (TextUtils.isEmpty(lODriver.getAttrValue("sfpay_cert_no")))
                        lRlIDCard.setVisibility(View.GONE);
                    else {
                        lRlIDCard.setVisibility(View.VISIBLE);
                        // The stored number is shown through hideIDCard, so only its first and
                        // last four characters stay visible.
                        lTvIDCard.setText(hideIDCard(lODriver.getAttrValue("sfpay_cert_no")));
                    }
                    lTvAccount.setText(hidePhone(lODriver.getAttrValue("sfpay_account")));
                } else {
                    // When unbound, the label comes from the resource id in slot 0 and the detail
                    // block is hidden.
                    lTvPayType.setText(getString(mAccountList.get(position)[0]));
                    lBtnOption.setText(getString(R.string.text_sfpay_bind));
                    lLlInfo.setVisibility(View.GONE);
                }
                lBtnOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only position 0, the sfpay entry added by initPayAccounts, has an
                        // action; clicks on any other position do nothing.
                        switch (position) {
                            case 0: {
                                if (mAccountList.get(position)[1] == 1) {
                                    // Bound rows ask to confirm an unbind; unbound rows open the
                                    // bind screen, tagged with an ACTION_FROM value that says
                                    // where the request came from.
                                    showUnbindSFPayDialog();
                                } else {
                                    Bundle lBundle = new Bundle();
                                    lBundle.putString("ACTION_FROM", "ACTION_FROM_BIND_PAY_ACCOUNT");
                                    startFragment(BindSFPayFragment.class, lBundle);
                                }
                                break;
                            }
                        }
                    }
                });
                // The order of views here fixes the indexes 0 to 7 that onUpdateView casts back,
                // so both places must change together.
                DataProcessor.ViewHolder lViewHolder = new DataProcessor.ViewHolder(lTvPayType, lBtnOption, lLlInfo, lRlRealName, lRlIDCard, lTvRealName, lTvIDCard, lTvAccount);
                lConvertView.setTag(lViewHolder);
                return lConvertView;
            }

            @Override
            public void onUpdateView(Context context, final int position, View convertView, int[] curData) {
                // Rebinds a recycled row with the same logic as onCreateView, reading the views
                // back from the holder instead of searching for them again.
                DataProcessor.ViewHolder lViewHolder = (DataProcessor.ViewHolder) convertView.getTag();
                View[] lViews = lViewHolder.getParams();
                TextView lTvPayType = (TextView) lViews[0];
                Button lBtnOption = (Button) lViews[1];
                LinearLayout lLlInfo = (LinearLayout) lViews[2];
                RelativeLayout lRlRealName = (RelativeLayout) lViews[3];
                RelativeLayout lRlIDCard = (RelativeLayout) lViews[4];
                TextView lTvRealName = (TextView) lViews[5];
                TextView lTvIDCard = (TextView) lViews[6];
                TextView lTvAccount = (TextView) lViews[7];
                if (mAccountList.get(position)[1] == 1) {
                    lTvPayType.setText(getString(R.string.text_sfpay_binded));
                    lBtnOption.setText(getString(R.string.text_sfpay_change));
                    lLlInfo.setVisibility(View.VISIBLE);
                    ODriver lODriver = StoreDataManager.getInstance().getCurrentDriver();
                    if (TextUtils.isEmpty(lODriver.getAttrValue("sfpay_cert_name")))
                        lRlRealName.setVisibility(View.GONE);
                    else {
                        lRlRealName.setVisibility(View.VISIBLE);
                        lTvRealName.setText(lODriver.getAttrValue("sfpay_cert_name"));
                    }
                    if (TextUtils.isEmpty(lODriver.getAttrValue("sfpay_cert_no")))
                        lRlIDCard.setVisibility(View.GONE);
                    else {
                        lRlIDCard.setVisibility(View.VISIBLE);
                        lTvIDCard.setText(hideIDCard(lODriver.getAttrValue("sfpay_cert_no")));
                    }
                    lTvAccount.setText(hidePhone(lODriver.getAttrValue("sfpay_account")));
                } else {
                    lTvPayType.setText(getString(mAccountList.get(position)[0]));
                    lBtnOption.setText(getString(R.string.text_sfpay_bind));
                    lLlInfo.setVisibility(View.GONE);
                }
                // The listener is replaced on every bind so the position it captures matches the
                // row now shown.
                lBtnOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (position) {
                            case 0: {
                                if (mAccountList.get(position)[1] == 1) {
                                    showUnbindSFPayDialog();
                                } else {
                                    Bundle lBundle = new Bundle();
                                    lBundle.putString("ACTION_FROM", "ACTION_FROM_BIND_PAY_ACCOUNT");
                                    startFragment(BindSFPayFragment.class, lBundle);
                                }
                                break;
                            }
                        }
                    }
                });
            }
        });
        mLvAccount.setAdapter(mListAdapter);
        // The data is local and already present, so the loading view switches straight to its
        // content state.
        mLoadingView.toSuccess();
    }

    private void initPayAccounts() {
        // Puts the loading view back in its initial state; callers switch it to success after the
        // adapter is set or notified.
        mLoadingView.reset();
        if (mAccountList == null) {
            mAccountList = new ArrayList<int[]>();
        }
        // Clearing before adding keeps exactly one entry however many times a refresh runs.
        mAccountList.clear();
        // For example, a driver with hasBindSFPay() true gives {R.string.text_sfpay, 1}, which the
        // row shows as bound.
        mAccountList.add(new int[]{R.string.text_sfpay, StoreDataManager.getInstance().getCurrentDriver().hasBindSFPay() ? 1 : 0});
    }

    /**
     * 显示解绑顺丰宝确认dialog
     */
    private void showUnbindSFPayDialog() {
        // The first call builds and shows the dialog; later calls only show it again when it is
        // not already showing.
        if (mDialog == null) {
            mDialog = DialogManager.showAlertDialog(getActivity(),
                    -1,
                    R.string.text_sfpay_change_confirm_info,
                    new int[]{R.string.text_sfpay_change_confirm, R.string.cancel},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The unbind request starts before the dialog closes; the
                                    // negative button only dismisses.
                                    requestUnbindSFPay();
                                    dialog.dismiss();
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                            }
                        }
                    }, false, true);
        } else if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * 请求解绑顺丰宝
     */
    private void requestUnbindSFPay() {
        // restartLoader with id 0 drops any earlier loader with that id, so each confirmation
        // sends a new request.
        getLoaderManager().restartLoader(0,null,new BaseLoaderCallbacks<BDriverWrapper>(){

            @Override
            public Loader<LoaderResult<BDriverWrapper>> onCreateLoader(int id, Bundle args) {
                // The progress dialog opens when the loader is created, which happens once for
                // each request.
                mProgressDialog = DialogManager.showProgressDialog(getContext(), null, string(R.string.text_uploading_data), null, null, false, true);
                return new UnbindSFPayLoader(mActivity);
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BDriverWrapper>> loader, BDriverWrapper result, boolean hasLoadedData) {
                ODriver lODriver  = StoreDataManager.getInstance().getCurrentDriver();
                // The result body is not read; success only clears the locally stored account
                // attribute and saves the driver back.
                lODriver.setAttrValue("sfpay_account", null);
                StoreDataManager.getInstance().setCurrentDriver(lODriver);
                mProgressDialog.dismiss();
                // This broadcast reaches the callback registered in bindRefreshTypes, which
                // rebuilds the row from the updated driver.
                GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_REFRESH_BIND_PAY_ACCOUNTS", null);
                ToastManager.showShort(getActivity(), R.string.text_sfpay_unbind_suc);
                Bundle lBundle = new Bundle();
                lBundle.putString("ACTION_FROM", "ACTION_FROM_UNBIND");
                // After unbinding, the driver goes straight to the bind screen with the
                // ACTION_FROM_UNBIND marker.
                startFragment(BindSFPayFragment.class, lBundle);
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BDriverWrapper>> loader, Exception exception, boolean hasLoadedData) {
                mProgressDialog.dismiss();
                // The exception's toString text is shown to the user as an error snackbar.
                Utilities.showMessageSnackBar(getSnackbarParent(),exception.toString(),Const.SnackbarMessageType.ERROR);
            }
        });
    }

    private String hidePhone(String phone) {
        // Masks the middle four digits of each run of eleven digits, e.g. "12345678901" becomes
        // "123****8901"; text without such a run comes back unchanged.
        return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    private String hideIDCard(String idcard) {
        // Keeps four digits, masks the next ten digits and keeps four word characters, so a
        // trailing letter is allowed, e.g. "123456789012345678" becomes "1234**********5678".
        return idcard.replaceAll("(\\d{4})\\d{10}(\\w{4})", "$1**********$2");
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        // Refills the list in place, tells the adapter to redraw and restores the content state of
        // the loading view.
        binder.put("NOTIFY_REFRESH_BIND_PAY_ACCOUNTS", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle args) {
                initPayAccounts();
                mListAdapter.notifyDataSetChanged();
                mLoadingView.toSuccess();
            }
        });
        // The base class is called after this entry is added, so its own refresh types are
        // registered as well.
        super.bindRefreshTypes(binder);
    }

    @Override
    public void onDestroyView() {
        // References are dropped when the view goes away; onCreateView rebuilds all of them,
        // including the dialog on its next use.
        mListAdapter = null;
        mLvAccount = null;
        mAccountList = null;
        mDialog = null;
        mLoadingView = null;
        super.onDestroyView();
    }
}
