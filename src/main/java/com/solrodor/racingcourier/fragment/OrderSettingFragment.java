/*
 * Loads the courier's dispatch config through a loader, keeps it in mDispatchConfig, and draws two
 * switch rows and a site address from it in refreshView. Each switch listener shows a progress
 * dialog, flips one field of the model and restarts loader 1 with the whole config. A good
 * response replaces the model with the server's copy, and a failed one restores the saved flags.
 * The site picker gets the config in a bundle, and a changed config can come back through the two
 * refresh types registered in bindRefreshTypes. initializeControls must finish before the first
 * load, because the load callbacks write into the views it looks up.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.ODispatchConfig;
import com.solrodor.racingcourier.json.OPOIInfo;
import com.solrodor.racingcourier.json.wrapper.BDispatchConfigWrapper;
import com.solrodor.racingcourier.loader.GetDispatchConfigLoader;
import com.solrodor.racingcourier.loader.ModifyDispatchConfigLoader;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.view.LoadingView;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.LogManager;

/**
 * Screen for the courier's dispatch settings. Toggles change mDispatchConfig locally first and
 * then send it to the server. The two *Original flags keep both values from before each toggle, so a
 * failed request can roll the model back to what the screen showed.
 */
public class OrderSettingFragment extends BaseFragment {
	/**
	 * A Class rather than a String, passed straight to LogManager.logE as the tag.
	 */
	public static final Class<OrderSettingFragment> LOG_TAG = OrderSettingFragment.class;

	private LoadingView mLoadingView;
	
	private View mTimeoutSettingLayout;
	private SwitchButton mTimeoutSwitchBtn;
	
	private View mIncidentallySettingLayout;
	private SwitchButton mIncidentallyOrderSwitchBtn;
	
	private TextView mTvAddress;
	
	/**
	 * Null until the first load succeeds. A good response or a pushed refresh replaces the whole
	 * object rather than merging into it.
	 */
	private ODispatchConfig mDispatchConfig;
	
	/**
	 * Both listeners save both flags together, so a rollback puts back the pair even though only
	 * one field was flipped.
	 */
	private boolean isTimeoutCheckedOriginal;
	private boolean isDDCheckedOriginal;
	
	/**
	 * Built on first use and reused afterwards; hideProgressDialog only dismisses it.
	 */
	private Dialog mProgressDialog;
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		setActionBarTitle(R.string.title_order_setting);
		
		// LoadingView wraps the inflated layout and is returned as the root, so every control is
		// looked up through it.
		mLoadingView = new LoadingView(mActivity, R.layout.fragment_order_setting);
		
		initializeControls();
		
