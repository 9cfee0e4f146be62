/*
 * Wraps the Baidu map and navigation SDKs behind a lazily created singleton. init stores the
 * calling activity, checks a storage folder and starts the turn-by-turn engine asynchronously. The
 * engine's success callback sets hasInitSuccess and applies the navigation settings.
 * routePlanToNavi hands a trip to the Baidu Map app by transport mode, drawNaviRoute paints the
 * first route of a search result on a map, and getLocationImageUrl builds a static-map URL. The
 * bike and walk paths first start their own engine, then plan a route, then report to a
 * RoutePlanListener such as RcRoutePlanListener, which opens NavigationFragment or shows a toast.
 * destroy releases these and clears the activity, so init must run again before any
 * activity-dependent call.
 */
package com.solrodor.racingcourier.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.mapapi.bikenavi.BikeNavigateHelper;
import com.baidu.mapapi.bikenavi.adapter.IBEngineInitListener;
import com.baidu.mapapi.bikenavi.adapter.IBRoutePlanListener;
import com.baidu.mapapi.bikenavi.model.BikeRoutePlanError;
import com.baidu.mapapi.bikenavi.params.BikeNaviLaunchParam;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.overlayutil.BikingRouteOverlay;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteLine;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.baidu.mapapi.walknavi.WalkNavigateHelper;
import com.baidu.mapapi.walknavi.adapter.IWEngineInitListener;
import com.baidu.mapapi.walknavi.adapter.IWRoutePlanListener;
import com.baidu.mapapi.walknavi.model.WalkRoutePlanError;
import com.baidu.mapapi.walknavi.params.WalkNaviLaunchParam;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BNaviSettingManager;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.fragment.NavigationFragment;
import com.solrodor.racingcourier.json.OVehicle;
import com.solrodor.racingcourier.utility.GpsBean;
import com.solrodor.racingcourier.utility.Utilities;

import xcoding.commons.ui.ToastManager;
import xcoding.commons.util.LogManager;

public class NaviManager 
{
    /**
     * Class object passed as the tag to every LogManager call in this class.
     */
    public static final Class<NaviManager> LOG_TAG = NaviManager.class;
    
    public static final String TRANSPORT_MODE_TYPE = "TRANSPORT_MODE_TYPE";
    
	public enum TransportModeType{Vehicle, Bike, Walk, MassTransit} 
	
	/**
	 * Checked under the SD card path in initialize and passed to BaiduNaviManager.init together
	 * with that path.
	 */
	public static final String APP_FOLDER_NAME_FOR_NAVI = "SFRCNavi";  // 导航引擎必须用到的目录名称
	
	/**
	 * Created on the first getInstance call and kept for the process; being public and non-final,
	 * it can also be read or replaced directly.
	 */
	public static NaviManager mInstance = null;
	/**
	 * Set by init and cleared by destroy; routePlanToNavi, the bike and walk paths and
	 * RcRoutePlanListener all read it, so they need a prior init.
	 */
	private Activity mActivity = null;  // 发起导航的activity
	
	// Bike专用
	private BikeNavigateHelper mBikeNaviHelper = null;
	
	// Walk专用
	private WalkNavigateHelper mWalkNaviHelper = null;
	
	/**
	 * 用于检测SDCard的存储发生异常
	 * @ClassName: StorageInitException
	 */
	public class StorageInitException extends Exception {
		private static final long serialVersionUID = 5580528310474789601L;
	}
	
	public static NaviManager getInstance() 
	{
		if (mInstance == null) {
			mInstance = new NaviManager();
		}
		
		return mInstance;
	}
	
	/**
	 * 初始化Navi引擎
	 * @Title: init
	 * @param activity 当前调用导航的Activity
	 * @throws StorageInitException
	 */
	public void init(final Activity activity) throws StorageInitException 
	{
	    // Fails fast with an unchecked exception before any state is stored.
	    if (activity == null) {
	        throw new RuntimeException("Activity can not be null.");
	    }
	    mActivity = activity;
	    // mActivity is already set when initialize throws StorageInitException, so a storage
	    // failure still leaves the activity stored.
	    initialize();
	}
	
