/*
 * Runs the launch screen's startup chain and routes the driver to sign-in, the main screen, an
 * audit result screen or OCR sign-in. onResume asks for any runtime permissions not yet granted,
 * then for the battery-optimization exemption, then opens a vendor whitelist screen once, and then
 * checks that location is on. Each detour to a system screen sets mCouldCheckPermissions again, so
 * the next onResume starts the chain over. beginAction starts LocationService and registers the
 * device (loader 0), which stores server config, may show an update dialog and then calls
 * makeSignInRequest. That call refreshes the token (loader 1) when needed, then fetches driver
 * status (loader 2), and the status picks the next screen. A failure either clears the stored
 * token and goes back to sign-in, or shows a dialog whose dismissal finishes the activity.
 */
package com.solrodor.racingcourier;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.solrodor.racingcourier.fragment.AuditFailedFragment;
import com.solrodor.racingcourier.fragment.AuditSuccessFragment;
import com.solrodor.racingcourier.fragment.SignInFragment;
import com.solrodor.racingcourier.json.OCRSignResponse;
import com.solrodor.racingcourier.json.ODevice;
import com.solrodor.racingcourier.json.ODownloadInfo;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.ODriver.DriverStatusType;
import com.solrodor.racingcourier.json.OGlobalConfig;
import com.solrodor.racingcourier.json.OToken;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.OVersion;
import com.solrodor.racingcourier.json.wrapper.BGreeterDeviceWrapper;
import com.solrodor.racingcourier.json.wrapper.BGreeterWrapper;
import com.solrodor.racingcourier.json.wrapper.BLoginInfoWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.loader.OCRGetSignLoader;
import com.solrodor.racingcourier.loader.RequestGreeterDeviceInitLoader;
import com.solrodor.racingcourier.loader.RequestGreeterLoginLoader;
import com.solrodor.racingcourier.loader.RequestTokenLoader;
import com.solrodor.racingcourier.manager.AppUpdateManager;
import com.solrodor.racingcourier.manager.AppUpdateManager.AfterStartOrCancelDownload;
import com.solrodor.racingcourier.manager.EaseSDKManager;
import com.solrodor.racingcourier.manager.FileDownloadManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.NetManager.NetError;
import com.solrodor.racingcourier.manager.OCRManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.service.LocationService;
import com.solrodor.racingcourier.service.MessageService;
import com.solrodor.racingcourier.utility.AppUpdateUtils;
import com.solrodor.racingcourier.utility.IntentUtils;
import com.solrodor.racingcourier.utility.Utilities;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tinkerpatch.sdk.TinkerPatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import xcoding.commons.telephony.TelephonyMgr;
import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.LogManager;

public class StartActivity extends BaseActivity {

	/**
	 * Serves as the tag for log calls and, through getName(), as the request tag that onDestroy
	 * cancels in NetManager.
	 */
	public static final Class<StartActivity> LOG_TAG = StartActivity.class;

	/**
	 * Matched in onRequestPermissionsResult so that only this batch request triggers the battery
	 * check or the settings dialog.
	 */
	private static final int REQUESTCODE_PERMISSION_ALL = 100;

