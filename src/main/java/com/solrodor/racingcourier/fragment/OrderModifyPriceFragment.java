/*
 * Lets the user pick a package type and a package weight for an existing trip request, prices the
 * chosen weight through the server, and submits the new price. Server constants are loaded first
 * and fill two grids, and the weight grid gets an extra custom-weight entry at its end. Each
 * weight change fetches a price. On failure the selection rolls back to the last weight that
 * priced successfully. Confirming rewrites the request's package and quote, sends the change,
 * broadcasts the updated trip and closes the activity.
 */
package com.solrodor.racingcourier.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.OPackageType;
import com.solrodor.racingcourier.json.OPackageWeightType;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.wrapper.BConstantsWrapper;
import com.solrodor.racingcourier.json.wrapper.BOrderModifyPriceWrapper;
import com.solrodor.racingcourier.json.wrapper.BOrderPriceOfDWWrapper;
import com.solrodor.racingcourier.loader.ConstantsLoader;
import com.solrodor.racingcourier.loader.GetOrderPriceOfDWLoader;
import com.solrodor.racingcourier.loader.OrderModifyPriceLoader;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.InnerGridView;
import com.solrodor.racingcourier.view.LoadingView;
import com.solrodor.racingcourier.view.ModifyPricePackageWeightDialog;

import java.util.ArrayList;
import java.util.List;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.MathUtilities;

/**
 * 修改支付金额.
 */
public class OrderModifyPriceFragment extends BaseFragment {

    /**
     * Request being repriced. It is taken from the trip in the intent extras and replaced by the
     * server's copy after a successful change.
     */
    private ORequest mORequest;
    private OTrip mOTrip;
    /**
     * Position passed in with the trip and sent back unchanged in the refresh broadcast.
     */
    private int mORequestPosition;

    private TextView mTvOriginalPrice;
    private TextView mTvPrice;
    private TextView mTvSelectedPackageType;
    private TextView mTvSelectedPackageWeightType;
    private InnerGridView mGvPackageType;
    private InnerGridView mGvPackageWeight;
    private TextView mTvConfirm;

    private GenericAdapter<OPackageType> mPackageTypeAdapter;
    private GenericAdapter<OPackageWeightType> mPackageWeightTypeAdapter;
    private ModifyPricePackageWeightDialog mWeightDialog;
    private Dialog mProgressDialog;
    private LoadingView mLoadingView;
    private List<OPackageType> mPackageTypes;
    private List<OPackageWeightType> mPackageWeightTypes;
    private int mCurrentPackageType = -1;//当前选中的包裹类型下标
    private int mCurrentPackageWeightType = -1;//当前选中的包裹重量类型下标
    /**
     * Index of the last weight entry whose price request succeeded. Failed requests, dialog
     * cancels and dismissals restore the current selection to it.
     */
    private int mLastPackageWeightType =-1;
    /**
     * Custom weight that was last priced successfully. It is written back into the custom entry
     * whenever a selection is rolled back.
     */
    private Double mLastPackageWeightOther;
    /**
     * Price shown in the confirm dialog and written into the quote on submit. It starts as the
     * quote's real price and is replaced by each successful weight price.
     */
    private Double mPrice;