	/**
	 * 初始化Navi引擎。
	 * @Title: initialize
	 * @throws StorageInitException
	 */
	private void initialize() throws StorageInitException 
	{
		LogManager.logI(LOG_TAG, "Navi engine is initializing.");
		
		// 导航引擎必须在该目录内读写授权文件
		String sdCardPath = Utilities.getSdcardDirPath();
		// An empty or null path stops initialisation before the engine is touched.
		if (TextUtils.isEmpty(sdCardPath)) {
		    throw new StorageInitException();
		}
		
		// 验证存储目录
		if (!Utilities.checkFolderPath(sdCardPath, APP_FOLDER_NAME_FOR_NAVI)) {
			throw new StorageInitException();
		}	
		
		// Initialisation is asynchronous: init returns before these callbacks run, so
		// isHasInitSuccess stays false until initSuccess fires; mTtsHandler receives the engine's
		// voice-playback messages.
		BaiduNaviManager.getInstance().init(mActivity, sdCardPath, APP_FOLDER_NAME_FOR_NAVI, new BaiduNaviManager.NaviInitListener() {
			@Override
			public void onAuthResult(int status, String msg) {
				
				// Status 0 means the key was accepted; any other status throws from inside the SDK
				// callback with the SDK's message attached.
				if (0 == status) {
					LogManager.logI(LOG_TAG, "Navi engine auth successfully.");
				} else {
					throw new RuntimeException("Navi key is incorrect, " + msg);
				}
			}
			
			@Override
			public void initSuccess() {
				LogManager.logI(LOG_TAG, "Navi engine started successfully.");
				
				// Set only here; destroy does not reset it.
				hasInitSuccess = true;
				
				// Settings are applied only after the engine reports success.
				initNaviSetting();
			}
			
			@Override
			public void initStart() {
				LogManager.logI(LOG_TAG, "Navi engine starts initialization.");
			}
			
			@Override
			public void initFailed() {
				LogManager.logI(LOG_TAG, "Navi engine starts failed.");
			}
		}, null, mTtsHandler, null);
	}
	
	
	/**
	 * 对手机发出的TTS消息（导航状态消息）进行处理
	 */
	@SuppressLint("HandlerLeak")
	private static Handler mTtsHandler = new Handler() {
	    @Override
		public void handleMessage(Message msg) {
	        int type = msg.what;
	        switch (type) {
	            case BaiduNaviManager.TTSPlayMsgType.PLAY_START_MSG: {
	                break;
	            }
	            case BaiduNaviManager.TTSPlayMsgType.PLAY_END_MSG: {
	                break;
	            }
	            default:
	                break;
	        }
	    }
	};
	
	
	/**
	 * 初始化导航设置参数
	 * @Title: initNaviSetting
	 */
	private void initNaviSetting() 
	{
		// 白天模式
		BNaviSettingManager.setDayNightMode(2);
		// 使用路况
		BNaviSettingManager.setShowTotalRoadConditionBar(1);
		// 设置语音播报模式
		BNaviSettingManager.setVoiceMode(1);
		// 实时路况
		BNaviSettingManager.setRealRoadCondition(1);
		// 结束自动退出
		BNaviSettingManager.setIsAutoQuitWhenArrived(true);
		
        // Carries the TTS app id to the engine through setNaviSdkParam.
        Bundle bundle = new Bundle();
        // 必须设置APPID
        bundle.putString("tts_app_id", "YOUR_TTS_APP_ID");
        
        BNaviSettingManager.setNaviSdkParam(bundle);
	}
	