		return mLoadingView;
	}
	
	private void initializeControls() {
		mTimeoutSettingLayout = mLoadingView.findViewById(R.id.timeout_setting_layout);
		mTimeoutSwitchBtn = (SwitchButton) mLoadingView.findViewById(R.id.timeout_switch);
		// Flips the model from its own current state rather than from isChecked, then sends the
		// whole config. onLoadFailure restores the flags saved here.
		mTimeoutSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showProgressDialog();
				isTimeoutCheckedOriginal = mDispatchConfig.timeout_switch.isTurnOn();
				isDDCheckedOriginal = mDispatchConfig.directional_dispatch.enabled;
				
				// For example, if the model says the timeout switch is on, the flag is saved as
				// true and the model is turned off, so the request asks for off. If the request
				// fails, onLoadFailure turns it back on.
				if (isTimeoutCheckedOriginal) {
					mDispatchConfig.timeout_switch.turnOff();
				} else {
					mDispatchConfig.timeout_switch.turnOn();
				}
				requestModifyDispatchConfig();
			}
		});
		
		View addressSettingLayout = mLoadingView.findViewById(R.id.address_setting_layout);
		mIncidentallySettingLayout = mLoadingView.findViewById(R.id.incidentally_setting_layout);
		mIncidentallyOrderSwitchBtn = (SwitchButton) mLoadingView.findViewById(R.id.incidentally_order_switch);
		// Makes the same local flip for directional_dispatch.enabled. The prior values are kept
		// for rollback.
		mIncidentallyOrderSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showProgressDialog();
				isTimeoutCheckedOriginal = mDispatchConfig.timeout_switch.isTurnOn();
				isDDCheckedOriginal = mDispatchConfig.directional_dispatch.enabled;
				// The new value is negated from the saved flag, so enabled=true is sent as false.
				mDispatchConfig.directional_dispatch.enabled = !isDDCheckedOriginal;
				requestModifyDispatchConfig();
			}
		});
		
		mTvAddress = (TextView) mLoadingView.findViewById(R.id.address);
		addressSettingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// start address picker.
				Bundle bundle = new Bundle();
				bundle.putSerializable("DISPATCH_CONFIG", mDispatchConfig);
				// The picker gets the config by bundle, and its changes reach this screen only
				// through the refresh types bound below.
				startFragment(IncidentallyTargetPickerFragment.class, bundle);
			}
		});
		
		//initialize
		requestSwitchSetting();
	}
	
	private void showProgressDialog() {
		// The dialog is created once; later calls just show the same instance again.
		if (mProgressDialog == null) {
			mProgressDialog = DialogManager.showProgressDialog(getContext(), null
					, string(R.string.ordersetting_loading), null, null, false, true);
		}
		mProgressDialog.show();
	}
	
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	private void requestSwitchSetting() {
		// Loader id 0 is the fetch and id 1 is the modify. restartLoader drops any earlier loader
		// with the same id, so a retry always fetches again.
		getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BDispatchConfigWrapper>() {
			@Override
			public Loader<LoaderResult<BDispatchConfigWrapper>> onCreateLoader(int id, Bundle args) {
				return new GetDispatchConfigLoader(mActivity);
			}

			@Override
			protected void onLoadFailure(Loader<LoaderResult<BDispatchConfigWrapper>> loader, Exception exception,
					boolean forRefreshing) {
				ToastManager.showShort(mActivity, exception.toString());
				// LoadingView gets a retry action that calls this fragment's refresh().
				mLoadingView.toFailure(new Runnable() {
					@Override
					public void run() {
						OrderSettingFragment.this.refresh();
					}
				});
			}

			@Override
			protected void onLoadSuccess(Loader<LoaderResult<BDispatchConfigWrapper>> loader,
					BDispatchConfigWrapper data, boolean forRefreshing) {
				if (data != null && data.dispatch_config != null) {
					mLoadingView.toSuccess();
					mDispatchConfig = data.dispatch_config;
					
					// The baselines are reset to the loaded state, so a later rollback matches
					// what the screen first showed.
					isTimeoutCheckedOriginal = mDispatchConfig.timeout_switch.isTurnOn();
					isDDCheckedOriginal = mDispatchConfig.directional_dispatch.enabled;
					
					refreshView();
				} else {
					ToastManager.showShort(mActivity, R.string.ordersetting_response_data_exception);
					LogManager.logE(LOG_TAG, JsonManager.createJsonString(data));
					// The bad payload is serialized into the exception message, so the crash
					// report carries it.
					CrashReport.postCatchedException(new RuntimeException("-------- reqeust dispatch_config error: "
							+ JsonManager.createJsonString(data)));
					mLoadingView.toFailure(new Runnable() {
						@Override
						public void run() {
							OrderSettingFragment.this.refresh();
						}
					});
				}
			}
		});
	}
	
	private void requestModifyDispatchConfig() {
		// The loader reads mDispatchConfig when it is created, so it sends the model as already
		// flipped by the listener.
		getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks<BDispatchConfigWrapper>() {
			@Override
			public Loader<LoaderResult<BDispatchConfigWrapper>> onCreateLoader(int id, Bundle args) {
				return new ModifyDispatchConfigLoader(mActivity, mDispatchConfig);
			}

			@Override
			protected void onLoadFailure(Loader<LoaderResult<BDispatchConfigWrapper>> loader, Exception exception,
					boolean forRefreshing) {
				hideProgressDialog();
				
				ToastManager.showShort(mActivity, exception.toString());
				
				// Both fields are restored from the saved pair, which undoes whichever switch was
				// flipped. refreshView then sets the switches back without firing their listeners.
				if (isTimeoutCheckedOriginal) {
					mDispatchConfig.timeout_switch.turnOn();
				} else {
					mDispatchConfig.timeout_switch.turnOff();
				}
				
				if (isDDCheckedOriginal) {
					mDispatchConfig.directional_dispatch.enabled = true;
				} else {
					mDispatchConfig.directional_dispatch.enabled = false;
				}
				
				refreshView();
			}

			@Override
			protected void onLoadSuccess(Loader<LoaderResult<BDispatchConfigWrapper>> loader, BDispatchConfigWrapper data, boolean forRefreshing) {
				hideProgressDialog();
				
				if (data != null && data.dispatch_config != null) {
					// The server's copy replaces the local one. The baselines are not touched
					// here, because the next toggle captures them again.
					mDispatchConfig = data.dispatch_config;
					refreshView();
				} else {
					// On an incomplete response the flipped local model stays as it is and no
					// rollback runs; only a toast, a log entry and a crash report result.
					ToastManager.showShort(mActivity, R.string.ordersetting_response_data_exception);
					LogManager.logE(LOG_TAG, JsonManager.createJsonString(data));
					CrashReport.postCatchedException(new RuntimeException("-------- modify dispatch_config error: "
							+ JsonManager.createJsonString(data)));
				}
			}
		});
	}
	
	/**
	 * Each section is skipped when its object is null. The switches are set with
	 * setCheckedImmediatelyNoEvent, so redrawing does not fire the listeners and start another
	 * request.
	 */
	private void refreshView() {
		if (mDispatchConfig != null) {
			ODispatchConfig.TimeoutSwitch timeout_switch = mDispatchConfig.timeout_switch;
			if (timeout_switch != null) {
				// The server's visible flag hides the whole timeout row, not just the switch.
				mTimeoutSettingLayout.setVisibility(timeout_switch.visible ? View.VISIBLE : View.GONE);
				mTimeoutSwitchBtn.setCheckedImmediatelyNoEvent(timeout_switch.isTurnOn());
			}
			
			ODispatchConfig.DirectionalDispatch dispatch = mDispatchConfig.directional_dispatch;
			if (dispatch != null) {
				// address override.
				if (!TextUtils.isEmpty(dispatch.current_site_id)) {
					for (OPOIInfo poi : dispatch.site_histories) {
						if (poi.id.equals(dispatch.current_site_id)) {
							mTvAddress.setText(poi.name);
							break;
						}
					}
					mIncidentallySettingLayout.setVisibility(View.VISIBLE);
				} else {
					mIncidentallySettingLayout.setVisibility(View.GONE);
				}
				
				mIncidentallyOrderSwitchBtn.setCheckedImmediatelyNoEvent(dispatch.enabled);
			}
		}
	}
	
	@Override
	protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
		super.bindRefreshTypes(binder);
		
		binder.put("NOTIFY_UPDATE_DISPATCH_CONFIG", new RefreshTypeCallback() {
			@Override
			public void onRefresh(Bundle params) {
				if (params != null && params.containsKey("DISPATCH_CONFIG")) {
					try {
						ODispatchConfig item = (ODispatchConfig) params.getSerializable("DISPATCH_CONFIG");
						if (item != null) {
							mDispatchConfig = item;
							refreshView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		binder.put("DISPATCH_CONFIG", new RefreshTypeCallback() {
			@Override
			public void onRefresh(Bundle params) {
				if (params != null && params.containsKey("DISPATCH_CONFIG")) {
					try {
						ODispatchConfig item = (ODispatchConfig) params.getSerializable("DISPATCH_CONFIG");
						if (item != null) {
							mDispatchConfig = item;
							refreshView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