	private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	/**
	 * Set only by enterMainPage; onDestroy leaves LocationService running only when it is true.
	 */
	private boolean isEnter;
	/**
	 * Gates the check chain in onResume so it runs once per pass. It starts true for the first
	 * resume, is cleared as the chain begins, and is set again wherever the flow opens a system
	 * screen, so the chain reruns on return.
	 */
	private boolean mCouldCheckPermissions = true;
	/**
	 * Lets the exemption request be shown once per activity instance; on a later pass where the
	 * app is still not exempt, the activity finishes.
	 */
	private boolean mIsFirstCheckingBatteryOptimizations = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        try{
            // A non-root instance started by a plain launcher MAIN intent, such as tapping the
            // icon while the app's task already exists, finishes itself instead of running a
            // second launch screen. An intent carrying RESTART_APP_FLAG set to true is let
            // through.
            if (!isTaskRoot()) {
                final Intent intent = getIntent();
                if (intent != null) {
                        boolean restartApp = intent.getBooleanExtra("RESTART_APP_FLAG", false); //是否重启
                        if (!restartApp) {
                            final String intentAction = intent.getAction();
                            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                                finish();
                            }
                        }
                   }
                }
        }catch(Exception e){
            // Any exception from the intent checks is only logged, and startup carries on to the
            // layout.
            LogManager.logE(LOG_TAG,e.getMessage());
        }
		
		setContentView(R.layout.activity_start);
		// Registers the app with the WeChat SDK on every creation of this activity, using
		// WECHAT_APP_ID.
		regToWx();
	}

	private void regToWx() {
		//注册微信
		final IWXAPI wxapi = WXAPIFactory.createWXAPI(mActivity, WECHAT_APP_ID, true);
		wxapi.registerApp(WECHAT_APP_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs once per pass; without the flag, returning from the permission dialog, which also
		// resumes the activity, would start the chain again on its own.
		if (mCouldCheckPermissions) {
			mCouldCheckPermissions = false;
			// Only permissions still missing are collected, so a device that already granted all
			// nine skips the request entirely.
			List<String> permissionList = new LinkedList<>();

			if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
				permissionList.add(Manifest.permission.READ_PHONE_STATE);
			}
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
				permissionList.add(Manifest.permission.CALL_PHONE);
			}
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED){
				permissionList.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
			}
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
				permissionList.add(Manifest.permission.CAMERA);
			}
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
				permissionList.add(Manifest.permission.RECORD_AUDIO);
			}
			// For example, if only CAMERA and RECORD_AUDIO are missing, leftSize is 2 and those
			// two are requested together; the answer comes back in onRequestPermissionsResult.
			int leftSize = permissionList.size();
			if(leftSize == 0){
				checkBatteryOptimizations();
			}else{
				String[] requestPermissions = new String[leftSize];
				ActivityCompat.requestPermissions(this, permissionList.toArray(requestPermissions), REQUESTCODE_PERMISSION_ALL);
			}
		}
	}

	@SuppressLint("NewApi")
	private void checkBatteryOptimizations() {
		// The battery-optimization API exists from Android 6.0 (API 23); older versions go
		// straight on to the whitelist step.
		if(TelephonyMgr.getSDKVersion() >= Build.VERSION_CODES.M){
			PowerManager packageManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			final String packageName = getPackageName();
			boolean isInWhiteList = packageManager.isIgnoringBatteryOptimizations(packageName);
			// Already exempt: move on. Not exempt on the first pass: show the system request. Not
			// exempt on a later pass: the user declined, so quit.
			if(isInWhiteList){
				gotoWhiteListSettingOrAction();
			}else if(mIsFirstCheckingBatteryOptimizations){
				mIsFirstCheckingBatteryOptimizations = false;
				Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				// When no activity can handle the request intent, the whitelist step runs at once.
				// The flag below is set in both branches, so the chain also runs again on the next
				// resume.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					gotoWhiteListSettingOrAction();
				}

				// 返回页面时重新检查
				mCouldCheckPermissions = true;
			}else{
				finish();
			}
		}else{
			gotoWhiteListSettingOrAction();
		}
	}

	/**
	 * 跳转到白名单设置
	 */
	private void gotoWhiteListSettingOrAction(){
		// The first-init flag is cleared before the screen is opened, so the vendor whitelist
		// screen is offered only while that stored flag is still true.
		boolean isFirstInitApp = SPManager.getInstance().isFirstInializeApp();
		if(isFirstInitApp){
			SPManager.getInstance().setFirstInializeApp(false);
			ToastManager.showShort(mActivity, R.string.background_optimization_setting_tip);
			Intent intent = IntentUtils.getWhiteListIntent();
			// A null intent or a failed launch falls through to beginAction, so startup does not
			// stall on devices without such a screen.
			if(intent != null){
				try {
					startActivity(intent);
					// Returns without beginAction; the next onResume reruns the chain, and since
					// the stored flag is now false it continues to beginAction.
					mCouldCheckPermissions = true;
					return;
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}

		beginAction();
	}

	/**
	 * 检查定位并开始初始化
	 */
	private void beginAction(){
		// When location is off, checkLocationEnabled shows its dialog and returns false, and
		// initialization stops here.
		if (checkLocationEnabled()) {
			// 记录当前版本号
			try {
				// The version name is cached in AppConfig.APP_VERSION; a lookup failure is ignored
				// and leaves the field as it was.
				AppConfig.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {}

			// 启动定位服务
			startService(new Intent(mActivity, LocationService.class));

			// 执行设备初始化
			makeGreeterDeviceInitialization();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean isPassed = true;
		// A single denied permission fails the whole batch. An empty grantResults array leaves
		// isPassed true.
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PermissionChecker.PERMISSION_GRANTED) {
				isPassed = false;
				break;
			}
		}

		if (requestCode == REQUESTCODE_PERMISSION_ALL) {
			if (isPassed) {
				// The battery check is posted to the main looper to run 600 ms later instead of
				// inside this callback.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						checkBatteryOptimizations();
					}
				}, 600);
			} else {
				final int[] buttonIds = new int[]{R.string.generic_dialog_setting, R.string.generic_dialog_quit};
				// Settings opens this app's details page and re-arms the check chain for the
				// return; Quit finishes the activity.
				DialogManager.showAlertDialog(this, R.string.generic_dialog_title, R.string.start_permission_invalid, buttonIds,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								if (whichButton == DialogInterface.BUTTON_POSITIVE) { // 系统设置
									startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
									mCouldCheckPermissions = true;
								} else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
									finish();
								}
							}
					}, false, false);
			}
		}

	}
	
	/**
	 * Returns true only when Utilities.isLocationEnabled reports location on. Otherwise it shows a
	 * dialog, and dismissing that dialog in any way, including after the Settings button opens
	 * location settings, finishes the activity.
	 */
	protected boolean checkLocationEnabled() {
		boolean isValid = false;
		
		// Check GPS is enabled
		if (!Utilities.isLocationEnabled(this)) {			
			// Ask user to enable GPS/network in settings
			final int[] buttons = new int[] { R.string.generic_dialog_setting, R.string.generic_dialog_cancel };
			DialogManager.showAlertDialog(mActivity, R.string.generic_dialog_title, R.string.generic_dialog_msg_gps_invalid, buttons,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichBtn) {
							// Launch settings, allowing user to make a change
							if (whichBtn == DialogInterface.BUTTON_POSITIVE) {
								Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(myIntent);
							}
						}
					}, true, false)
					.setOnDismissListener(new OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
		} else {
			isValid = true;
		}
		return isValid;
	}
	
	/**
	 * Builds the device description and sends it through loader 0; the server reply carries the
	 * device uuid, global config and version info that drive the rest of startup.
	 */
	protected void makeGreeterDeviceInitialization() {
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {}

		final Map<String, Object> detail = new HashMap<String, Object>();
		detail.put("app_version", pi.versionName);
		detail.put("app_version_code", pi.versionCode);
		detail.put("channel", ODevice.ChannelType.DOWNLOAD);
		// IMEI and IMSI are read here, after the permission step has asked for READ_PHONE_STATE.
		detail.put("imei", TelephonyMgr.getDeviceId(this));
		detail.put("imsi", TelephonyMgr.getSubscriberId(this));
		detail.put("install_type", ODevice.InstallType.DOWNLOAD);
		detail.put("manufacturer", Build.MANUFACTURER);// 设备厂商
		detail.put("model", Build.MODEL);// 设备型号
		detail.put("os_version", Build.VERSION.RELEASE);// 系统版本
		detail.put("os_sdk_version", Build.VERSION.SDK_INT); // SDK版本

		// restartLoader drops any earlier loader with the same id, so each call sends a fresh
		// request. The ids 0 to 3 keep each startup stage apart.
		getSupportLoaderManager().restartLoader(0, null,
				new BaseLoaderCallbacks<BGreeterDeviceWrapper>() {

					@Override
					public Loader<LoaderResult<BGreeterDeviceWrapper>> onCreateLoader(int id, Bundle args) {
						return new RequestGreeterDeviceInitLoader(mActivity, detail);
					}
					
					@Override
					protected void onLoadFailure(Loader<LoaderResult<BGreeterDeviceWrapper>> loader, Exception e, boolean silentRefresh) {
						LogManager.logE(StartActivity.class, "init device failed.", e);
						popQuitDialog(e.toString());
					}
					
					@Override
					protected void onLoadSuccess(Loader<LoaderResult<BGreeterDeviceWrapper>> loader, final BGreeterDeviceWrapper data, boolean silentRefresh) {
						// Save data and enter signin page
						if (data != null && data.device != null && data.device.uuid != null) {
							SPManager.getInstance().setDeviceUUID(data.device.uuid);

							//解析配置参数
							parserConfigConstants(data);

							// Check version
							final OVersion version = data.version;
							if (version != null) {
								StoreDataManager.getInstance().setHasNewVersion(version.update);
								// Every button in the update dialog ends the same way: a forced
								// update finishes the activity, and an optional one carries on to
								// makeSignInRequest.
								if (version.update) {
									AppUpdateManager.getInstance().showNewVersionDialog(mActivity, version, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();

											if (which == DialogInterface.BUTTON_POSITIVE) { // update
												// dealUpdate takes two callbacks. process() runs
												// after a download starts or is cancelled. The click
												// listener serves a dialog whose positive button
												// installs the APK at the path stored for the saved
												// download id, then finishes.
												AppUpdateManager.getInstance().dealUpdate(mActivity, version, new AfterStartOrCancelDownload() {
													@Override
													public void process() {
														if (version.force) {
															mActivity.finish();
														} else {
															makeSignInRequest(data.device.uuid);
														}
													}
												}, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();

														if (which == DialogInterface.BUTTON_POSITIVE) {
															final ODownloadInfo downloadInfo = SPManager.getInstance().getDownloadInfo();
															if (downloadInfo != null) {
																final String apkFilePath = FileDownloadManager.getInstance(mActivity).getDownloadPath(downloadInfo.downloadId);
																if (!TextUtils.isEmpty(apkFilePath)) {
																	AppUpdateUtils.installApp(mActivity, apkFilePath);
																}
																mActivity.finish();
															}
														} else {
															if (version.force) {
																mActivity.finish();
															} else {
																makeSignInRequest(data.device.uuid);
															}
														}
													}
												});
											} else {
												if (version.force) {
													mActivity.finish();
												} else {
													makeSignInRequest(data.device.uuid);
												}
											}
										}
									});
									// Returns so that sign-in waits for the user's answer to the
									// update dialog instead of running at once.
									return;
								}
							}
							makeSignInRequest(data.device.uuid);
						} else {
							popQuitDialog(getString(R.string.error_message_device_init_error));
						}
					}
				});
	}
	
	/**
	 * With no stored access token, goes straight to sign-in. With a token that is due for refresh,
	 * or a cached driver without attributes, refreshes first through loader 1. Otherwise it asks
	 * for the current status directly.
	 */
	protected void makeSignInRequest(final String deviceUuid) {
		final OToken token = SPManager.getInstance().getAccessToken();
			if (token != null && !TextUtils.isEmpty(token.access_token)) {
			ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
			// Refresh token first if needed, otherwise request current status
			if (token.isExpiredForUpdate() || isDriverInfoBad(driver)) {
				getSupportLoaderManager().restartLoader(1, null,
						new BaseLoaderCallbacks<BLoginInfoWrapper>() {

							@Override
							public Loader<LoaderResult<BLoginInfoWrapper>> onCreateLoader(int id, Bundle args) {
								return new RequestTokenLoader(mActivity, deviceUuid, null, null, token.refresh_token, OToken.GrantType.REFRESH);
							}

							@Override
							protected void onLoadFailure(Loader<LoaderResult<BLoginInfoWrapper>> loader, Exception e, boolean isRefresh) {
								LogManager.logE(StartActivity.class, "refresh token failed.", e);
								// The error is cast to NetError. A positive errorCode clears the
								// token and cookies and sends the user to sign in again; any other
								// code shows the quit dialog.
								NetError error = (NetError) e;

								if(error.errorCode > 0){
									ToastManager.showLong(mActivity,e.toString());
									SPManager.getInstance().setAccessToken(null);
									Utilities.clearCookies();
									enterSigninPage();
								} else {
									popQuitDialog(e.toString());
								}
							}

							@Override
							protected void onLoadSuccess(Loader<LoaderResult<BLoginInfoWrapper>> loader, BLoginInfoWrapper data, boolean isRefresh) {
								// The new token and driver are stored before the status request,
								// so later stages read the refreshed values.
								if (data != null && data.device != null && data.device.token != null && data.driver != null) {
									SPManager.getInstance().setAccessToken(data.device.token);
									StoreDataManager.getInstance().setCurrentDriver(data.driver);
									requestCurrentStatus(data.driver);
								} else {
									popQuitDialog(getString(R.string.error_servercontent_incomplete));
								}
							}
							
						});
			} else {
				requestCurrentStatus(driver);
			}
		} else {
			enterSigninPage();
		}

	}

	/**
	 * 请求ocr sign
	 */
	private void requestOCRSign(){
		// Loader 3 fetches the signature that OCRManager needs to start card OCR for drivers whose
		// status is NO_AUDITS.
		getSupportLoaderManager().restartLoader(3, null,
				new BaseLoaderCallbacks<OCRSignResponse>(){

					@Override
					public Loader<LoaderResult<OCRSignResponse>> onCreateLoader(int id, Bundle args) {
						return new OCRGetSignLoader(mActivity);
					}

					@Override
					protected void onLoadSuccess(Loader<LoaderResult<OCRSignResponse>> loader, OCRSignResponse data,
												 boolean isRefresh) {
						// OCR success only finishes this activity; OCR failure shows its message
						// in the quit dialog.
						OCRManager.getInstance().startCardOCR(mActivity,
								data,
								new OCRManager.OCRLoginListener() {
									@Override
									public void onSuccess() {
										//ocr登陆成功
										mActivity.finish();
									}

									@Override
									public void onFailed(String msg) {
										//ocr登陆失败
										popQuitDialog(msg);
									}
								});
					}

					@Override
					protected void onLoadFailure(Loader<LoaderResult<OCRSignResponse>> loader, Exception e,
												 boolean isRefresh) {
						LogManager.logE(StartActivity.LOG_TAG,"request ocr sign error",e);
						CrashReport.postCatchedException(e);
						popQuitDialog(e.toString());
					}

				});

	}

	/**
	 * A driver is bad when it is null or has no attributes; makeSignInRequest then refreshes the
	 * token, and that reply supplies a fresh driver.
	 */
	private boolean isDriverInfoBad(ODriver driver) {
		boolean isDriverInfoBad = false;
		if (driver == null || driver.attributes == null) {
			isDriverInfoBad = true;
		}
		return isDriverInfoBad;
	}

	/**
	 * Shows msg with a single OK button; any dismissal finishes the activity, which ends startup.
	 */
	private void popQuitDialog(String msg) {
		DialogManager.showAlertDialog(mActivity, getString(R.string.generic_dialog_title), msg, new String[] { getString(R.string.generic_dialog_ok) },
				null, true, false).setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						finish(); // Enforce to exit app
					}
				});
	}

	/**
	 * Sends the driver through loader 2. The reply updates stored driver, trip and option data,
	 * push tags and patch conditions, and its status then chooses the next screen.
	 */
	private void requestCurrentStatus(final ODriver driver) {
		getSupportLoaderManager().restartLoader(2, null, new BaseLoaderCallbacks<BGreeterWrapper>() {

			@Override
			public Loader<LoaderResult<BGreeterWrapper>> onCreateLoader(int id, Bundle args) {
				return new RequestGreeterLoginLoader(mActivity, driver);
			}

			@Override
			protected void onLoadFailure(Loader<LoaderResult<BGreeterWrapper>> loader, Exception e, boolean isRefresh) {
				LogManager.logE(StartActivity.class, "request current status failed.", e);
				NetError requestError = (NetError) e;

				// A positive errorCode also stops MessageService before clearing the token and
				// cookies and returning to sign-in; other codes show the quit dialog.
				if(requestError.errorCode > 0){
					ToastManager.showLong(mActivity, e.toString());
					stopService(new Intent(mActivity, MessageService.class));
					SPManager.getInstance().setAccessToken(null);
					Utilities.clearCookies();
					enterSigninPage();
				} else {
					popQuitDialog(e.toString());
				}
			}

			@Override
			protected void onLoadSuccess(Loader<LoaderResult<BGreeterWrapper>> loader, final BGreeterWrapper data, boolean isRefresh) {
				LogManager.logI(LOG_TAG, "greeter login success");
				if (data != null && data.driver != null) {
					CrashReport.setUserId(data.driver.mobile);
					StoreDataManager.getInstance().setCurrentDriver(data.driver);
					// Trips and the response constants are stored together as one
					// BTripListWrapper.
					StoreDataManager.getInstance().setTrips(new BTripListWrapper(data.trips, data.constants));
					
					SPManager.getInstance().setVehicleType(data.getVehicleType());
					// Each of the five trip event option types is copied from the response into
					// SPManager under its own type key.
					SPManager.getInstance().setTripEventOptionsByType(OTrip.TripEventOptionType.TO_PICK_UP_OPTION, data.getTripEventOptionsByType(OTrip.TripEventOptionType.TO_PICK_UP_OPTION));
					SPManager.getInstance().setTripEventOptionsByType(OTrip.TripEventOptionType.TO_DROP_OFF_OPTION, data.getTripEventOptionsByType(OTrip.TripEventOptionType.TO_DROP_OFF_OPTION));
					SPManager.getInstance().setTripEventOptionsByType(OTrip.TripEventOptionType.PAY_OPTION, data.getTripEventOptionsByType(OTrip.TripEventOptionType.PAY_OPTION));
					SPManager.getInstance().setTripEventOptionsByType(OTrip.TripEventOptionType.DROP_OFF_OPTION, data.getTripEventOptionsByType(OTrip.TripEventOptionType.DROP_OFF_OPTION));
					SPManager.getInstance().setTripEventOptionsByType(OTrip.TripEventOptionType.DROP_OFF_ABNORMAL_OPTION, data.getTripEventOptionsByType(OTrip.TripEventOptionType.DROP_OFF_ABNORMAL_OPTION));

					if (data.driver != null) {
						EaseSDKManager.updateUserAvatar(data.driver.avatar);
						
						// Update TinkerPatch patch update conditions
						TinkerPatch.with().setPatchCondition("mobile", data.driver.mobile);
						TinkerPatch.with().setPatchCondition("uuid", data.driver.uuid);
						TinkerPatch.with().setPatchCondition("name", data.driver.name);
					}
					TinkerPatch.with().fetchPatchUpdate(true);
					
					// Tags are set only when the list is not empty, and the alias is set only
					// inside this branch, so a driver with an alias but no tags gets no alias.
					if (data.driver.push_tags != null && !data.driver.push_tags.isEmpty()) {
						Set<String> tagSet = new HashSet<String>(data.driver.push_tags);
						tagSet = JPushInterface.filterValidTags(tagSet);
						// A random int is passed as the sequence number of each JPush call.
						JPushInterface.setTags(mActivity, new Random().nextInt(Integer.MAX_VALUE), tagSet);
						
						if(!TextUtils.isEmpty(data.driver.alias)){
							JPushInterface.setAlias(mActivity, new Random().nextInt(Integer.MAX_VALUE), data.driver.alias);
						}
					}
					
					ODriver.DriverStatusType status = data.driver.status;
					// Routing by status: NO_AUDITS goes to OCR; AUDITS_PASSED goes to the main
					// screen only when both city and lifnr are set; NO_OFFER shows the
					// audit-failed screen; INIT or DISABLED returns to sign-in; any other status
					// enters the main screen.
					if (status == DriverStatusType.NO_AUDITS) {//审核中，走OCR
						requestOCRSign();
					} else if (status == DriverStatusType.AUDITS_PASSED) {
						//判断是否需要激活
						String city = data.driver.getAttrValue("city");
						String lifnr =  data.driver.getAttrValue("lifnr");
						// For example, a driver with a city but an empty lifnr gets
						// AuditSuccessFragment instead of MainActivity.
						if(TextUtils.isEmpty(city) || TextUtils.isEmpty(lifnr)){
							startFragment(AuditSuccessFragment.class);
							mActivity.finish();
						}else{
							enterMainPage();
						}
					} else if (status == DriverStatusType.NO_OFFER) {
						startFragment(AuditFailedFragment.class);
						mActivity.finish();
					} else if(status == DriverStatusType.INIT || status == DriverStatusType.DISABLED){
						ToastManager.showShort(mActivity, string(R.string.text_driver_status_error));
						enterSigninPage();
					} else { // other statuses
						enterMainPage();
					}
				} else {
					popQuitDialog(getString(R.string.error_servercontent_incomplete));
				}
			}
		});
	}
	
	/**
	 * isEnter stays false on this path, so onDestroy stops LocationService once this activity is
	 * gone.
	 */
	protected void enterSigninPage() {
		startFragment(SignInFragment.class);
		finish();
	}
	
	/**
	 * The only path that sets isEnter, which keeps LocationService running after this activity is
	 * destroyed.
	 */
	protected void enterMainPage() {
		isEnter = true;
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Each numeric or boolean setting falls back to a default when the server leaves it null: 5,
	 * 30, 5, true, 30 and 200 in order. Values below 1 are then reset, and everything is stored in
	 * SPManager.
	 */
	private void parserConfigConstants(BGreeterDeviceWrapper result){
		//全局配置
		OGlobalConfig globalConfig = result.global_config;

		Integer integerGpsUploadInterval = globalConfig.gps_upload_interval;
		int gpsUploadInterval = integerGpsUploadInterval == null ? 5 : integerGpsUploadInterval;

		Integer integerGpsUploadMaxInterval = globalConfig.gps_upload_maximum_interval;
		int gpsUploadMaxInterval = integerGpsUploadMaxInterval == null ? 30: integerGpsUploadMaxInterval;

		Integer integerMqttHeartbeatInterval = globalConfig.mqtt_heartbeat_interval;
		int mqttHeartbeatInterval = integerMqttHeartbeatInterval == null ? 5 : integerMqttHeartbeatInterval;

		Boolean booleanMqttCleanSession = globalConfig.mqtt_clean_session;
		boolean mqttCleanSession = booleanMqttCleanSession == null ? true : booleanMqttCleanSession;

		Integer integerMqttConnectTimeout = globalConfig.mqtt_connection_timeout;
		int mqttConnectTimeout = integerMqttConnectTimeout == null ? 30: integerMqttConnectTimeout;

		Integer integerMqttKeepAliveInterval = globalConfig.mqtt_keep_alive_interval;
		int mqttKeepAliveInterval = integerMqttKeepAliveInterval == null ? 200: integerMqttKeepAliveInterval;


		//正常化这些值
		gpsUploadInterval = gpsUploadInterval<1 ? 5 : gpsUploadInterval;
 		// The upload interval has already been reset from below 1 to 5, and the maximum is then
 		// raised to at least that interval. For example, interval 10 and maximum 8 give 10 and 10;
 		// interval 0 and maximum 3 give 5 and 5.
 		gpsUploadMaxInterval = gpsUploadMaxInterval<gpsUploadInterval ? gpsUploadInterval : gpsUploadMaxInterval;
 		mqttHeartbeatInterval = mqttHeartbeatInterval<1 ? 5 : mqttHeartbeatInterval;
 		mqttConnectTimeout = mqttConnectTimeout <1 ? 30 : mqttConnectTimeout;
 		mqttKeepAliveInterval = mqttKeepAliveInterval <1 ? 200 : mqttKeepAliveInterval;
		
		SPManager.getInstance().setGPSUploadInterval(gpsUploadInterval);
		SPManager.getInstance().setGPSUploadMaximumInterval(gpsUploadMaxInterval);

		SPManager.getInstance().setMqttHeartbeatInterval(mqttHeartbeatInterval);
		SPManager.getInstance().setMqttCleanSession(mqttCleanSession);
		SPManager.getInstance().setMqttConnectTimeout(mqttConnectTimeout);
		SPManager.getInstance().setMqttKeepAliveInterval(mqttKeepAliveInterval);

		Boolean booleanIsRegisterEnabled = globalConfig.client_register_enabled;
		// Registration stays off unless the server sends true; the register URL is stored as
		// received, null included.
		boolean isRegisterEnabled = booleanIsRegisterEnabled == null ? false : booleanIsRegisterEnabled.booleanValue();
		String clientRegisterUrl = globalConfig.client_register_url;

		SPManager.getInstance().setClientRegisterEnabled(isRegisterEnabled);
		SPManager.getInstance().setClientRegisterUrl(clientRegisterUrl);

		//商家分享配置
		SPManager.getInstance().setMerchantMiniProgramConfig(globalConfig.shared_config_B);

		//用户分享配置
		SPManager.getInstance().setCustomerMiniProgramConfig(globalConfig.shared_config_C);

		//分享司机下载链接
		SPManager.getInstance().setInviteDriverWebpageConfig(globalConfig.shared_config_driver);

		//URL白名单
		SPManager.getInstance().setUrlWhiteList(globalConfig.url_white_list);


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so startup can only end through one of the finish() calls.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 自己处理掉这个back
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending NetManager requests tagged with this class's name.
		NetManager.getInstance().cancelAllRequests(LOG_TAG.getName());
		// LocationService keeps running only when startup reached the main screen.
		if (!isEnter) {
			stopService(new Intent(this, LocationService.class));
		}
	}
	
}