	/**
	 * 进行路线规划 & 导航
	 * @Title: routePlanToNavi
	 * @param startPos 起点坐标
	 * @param endPos 终点坐标
	 * @return 是否成功调起百度地图
	 */
	public boolean routePlanToNavi(final GpsBean startPos, final GpsBean endPos, 
			final TransportModeType mode, final BaiduNaviManager.RoutePlanListener listener) 
	{
		// Stays false when either position is null, when the mode has no matching case, or when a
		// launch call throws.
		boolean result = false;
		
		if (startPos != null && endPos != null) {
			
			// 判断并设置百度地图导航启动参数
			NaviParaOption params = new NaviParaOption();
			// LatLng takes latitude first, whereas the BNRoutePlanNode constructors below take
			// longitude first.
			params.startPoint(new LatLng(startPos.latitude, startPos.longitude));
			params.endPoint(new LatLng(endPos.latitude, endPos.longitude));
			
			BNRoutePlanNode sNode = new BNRoutePlanNode(startPos.longitude.doubleValue(), startPos.latitude.doubleValue(), null, null, BNRoutePlanNode.CoordinateType.BD09LL);
			BNRoutePlanNode eNode = new BNRoutePlanNode(endPos.longitude.doubleValue(), endPos.latitude.doubleValue(), null, null, BNRoutePlanNode.CoordinateType.BD09LL);
			
			// Web navigation is turned off before any of the launch calls below.
			BaiduMapNavigation.setSupportWebNavi(false);
			
			// A null mode makes the switch throw a NullPointerException, which this catch logs, so
			// the method returns false.
			try {
				// 判断是否可以启动百度地图官方导航
                switch (mode) {
                case Bike:
                    result = BaiduMapNavigation.openBaiduMapBikeNavi(params, mActivity);
                    break;
                    
                case Vehicle:
                    result = BaiduMapNavigation.openBaiduMapNavi(params, mActivity);
                    break;
                    
                case Walk:
                    result = BaiduMapNavigation.openBaiduMapWalkNavi(params, mActivity);
                    break;
                    
				// Transit uses a route-plan option: the start is labelled with a string resource,
				// the end with endPos.address.
				case MassTransit:
					RouteParaOption roParaOption = new RouteParaOption()
						.startPoint(new LatLng(startPos.latitude, startPos.longitude))
						.startName(mActivity.getString(R.string.text_current_address))
						.endPoint(new LatLng(endPos.latitude, endPos.longitude))
						.endName(endPos.address);
					result = BaiduMapRoutePlan.openBaiduMapTransitRoute(roParaOption, mActivity);
					break;
					
                default:
                    break;
                }
			} catch (Exception e) {
				LogManager.logE(LOG_TAG, "call baidu navigation error", e);
			}
		}
		
		return result;
	}
	
	/**
	 * 在BaiduMap上根据路线规划的返回结果画出路线
	 * @Title: drawNaviRoute
	 * @param map
	 * @param naviType 路线规划的类型
	 * @param result 路线规划筛选出的最终结果
	 */
	public void drawNaviRoute(BaiduMap map, OVehicle.NaviType naviType, SearchResult result) 
	{
		// Nothing is drawn if any argument is null.
		if (map != null && naviType != null && result != null) {
			OverlayManager routeOverlay = null;
			RouteLine route = null;
			
	        switch (naviType) {
		        case DRIVING: {
		            // Only the first route line is used; result must be the subclass matching
		            // naviType, or the cast throws, and an empty route list throws on get(0).
		            route =  ((DrivingRouteResult)result).getRouteLines().get(0);
		            routeOverlay = new DrivingRouteOverlay(map);
		            // The overlay handles marker taps on the map; setData must come before
		            // addToMap, and zoomToSpan after it, so the camera fits the drawn route.
		            map.setOnMarkerClickListener((DrivingRouteOverlay)routeOverlay);
		            ((DrivingRouteOverlay)routeOverlay).setData((DrivingRouteLine)route);
		            routeOverlay.addToMap();
		            routeOverlay.zoomToSpan();
		            break;
		        }
		        
		        case WALKING: {
		            route = ((WalkingRouteResult)result).getRouteLines().get(0);
		            routeOverlay = new WalkingRouteOverlay(map);
		            map.setOnMarkerClickListener((WalkingRouteOverlay)routeOverlay);
		            ((WalkingRouteOverlay)routeOverlay).setData((WalkingRouteLine)route);
		            routeOverlay.addToMap();
		            routeOverlay.zoomToSpan();
		            break;
		        }
		        
		        case BIKING: {
		            route = ((BikingRouteResult)result).getRouteLines().get(0);
		            routeOverlay = new BikingRouteOverlay(map);
		            map.setOnMarkerClickListener((BikingRouteOverlay)routeOverlay);
		            ((BikingRouteOverlay)routeOverlay).setData((BikingRouteLine)route);
		            routeOverlay.addToMap();
		            routeOverlay.zoomToSpan();
		            break;
		        }
		        
		        // Both transit types share the transit result and overlay.
		        case TRANSIT:
		        case MASS_TRANSIT: {
		            route = ((TransitRouteResult)result).getRouteLines().get(0);
		            routeOverlay = new TransitRouteOverlay(map);
		            map.setOnMarkerClickListener((TransitRouteOverlay)routeOverlay);
		            ((TransitRouteOverlay)routeOverlay).setData((TransitRouteLine)route);
		            routeOverlay.addToMap();
		            routeOverlay.zoomToSpan();
		            break;
		        }
		        
		        default:
		        	break;
	        }
		}
	}
	
