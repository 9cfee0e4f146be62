/*
 * Shows the signed-in driver's account page: name, avatar, vehicle type and a menu list, all read
 * from the driver held by StoreDataManager. Pull-to-refresh and the NOTIFY_REFRESH_USER_INFO
 * refresh type fetch the driver with loader 0, store it, then re-render the page from the store.
 * Changing the vehicle goes through a lazily built popup grid and loader 1. Changing the avatar is
 * a chain of activity results: camera or gallery, then crop, then a local preview and an upload
 * with loader 2. The three loader ids are distinct, so each request restarts only its own kind.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OVehicle;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.loader.GetUserInfoLoader;
import com.solrodor.racingcourier.loader.ReplaceUserAttrsLoader;
import com.solrodor.racingcourier.loader.UploadAvatarLoader;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.SelectImageSourceUtils;
import com.solrodor.racingcourier.utility.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import xcoding.commons.ui.drawable.CircleDrawable;

public class AccountFragment extends BaseFragment {

	public final static Class<AccountFragment> LOG_TAG = AccountFragment.class;
		
	/**
	 * Prefix for the temp camera file; showSelectImageSourceDialog appends the current time, so
	 * each pick gets a new file name.
	 */
	private final static String TEMP_PIC_NAME = "temp";
	/**
	 * Request codes routed by onActivityResult; they must differ from each other, e.g. a camera
	 * result with 10000 leads to a crop request with 10002.
	 */
	private final static int SELECT_PIC_BY_TAKE_PHOTO = 10000;
	private final static int SELECT_PIC_FROM_GALLERY = 10001;
	private final static int CROP_PIC = 10002;
	
	private View mContentView;
	private TextView mTvName;
	private TextView mTvPortraitEdit;
	private TextView mTvTrafficNameEdit;
	private TextView mTvTrafficName;
	private ImageView mIvPortrait;
	private ImageView mIvTraffic;	
	/**
	 * Each row is {icon drawable id, title string id, badge string id or -1}.
	 */
	private GenericAdapter<int[]> mFirstSpanAdapter;
	/**
	 * Built on first use by showChangeTrafficTypeDiaolog and reused until onDestroyView nulls it.
	 */
	private PopupWindow mPopTrafficType;

	// 标记当前司机所选的交通工具
	private OVehicle.VehicleType mSelectedTrafficType;
	
	private Dialog mSelectImageSourceDialog;
	private Dialog mProgressDialog;
	/**
	 * Adapter and lists for the popup grid, set up together with mPopTrafficType.
	 */
	private TrafficGridViewAdapter mTrafficGridViewAdapter;
	/**
	 * Keys and labels come from keySet() and values() of the same map, so index i of mTrafficTypes
	 * matches cell i of the grid.
	 */
	private List<String> mTrafficTypes;
	/**
	 * Maps an enum constant name to the label shown in the grid.
	 */
	private Map<String, String> mVehicleTypes; 
	
	/**
	 * 缓存的用于修改用户头像的临时文件
	 */
	private File mTempPicFile;
	
	/**
	 * Set while loader 0 runs so that another pull or refresh notice does not restart it; cleared
	 * on both success and failure.
	 */
	private boolean isRefreshRequesting;
	private SwipeRefreshLayout mRefreshController;

	/**
	 * Controls the "new" badge on the settings row; read when the view is created and updated by
	 * NOTIFY_APP_NEW_VERSION.
	 */
	private boolean mHasNewVersion;
	
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Read before initList so the first render of the rows already knows whether to show the
		// badge.
		mHasNewVersion = StoreDataManager.getInstance().isHasNewVersion();
		mContentView = inflater.inflate(R.layout.fragment_account, null);
		mRefreshController = (SwipeRefreshLayout) mContentView.findViewById(R.id.refresh_controller);
		mRefreshController.setColorSchemeResources(
				R.color.pull_refresh_rotate_1,
				R.color.pull_refresh_rotate_2,
				R.color.pull_refresh_rotate_3);
		// If a request is already running, requestUserInfo does nothing, and the spinner stops
		// when that request ends.
		mRefreshController.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestUserInfo();
			}
		});
		
		mIvPortrait = (ImageView) mContentView.findViewById(R.id.account_portrait);
		mTvName = (TextView)mContentView.findViewById(R.id.account_name);
		mTvPortraitEdit = (TextView)mContentView.findViewById(R.id.account_portrait_edit);
		mIvTraffic = (ImageView)mContentView.findViewById(R.id.iv_traffic);
		mTvTrafficName = (TextView)mContentView.findViewById(R.id.tv_traffic_name);
		mTvTrafficNameEdit = (TextView)mContentView.findViewById(R.id.tv_traffic_name_edit);
		// Each edit handler returns early while the other's popup or dialog is showing, so only
		// one of them is open at a time.
		mTvPortraitEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopTrafficType != null && mPopTrafficType.isShowing()) {
					return;
				}
				showSelectImageSourceDialog();
			}
		});
		mTvTrafficNameEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectImageSourceDialog != null 
						&& mSelectImageSourceDialog.isShowing()) {
					return;
				}
				showChangeTrafficTypeDiaolog();
			}
		});
		initList(inflater, (ListView) mContentView.findViewById(R.id.first_span));
		
		// First render uses the cached driver before any network fetch; each setter tolerates a
		// missing driver.
		setName();
		setPortrait();
		setTrafficType();
		return mContentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@SuppressLint("InflateParams")
	private void initList(final LayoutInflater inflater, ListView firstSpan) {
		List<int[]> firstListData = new ArrayList<>();
		firstListData.add(new int[] {R.drawable.account_list_account_settting, R.string.account_list_account_settting, -1});
		firstListData.add(new int[] {R.drawable.account_list_invite_user, R.string.account_invite_user, -1});
		firstListData.add(new int[] {R.drawable.account_list_invite_courier, R.string.account_invite_courier, -1});
		firstListData.add(new int[] {R.drawable.icon_feedback, R.string.account_feedback, -1});
		// Only this row carries a real badge string; the other rows hold -1 in that slot.
		firstListData.add(new int[] {R.drawable.account_list_setting, R.string.account_list_setting, R.string.account_text_new});

		DataProcessor<int[]> listProcessor = new DataProcessor<int[]>() {
			@Override
			@SuppressLint("InflateParams")
			public View onCreateView(Context context, int position, int[] curData) {
				View view = inflater.inflate(R.layout.account_list_item, null);
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				TextView name = (TextView) view.findViewById(R.id.name);
				TextView desc = (TextView) view.findViewById(R.id.desc);
				name.setText(curData[1]);
				icon.setImageResource(curData[0]);
				// 判断是否有新版本
				if (mHasNewVersion && curData[1] == R.string.account_list_setting && curData.length > 2) {
					desc.setText(curData[2]);
					desc.setVisibility(View.VISIBLE);
				} else {
					desc.setVisibility(View.GONE);
				}
				// Views are stored in the order icon, name, desc, which onUpdateView reads back as
				// indexes 0, 1 and 2.
				view.setTag(new DataProcessor.ViewHolder(icon, name, desc));
				return view;
			}
			@Override
			public void onUpdateView(Context context, int position, View convertView, int[] curData) {
				// Reused rows rerun the same badge logic, which lets notifyDataSetChanged show or
				// hide the badge.
				View[] views =  ((DataProcessor.ViewHolder)convertView.getTag()).getParams();
				ImageView icon = (ImageView) views[0];
				TextView name = (TextView) views[1];
				TextView desc = (TextView) views[2];
				name.setText(curData[1]);
				icon.setImageResource(curData[0]);
				// 判断是否有新版本
				if (mHasNewVersion && curData[1] == R.string.account_list_setting && curData.length > 2) {
					desc.setText(curData[2]);
					desc.setVisibility(View.VISIBLE);
				} else {
					desc.setVisibility(View.GONE);
				}
			}
		};
		
		mFirstSpanAdapter = new GenericAdapter<int[]>(getActivity(), firstListData, listProcessor);

		firstSpan.setAdapter(mFirstSpanAdapter);
        
		firstSpan.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Element 0 of the row data, the icon drawable id, is what the switch below
				// matches.
				int position0 = mFirstSpanAdapter.queryData(position)[0];
				switch (position0) {
					case R.drawable.account_list_account_settting:
						startFragment(AccountSettingFragment.class);
						break;
					case R.drawable.account_list_setting:
						startFragment(SettingFragment.class);
						break;
					case R.drawable.account_list_invite_user:
						// Both invite rows open ShareWebFragment with a service URL and a header
						// map carrying the stored access token; the HashMap travels in the bundle
						// as a Serializable.
						Bundle bundle = new Bundle();
						bundle.putString("WEB_REQUEST_URL",
								AppConfig.ServiceConfig.getServicePath("/greeter/driver/merchant_invitation"));
						HashMap<String,String> headers = new HashMap<>();
						headers.put("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
						bundle.putSerializable("WEB_HEADERS", headers);
						startFragment(ShareWebFragment.class, bundle);
						break;
					case R.drawable.account_list_invite_courier:
						Bundle bundle1 = new Bundle();
						bundle1.putString("WEB_REQUEST_URL",
								AppConfig.ServiceConfig.getServicePath("/greeter/driver/driver_invitation"));
						HashMap<String,String> headers1 = new HashMap<>();
						headers1.put("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
						bundle1.putSerializable("WEB_HEADERS", headers1);
						startFragment(ShareWebFragment.class, bundle1);
						break;
					case R.drawable.icon_feedback:
						startFragment(EASEFeedbackListFragment.class);
						break;
				}
			}
		});
		
		// Three long presses on the settings row, each within 5000 ms of the previous one, switch
		// on debug mode. For example, presses at 0 s, 3 s and 7 s count 1, 2 and 3 and enable it,
		// while presses at 0 s and 6 s reset the count, so the second press counts as 1.
		firstSpan.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// 记录5秒内连续触发的次数
			private int triggerCount = 0;
			private Long preTriggerTime;
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				boolean consumed = false;
				int position0 = mFirstSpanAdapter.queryData(position)[0];
				if (position0 == R.drawable.account_list_setting) {
					long curTime = System.currentTimeMillis();
					if (preTriggerTime == null || (curTime - preTriggerTime) > 5000) {
						triggerCount = 0;
					}
					// The window is measured from the previous press, not the first, so a slow but
					// steady series still counts.
					preTriggerTime = curTime;
					triggerCount++;
					if (triggerCount >= 3) {
						// Resets the count so a fourth press starts a new series.
						triggerCount = 0;
						SPManager.getInstance().setDebugMode(true);
						ToastManager.showLong(getActivity(), R.string.account_debug_mode_opened);
					}
					// Only the settings row reports the long press as handled; the other rows
					// return false.
					consumed = true;
				}
				return consumed;
			}
		});
	}
	
	@Override
	protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
		super.bindRefreshTypes(binder);
		binder.put("NOTIFY_USER_ATTR_NAME_MODIFY", new RefreshTypeCallback() {

			@Override
			public void onRefresh(Bundle arg0) {
				setName();
			}
		});
		binder.put("NOTIFY_USER_ATTR_PORTRAIT_MODIFY", new RefreshTypeCallback() {

			@Override
			public void onRefresh(Bundle arg0) {
				setPortrait();
			}
		});
		binder.put("NOTIFY_REFRESH_USER_INFO", new RefreshTypeCallback() {
			@Override
			public void onRefresh(Bundle params) {
				requestUserInfo();
			}
		});
		binder.put("NOTIFY_APP_NEW_VERSION", new RefreshTypeCallback() {
			@Override
			public void onRefresh(Bundle arg0) {
				// A null bundle is ignored; a missing BUNDLE_HAVE_NEW_VERSION key reads as false
				// and hides the badge.
				if (arg0 != null) {
					mHasNewVersion = arg0.getBoolean("BUNDLE_HAVE_NEW_VERSION", false);
					// The adapter is null after onDestroyView; otherwise notifyDataSetChanged
					// reruns onUpdateView so the badge follows the new flag.
					if (mFirstSpanAdapter != null) {
						mFirstSpanAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * With no stored driver the previous text stays.
	 */
	private void setName() {
		ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
		if (driver != null) {
			mTvName.setText(driver.getAttrValue("name"));
		}
	}
	
	/**
	 * Falls back to the default icon when there is no driver or its avatar URL is empty.
	 */
	private void setPortrait() {

		ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
		if (driver != null && !TextUtils.isEmpty(driver.avatar)) {
			NetManager.getInstance().loadImageFromUrl(this, driver.avatar, mIvPortrait, true);
		} else {
			mIvPortrait.setImageResource(R.drawable.icon_portrait_default);
		}
	}
	
	/**
	 * Parses the vehicle_type attribute into the enum; a missing attribute or a name that matches
	 * no constant makes Enum.valueOf throw, and both cases fall back to MOTOR.
	 */
	private void setTrafficType() {
		ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
		if (driver != null) {
			try {
				mSelectedTrafficType = Enum.valueOf (OVehicle.VehicleType.class, driver.getAttrValue("vehicle_type"));
			} catch (Exception e) {
				mSelectedTrafficType = OVehicle.VehicleType.MOTOR;
			}
		} else {
			mSelectedTrafficType = OVehicle.VehicleType.MOTOR;
		}
		mTvTrafficName.setText(OVehicle.getTypeName(getContext(), mSelectedTrafficType));
		mIvTraffic.setImageResource(OVehicle.getDrawableID(mSelectedTrafficType));
	}
	
	/**
	 * Builds the popup once, then on every call derives the selection again from the stored driver
	 * and checks the matching grid cell.
	 */
	private void showChangeTrafficTypeDiaolog() {
		
		if (mPopTrafficType == null) {
			// 构建popup
			View popView = LayoutInflater.from(getContext()).inflate(R.layout.pop_change_traffic_type, null);
			mPopTrafficType = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPopTrafficType.setOutsideTouchable(true);
			// The background drawable, together with outside-touchable, lets a touch outside the
			// popup close it.
			mPopTrafficType.setBackgroundDrawable(new ColorDrawable());
			
			Button btnClose = (Button) popView.findViewById(R.id.btn_close);
			Button btnConfrim = (Button) popView.findViewById(R.id.btn_confirm);
			GridView gvTrafficeType = (GridView) popView.findViewById(R.id.gv_traffic_type);
			
			btnClose.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					mPopTrafficType.dismiss();
				}
			});
			
			btnConfrim.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ODriver oDriver = StoreDataManager.getInstance().getCurrentDriver();
					// Sends a request only when the selection differs from the stored
					// vehicle_type; the same value just closes the popup.
					if (mSelectedTrafficType != null && oDriver != null && !mSelectedTrafficType.toString().equals(oDriver.getAttrValue("vehicle_type"))) {
						requestChangeTrafficType();
					} else if (mSelectedTrafficType.toString().equals(oDriver.getAttrValue("vehicle_type"))) {
						mPopTrafficType.dismiss();
					}
				}
			});
			
			// 构建适配器
			mVehicleTypes = SPManager.getInstance().getVehicleType();
			mTrafficTypes = new ArrayList<>(mVehicleTypes.keySet());
			List<String> trafficValues = new ArrayList<>(mVehicleTypes.values());
			mTrafficGridViewAdapter = new TrafficGridViewAdapter(trafficValues);
			gvTrafficeType.setAdapter(mTrafficGridViewAdapter);
		}
		
		ODriver oDriver = StoreDataManager.getInstance().getCurrentDriver();
		String str = oDriver.getAttrValue("vehicle_type");
		try {
			mSelectedTrafficType = Enum.valueOf (OVehicle.VehicleType.class, str);
		} catch (Exception e) {
			mSelectedTrafficType = OVehicle.VehicleType.MOTOR;
		}
		// If the stored key is not in the map, the grid keeps its previous check, which starts at
		// cell 0.
		if (mTrafficTypes.contains(str)) {
			mTrafficGridViewAdapter.check(mTrafficTypes.indexOf(str));
		}
		
		// Both sizes are MATCH_PARENT, so the popup covers the window from its origin.
		mPopTrafficType.showAtLocation(mContentView, Gravity.NO_GRAVITY, 0, 0);
	}
	
	/**
	 * 请求修改交通工具类型
	 */
	private void requestChangeTrafficType() {
		// Loader id 1; restartLoader drops any earlier loader 1, so a repeated confirm starts a
		// new request. The progress dialog is created inside onCreateLoader and dismissed in
		// either result callback.
		getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks<BDriverWrapper>() {
			@Override
			public Loader<LoaderResult<BDriverWrapper>> onCreateLoader(int id, Bundle args) { 
				mProgressDialog = DialogManager.showProgressDialog(getContext(), null, 
						string(R.string.text_uploading_data), null, null, false, true);
				mProgressDialog.show();
				// The request body is a new driver with only the uuid and the one attribute being
				// replaced.
				ODriver oDriver = new ODriver();
				oDriver.uuid = StoreDataManager.getInstance().getCurrentDriver().uuid;
				Map<String, String> attrs = new HashMap<>();
				attrs.put("vehicle_type", mSelectedTrafficType.toString());
				oDriver.attributes = attrs;
				
				return new ReplaceUserAttrsLoader(getActivity(), oDriver);
			}
			
			@Override
			protected void onLoadFailure(Loader<LoaderResult<BDriverWrapper>> loader, Exception error,
					boolean isRefresh) {
				mProgressDialog.dismiss();
				ToastManager.showShort(mActivity, error.toString());
			}
			
			@Override
			protected void onLoadSuccess(Loader<LoaderResult<BDriverWrapper>> loader, BDriverWrapper data,
					boolean isRefresh) {
				mPopTrafficType.dismiss();
				mProgressDialog.dismiss();
				
				// Labels are updated from the local selection; the stored driver is then replaced
				// with the server's copy.
				mTvTrafficName.setText(OVehicle.getTypeName(getContext(), mSelectedTrafficType));
				mIvTraffic.setImageResource(OVehicle.getDrawableID(mSelectedTrafficType));
				
				StoreDataManager.getInstance().setCurrentDriver(data.driver);
				
				// Sends the same key that bindRefreshTypes maps to setName.
				GenericActivity.sendRefresh(getActivity(), "NOTIFY_USER_ATTR_NAME_MODIFY", null);
			}
		});
	}
	
	/**
	 * Single-choice grid of vehicle labels; checkPosition starts at 0, so the first cell is
	 * checked until check is called.
	 */
	private class TrafficGridViewAdapter extends BaseAdapter {
		private List<String> trafficTypes;
		private int checkPosition;
		
		public TrafficGridViewAdapter(List<String> trafficTypes) {
			this.trafficTypes = trafficTypes;
		}
		
		@Override
		public int getCount() {
			return trafficTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return trafficTypes.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The item layout's root is a CheckBox, which the casts below rely on.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.traffic_type_gridview_item, null);
			}
			
			if (checkPosition == position) {
				((CheckBox)convertView).setChecked(true);
			} else {
				((CheckBox)convertView).setChecked(false);
			}
			
			final String type = trafficTypes.get(position);
			((CheckBox)convertView).setText(type);
			
			// Maps the clicked label back to its key by scanning mVehicleTypes for the first entry
			// with an equal value, and stores that key as the selected enum.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					check(position);
					Iterator<Map.Entry<String, String>> iterator = mVehicleTypes.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, String> entry = iterator.next();
						if (type.equals(entry.getValue())) {
							mSelectedTrafficType = Enum.valueOf(OVehicle.VehicleType.class, entry.getKey()); 
							break;
						}
					}
				}
			});
			return convertView;
		}
		
		/**
		 * notifyDataSetChanged rebinds every cell, so only the new position stays checked.
		 */
		public void check(int position) {
			this.checkPosition = position;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * The temp file is created before the dialog because the camera option writes into it;
	 * onActivityResult reads it back through mTempPicFile. An IOException shows a toast and no
	 * dialog.
	 */
	private void showSelectImageSourceDialog() {
		 
		try {
			mTempPicFile = SelectImageSourceUtils.createTempImageFile(mActivity, TEMP_PIC_NAME + System.currentTimeMillis());
			mSelectImageSourceDialog = SelectImageSourceUtils.createSelectImageSourceDialog(this, mTempPicFile, SELECT_PIC_BY_TAKE_PHOTO, SELECT_PIC_FROM_GALLERY);
			mSelectImageSourceDialog.show();
		} catch (IOException e) {
			ToastManager.showShort(mActivity, e.toString());
			
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				switch (requestCode) {
				case SELECT_PIC_BY_TAKE_PHOTO:
					Uri uri;
					if (Build.VERSION.SDK_INT >= 24) {
						uri = Utilities.getImageContentUri(mActivity, mTempPicFile);
					} else {
						uri = Utilities.getFileUri(mActivity, mTempPicFile);
					}
					SelectImageSourceUtils.cropImageUri(this, uri, CROP_PIC);
					break;
					
				case SELECT_PIC_FROM_GALLERY:
					// The gallery returns the picked image as the intent's data; without it no
					// crop starts.
					if (data != null && data.getData() != null) {
						SelectImageSourceUtils.cropImageUri(this, data.getData(), CROP_PIC);
					}
					
					break;
					
				case CROP_PIC:
					if (data != null) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							// The crop result carries the bitmap in the "data" extra.
							final Bitmap bm = (Bitmap) extras.getParcelable("data");
							if (bm != null) {
								// A nonzero degree read from the temp file's path rotates the
								// bitmap before it is shown or uploaded.
								int degree = Utilities.getBitmapDegree(mTempPicFile.getPath());
								Bitmap doSaveBitmap = null;
								if (degree != 0) {
									doSaveBitmap = Utilities.rotateBitmapByDegree(bm, degree);
								} else {
									doSaveBitmap = bm;
								}
								if (doSaveBitmap == null) {
									// Returns before the super call, as the return in the else
									// branch below also does.
									return;
								}
								
								// Shows the new avatar as a circle right away, before the upload
								// finishes.
								Glide.with(getActivity())
									 .load(Utilities.getImageBytes(doSaveBitmap))	
								     .asBitmap()
							         .into(new BitmapImageViewTarget(mIvPortrait) {
							              @Override
							              protected void setResource(Bitmap resource) {
							            	  mIvPortrait.setImageDrawable(new CircleDrawable(resource));
							              }
							          });
								
								uploadPortrait(doSaveBitmap);
							}
						}
					} else {
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 上传新头像
	 */
	private void uploadPortrait(Bitmap bitmap) {
		if (bitmap != null) {
			final byte[] bitmapBytes = Utilities.getImageBytes(bitmap);
			getLoaderManager().restartLoader(2, null, new BaseLoaderCallbacks<BDriverWrapper>() {
				@Override
				public Loader<LoaderResult<BDriverWrapper>> onCreateLoader(int id, Bundle args) { 
					mProgressDialog = DialogManager.showProgressDialog(getContext(), null, 
							string(R.string.text_uploading_portrait), null, null, false, true);
					mProgressDialog.show();
					return new UploadAvatarLoader(getActivity(), bitmapBytes);
				}

				@Override
				protected void onLoadFailure(Loader<LoaderResult<BDriverWrapper>> loader, Exception error,
						boolean isRefresh) {
					mProgressDialog.dismiss();
					// 提示上传头像失败
					ToastManager.showShort(mActivity, error.toString());
					// 上传失败后显示服务端目前的头像
					ODriver oDriver = StoreDataManager.getInstance().getCurrentDriver();
					if (TextUtils.isEmpty(oDriver.avatar)) {
						mIvPortrait.setImageResource(R.drawable.icon_portrait_default);
					} else {
						NetManager.getInstance().loadImageFromUrl(AccountFragment.this, oDriver.avatar, mIvPortrait, true);						
					}
				}

				@Override
				protected void onLoadSuccess(Loader<LoaderResult<BDriverWrapper>> loader, BDriverWrapper data,
						boolean isRefresh) {
					mProgressDialog.dismiss();
					
					// Only the store is updated; the preview shown in onActivityResult already
					// matches.
					StoreDataManager.getInstance().setCurrentDriver(data.driver);
				}
			});
		}
	}
	

	@Override
	public void onDestroyView() {
		mContentView = null;
		mTvName = null;
		mTvPortraitEdit = null;
		mTvTrafficName = null;
		mTvTrafficNameEdit = null;
		mIvPortrait = null;
		mIvTraffic = null;
		mFirstSpanAdapter = null;
		if (mPopTrafficType != null) {
			mPopTrafficType.dismiss();
		}
		mPopTrafficType = null;
		mSelectedTrafficType = null;
		if (mSelectImageSourceDialog != null) {
			mSelectImageSourceDialog.dismiss();
		}
		mSelectImageSourceDialog = null;
		mProgressDialog = null;
		mTempPicFile = null;
		super.onDestroyView();
	}
	
	/**
	 * Loader id 0 fetches the stored driver by its uuid.
	 */
	private void requestUserInfo() {
			if (!isRefreshRequesting) {
				isRefreshRequesting = true;
				getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BDriverWrapper>() {
					@Override
					public Loader<LoaderResult<BDriverWrapper>> onCreateLoader(int id, Bundle args) {
						ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
						return new GetUserInfoLoader(getActivity(), driver.uuid);
					}

					@Override
					protected void onLoadFailure(Loader<LoaderResult<BDriverWrapper>> loader, Exception error,
                                                 boolean toSuccess) {
						// The flag is cleared first so a later pull can start a new request; the
						// spinner is stopped only if it is showing.
						isRefreshRequesting = false;
						if (mRefreshController != null) {
							if (mRefreshController.isRefreshing()) {
								mRefreshController.setRefreshing(false);
							}
						}
						ToastManager.showShort(mActivity, error.toString());
					}

					@Override
					protected void onLoadSuccess(Loader<LoaderResult<BDriverWrapper>> loader, BDriverWrapper data,
							boolean isRefresh) {
						isRefreshRequesting = false;
						if (mRefreshController != null) {
							if (mRefreshController.isRefreshing()) {
								mRefreshController.setRefreshing(false);
							}
						}		

						// Stored first, because setName, setPortrait and setTrafficType read the
						// driver back from StoreDataManager.
						StoreDataManager.getInstance().setCurrentDriver(data.driver);

						// Re-renders from the newly stored driver.
						setPortrait();

						setName();
						setTrafficType();						
					}
				});
			}
	}
	
}
