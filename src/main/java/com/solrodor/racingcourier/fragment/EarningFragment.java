/*
 * Earning summary screen: a pull-to-refresh list with five fixed rows above a nested chart-wrapper
 * fragment. Row text is built from fields held here. Last-week income is pushed in by the chart
 * wrapper through reportDataCallback, and the invitation flags and amounts come from
 * requestInvitationEarning. Each update calls notifyDataSetChanged so the rows redraw. A swipe
 * asks the chart wrapper to refresh and reloads invitation earnings; the spinner is stopped only
 * when the chart wrapper calls back. Tapping a row opens its screen, and the invitation rows pass
 * a web URL and an access-token header.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OInvitationEarning;
import com.solrodor.racingcourier.json.OReportWeekly;
import com.solrodor.racingcourier.json.wrapper.BInvitationEarningWrapper;
import com.solrodor.racingcourier.json.wrapper.BReportWeeklyWrapper;
import com.solrodor.racingcourier.loader.GetInvitationEarningLoader;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.util.MathUtilities;

/**
 * 收益统计页面
 */
public class EarningFragment extends BaseFragment {

    public static final Class<EarningFragment> LOG_TAG = EarningFragment.class;
    /** 最新一期收益 */
    private float mLastWeekIncome = 0;
    /** 在用户邀请收益界面邀请到的用户收益 */
    private float mInvitationUserIncome = 0;
    /** 在司机邀请收益界面邀请到的司机收益 */
    private float mInvitationDriverIncome = 0;
    /** 用户是否已经邀请了一个用户 */
    private boolean isAlreadyInviteUser;
    /** 用户是否已经邀请了一个司机 */
    private boolean isAlreadyInviteDriver;
    /**
     * Adapter over int arrays of drawable id, title string id and, for most rows, hint string id.
     * The drawable id decides how a row is drawn and what a click does. It is set to null in
     * onDestroyView.
     */
    private GenericAdapter<int[]> mListAdapter;
    private SwipeRefreshLayout mRefreshController;
    /**
     * Tag used to find the chart wrapper among child fragments, both to avoid adding it twice and
     * to ask it to refresh.
     */
    private static final String CHART_WARPPER_TAG = "chart";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null root, which is what the SuppressLint annotation covers. The
        // fragment framework attaches the returned view.
        View contentView = inflater.inflate(R.layout.fragment_earning, null);