	/**
	 * <h>百度地图静态图 URL，以定位点为中心并标注定位点</h>
	 * 参数 {0}/{1}=图片宽高（最大220）， {2}=中心点, {3}=缩放级别, {4}=标注点经纬度, {5}=标注样式
	 * 
	 * @see R.dimen#orderdispatch_circle_size
	 * 
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @return URL String
	 */
	public static String getLocationImageUrl(double latitude, double longitude)
	{
		// Placeholders are filled by plain String.replace below, not by MessageFormat.
		String template = "http://api.map.baidu.com/staticimage?width={0}&height={1}&center={2}&zoom={3}&markers={4}&markerStyles={5}&scale=2";
		
		// Marker and center use longitude,latitude order, the reverse of the parameters.
		String point = longitude + "," + latitude;
		// Pixel size is capped at 220 and used for both width and height, so the image is square;
		// a 300px dimension becomes 220, a 180px one stays 180.
		int location = RootApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.orderdispatch_circle_size);
		if (location > 220)
			location = 220;
		
		String url = template.replace("{0}", location + "");
		url = url.replace("{1}", location + "");
		url = url.replace("{2}", point);
		// Zoom is fixed at 18 whatever the location.
		url = url.replace("{3}", 18 + "");
		url = url.replace("{4}", point);
		url = url.replace("{5}", "l,D,0x000000");
		return url;
	}
	
	public void destroy()
	{
		LogManager.logI(LOG_TAG, "NaviManager destroyed");
		
		// 释放掉内置导航
		BaiduMapNavigation.finish(mActivity);
		
		// 释放掉骑行导航、步行导航
		if (mBikeNaviHelper != null) {
			mBikeNaviHelper.quit();
		}
		if (mWalkNaviHelper != null) {
			mWalkNaviHelper.quit();
		}
		
		// The helper fields are not cleared here, so a later destroy quits them again.
		mActivity = null;
	}
	
	/**
	 * Only BIKING and WALKING change the default; DRIVING, TRANSIT, MASS_TRANSIT and any other
	 * value give Vehicle, so TRANSIT maps to Vehicle, not MassTransit.
	 */
	public TransportModeType naviTypeToTransportModeType(OVehicle.NaviType type)
	{
		TransportModeType result = TransportModeType.Vehicle;
		
		switch (type) {
    		case BIKING:
    			result = TransportModeType.Bike;
    			break;
    			
    		case WALKING:
    			result = TransportModeType.Walk;
    			break;
    			
    		default:
    			break;
		}
		
		return result;
	}
	
	/**
	 * 骑行导航
	 * @Title: navigateBike
	 * @param startPos
	 * @param endPos
	 * @param listener
	 */
	private void navigateBike(final GpsBean startPos, final GpsBean endPos, final BaiduNaviManager.RoutePlanListener listener)
	{
		// Both positions must be non-null; there is no null check here.
		final LatLng startPt = new LatLng(startPos.latitude, startPos.longitude);
		final LatLng endPt = new LatLng(endPos.latitude, endPos.longitude);
		
		LogManager.logD(LOG_TAG, "startBikeNavi");
		
		// Only exceptions thrown while starting are caught; failures reported later arrive through
		// the listener.
		try {
			mBikeNaviHelper = BikeNavigateHelper.getInstance();
			
			final BikeNaviLaunchParam bikeNaviLaunchParam = 
					new BikeNaviLaunchParam().stPt(startPt).endPt(endPt);
			bikeNaviLaunchParam.vehicle(1);
			
			// Engine start is asynchronous, and route planning starts only from engineInitSuccess.
			mBikeNaviHelper.initNaviEngine(mActivity, new IBEngineInitListener() {
				@Override
				public void engineInitSuccess() {
					LogManager.logD(LOG_TAG, "navigate bike engineInitSuccess");
					
					routePlanWithBikeParam(bikeNaviLaunchParam, listener);
				}
				
				@Override
				public void engineInitFail() {
					LogManager.logD(LOG_TAG, "navigate bike engineInitFail");
					
					if (listener != null) {
						listener.onRoutePlanFailed();
					}
				}
			});
		} catch (Exception e) {
			LogManager.logD(LOG_TAG, "startBikeNavi");
			e.printStackTrace();
		}
	}
	
	private void routePlanWithBikeParam(
			BikeNaviLaunchParam bikeNaviLaunchParam,
			final BaiduNaviManager.RoutePlanListener listener) 
	{
		// Plan success calls onJumpToNavigator and failure calls onRoutePlanFailed; with a null
		// listener both outcomes are only logged.
		mBikeNaviHelper.routePlanWithParams(bikeNaviLaunchParam, new IBRoutePlanListener() {
			@Override
			public void onRoutePlanStart() {
				LogManager.logD(LOG_TAG, "navigate bike onRoutePlanStart");
			}
			
			@Override
			public void onRoutePlanSuccess() {
				LogManager.logD(LOG_TAG, "navigate bike onRoutePlanSuccess");
				
				if (listener != null) {
					listener.onJumpToNavigator();
				}
			}
			
			@Override
			public void onRoutePlanFail(BikeRoutePlanError error) {
				LogManager.logD(LOG_TAG, "navigate bike onRoutePlanFail");
				
				if (listener != null) {
					listener.onRoutePlanFailed();
				}
			}
		});
	}
	
	/**
	 * 步行导航
	 * @Title: navigateWalk
	 * @param startPos
	 * @param endPos
	 * @param listener
	 */
	private void navigateWalk(final GpsBean startPos, final GpsBean endPos, final BaiduNaviManager.RoutePlanListener listener)
	{
		// Same flow as navigateBike, without any vehicle setting on the launch parameters.
		final LatLng startPt = new LatLng(startPos.latitude, startPos.longitude);
		final LatLng endPt = new LatLng(endPos.latitude, endPos.longitude);
		
		LogManager.logD(LOG_TAG, "startWalkNavi");
		
		try {
			mWalkNaviHelper = WalkNavigateHelper.getInstance();
			
			final WalkNaviLaunchParam walkNaviLaunchParam = 
					new WalkNaviLaunchParam().stPt(startPt).endPt(endPt);
			
			// Route planning waits for engineInitSuccess; an engine failure goes straight to
			// onRoutePlanFailed.
			mWalkNaviHelper.initNaviEngine(mActivity, new IWEngineInitListener() {
				@Override
				public void engineInitSuccess() {
					LogManager.logD(LOG_TAG, "navigate walk engineInitSuccess");
					
					routePlanWithWalkParam(walkNaviLaunchParam, listener);
				}
				
				@Override
				public void engineInitFail() {
					LogManager.logD(LOG_TAG, "navigate walk engineInitFail");
					
					if (listener != null) {
						listener.onRoutePlanFailed();
					}
				}
			});
		} catch (Exception e) {
			LogManager.logD(LOG_TAG, "navigate walk startWalkNavi");
			e.printStackTrace();
		}
	}
	
	private void routePlanWithWalkParam(
			WalkNaviLaunchParam walkNaviLaunchParam,
			final BaiduNaviManager.RoutePlanListener listener) 
	{
		// Mirrors the bike listener: success opens the navigator, failure reports
		// onRoutePlanFailed, null listener only logs.
		mWalkNaviHelper.routePlanWithParams(walkNaviLaunchParam, new IWRoutePlanListener() {
			@Override
			public void onRoutePlanStart() {
				LogManager.logD(LOG_TAG, "navigate walk onRoutePlanStart");
			}
			
			@Override
			public void onRoutePlanSuccess() {
				LogManager.logD(LOG_TAG, "navigate walk onRoutePlanSuccess");
				
				if (listener != null) {
					listener.onJumpToNavigator();
				}
			}
			
			@Override
			public void onRoutePlanFail(WalkRoutePlanError error) {
				LogManager.logD(LOG_TAG, "navigate walk onRoutePlanFail");
				
				if (listener != null) {
					listener.onRoutePlanFailed();
				}
			}
		});
	}
	
	/**
	 * <h>百度导航引擎是否初始化完成</h>
	 */
	private boolean hasInitSuccess;
	
	/**
	 * <h>百度导航引擎初始化完成</h>
	 */
	public boolean isHasInitSuccess()
	{
		return hasInitSuccess;
	}
	
	/**
	 * 定义一个监听类，处理导航事件回调
	 * @Class: RcRoutePlanListener
	 */
	public class RcRoutePlanListener implements BaiduNaviManager.RoutePlanListener {
		private BNRoutePlanNode mBNRoutePlanNode = null;

		public RcRoutePlanListener(BNRoutePlanNode node) {
			mBNRoutePlanNode= node;
		}

		@Override
		public void onJumpToNavigator() {
			Bundle bundle = new Bundle();
			// The node is passed under the key NAVI_ROUTE_PLAN_NODE; a reader must use the same
			// key.
			bundle.putSerializable("NAVI_ROUTE_PLAN_NODE", mBNRoutePlanNode);
			Utilities.startFragment(mActivity, NavigationFragment.class, bundle);
		}

		@Override
		public void onRoutePlanFailed() {
			// Shows a long toast on the stored activity for any planning failure.
			ToastManager.showLong(mActivity, R.string.error_navi_route_error);
		}
	}
}
