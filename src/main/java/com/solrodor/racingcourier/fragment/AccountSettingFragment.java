/*
 * Builds the account settings screen from two single-row lists that share one row renderer. The
 * first list's basic-info row opens a WebFragment. That fragment loads the driver profile from the
 * service URL and sends the stored access token as a request header. The second list's logout row
 * asks for confirmation. On confirm it restarts the app, clears the stored access token and clears
 * cookies. A flag set when the profile page is opened makes onResume broadcast a user-info
 * refresh, and an auth-status refresh reloads the current driver and redraws the first list.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.dialog.DialogManager;

public class AccountSettingFragment extends BaseFragment {

    /**
     * Loaded in onCreateView and reloaded when the auth status changes.
     */
    private ODriver mDriver;

    private GenericAdapter<int[]> mFirstAdapter;

    /**
     * Set when the profile page is opened, so the next onResume, on return to this fragment,
     * broadcasts a user-info refresh.
     */
    private boolean isBackFromInfoPage = false;

    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setActionBarTitle(R.string.title_account_setting);
        setShowActionBarBackBtn(true);
        mDriver = StoreDataManager.getInstance().getCurrentDriver();

        View content = inflater.inflate(R.layout.fragment_account_setting, null);
        ListView listview = (ListView) content.findViewById(R.id.listview);
        ListView secondListView = (ListView) content.findViewById(R.id.second_span);
        initList(inflater, listview, secondListView);

        return content;
    }

    /**
     * Each row's data is an int array whose first element is a string resource id. Clicks are
     * routed by comparing that id.
     */
    private void initList(final LayoutInflater inflater, final ListView listview, final ListView secondListView) {
        List<int[]> listData = new ArrayList<int[]>();
        listData.add(new int[] {R.string.text_basic_info});

        // One processor renders rows for both lists. The description view is always hidden, so
        // only the title shows.
        DataProcessor<int[]> listProcessor = new DataProcessor<int[]>() {
            @SuppressLint("InflateParams") @Override
            public View onCreateView(Context context, int position, int[] curData) {
                View view = inflater.inflate(R.layout.account_setting_list_item, null);
                TextView name = (TextView) view.findViewById(R.id.name);
                TextView desc = (TextView) view.findViewById(R.id.desc);
                name.setText(curData[0]);
                // The holder stores the name view before the description view. onUpdateView relies
                // on that order when it reads views[0] and views[1].
                view.setTag(new ViewHolder(name, desc));
                desc.setVisibility(View.GONE);
                return view;
            }

            @Override
            public void onUpdateView(Context context, int position, View convertView, int[] curData) {
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                View[] views = viewHolder.getParams();
                TextView name = (TextView) views[0];
                TextView desc = (TextView) views[1];
                name.setText(curData[0]);
                desc.setVisibility(View.GONE);
            }
        };
        mFirstAdapter = new GenericAdapter<int[]>(getActivity(), listData, listProcessor);
        listview.setAdapter(mFirstAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reset on every click, so only a click on the basic-info row leaves the flag set.
                isBackFromInfoPage = false;
                int[] curData = mFirstAdapter.queryData(position);
                int curItemTextResId = curData[0];
                if(curItemTextResId == R.string.text_modify_password) {
                } else if(curItemTextResId == R.string.text_basic_info) {
                    Bundle bundle = new Bundle();
                    // webview load remote data
                    bundle.putString("WEB_REQUEST_URL", AppConfig.ServiceConfig.getServicePath("/greeter/driver/profile"));
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
                    bundle.putSerializable("WEB_HEADERS", headers);

                    startFragment(WebFragment.class, bundle);

                    // Set after startFragment so that the refresh happens when this fragment
                    // resumes on the way back.
                    isBackFromInfoPage = true;
                }

            }
        });

        List<int[]> secondListData = new ArrayList<>();
        secondListData.add(new int[]{R.string.account_list_logout});
        final GenericAdapter<int[]> secondSpanAdapter = new GenericAdapter<>(getActivity(), secondListData, listProcessor);
        secondListView.setAdapter(secondSpanAdapter);
        secondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int[] curData = secondSpanAdapter.queryData(position);
                int curItemTextResId = curData[0];
                if(curItemTextResId == R.string.account_list_logout){
                    // The buttons are confirm, which is the positive button, and cancel. Only the
                    // positive button goes on to log out.
                    DialogManager.showAlertDialog(getActivity(), R.string.generic_dialog_title, R.string.account_logout_hint, new int[]{R.string.generic_dialog_confirm, R.string.generic_dialog_cancel}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE){
                                // Restarts the app, then drops the stored token and clears
                                // cookies.
                                Utilities.restartApp(getActivity(), true);
                                SPManager.getInstance().setAccessToken(null);
                                Utilities.clearCookies();
                            }
                        }
                    }, true, false);
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isBackFromInfoPage){
            // The flag is not cleared here, so every later resume also sends the refresh until a
            // row click resets it.
            GenericActivity.sendRefresh(getActivity(), "NOTIFY_REFRESH_USER_INFO", null);
        }
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        super.bindRefreshTypes(binder);

        // On an auth-status change, the driver is re-read and the first list is redrawn if it has
        // been built. The null check covers refreshes that arrive before onCreateView.
        binder.put("NOTIFY_USER_AUTH_STATUS_CHANGE", new RefreshTypeCallback() {

            @Override
            public void onRefresh(Bundle bundle) {
                mDriver = StoreDataManager.getInstance().getCurrentDriver();
                if(mFirstAdapter != null) {
                    mFirstAdapter.notifyDataSetChanged();
                }
            }
        });
    }

}