        final ListView list = (ListView) contentView.findViewById(R.id.list);
        mRefreshController = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_controller);
        mRefreshController.setColorSchemeResources(R.color.pull_refresh_rotate_1, R.color.pull_refresh_rotate_2, R.color.pull_refresh_rotate_3);
        mRefreshController.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned off in reportDataCallback, which the chart wrapper calls
                // after its load finishes. The invitation load started below never stops it.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(CHART_WARPPER_TAG);
                if (fragment != null && fragment instanceof EarningChartWrapperFragment) {
                    ((EarningChartWrapperFragment) fragment).refreshData();
                }
                requestInvitationEarning();
            }
        });
        // The child fragment manager restores the wrapper when the view is recreated, so it is
        // added only if none with this tag exists already.
        if (getChildFragmentManager().findFragmentByTag(CHART_WARPPER_TAG) == null) {
            // 添加图表包裹Fragment
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.chart_wrapper, FragmentFactory.createFragment(EarningChartWrapperFragment.class), CHART_WARPPER_TAG)
                    .commit();
        }

        // The adapter must exist before any invitation result arrives, because onLoadSuccess calls
        // notifyDataSetChanged on it.
        initList(inflater, list);

        requestInvitationEarning();

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter and refresh controller are dropped with the view. mLastWeekIncome is reset
        // so a recreated view shows zero until the wrapper reports again. The invitation fields
        // are kept.
        this.mListAdapter = null;
        this.mLastWeekIncome = 0;
        this.mRefreshController = null;
    }

    /**
     * Called by the chart wrapper. A null argument means its load failed: the income is left as it
     * was, but the spinner is still stopped. A non-null wrapper with no reports sets the income to
     * zero.
     */
    void reportDataCallback(BReportWeeklyWrapper reportData) {
        if (reportData != null) {
            List<OReportWeekly> weeks = reportData.reports;
            if (weeks != null && weeks.size() > 0) {
                // The report at index 0 is taken as the latest period, matching the field's
                // meaning.
                mLastWeekIncome = weeks.get(0).data.total;
            } else {
                mLastWeekIncome = 0;
            }
            mListAdapter.notifyDataSetChanged();
        }

        // Runs for both success and failure, so any finished chart load ends the pull-to-refresh
        // animation.
        if (mRefreshController.isRefreshing()) {
            mRefreshController.setRefreshing(false);
        }
    }

    private void initList(final LayoutInflater inflater, ListView list) {
        // The withdrawals row has only two entries. Its drawing branch never reads index 2, so the
        // missing hint is never used.
        List<int[]> data = new ArrayList<int[]>();
        data.add(new int[]{R.drawable.earning_list_detail, R.string.earning_list_detail, R.string.earning_income_detail_hint});
        data.add(new int[]{R.drawable.earning_list_history, R.string.earning_list_history, R.string.earning_list_history_hint});
        data.add(new int[]{R.drawable.earning_list_invite_user, R.string.earning_list_invite_user_earning, R.string.text_earning_current_earnings});
        data.add(new int[]{R.drawable.earning_list_invite_driver, R.string.earning_list_invite_driver_earning, R.string.text_earning_current_earnings});
        data.add(new int[]{R.drawable.earning_list_sfpay, R.string.earning_list_withdrawals});
        // onCreateView and onUpdateView apply the same text rules. A change to one must be made in
        // the other too, or recycled rows will differ from freshly created ones.
        mListAdapter = new GenericAdapter<int[]>(getActivity(), data, new DataProcessor<int[]>() {
            @Override
            public View onCreateView(Context context, int position, int[] curData) {
                View item = inflater.inflate(R.layout.earning_list_item, null);

                ImageView icon = (ImageView) item.findViewById(R.id.icon);
                TextView title = (TextView) item.findViewById(R.id.title);
                TextView description = (TextView) item.findViewById(R.id.description);

                icon.setImageResource(curData[0]);
                title.setText(curData[1]);
                // Grey is the default description colour. Only the withdrawals row with no pay
                // account turns it red.
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.color_grey_earning));
                // Rows are identified by drawable id, not position, so reordering the data list
                // does not change how each row is drawn.
                if (curData[0] == R.drawable.earning_list_detail) {
                    // The amount comes after the currency-symbol string, and both follow the row's
                    // hint text.
                    String income = string(R.string.text_rmb_dollar) + MathUtilities.round(mLastWeekIncome, 2);
                    description.setText(string(curData[2]) + income);
                } else if (curData[0] == R.drawable.earning_list_invite_user) {
                    // Current user-invitation earnings are shown only once an invitation counts as
                    // made (see requestInvitationEarning). Otherwise an invite hint is shown.
                    if (isAlreadyInviteUser) {
                        description.setText(string(R.string.text_earning_current_earnings) + string(R.string.text_rmb_dollar) + MathUtilities.round(mInvitationUserIncome, 2));
                    } else {
                        description.setText(string(R.string.text_earning_invite_user_hint));
                    }
                } else if (curData[0] == R.drawable.earning_list_invite_driver) {
                    if (isAlreadyInviteDriver) {
                        description.setText(string(R.string.text_earning_current_earnings) + string(R.string.text_rmb_dollar) + MathUtilities.round(mInvitationDriverIncome, 2));
                    } else {
                        description.setText(string(R.string.text_earning_invite_driver_hint));
                    }
                } else if (curData[0] == R.drawable.earning_list_sfpay) {
                    // The current driver is read on every draw, so redrawing the list is enough to
                    // show a newly bound pay account.
                    if (StoreDataManager.getInstance().getCurrentDriver().hasBindSFPay()) {
                        description.setText("");
                    } else {
                        description.setText(string(R.string.text_sfpay_unbind));
                        description.setTextColor(Color.RED);
                    }
                } else {
                    description.setText(curData[2]);
                }
                // The holder keeps the icon, title and description views in that order, and
                // onUpdateView reads them back by index.
                item.setTag(new ViewHolder(icon, title, description));
                return item;
            }

            @Override
            public void onUpdateView(Context context, int position, View convertView, int[] curData) {
                // Relies on the tag set in onCreateView. Index 0 is the icon, 1 the title and 2
                // the description.
                ViewHolder holder = (ViewHolder) convertView.getTag();
                View[] views = holder.getParams();
                ImageView icon = (ImageView) views[0];
                TextView title = (TextView) views[1];
                TextView description = (TextView) views[2];

                icon.setImageResource(curData[0]);
                title.setText(curData[1]);
                // The colour is reset first because a recycled view may have been the red
                // withdrawals row.
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.color_grey_earning));
                if (curData[0] == R.drawable.earning_list_detail) {
                    String income = string(R.string.text_rmb_dollar) + MathUtilities.round(mLastWeekIncome, 2);
                    description.setText(string(curData[2]) + income);
                } else if (curData[0] == R.drawable.earning_list_invite_user) {
                    if (isAlreadyInviteUser) {
                        description.setText(string(R.string.text_earning_current_earnings) + string(R.string.text_rmb_dollar) + MathUtilities.round(mInvitationUserIncome, 2));
                    } else {
                        description.setText(string(R.string.text_earning_invite_user_hint));
                    }
                } else if (curData[0] == R.drawable.earning_list_invite_driver) {
                    if (isAlreadyInviteDriver) {
                        description.setText(string(R.string.text_earning_current_earnings) + string(R.string.text_rmb_dollar) + MathUtilities.round(mInvitationDriverIncome, 2));
                    } else {
                        description.setText(string(R.string.text_earning_invite_driver_hint));
                    }
                } else if (curData[0] == R.drawable.earning_list_sfpay) {
                    if (StoreDataManager.getInstance().getCurrentDriver().hasBindSFPay()) {
                        description.setText("");
                    } else {
                        description.setText(string(R.string.text_sfpay_unbind));
                        description.setTextColor(Color.RED);
                    }
                } else {
                    description.setText(curData[2]);
                }
            }
        });

        list.setAdapter(mListAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // queryData returns the tapped row's array, and the click is dispatched on its
                // drawable id.
                int[] curResIds = mListAdapter.queryData(position);
                if (curResIds[0] == R.drawable.earning_list_detail) {
                    startFragment(ReportWeeklyListFragment.class);
                } else if (curResIds[0] == R.drawable.earning_list_history) {
                    startFragment(HistoryTripFragment.class);
                } else if (curResIds[0] == R.drawable.earning_list_invite_user) {
                    Bundle bundle = new Bundle();
                    // The service path is built from AppConfig. The access token is read at click
                    // time and passed as a request header for the web page.
                    bundle.putString("WEB_REQUEST_URL", AppConfig.ServiceConfig.getServicePath("/greeter/driver/invitation_earning_of_merchant"));
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
                    bundle.putSerializable("WEB_HEADERS", headers);
                    startFragment(ShareWebFragment.class, bundle);
                    // Invitation earnings are reloaded as the invitation page opens.
                    requestInvitationEarning();

                } else if (curResIds[0] == R.drawable.earning_list_invite_driver) {
                    Bundle bundle = new Bundle();
                    bundle.putString("WEB_REQUEST_URL", AppConfig.ServiceConfig.getServicePath("/greeter/driver/invitation_earning_of_driver"));
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
                    bundle.putSerializable("WEB_HEADERS", headers);
                    startFragment(ShareWebFragment.class, bundle);
                    requestInvitationEarning();

                } else if (curResIds[0] == R.drawable.earning_list_sfpay) {
                    startFragment(BindPayAccountListFragment.class);
                }
            }
        });

    }

    /**
     * 请求司机的邀请收益
     */
    private void requestInvitationEarning() {
        // restartLoader drops any load still running under id 0 in this fragment's own
        // LoaderManager and starts a new one, so repeated swipes or taps do not pile up requests.
        getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BInvitationEarningWrapper>() {

            @Override
            public Loader<LoaderResult<BInvitationEarningWrapper>> onCreateLoader(int id, Bundle args) {
                return new GetInvitationEarningLoader(mActivity);
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BInvitationEarningWrapper>> loader, BInvitationEarningWrapper data, boolean isRefresh) {
                // An invitation counts as made when potential earnings is non-null and either it
                // or current earnings is non-zero. Example: potential 0 and current 5 count as
                // made, and the income becomes 5; a null potential counts as not made whatever the
                // current value. A missing report leaves the earlier flag and amount as they were.
                OInvitationEarning merchantEarning = data.report_of_merchant;
                if (merchantEarning != null) {
                    if (merchantEarning.data.potential_earnings != null && (0 != merchantEarning.data.potential_earnings || (merchantEarning.data.current_earnings != null && 0 != merchantEarning.data.current_earnings))) {
                        isAlreadyInviteUser = true;
                        if (merchantEarning.data.current_earnings != null) {
                            mInvitationUserIncome = merchantEarning.data.current_earnings;
                        }
                    } else {
                        isAlreadyInviteUser = false;
                    }
                }

                // Same rule for invited drivers. When current earnings is null, the earlier driver
                // amount is kept.
                OInvitationEarning driverEarning = data.report_of_driver;
                if (driverEarning != null) {
                    if (driverEarning.data.potential_earnings != null && (0 != driverEarning.data.potential_earnings || (driverEarning.data.current_earnings != null && 0 != driverEarning.data.current_earnings))) {
                        isAlreadyInviteDriver = true;
                        if (driverEarning.data.current_earnings != null) {
                            mInvitationDriverIncome = driverEarning.data.current_earnings;
                        }
                    } else {
                        isAlreadyInviteDriver = false;
                    }
                }
                // Redraws the rows so the invitation descriptions pick up the new flags and
                // amounts.
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BInvitationEarningWrapper>> loader, Exception error, boolean isRefresh) {
            }

        });
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        super.bindRefreshTypes(binder);
        // After the pay accounts change, redrawing makes the withdrawals row check the binding
        // state again.
        binder.put("NOTIFY_REFRESH_BIND_PAY_ACCOUNTS", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                mListAdapter.notifyDataSetChanged();
            }
        });
    }
}