    private Dialog mConfirmDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(R.string.title_modify_price);
        setShowActionBarBackBtn(true);
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            mOTrip = (OTrip) bundle.getSerializable("BUNDLE_ARGUMENTS_TRIP");
            mORequest = mOTrip.request;
            mORequestPosition = bundle.getInt("BUNDLE_ARGUMENTS_TRIP_POSITION");
        }
        mLoadingView = new LoadingView(getActivity(), R.layout.fragment_order_modify_price);

        return mLoadingView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvOriginalPrice = (TextView) view.findViewById(R.id.tv_original_price);
        mTvPrice = (TextView) view.findViewById(R.id.tv_price);
        mTvSelectedPackageType = (TextView) view.findViewById(R.id.tv_selected_package_type);
        mTvSelectedPackageWeightType = (TextView) view.findViewById(R.id.tv_selected_package_weight_type);
        mGvPackageType = (InnerGridView) view.findViewById(R.id.gv_package_type);
        mGvPackageWeight = (InnerGridView) view.findViewById(R.id.gv_package_weight);
        mTvConfirm = (TextView) view.findViewById(R.id.tv_confrim);

        if (mORequest!=null){
            // Rounded to two decimals, so a real price of 12.5 is shown as the number to two
            // places followed by the currency unit.
            mPrice = mORequest.quote.real_price;
            mTvOriginalPrice.setText(formatPrice(MathUtilities.round(mPrice.doubleValue(), 2)));
        }
        mTvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both grids must have a selection before confirming, and the package type is
                // checked first. The confirm dialog shows mPrice, which is the latest successfully
                // fetched price.
                if (mCurrentPackageType == -1){
                    Utilities.showMessageSnackBar(getSnackbarParent(),getString(R.string.order_modify_price_package_type_error), Const.SnackbarMessageType.ERROR);
                }else if(mCurrentPackageWeightType == -1){
                    Utilities.showMessageSnackBar(getSnackbarParent(),getString(R.string.order_modify_price_package_weight_type_error), Const.SnackbarMessageType.ERROR);
                }else {
                    mConfirmDialog = DialogManager.showAlertDialog(getContext(), "", String.format(getString(R.string.order_modify_price_confirm_info), MathUtilities.round(mPrice.doubleValue(), 2)), new String[]{getString(R.string.generic_dialog_confirm), getString(R.string.generic_dialog_cancel)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button submits. Cancel just closes the dialog and
                            // keeps the current selections.
                            if (which == Dialog.BUTTON_POSITIVE) {
                                requestModifyPrice();
                            }
                        }
                    }, false,false);
                }
            }
        });

        // The retry in showLoadingError calls requestServerConstant directly, so a retry skips
        // this location check.
        if (RootApplication.getInstance().getCurrentLocation()!=null) {
            requestServerConstant();
        }else {
            showLoadingError();
        }
    }

    /**
     * 获取服务器信息配置
     */
    private void requestServerConstant(){
        // Loader id 0. restartLoader makes each retry run a fresh load instead of reusing an
        // earlier result.
        getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BConstantsWrapper>() {
            @Override
            public Loader<LoaderResult<BConstantsWrapper>> onCreateLoader(int id, Bundle args) {
                return new ConstantsLoader(getContext());
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BConstantsWrapper>> loader, Exception error, boolean fromSync) {
                showLoadingError();
                Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BConstantsWrapper>> loader, BConstantsWrapper data, boolean fromSync) {
                initData(data);
            }
        });
    }

    /**
     * 获取所选重量的价格(DW价格)
     */
    private void requestDWPrice(){
        // Does nothing while no weight is selected. The call from initData runs before any user
        // choice, while the index is still -1.
        if (mCurrentPackageWeightType!=-1) {
            showProgressDialog();
            getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks<BOrderPriceOfDWWrapper>() {
                @Override
                public Loader<LoaderResult<BOrderPriceOfDWWrapper>> onCreateLoader(int id, Bundle args) {
                    // Sends the request uuid and the weight held by the selected entry. For the
                    // custom entry, that weight was just set from the dialog in onConfirm.
                    return new GetOrderPriceOfDWLoader(getContext(), mORequest.uuid, mPackageWeightTypes.get(mCurrentPackageWeightType).weight);
                }

                @Override
                protected void onLoadFailure(Loader<LoaderResult<BOrderPriceOfDWWrapper>> loader, Exception error, boolean fromSync) {
                    mProgressDialog.dismiss();
                    // For a failed custom weight, the dialog's typed text is cleared before the
                    // rollback.
                    if (mCurrentPackageWeightType == mPackageWeightTypes.size() - 1) {
                        if (mWeightDialog != null) {
                            mWeightDialog.setText(null);
                        }
                    }
                    // Rolls back to the last successfully priced index. If that index is the
                    // custom slot, its weight is restored, so the grid and the stored weight agree
                    // again.
                    mCurrentPackageWeightType = mLastPackageWeightType;
                    mPackageWeightTypeAdapter.notifyDataSetChanged();
                    if (mCurrentPackageWeightType == mPackageWeightTypes.size() - 1) {
                        if (mLastPackageWeightOther != null) {
                            mPackageWeightTypes.get(mPackageWeightTypes.size() - 1).weight = mLastPackageWeightOther;
                        }
                    }
                    Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
                }

                @Override
                protected void onLoadSuccess(Loader<LoaderResult<BOrderPriceOfDWWrapper>> loader, BOrderPriceOfDWWrapper data, boolean fromSync) {
                    // Commits the selection only after the server returns a price. This is what
                    // makes later rollbacks land here.
                    mLastPackageWeightType = mCurrentPackageWeightType;
                    mPrice = data.real_price;
                    mTvPrice.setText(formatPrice(MathUtilities.round(mPrice.doubleValue(), 2)));
                    mProgressDialog.dismiss();
                    // For the custom slot, the typed text becomes mLastPackageWeightOther and is
                    // shown as the selected weight. Preset entries show their own weight, or their
                    // name when that weight is null.
                    if (mCurrentPackageWeightType == mPackageWeightTypes.size() - 1) {
                        if (mWeightDialog != null) {
                            mLastPackageWeightOther = Double.valueOf(mWeightDialog.getText());
                            mWeightDialog.setText(null);
                        }
                        showSelecedPackageWeightType(mLastPackageWeightOther);
                    } else {
                        showSelecedPackageWeightType(mPackageWeightTypes.get(mCurrentPackageWeightType).weight);
                    }

                }
            });
        }
    }

    /**
     * 修改价格
     */
    private void requestModifyPrice(){
        // Loader id 2. The progress dialog blocks back presses until the request ends.
        showProgressDialog();
        getLoaderManager().restartLoader(2, null, new BaseLoaderCallbacks<BOrderModifyPriceWrapper>() {
            @Override
            public Loader<LoaderResult<BOrderModifyPriceWrapper>> onCreateLoader(int id, Bundle args) {
                // The chosen type and weight overwrite the first existing package. When there are
                // no packages, a list with one new package is created. These changes stay on
                // mORequest even if the request later fails.
                if (mORequest.packages != null && !mORequest.packages.isEmpty()){
                    OPackage oPackage = mORequest.packages.get(0);
                    oPackage.type = mPackageTypes.get(mCurrentPackageType).code;
                    oPackage.weight = mPackageWeightTypes.get(mCurrentPackageWeightType).weight;
                }else {
                    mORequest.packages = new ArrayList<>();
                    OPackage oPackage = new OPackage();
                    oPackage.type = mPackageTypes.get(mCurrentPackageType).code;
                    oPackage.weight = mPackageWeightTypes.get(mCurrentPackageWeightType).weight;
                    mORequest.packages.add(oPackage);
                }
                // The quote is updated with the selected type code and the last fetched price
                // before the request is sent.
                mORequest.quote.package_type = mPackageTypes.get(mCurrentPackageType).code;
                mORequest.quote.real_price = mPrice;
                return new OrderModifyPriceLoader(getContext(), mORequest,mPackageWeightTypes.get(mCurrentPackageWeightType).weight,mOTrip.uuid);
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BOrderModifyPriceWrapper>> loader, Exception error, boolean fromSync) {
                mProgressDialog.dismiss();
                Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BOrderModifyPriceWrapper>> loader, BOrderModifyPriceWrapper data, boolean fromSync) {
                // The server's copy replaces the local request only when its uuid matches.
                // Otherwise the trip keeps the locally modified request.
                if (mORequest.uuid.equals(data.request.uuid)){
                    mORequest = data.request;
                    mOTrip.request = mORequest;
                    StoreDataManager.getInstance().updateCurrentTripInfo(mOTrip);
                }

                // The trip and position are broadcast under the same keys this screen reads from
                // its extras. The position is stored as a serializable boxed int, not with putInt.
                Bundle bundle = new Bundle();
                bundle.putSerializable("BUNDLE_ARGUMENTS_TRIP", mOTrip);
                bundle.putSerializable("BUNDLE_ARGUMENTS_TRIP_POSITION",mORequestPosition);
                GenericActivity.sendRefresh(RootApplication.getInstance(),"NOTIFY_ORDER_MODIFY_PRICE", bundle);

                mProgressDialog.dismiss();
                getActivity().finish();
            }
        });
    }

    /**
     * Fills both grids only when both the type list and the weight list are non-empty. Anything
     * else shows the failure state with a retry.
     */
    private void initData(BConstantsWrapper data) {
        mPackageTypes = data.getPackageTypesList();
        mPackageWeightTypes = data.getPackageWeightTypesOfDW();


        if ((mPackageTypes != null && !mPackageTypes.isEmpty()) && (mPackageWeightTypes != null && !mPackageWeightTypes.isEmpty())) {
            // Appends the custom-weight entry, so the last index of the weight list is always the
            // custom slot. The click handlers and price callbacks rely on this.
            mPackageWeightTypes.add(new OPackageWeightType(getString(R.string.order_modify_price_other_weight), "-1"));
            mPackageTypeAdapter = new GenericAdapter<OPackageType>(getActivity(), mPackageTypes, createPackageTypeProcessor());
            mGvPackageType.setAdapter(mPackageTypeAdapter);

            mPackageWeightTypeAdapter = new GenericAdapter<OPackageWeightType>(getActivity(), mPackageWeightTypes, createPackageWeightProcessor());
            mGvPackageWeight.setAdapter(mPackageWeightTypeAdapter);

            mLoadingView.toSuccess();
            // The view switches to success before pricing. With no weight selected yet, this call
            // does nothing.
            requestDWPrice();
        }else {
            showLoadingError();
        }
    }

    /**
     * The type grid behaves as single choice. Each row's checkbox is checked only when its
     * position equals mCurrentPackageType, and refreshing the adapter clears the others.
     */
    private DataProcessor<OPackageType> createPackageTypeProcessor(){
        DataProcessor<OPackageType> packageTypeProcessor = new DataProcessor<OPackageType>(){

            @Override
            public View onCreateView(Context context, final int position, OPackageType data) {
                // The checkbox is stored in the row tag, so onUpdateView can read it back as the
                // first element without searching for it again.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_order_modify_price_package, null);
                final CheckBox itemContent = (CheckBox) view.findViewById(R.id.tv_content);
                itemContent.setText(data.name);
                if (mCurrentPackageType == position){
                    itemContent.setChecked(true);
                }else {
                    itemContent.setChecked(false);
                }
                itemContent.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Forced checked because a CheckBox toggles on click. Without this,
                        // tapping the selected type again would uncheck it while the index still
                        // points at it.
                        itemContent.setChecked(true);
                        if (mCurrentPackageType != position) {
                            mCurrentPackageType = position;
                            mPackageTypeAdapter.notifyDataSetChanged();
                            showSelecedPackageType();
                        }
                    }
                });
                view.setTag(new ViewHolder(itemContent));
                return view;
            }

            // Recycled rows get a new listener, because the old one captured a different position.
            @Override
            public void onUpdateView(Context context, final int position, View convertView, OPackageType data) {
                View[] childs = ((ViewHolder)convertView.getTag()).getParams();
                final CheckBox itemContent = (CheckBox) childs[0];
                itemContent.setText(data.name);
                if (mCurrentPackageType == position){
                    itemContent.setChecked(true);
                }else {
                    itemContent.setChecked(false);
                }
                itemContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemContent.setChecked(true);
                        if (mCurrentPackageType != position) {
                            mCurrentPackageType = position;
                            mPackageTypeAdapter.notifyDataSetChanged();
                            showSelecedPackageType();
                        }
                    }
                });
            }
        };
        return packageTypeProcessor;
    }

    /**
     * Tapping a new preset weight fetches its price at once. Tapping the custom entry, new or
     * already selected, opens the weight dialog instead, and pricing waits for its confirm.
     */
    private DataProcessor<OPackageWeightType> createPackageWeightProcessor(){
        DataProcessor<OPackageWeightType> packageWeightTypeProcessor = new DataProcessor<OPackageWeightType>(){

            @Override
            public View onCreateView(Context context, final int position, OPackageWeightType data) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_order_modify_price_package, null);
                final CheckBox itemContent = (CheckBox) view.findViewById(R.id.tv_content);
                itemContent.setText(data.name);
                view.setTag(new ViewHolder(itemContent));
                if (mCurrentPackageWeightType == position){
                    itemContent.setChecked(true);
                }else {
                    itemContent.setChecked(false);
                }
                itemContent.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        itemContent.setChecked(true);
                        // The index changes before the price is known. requestDWPrice or the
                        // dialog callbacks later commit it or roll it back.
                        if (mCurrentPackageWeightType != position) {
                            mCurrentPackageWeightType = position;
                            mPackageWeightTypeAdapter.notifyDataSetChanged();
                            if (position == mPackageWeightTypeAdapter.getCount() - 1){
                                showModifyPricePackageWeightDialog();
                            }else {
                                requestDWPrice();
                            }

                        }else {
                            // Re-tapping the selected custom entry reopens the dialog, so the
                            // custom weight can be edited. Re-tapping a selected preset entry does
                            // nothing.
                            if (position == mPackageWeightTypeAdapter.getCount() - 1){
                                mCurrentPackageWeightType = position;
                                showModifyPricePackageWeightDialog();
                            }
                        }

                    }
                });
                return view;
            }

            @Override
            public void onUpdateView(Context context, final int position, View convertView, OPackageWeightType data) {
                // Mirrors onCreateView, but reuses the tagged checkbox and rebinds the listener to
                // this position.
                View[] childs = ((ViewHolder)convertView.getTag()).getParams();
                final CheckBox itemContent = (CheckBox) childs[0];
                itemContent.setText(data.name);
                if (mCurrentPackageWeightType == position){
                    itemContent.setChecked(true);
                }else {
                    itemContent.setChecked(false);
                }
                itemContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemContent.setChecked(true);
                        if (mCurrentPackageWeightType != position) {
                            mCurrentPackageWeightType = position;
                            mPackageWeightTypeAdapter.notifyDataSetChanged();
                            if (position == mPackageWeightTypeAdapter.getCount() - 1){
                                showModifyPricePackageWeightDialog();
                            }else {
                                requestDWPrice();
                            }
                        }else {
                            if (position == mPackageWeightTypeAdapter.getCount() - 1){
                                mCurrentPackageWeightType = position;
                                showModifyPricePackageWeightDialog();
                            }
                        }
                    }
                });
            }
        };
        return packageWeightTypeProcessor;
    }

    /**
     * Rounds to one decimal and returns a string that callers put in front of the weight unit.
     */
    private String formateWeightNumber(Double num){
        return MathUtilities.round(num, 1);

    }

    /**
     * Colors only the number part. The span runs from 0 to price.length(), so for "12.50" the
     * first five characters are blue and the appended currency unit keeps the default color.
     */
    private Spannable formatPrice(String price){
        Spannable span = new SpannableString(price + getString(R.string.money_unit_yuan));
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.color_online_blue)), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Colors from character 4 to the end and leaves the first four characters of the formatted
     * label in the default color. A string shorter than four characters makes setSpan throw.
     */
    private Spannable formatSelectedType(String type) {
        Spannable span = new SpannableString(type);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.color_online_blue)), 4, type.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * 自定义框
     */
    private void showModifyPricePackageWeightDialog() {
        // Created once and reused, so the listener is attached only one time.
        if (mWeightDialog == null) {
            mWeightDialog = new ModifyPricePackageWeightDialog();
            mWeightDialog.setOnDialogListener(new ModifyPricePackageWeightDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(String weight) {
                    // Double.valueOf throws on text that is not a number. The parsed value is
                    // stored on the custom entry before the price is requested.
                    mPackageWeightTypes.get(mPackageWeightTypes.size() - 1).weight = Double.valueOf(weight);
                    mPackageWeightTypeAdapter.notifyDataSetChanged();
                    requestDWPrice();
                }

                @Override
                public void onCancel() {
                    // Cancel restores both the previous selection and the previous custom weight,
                    // so the grid shows what was last priced.
                    mCurrentPackageWeightType = mLastPackageWeightType;
                    mPackageWeightTypes.get(mPackageWeightTypes.size() - 1).weight = mLastPackageWeightOther;
                    mPackageWeightTypeAdapter.notifyDataSetChanged();
                }
            });
        }
        // Skips show while the dialog is already visible, so repeated taps do not add it twice.
        if (!mWeightDialog.isVisible()) {
            mWeightDialog.show(getFragmentManager(), "ModifyPricePackageWeightDialog");
        }
    }

    /**
     * 显示进度框
     */
    private void showProgressDialog(){
        // One progress dialog is shared by the weight-price and modify-price requests. It is built
        // on first use and shown again only if it is hidden.
        if (mProgressDialog == null){
            mProgressDialog = DialogManager.showProgressDialog(getActivity(), -1, R.string.order_directed_progress, null, null, false,false);
        }
        if (!mProgressDialog.isShowing()){
            mProgressDialog.show();
        }
    }

    /**
     * 显示已选包裹类型
     */
    private void showSelecedPackageType(){
        // Labels the chosen type with the shared "selected" format string. formatSelectedType then
        // colors the part after its fourth character.
        mTvSelectedPackageType.setText(formatSelectedType(String.format(getString(R.string.order_modify_price_selected), mPackageTypes.get(mCurrentPackageType).name)));
        if (mTvSelectedPackageType.getVisibility() != View.VISIBLE){
            mTvSelectedPackageType.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示已选包裹重量类型
     */
    private void showSelecedPackageWeightType(Double weight){
        // A null weight falls back to the entry's name. Otherwise the weight is rounded to one
        // decimal and followed by the weight unit.
        if (weight == null){
            mTvSelectedPackageWeightType.setText(formatSelectedType(String.format(getString(R.string.order_modify_price_selected), mPackageWeightTypes.get(mCurrentPackageWeightType).name)));
        }else {
            mTvSelectedPackageWeightType.setText(formatSelectedType(String.format(getString(R.string.order_modify_price_selected), formateWeightNumber(weight) + getString(R.string.order_modify_price_package_weight_unit))));
        }

        if (mTvSelectedPackageWeightType.getVisibility() != View.VISIBLE){
            mTvSelectedPackageWeightType.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingError(){
        // The retry runnable reloads the server constants.
        mLoadingView.toFailure(new Runnable() {
            @Override
            public void run() {
                requestServerConstant();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed while a request's progress dialog is showing, so the screen cannot be
        // left during a request.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        // Drops view and dialog references when the view is torn down. The progress and weight
        // dialogs are therefore rebuilt if they are needed again.
        mTvOriginalPrice = null;
        mTvPrice = null;
        mTvSelectedPackageType = null;
        mTvSelectedPackageWeightType = null;
        mGvPackageType = null;
        mGvPackageWeight = null;
        mTvConfirm = null;
        mLoadingView = null;
        mWeightDialog = null;
        mProgressDialog = null;
        super.onDestroyView();
    }

    @Override
    public void handleBeforeShowOrderDispatchView() {
        super.handleBeforeShowOrderDispatchView();
        dismissWeightDialog();
        dismissDialog(mConfirmDialog);
    }

    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void dismissWeightDialog(){
        // Acts only when the weight dialog is showing. It restores the last priced index and
        // custom weight, like onCancel, before dismissing, so the grid is not left on an unpriced
        // choice.
        if (mWeightDialog != null && mWeightDialog.getDialog() != null && mWeightDialog.getDialog().isShowing()){
            mCurrentPackageWeightType = mLastPackageWeightType;
            mPackageWeightTypes.get(mPackageWeightTypes.size() - 1).weight = mLastPackageWeightOther;
            mPackageWeightTypeAdapter.notifyDataSetChanged();
            mWeightDialog.dismiss();
        }
    }
}
