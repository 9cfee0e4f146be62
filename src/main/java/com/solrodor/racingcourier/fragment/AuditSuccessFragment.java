/*
 * Lets a driver whose audit has passed pick a city from a grid of suppliers and submit it. Loader
 * 0 fetches suppliers into a CityAdapter and preselects a default city. mSelectIndex is shared by
 * the grid click handler, the adapter's row styling and the submit step, and stays -1 while
 * nothing is chosen. The next button restarts loader 1, which writes the chosen city and its first
 * supplier company onto the current ODriver and sends it through ReplaceUserAttrsLoader. On
 * success the returned driver is stored, ShareWebFragment is started and the host activity
 * finishes. The back key and the up button are both consumed here without leaving the screen.
 */
package com.solrodor.racingcourier.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OSupplierCompany;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.json.wrapper.BSupplierWrapper;
import com.solrodor.racingcourier.json.wrapper.BSupplierWrapper.Supplier;
import com.solrodor.racingcourier.loader.GetSupplierLoader;
import com.solrodor.racingcourier.loader.ReplaceUserAttrsLoader;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.LoadingView;
import com.solrodor.racingcourier.widget.CircularProgressButton;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.List;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.StringUtilities;

public class AuditSuccessFragment extends BaseFragment {
    /**
     * Used as the tag for every LogManager error written by this fragment.
     */
    private static final Class< ? > LOG_TAG = AuditSuccessFragment.class;
    private LoadingView mContentView;
    private CircularProgressButton mBtnNext;
    /**
     * Index into the adapter's supplier list of the highlighted city, or -1 when none is chosen;
     * the next button refuses to submit while it is -1.
     */
    private int mSelectIndex = -1;
    private GridView mGvCity;
    private TextView mTvSupplier;
    private CityAdapter mCityAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setShowActionBar(false);
        // All controls are looked up through this LoadingView, which wraps the inflated layout and
        // is later switched with toSuccess or toFailure.
        mContentView = new LoadingView(getActivity(), R.layout.fragment_audit_success);
        initializeControls();
        return mContentView;
    }

    private void initializeControls() {
        mGvCity = (GridView)mContentView.findViewById(R.id.grid_view);

        mGvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView< ? > parent, final View view, final int position, final long id) {
                // Tapping the row that is already selected changes nothing, because
                // updateSelectedCityInfo ignores an unchanged position.
                updateSelectedCityInfo(position);
            }
        });
        mTvSupplier = (TextView)mContentView.findViewById(R.id.supplier);
        mBtnNext = (CircularProgressButton)mContentView.findViewById(R.id.next);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mSelectIndex == -1) {
                    ToastManager.showShort(mActivity, R.string.audit_success_no_selection_hint);
                } else {
                    requestCommitCityInfo();
                }
            }
        });

        // Id 0 with initLoader lets a recreated view reattach to an existing supplier load instead
        // of starting a second one; id 1 is kept for the commit request.
        getLoaderManager().initLoader(0, null, new BaseLoaderCallbacks< BSupplierWrapper >() {
            @Override
            public Loader< LoaderResult< BSupplierWrapper > > onCreateLoader(final int id, final Bundle args) {
                return new GetSupplierLoader(mActivity);
            }

            @Override
            protected void onLoadSuccess(final Loader< LoaderResult< BSupplierWrapper > > loader,
                                         final BSupplierWrapper data,
                                         final boolean isRefresh) {
                // Both the wrapper and its list must be non-null; an empty list still passes,
                // giving an empty grid with no selection.
                if (data != null && data.getSuppliers() != null) {
                    List< BSupplierWrapper.Supplier > suppliers = data.getSuppliers();
                    mCityAdapter = new CityAdapter(mActivity, suppliers);
                    mGvCity.setAdapter(mCityAdapter);
                    // 设置默认显示杭州
                    for (int i = 0, size = suppliers.size(); i < size; i++) {
                        if ("hangzhou".equals(suppliers.get(i).city)) {
                            updateSelectedCityInfo(i);
                            break;
                        }
                    }
                    // The grid is revealed only after the adapter is set and the default selection
                    // is applied.
                    mContentView.toSuccess();
                } else {
                    // 返回的 suppliers 为 null 时显示失败界面，并上报
                    mContentView.toFailure(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                    LogManager.logE(LOG_TAG,
                            "get supplier success, but SUPPLIER_TYPE is null. data: " + JsonManager.createJsonString(data));
                    CrashReport.postCatchedException(new RuntimeException("get supplier success, but SUPPLIER_TYPE is null. data: " + JsonManager.createJsonString(data)));
                }
            }


            @Override
            protected void onLoadFailure(final Loader< LoaderResult< BSupplierWrapper > > loader, final Exception error,
                                         final boolean isRefresh) {
                // The retry Runnable calls refresh() to run the supplier load again.
                mContentView.toFailure(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
                LogManager.logE(LOG_TAG, "get supplier failed.", error);
                CrashReport.postCatchedException(error);
            }
        });
    }

    /**
     * When the position changes, notifyDataSetChanged makes getView restyle the old and new rows.
     * The "{0}" in audit_success_supplier is then replaced by the first company's supplier_name,
     * or by text_unknown (with an error log) when that city has no companies.
     */
    private void updateSelectedCityInfo(final int position) {
        if (mSelectIndex != position) {
            mSelectIndex = position;
            mCityAdapter.notifyDataSetChanged();
            BSupplierWrapper.Supplier supplier = mCityAdapter.getItem(position);
            if (supplier != null && supplier.supplier_companies != null && !supplier.supplier_companies.isEmpty()) {
                mTvSupplier.setText(StringUtilities.replaceWordsAll(getString(R.string.audit_success_supplier), "{0}", supplier.supplier_companies.get(0).supplier_name));
            } else {
                mTvSupplier.setText(StringUtilities.replaceWordsAll(getString(R.string.audit_success_supplier), "{0}", string(R.string.text_unknown)));
                LogManager.logE(LOG_TAG, "supplier or supplier_companies is null, data: " + JsonManager.createJsonString(supplier));
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onBackBtnPressed() {
        // do nothing
    }

    private void requestCommitCityInfo() {
        // REQUESTING blocks touch on the button, so a second tap cannot start another commit while
        // this one is pending.
        changeButtonStatus(mBtnNext, Const.NetworkProcessStatus.REQUESTING);
        // restartLoader, unlike initLoader, discards any earlier commit loader, so every tap
        // builds a new request from the current selection.
        getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks< BDriverWrapper >() {
            @Override
            public Loader< LoaderResult< BDriverWrapper > > onCreateLoader(final int id, final Bundle args) {
                // The selection is read when the loader is created. city is always set, while
                // lifnr and corpCode are set only when the city has at least one supplier company,
                // taken from the first one.
                Supplier supplier = mCityAdapter.getItem(mSelectIndex);
                ODriver oDriver = StoreDataManager.getInstance().getCurrentDriver();
                oDriver.setAttrValue("city", supplier.city);
                if (supplier.supplier_companies != null && !supplier.supplier_companies.isEmpty()) {
                    OSupplierCompany company = supplier.supplier_companies.get(0);
                    oDriver.setAttrValue("lifnr", company.lifnr);
                    oDriver.setAttrValue("corpCode", company.corpCode);
                }

                return new ReplaceUserAttrsLoader(getActivity(), oDriver);
            }

            @Override
            protected void onLoadSuccess(final Loader< LoaderResult< BDriverWrapper > > loader, final BDriverWrapper data,
                                         final boolean isRefresh) {
                // 保存最新的用户信息
                StoreDataManager.getInstance().setCurrentDriver(data.driver);

                Bundle bundle = new Bundle();
                // Arguments for ShareWebFragment: the invitation page URL built from the service
                // path, a header map carrying the current access token, a dialog flag with its
                // text and button label, and a flag marking entry from registration.
                bundle.putString("WEB_REQUEST_URL", AppConfig.ServiceConfig.getServicePath("/greeter/driver/invitation_earning_of_driver"));
                HashMap< String, String > headers = new HashMap<>();
                headers.put("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
                bundle.putSerializable("WEB_HEADERS", headers);
                bundle.putBoolean("BUNDLE_NEED_SHOW_DIALOG", true);
                bundle.putString("BUNDLE_DIALOG_CONTENT", string(R.string.audit_success_dialog_content));
                bundle.putString("BUNDLE_DIALOG_BUTTON_TEXT", string(R.string.generic_dialog_ok));
                bundle.putBoolean("BUNDLE_FROM_REGISTER", true);
                startFragment(ShareWebFragment.class, bundle);
                // Finishing right after starting the web screen removes this screen from the back
                // stack.
                mActivity.finish();
            }

            @Override
            protected void onLoadFailure(final Loader< LoaderResult< BDriverWrapper > > loader, final Exception error,
                                         final boolean isRefresh) {
                // FAILURE sets the button's progress back to 0 and unblocks touch, so the driver
                // can tap next again; the exception text is shown in a snackbar.
                changeButtonStatus(mBtnNext, Const.NetworkProcessStatus.FAILURE);
                Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
            }
        });
    }

    /**
     * Inner, non-static class, so getView can read the fragment's mSelectIndex, mActivity and
     * color helper to style each row.
     */
    class CityAdapter extends BaseAdapter {
        private Context mContext;
        private List< Supplier > mData;

        public CityAdapter(final Context context, final List< Supplier > data) {
            mContext = context;
            mData = data;
        }

        /**
         * Swaps the list without calling notifyDataSetChanged, so the caller has to refresh the
         * grid.
         */
        public void setData(final List< Supplier > data) {
            mData = data;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, and getItem returns null for it.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Supplier getItem(final int position) {
            return mData != null ? mData.get(position) : null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A new row is inflated only when there is no recycled view. Text, colour and
            // background are reset on every call because a recycled view still carries the
            // previous row's look.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.audit_success_spinner_item_city, null);
            }
            TextView city = (TextView)convertView.findViewById(R.id.text);
            city.setText(mData.get(position).city_name);
            // The selected row gets blue text and the focused background; every other row gets the
            // normal text colour and background.
            if (mSelectIndex == position) {
                city.setTextColor(color(R.color.color_online_blue));
                city.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.bg_edittext_focused));
            } else {
                city.setTextColor(color(R.color.color_text_common_black_normal));
                city.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.bg_edittext_normal));
            }
            return convertView;
        }
    }
}
