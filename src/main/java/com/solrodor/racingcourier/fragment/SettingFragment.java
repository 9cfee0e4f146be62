/*
 * Builds a settings screen as a list of rows, each an int array holding a title string resource
 * and an optional tag string resource. Tapping a row dispatches on its title resource to one of
 * five actions: clearing the app cache, switching server, checking for a new version, or opening
 * the virtual GPS or about screen. The flag mHasNewVersion decides whether the update row shows
 * its tag. It is read from StoreDataManager when the view is created, and the two version refresh
 * callbacks later overwrite it and redraw the list. The clear-cache confirmation dialog is created
 * once and reused on later taps.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.manager.AppUpdateManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.SwitchEnvUtils;
import com.solrodor.racingcourier.utility.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.dialog.DialogManager;

public class SettingFragment extends BaseFragment {

    /**
     * Adapter over the row arrays; it stays null until initList runs, which is why both refresh
     * callbacks check it before redrawing.
     */
    private GenericAdapter<int[]> mAdapter;

    /**
     * Read each time a row view is created or rebound, so a change only shows after
     * notifyDataSetChanged.
     */
    private boolean mHasNewVersion;

    /**
     * Created lazily on the first tap and kept so later taps reshow the same dialog instead of
     * building a new one.
     */
    private Dialog mClearCacheNotifyDialog;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Read before initList so the first binding of the rows already reflects it.
        mHasNewVersion = StoreDataManager.getInstance().isHasNewVersion();

        setActionBarTitle(R.string.title_setting);

        View contentView = inflater.inflate(R.layout.fragment_setting, null);
        initList(inflater, (ListView) contentView.findViewById(R.id.setting_list));
        return contentView;
    }

    private void initList(final LayoutInflater inflater, ListView listView) {
        // Each entry is {title resource, tag resource}, with -1 meaning no tag; with debug mode
        // off the list holds three rows: clear cache, about, check new version.
        List<int[]> listData = new ArrayList<>();

        listData.add(new int[]{R.string.setting_clear_cache, -1});
        if (SPManager.getInstance().isDebugMode()) {
            listData.add(new int[]{R.string.setting_switch_server, -1});
            listData.add(new int[]{R.string.setting_virtual_gps, -1});
        }

        listData.add(new int[]{R.string.account_list_about, -1});
        // Only this row carries a tag resource, and it is shown only while mHasNewVersion is true.
        listData.add(new int[]{R.string.setting_check_new_version, R.string.account_text_new});

        DataProcessor<int[]> listProcessor = new DataProcessor<int[]>() {

            @SuppressLint("InflateParams")
            @Override
            public View onCreateView(Context context, int position, int[] curData) {
                View view = inflater.inflate(R.layout.setting_list_item, null);
                TextView name = (TextView) view.findViewById(R.id.setting_name);
                TextView desc = (TextView) view.findViewById(R.id.setting_desc);
                name.setText(curData[0]);

                if (mHasNewVersion && curData[0] == R.string.setting_check_new_version && curData.length > 1) {
                    desc.setText(curData[1]);
                    desc.setVisibility(View.VISIBLE);
                } else {
                    desc.setVisibility(View.GONE);
                }

                // The holder keeps name then desc in that order; onUpdateView reads them back by
                // index 0 and 1 to avoid findViewById.
                view.setTag(new ViewHolder(name, desc));
                return view;
            }

            @Override
            public void onUpdateView(Context context, int position, View convertView, int[] curData) {
                View[] views = ((ViewHolder) convertView.getTag()).getParams();

                TextView name = (TextView) views[0];
                name.setText(curData[0]);
                TextView desc = (TextView) views[1];
                // Mirrors the check in onCreateView; the else branch matters because a recycled
                // view may come from the update row and would otherwise keep its visible tag.
                if (mHasNewVersion && curData[0] == R.string.setting_check_new_version && curData.length > 1) {
                    desc.setText(curData[1]);
                    desc.setVisibility(View.VISIBLE);
                } else {
                    desc.setVisibility(View.GONE);
                }
            }
        };
        mAdapter = new GenericAdapter<>(getActivity(), listData, listProcessor);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView,
                    View view,
                    int position,
                    long id) {
                // Dispatch keys on the title resource rather than the position, since positions
                // shift when the debug rows are present.
                int curItemResId = mAdapter.queryData(position)[0];
                if (curItemResId == R.string.setting_clear_cache) {
                    showClearCacheNotifyDialog();
                } else if (curItemResId == R.string.setting_switch_server) {
                    SwitchEnvUtils.showSwitchDialog(getActivity(), false);
                } else if (curItemResId == R.string.setting_check_new_version) {
                    AppUpdateManager.getInstance().checkForUpdate(mActivity, true);
                } else if (curItemResId == R.string.setting_virtual_gps) {
                    startFragment(VirtualGPSFragment.class);
                } else if (curItemResId == R.string.account_list_about) {
                    startFragment(AboutFragment.class);
                }
            }
        });
    }

    private void showClearCacheNotifyDialog() {
        // The first call builds the dialog through DialogManager; later calls only call show when
        // it is not already visible, so repeated taps never stack dialogs.
        if (mClearCacheNotifyDialog == null) {
            mClearCacheNotifyDialog = DialogManager.showAlertDialog(
                    getActivity(),
                    R.string.generic_dialog_title,
                    R.string.setting_clear_cache_hint,
                    new int[]{
                            R.string.generic_dialog_confirm,
                            R.string.generic_dialog_cancel
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the confirm button clears; any other button leaves the cache
                            // untouched.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The success snackbar follows regardless of whether each
                                // individual delete succeeded, since clearFolder reports nothing
                                // back.
                                clearFolder(mActivity.getCacheDir());
                                Utilities.showMessageSnackBar(
                                        getSnackbarParent(),
                                        R.string.setting_clear_cache_success_hint,
                                        Const.SnackbarMessageType.CLARIFICATION);
                            }
                        }
                    },
                    true,
                    false);
        } else if (!mClearCacheNotifyDialog.isShowing()) {
            mClearCacheNotifyDialog.show();
        }
    }

    /** Deletes what lies under the folder (the image and network caches), keeping the folder. */
    private static void clearFolder(File folder) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion there.
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Recursing first empties a subfolder before it is deleted, because File.delete fails
            // on a non-empty folder; for cache/img/a.png, a.png is deleted inside the recursive
            // call, then img.
            clearFolder(files[i]);
            files[i].delete();
        }
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        // Keeps the bindings added by the base class before adding the two version callbacks.
        super.bindRefreshTypes(binder);
        
        // A null bundle is ignored. When no newer version is reported, the list is redrawn so the
        // tag disappears, and a toast is shown.
        // Otherwise the list is redrawn so the update row gains its tag, and a second toast
        // appears if the download is already running.
        binder.put("NOTIFY_APP_NEW_VERSION", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                if (bundle != null) {
                    mHasNewVersion = bundle.getBoolean("BUNDLE_HAVE_NEW_VERSION", false);
                    boolean isDownloading = bundle.getBoolean("BUNDLE_IS_DOWNLOADING_NEW_VERSION_APP", false);
                    if (!mHasNewVersion) {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        ToastManager.showShort(mActivity, R.string.setting_message_already_the_lastest);
                    } else {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        if (isDownloading) {
                            ToastManager.showShort(mActivity, R.string.text_new_version_app_downloading);
                        }
                    }
                }
            }
        });

        binder.put("NOTIFY_GET_APP_NEW_VERSION_FAILED", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                // The bundle is not read here; a failed check always hides the tag and shows an
                // error toast.
                mHasNewVersion = false;
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                ToastManager.showShort(mActivity, R.string.setting_error_message_get_version_failed);
            }
        });
    }
}
