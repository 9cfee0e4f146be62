/*
 * Gives the app one shared Volley request layer for the courier driver backend. Each
 * make...Request method builds a service path from AppConfig.ServiceConfig plus a JSON body,
 * multipart entity or query map, then hands them to makeGsonObjectRequest or makeRequest.
 * makeRequest appends URL-encoded query parameters, builds the matching request class, adds
 * device, token and version headers through getAllHeaders, and queues the request with a 10-second
 * retry policy and no caching. Responses come back through OnNetCallback, and Volley errors are
 * turned into NetError. A wrapper callback handles forced logout and unknown-device errors by
 * restarting the app, and handles other 401s by running one shared token refresh held in a static
 * field, after which every waiting request is replayed. Glide is registered to fetch images
 * through the same queue, so image loads share its cookies and threads.
 */
package com.solrodor.racingcourier.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.volley.VolleyUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.fragment.BaseFragment;
import com.solrodor.racingcourier.fragment.RegistrationFragment;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.ODevice;
import com.solrodor.racingcourier.json.ODispatchConfig;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.ODriverEvent;
import com.solrodor.racingcourier.json.OError;
import com.solrodor.racingcourier.json.OEvent;
import com.solrodor.racingcourier.json.OFeedback;
import com.solrodor.racingcourier.json.OMessage;
import com.solrodor.racingcourier.json.OPOIInfo;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.ORequestEvent;
import com.solrodor.racingcourier.json.OToken;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.OTripEvent;
import com.solrodor.racingcourier.json.wrapper.BCityWrapper;
import com.solrodor.racingcourier.json.wrapper.BConstantsWrapper;
import com.solrodor.racingcourier.json.wrapper.BDeviceWrapper;
import com.solrodor.racingcourier.json.wrapper.BDispatchConfigWrapper;
import com.solrodor.racingcourier.json.wrapper.BDriverEventWrapper;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.json.wrapper.BErrorWrapper;
import com.solrodor.racingcourier.json.wrapper.BFeedbackWrapper;
import com.solrodor.racingcourier.json.wrapper.BGetVersionWrapper;
import com.solrodor.racingcourier.json.wrapper.BGreeterDeviceWrapper;
import com.solrodor.racingcourier.json.wrapper.BGreeterWrapper;
import com.solrodor.racingcourier.json.wrapper.BHeatMapWrapper;
import com.solrodor.racingcourier.json.wrapper.BLoginInfoWrapper;
import com.solrodor.racingcourier.json.wrapper.BNotificationMessageH5Wrapper;
import com.solrodor.racingcourier.json.wrapper.BNotificationMessageListWrapper;
import com.solrodor.racingcourier.json.wrapper.BOrderDirectedCheckResponseWrapper;
import com.solrodor.racingcourier.json.wrapper.BOrderDirectedResponseWrapper;
import com.solrodor.racingcourier.json.wrapper.BOrderPriceOfDWWrapper;
import com.solrodor.racingcourier.json.wrapper.BPackagesWrapper;
import com.solrodor.racingcourier.json.wrapper.BPayResultWrapper;
import com.solrodor.racingcourier.json.wrapper.BRatingsWrapper;
import com.solrodor.racingcourier.json.wrapper.BRegAndResetWrapper;
import com.solrodor.racingcourier.json.wrapper.BRegistrationWrapper;
import com.solrodor.racingcourier.json.wrapper.BReportWeeklyWrapper;
import com.solrodor.racingcourier.json.wrapper.BRequestEventWrapper;
import com.solrodor.racingcourier.json.wrapper.BRequestsWrapper;
import com.solrodor.racingcourier.json.wrapper.BSaveSiteWrapper;
import com.solrodor.racingcourier.json.wrapper.BSmsMessageWrapper;
import com.solrodor.racingcourier.json.wrapper.BSuggestionPOIWrapper;
import com.solrodor.racingcourier.json.wrapper.BSummaryWrapper;
import com.solrodor.racingcourier.json.wrapper.BSupplierWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripEventWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.manager.util.RequestAction;
import com.solrodor.racingcourier.utility.DateUtils;
import com.solrodor.racingcourier.utility.GpsBean;
import com.solrodor.racingcourier.utility.Utilities;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.drawable.CircleDrawable;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.StringUtilities;

/**
 * 网络访问管理类
 */
public class NetManager {

    public static final Class<NetManager> LOG_TAG = NetManager.class;
    /**
     * Initial socket timeout for every queued request; the retry policy below grows it for the
     * single allowed retry.
     */
    public static final int CUSTOM_TIMEOUT_MS = 10000;
    
    /**
     * The only request queue; every API call and every Glide image fetch goes through it, because
     * the constructor registers a Glide loader bound to it.
     */
    private RequestQueue mRequestQueue = null;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NetManager mInstance = null;
    /**
     * Token refresh currently in flight. While it is non-null, any further 401 failure attaches
     * its replay and fail runnables to it instead of starting another refresh. It is set back to
     * null when the refresh succeeds or finally gives up.
     */
    private static OnNetCallbackList<BLoginInfoWrapper> autoRefreshingTokenCallback = null;
    
    private NetManager() {
    	if (mRequestQueue == null) {
    		// Installs a process-wide cookie store that accepts every cookie, so session cookies
    		// set by the server are sent again on later HttpURLConnection requests, including
    		// those made by this queue.
    		CookieManager manager = new CookieManager();  
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);  
            CookieHandler.setDefault(manager);
            // The queue is built on the application context, so it outlives any single screen.
            mRequestQueue = Volley.newRequestQueue(RootApplication.getInstance());
            // From here on, Glide loads of GlideUrl models are fetched by Volley on this queue
            // instead of Glide's own HTTP stack.
            Glide.get(RootApplication.getInstance()).register(GlideUrl.class, InputStream.class, new VolleyUrlLoader.Factory(mRequestQueue));
		}
    	mRequestQueue.start();
    }
    
    /**
     * The first call also installs the cookie handler and builds the queue, so RootApplication
     * must already be initialised.
     */
    public static NetManager getInstance() {
    	if (null == mInstance) {
    		mInstance = new NetManager();
		}
    	return mInstance;
    }
    
    /**
     * Uses the default portrait drawable as the placeholder; roundCorners selects the circular
     * crop described in the overload below.
     */
    public void loadImageFromUrl(final BaseFragment fragment, final String url, final ImageView imageView, boolean roundCorners) {
        loadImageFromUrl(fragment, url, imageView, R.drawable.icon_portrait_default, roundCorners);
    }

    /**
     * Glide.with(fragment) ties the load to the fragment's lifecycle, so the load is paused or
     * dropped with the fragment. With roundCorners true the bitmap is shown as a full circle
     * through CircleDrawable, not with a corner radius. With false it is set into the view as-is.
     * The placeholder shows until the load finishes.
     */
    public void loadImageFromUrl(final BaseFragment fragment, final String url, final ImageView imageView, int defaultResource, boolean roundCorners) {
        if (roundCorners) {
            Glide.with(fragment).load(url).asBitmap().placeholder(defaultResource).into(new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    // Overriding setResource replaces the target's default bitmap handling, so the
                    // view receives the circular drawable instead of the raw bitmap.
                    imageView.setImageDrawable(new CircleDrawable(resource));
                }
            });
        } else {
            Glide.with(fragment).load(url).asBitmap().placeholder(defaultResource).into(imageView);
        }
    }

    /**
     * Same behaviour as the fragment overload, but the load follows the lifecycle of the given
     * context instead of a fragment.
     */
    public void loadImageFromUrl(Context context, final String url, final ImageView imageView, int defaultResource, boolean roundCorners) {
        if (roundCorners) {
            Glide.with(context).load(url).asBitmap().placeholder(defaultResource).into(new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    imageView.setImageDrawable(new CircleDrawable(resource));
                }
            });
        } else {
            Glide.with(context).load(url).asBitmap().placeholder(defaultResource).into(imageView);
        }
    }

    public void loadRoundCornersImageFromUrl(final BaseFragment fragment, final String url, final ImageView imageView, int defaultResource, final int radius) {
        // Converts radius from dp to pixels with the system display density and truncates. For
        // example, radius 8 on a density 3.0 screen gives 24 px, and on density 1.5 gives 12 px.
        final int radiusPixel = (int) (Resources.getSystem().getDisplayMetrics().density * radius);
        // dontAnimate turns off Glide's transition, so the rounded drawable built in setResource
        // is placed directly.
        Glide.with(fragment).load(url).asBitmap().dontAnimate().placeholder(defaultResource).into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                // The drawable is built with the fragment's resources so the bitmap is scaled for
                // the screen density; the fragment must still be attached here.
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(fragment.getResources(), resource);
                circularBitmapDrawable.setCornerRadius(radiusPixel);
                imageView.setImageDrawable(circularBitmapDrawable);
            }
        });
    }    
    /**
     * 发送注册/重置密码请求
     * @param context
     * @param tag
     * @param phone 登录手机号
     * @param password 登录密码
     * @param isPwdReset 是否是重置密码
     * @param smsCode 短信验证码
     * @param invitatonCode 推荐码
     * @param responseListener
     */    
    public void makeRegistrationRequest(Context context, String tag, String phone, String password, boolean isPwdReset, String smsCode, String invitatonCode, OnNetCallback<BRegAndResetWrapper> responseListener) {
    	
    	// Defaults describe a new registration: POST /drivers with a registration SMS type. The
    	// branch below switches all three values together for a password reset.
    	OMessage.MessageType messageType = OMessage.MessageType.REGISTER_VERIFY_SMS;
    	RequestAction.RequestMethodType methodType = RequestAction.RequestMethodType.POST;
    	String url = AppConfig.ServiceConfig.getServicePath("/drivers");
        
    	if(isPwdReset){
    		messageType = OMessage.MessageType.RESET_PASSWORD_VERIFY_SMS;
    		// A reset is a PUT on the signed-in driver's password path instead of creating a
    		// driver.
    		methodType = RequestAction.RequestMethodType.PUT;
    		url = AppConfig.ServiceConfig.getServicePath("/drivers/me/password");
    	}
    	    	
        ODriver driver = new ODriver(phone, password);
        // The invitation code is set on the driver in both modes, even when it is null or the
        // request is a reset.
        driver.setAttrValue("invitation_code", invitatonCode);
        // The message carries the phone and the SMS code the user typed, so the server can check
        // the code in the same call.
        OMessage message = new OMessage(messageType, phone, smsCode);
        BRegistrationWrapper bWrapper = new BRegistrationWrapper(driver, message);

        // No extra headers and no query string; the reply is parsed into BRegAndResetWrapper.
        NetManager.getInstance().makeGsonObjectRequest(context,
                new RequestAction(tag, url, methodType),
                JsonManager.createJsonString(bWrapper),
                null, null, responseListener, BRegAndResetWrapper.class);
    }
    
    /**
     * 发送注册/重置密码/快捷登录验证短信
     * @param context
     * @param tag
     * @param phone 注册手机号
     * @param signType 是注册、重置密码还是快捷登录
     * @param responseListener
     */
    public void makeMessageRequest(Context context, String tag, String phone, RegistrationFragment.LoginType signType, OnNetCallback<BSmsMessageWrapper> responseListener) {

        OMessage oSmsMessage = null;
        // Picks the SMS purpose from the screen's login type. For any other value oSmsMessage
        // stays null, and a wrapper around null is still sent.
        switch(signType) {
            case SIGN_TYPE_USER_REG:
                oSmsMessage = new OMessage(OMessage.MessageType.REGISTER_VERIFY_SMS, phone);
                break;
            case SIGN_TYPE_PWD_RESET:
                oSmsMessage = new OMessage(OMessage.MessageType.RESET_PASSWORD_VERIFY_SMS, phone);
                break;
            case SIGN_TYPE_QUICKLY_LOGIN:
                oSmsMessage = new OMessage(OMessage.MessageType.LOGIN_VERIFY_SMS, phone);
                break;
            default:
                break;
        }
        
    	BSmsMessageWrapper bSmsMessage = new BSmsMessageWrapper(oSmsMessage);
    	                
        // POST /messages asks the server to send the SMS; the reply is parsed with the same
        // wrapper class as the request body.
        NetManager.getInstance().makeGsonObjectRequest(
                context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/messages"), RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bSmsMessage), 
                null,  
                null, 
                responseListener, 
                BSmsMessageWrapper.class);
    }
    
    /**
     * 设备初始化请求
     * @param context
     * @param tag
     * @param deviceData
     * @param responseListener
     */
    public void makeGreeterDeviceInitializeRequest(Context context, String tag, Map<String, Object> deviceData, OnNetCallback<BGreeterDeviceWrapper> responseListener){
    	// The device map is tagged as an Android device before being wrapped for the body.
    	ODevice oDevice = new ODevice(ODevice.DeviceType.ANDROID, deviceData);
    	
    	BDeviceWrapper bDeviceWrapper = new BDeviceWrapper(oDevice);
    	
        /* 请求url */
    	String strUrl = AppConfig.ServiceConfig.getParameterizedServicePath("/greeter/device/initialize");
           	
        // POST to the device initialise path. The reply is a BGreeterDeviceWrapper, whose fields
        // are decided by JsonManager and the server.
        NetManager.getInstance().makeGsonObjectRequest(
                context, 
                new RequestAction(tag, strUrl, RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bDeviceWrapper),
                null,
                null,
                responseListener, 
                BGreeterDeviceWrapper.class);
    }
    
    /**
     * greeter 登录请求
     * @param context
     * @param tag
     * @param driver
     * @param responseListener
     */
    public void makeGreeterLoginRequest(Context context, String tag, ODriver driver, OnNetCallback<BGreeterWrapper> responseListener){    	
    	
    	/* 组织请求drivers实体 */
    	ODriver oDriver = new ODriver();
    	// Only the uuid is copied into a fresh driver, so the login body carries just that field
    	// and none of the other data in the caller's driver.
    	oDriver.uuid = driver.uuid;
    	
    	BDriverWrapper bDriverWrapper = new BDriverWrapper(oDriver);    	  	
    	
    	/* login请求url */
    	String strUrl = AppConfig.ServiceConfig.getServicePath("/greeter/login");    	
           	 
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
                new RequestAction(tag, strUrl, RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bDriverWrapper),
                null,
                null,
                responseListener, 
                BGreeterWrapper.class);
    }
    
    /**
     * 获取heatmap数据的请求
     * @param context
     * @param tag
     * @param lat 纬度
     * @param lon 经度
     * @param radius 半径
     * @param range 范围
     * @param responseListener
     */
    public void makeHeatMapRequest(Context context,
                                   String tag,
                                   double lat, double lon,
                                   int radius,
                                   int range,
                                   OnNetCallback<BHeatMapWrapper> responseListener){
        
        // The path puts longitude before latitude, then radius and range. For example, lat 31.2,
        // lon 121.5, radius 5, range 2 fill the four slots as lon, lat, 5, 2.
        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag,
                        AppConfig.ServiceConfig.getParameterizedServicePath("/heatmaps/%1$s,%2$s,%3$s,%4$s", lon, lat, radius, range),
                        RequestAction.RequestMethodType.GET),
                null,
                null,  
                null, 
                responseListener, 
                BHeatMapWrapper.class);
    }
    
    /**
     * 发送司机状态变更
     * @param context
     * @param tag
     * @param driver_event
     * @param from
     * @param coordinate
     * @param responseListener
     */
    public void makeDriverStatusChangeRequest(Context context, String tag, ODriverEvent.DriverEventType driver_event, ODriverEvent.DriverFromType from, OCoordinate coordinate, OnNetCallback<BDriverWrapper> responseListener){
        
    	// Details sent with the event; from.toString() needs a non-null from. The coordinate is
    	// put even when null or invalid, unlike the trip event methods below.
    	HashMap<String, Object> detail = new HashMap<String, Object>();
    	detail.put("from", from.toString());
    	detail.put("coordinate", coordinate);

    	// The event is stamped with the device's current time and always marked as coming from the
    	// driver.
    	ODriverEvent oDriverEvent = new ODriverEvent(new Date(), driver_event, OEvent.SourceType.DRIVER, detail);
    	
    	BDriverEventWrapper bDriverEventWrapper = new BDriverEventWrapper(oDriverEvent);
    	        
        /* 请求url */
    	String strUrl = AppConfig.ServiceConfig.getServicePath("/drivers/me/events");
           	 
        NetManager.getInstance().makeGsonObjectRequest(
                context, 
                new RequestAction(tag, strUrl, RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bDriverEventWrapper),
                null, 
                null,
                responseListener, 
                BDriverWrapper.class);
    }
    
    /**
     * 获取token
     */
    public void makeTokenRequest(final Context context, String tag, OToken.GrantType grant_type, String uuid, String username, String password, String phone, String smscode, String oldtoken, final OnNetCallback<BLoginInfoWrapper> responseListener) {
    	
    	// These values go into the URL query string through makeRequest, not into a body, because
    	// bodyJsonString is null below.
    	final Map<String, String> paramsMap = new HashMap<String, String>();
    	
    	paramsMap.put("grant_type", grant_type.toString());
    	// The grant type decides which credentials are sent. PASSWORD sends username and password,
    	// SMS sends mobile and sms, and every other type (such as REFRESH) sends only
    	// refresh_token. A null value among these makes URLEncoder throw when the query is built.
    	if(grant_type == OToken.GrantType.PASSWORD){
    		paramsMap.put("username", username);
    		paramsMap.put("password", password);
    	}else if(grant_type == OToken.GrantType.SMS){
    		paramsMap.put("mobile", phone);
    		paramsMap.put("sms", smscode);
    	}else{
    		paramsMap.put("refresh_token", oldtoken);
    	}
    	
    	// The device uuid sits in the path, so a refresh needs the stored device id as well as the
    	// refresh token.
    	NetManager.getInstance().makeGsonObjectRequest(
    			context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/devices/%1$s/token", uuid), RequestAction.RequestMethodType.POST),
                null,
                null,
                paramsMap,
                responseListener, 
                BLoginInfoWrapper.class);
    }

    /**
     * Posts one event for a whole trip group. A valid coordinate is merged into the event data,
     * creating the map if needed; a caller's map is changed in place.
     */
    public void makeTripGroupStatusChangedRequest(Context context, String tag, String targetId, OCoordinate coordinate, OTripEvent.TripEventType tripEventType, OEvent.SourceType sourceType, HashMap<String, Object> data, OnNetCallback<BTripListWrapper> responseListener){

        if(coordinate != null && coordinate.isValid()){
            if(data == null){
                data = new HashMap<>();
            }
            data.put("coordinate", coordinate);
        }

        // Event time is the device's current time; the source type is whatever the caller passes.
        BTripEventWrapper bWrapper = new BTripEventWrapper(new OTripEvent(new Date(), tripEventType, sourceType, data));

        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag,  AppConfig.ServiceConfig.getParameterizedServicePath("/trip_groups/%1$s/events", targetId), RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bWrapper),
                null,
                null,
                responseListener,
                BTripListWrapper.class);
    }

    /**
     * 修改订单状态
     * @param context
     * @param tripId 订单id
     * @param responseListener
     */
    public void makeTripStatusChangedRequest(Context context, String tag, String tripId, OCoordinate coordinate, OTripEvent.TripEventType eventType, OEvent.SourceType sourceType, HashMap<String, Object> data, OnNetCallback<BTripListWrapper> responseListener){

        // Same coordinate merge as the trip-group method: only a non-null coordinate that reports
        // itself valid is added, under the key "coordinate".
        if(coordinate != null && coordinate.isValid()){
            if(data == null){
                data = new HashMap<>();
            }
            data.put("coordinate", coordinate);
        }

        BTripEventWrapper bWrapper = new BTripEventWrapper(new OTripEvent(new Date(), eventType, sourceType, data));

        // The event goes to a single trip's events path, and the server's reply is parsed as a
        // trip list.
        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag,  AppConfig.ServiceConfig.getParameterizedServicePath("/trips/%1$s/events", tripId), RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bWrapper),
                null,
                null,
                responseListener,
                BTripListWrapper.class);
    }

    public void makeReportsWeeklyRequestInChart(Context context, String tag, int offset, int limit, OnNetCallback<BReportWeeklyWrapper> responseListener){
        Calendar calReportEnd = new GregorianCalendar(Locale.getDefault());
        // Moves the end to 23:59:59 today. set() with six fields leaves the millisecond field at
        // the current time's value.
        calReportEnd.set(calReportEnd.get(Calendar.YEAR), calReportEnd.get(Calendar.MONTH), calReportEnd.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        Date endDate = calReportEnd.getTime();
        // The window starts two calendar months back at midnight. For example, a call on 15 May
        // requests 15 Mar 00:00:00 to 15 May 23:59:59. Calendar clamps the day, so 31 May steps
        // back to 31 Mar, while 30 Apr steps back to 28 or 29 Feb.
        calReportEnd.add(Calendar.MONTH, -2);
        calReportEnd.set(calReportEnd.get(Calendar.YEAR), calReportEnd.get(Calendar.MONTH), calReportEnd.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        makeReportsWeeklyRequest(context, tag, calReportEnd.getTime(), endDate, offset, limit, responseListener);
    }

    /**
     * Pages weekly reports backwards in three-month windows. It returns the instant one second
     * before the window it just requested, for the caller to pass back as lastDate on the next
     * call, so consecutive windows touch without overlapping.
     */
    public Date makeReportsWeeklyRequestInList(Context context, String tag, Date lastDate, int offset, int limit, OnNetCallback<BReportWeeklyWrapper> responseListener){
        Calendar calReportEnd = new GregorianCalendar(Locale.getDefault());
        Date endDate;

        // With no lastDate the first window ends at 23:59:59 today; otherwise it ends exactly at
        // the given date.
        if(lastDate == null){
            calReportEnd.set(calReportEnd.get(Calendar.YEAR), calReportEnd.get(Calendar.MONTH), calReportEnd.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
            endDate = calReportEnd.getTime();
        }else{
            calReportEnd.setTime(lastDate);
            endDate = lastDate;
        }

        // For example, with no lastDate on 20 Jun this requests 20 Mar 00:00:00 to 20 Jun 23:59:59
        // and returns 19 Mar 23:59:59. The next call then requests 19 Dec 00:00:00 to 19 Mar
        // 23:59:59.
        calReportEnd.add(Calendar.MONTH, -3);
        calReportEnd.set(calReportEnd.get(Calendar.YEAR), calReportEnd.get(Calendar.MONTH), calReportEnd.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        // getTime() hands the request its own Date, so moving the calendar afterwards does not
        // change the queued window.
        makeReportsWeeklyRequest(context, tag, calReportEnd.getTime(), endDate, offset, limit, responseListener);

        // One second before midnight of the window start becomes the next page's end.
        calReportEnd.add(Calendar.SECOND, -1);
        return calReportEnd.getTime();
    }

    private void makeReportsWeeklyRequest(Context context, String tag, Date startDate, Date endDate, int offset, int limit, OnNetCallback<?> responseListener){
        // Sent as query parameters on a GET. Start and end use the same timestamp format with
        // zone, and "expands" asks for day and trip detail inside each report.
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("type", "DRIVER_INCOME_WEEKLY");
        reqParams.put("start", DateUtils.format(startDate, DateUtils.DateFormatType.YYYY_MM_DD_T_HH_MM_SS_SSSZ));
        reqParams.put("end", DateUtils.format(endDate, DateUtils.DateFormatType.YYYY_MM_DD_T_HH_MM_SS_SSSZ));
        reqParams.put("expands", "report.data.days,report.data.trips");
        // -1 is the sentinel for "leave out offset"; any other value, including 0, is sent.
        if(offset != -1){
            reqParams.put("offset", offset + "");
        }
        if(limit != -1){
            reqParams.put("limit", limit + "");
        }

        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag,  AppConfig.ServiceConfig.getServicePath("/reports"), RequestAction.RequestMethodType.GET),
                null,
                null,
                reqParams,
                responseListener,
                BReportWeeklyWrapper.class);
    }

    /**
     * 更新用户信息
     * @param context
     * @param tag
     * @param oDriver 用户信息
     * @param responseListener
     */
    public void makeCommitUserInfoRequest(Context context, String tag, ODriver oDriver, OnNetCallback<BDriverWrapper> responseListener)
    {
    	// PUT on the signed-in driver's attributes path; the server returns the updated driver.
    	BDriverWrapper bDriver = new BDriverWrapper(oDriver);
    	
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
        		new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/me/attributes"), RequestAction.RequestMethodType.PUT),
                JsonManager.createJsonString(bDriver), 
                null, 
                null,
                responseListener, 
                BDriverWrapper.class);
    }
    
    /**
     * 重置用户信息
     * @param context
     * @param tag
     * @param oDriver 用户信息
     * @param responseListener
     */
    public void makeReplaceUserAttrsRequest(Context context, String tag, ODriver oDriver, OnNetCallback<BDriverWrapper> responseListener)
    {
    	BDriverWrapper bDriver = new BDriverWrapper(oDriver);
    	
    	// The request is sent as POST, and this header asks the server to treat it as PATCH. The
    	// same map is then filled with device headers by getAllHeaders.
    	Map<String, String> contextMap = new HashMap<String, String>();
		contextMap.put("X-HTTP-Method-Override", "PATCH");
    	
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
        		new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/drivers/%1$s/attributes", oDriver.uuid), RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bDriver), 
                contextMap, 
                null,
                responseListener, 
                BDriverWrapper.class);
    }
    
    
    /**
     * 获取用户信息
     * @param context
     * @param tag
     * @param responseListener
     */
    public void makeGetUserInfoRequest(Context context, String tag, OnNetCallback<BDriverWrapper> responseListener)
    {       
        // No body or query: the signed-in driver is identified only by the device and token
        // headers from getAllHeaders.
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
        		new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/me"), RequestAction.RequestMethodType.GET),
                null, 
                null, 
                null,
                responseListener, 
                BDriverWrapper.class);
    }
    /**
     * 根据UUID 获取用户信息
     * @param context
     * @param tag
     * @param driverUUID
     * @param responseListener
     */
    public void makeGetUserInfoByUuidRequest(Context context, String tag, String driverUUID, OnNetCallback<BDriverWrapper> responseListener)
    {
        // Same reply type as the "me" lookup, but for the driver named by driverUUID in the path.
        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/drivers/%1$s", driverUUID), RequestAction.RequestMethodType.GET),
                null,
                null,
                null,
                responseListener,
                BDriverWrapper.class);
    }
    /**
     * 获取司机汇总信息
     * @param context
     * @param tag
     * @param responseListener
     */
    public void makeGetSummaryRequest(Context context, String tag, OnNetCallback<BSummaryWrapper> responseListener)
    {       
        // Summary of the signed-in driver, identified by headers.
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
        		new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/me/summary"), RequestAction.RequestMethodType.GET),
                null, 
                null, 
                null,
                responseListener, 
                BSummaryWrapper.class);
    }
    
    /**
     * 获取已完成订单请求
     * @param context
     * @param tag
     * @param driverUUID 司机id
     * @param offset 偏移量。
     * @param limit 每次查询的最大数目。
     * @param responseListener
     */
    public void makeGetCompletedTripsRequest(Context context, String tag, String driverUUID, int offset, int limit, OnNetCallback<BTripListWrapper> responseListener){
    	
    	// Builds the filter from the toString() values of five statuses joined by commas without
    	// spaces: FINISHED, CANCELED, WAIT_CLEARING, CLEARED and ABNORMAL, in that order.
    	String filter = new StringBuilder(OTrip.TripStatusType.FINISHED.toString()).append(",")
    							.append(OTrip.TripStatusType.CANCELED).append(",")
    							.append(OTrip.TripStatusType.WAIT_CLEARING).append(",")
    							.append(OTrip.TripStatusType.CLEARED).append(",")
    							.append(OTrip.TripStatusType.ABNORMAL).toString();
    	
    	makeGetTripsByFilterRequest(context, tag, driverUUID, filter, offset, limit, responseListener);
    }
    
    public void makeGetAllTripsRequest(Context context, String tag, String driverUUID, int offset, int limit, OnNetCallback<BTripListWrapper> responseListener){
    	
    	// An empty filter makes the shared helper leave the filter parameter out, so every trip of
    	// the driver is listed.
    	String filter = "";
    	
    	makeGetTripsByFilterRequest(context, tag, driverUUID, filter, offset, limit, responseListener);
    }
    
    private void makeGetTripsByFilterRequest(Context context, String tag, String driverUUID, String filter, int offset, int limit, OnNetCallback<BTripListWrapper> responseListener){
    	
    	Map<String, String> reqParams = new HashMap<String, String>();
    	// The filter is sent only when non-empty. Offset and limit are always sent here; there is
    	// no -1 sentinel as in the report query.
    	if(!TextUtils.isEmpty(filter)){
    		reqParams.put("filter", filter);
    	}
    	
    	reqParams.put("offset", offset + "");
    	reqParams.put("limit", limit + "");
        
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/trips/by_driver/%1$s", driverUUID), RequestAction.RequestMethodType.GET),
                null,
                null,
                reqParams,
                responseListener, 
                BTripListWrapper.class);
    }
    
    /**
     * 获取待处理订单请求
     * @param context
     * @param tag
     * @param responseListener
     */
    public void makeGetNeedHandleTripsRequest(Context context, String tag, OnNetCallback<BTripListWrapper> responseListener){
    	
    	// Trips still to be handled come from the signed-in driver's trips path without paging.
    	NetManager.getInstance().makeGsonObjectRequest(
    			context, 
    			new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/me/trips"), RequestAction.RequestMethodType.GET),
                null, 
                null, 
                null,
                responseListener, 
                BTripListWrapper.class);
    }
    
    /**
     * 获取订单详情请求
     * @param context
     * @param tag
     * @param uuid 订单uuid
     * @param responseListener
     */
    public void makeTripInfoRequest(Context context, String tag, String uuid, OnNetCallback<BTripWrapper> responseListener){
    	        
        // Single trip by uuid; the reply is a BTripWrapper, as in the waypoints request below.
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/trips/%1$s", uuid), RequestAction.RequestMethodType.GET),
                null,
                null,
                null,
                responseListener, 
                BTripWrapper.class);
    }
    
    public void makeTripRatingsRequest(Context context, String tag, int offset, int limit, OnNetCallback<BRatingsWrapper> responseListener){
    	
    	// Paged ratings of the signed-in driver, with offset and limit sent as strings in the
    	// query.
    	Map<String, String> reqParams = new HashMap<String, String>();
    	
    	reqParams.put("offset", offset + "");
    	reqParams.put("limit", limit + "");
        
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/me/ratings"), RequestAction.RequestMethodType.GET),
                null,
                null,
                reqParams,
                responseListener, 
                BRatingsWrapper.class);
    }
    
    /**
     * 获取路点请求
     * @param context
     * @param tag
     * @param uuid 订单uuid
     * @param responseListener
     */
    public void makeGetWayPointsByUuidRequest(Context context, String tag, String uuid, OnNetCallback<BTripWrapper> responseListener){
    	
    	// Waypoints of a trip are read from the trip's own sub-path and parsed into the same
    	// BTripWrapper type as the trip details.
    	NetManager.getInstance().makeGsonObjectRequest(
    			context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/trips/%1$s/waypoints", uuid), RequestAction.RequestMethodType.GET),
                null,
                null,
                null,
                responseListener, 
                BTripWrapper.class);
    }
    
    /**
     * 上传头像
     * @param context
     * @param tag
     * @param headImageData 头像二进制数据
     * @param responseListener
     */
    public void makeUploadAvatarRequest(Context context, String tag, byte[] headImageData, OnNetCallback<BDriverWrapper> responseListener){
    	// A one-part multipart form: field "avatar" holds the raw bytes with a fixed JPEG file
    	// name.
    	MultipartEntity multipartEntity = new MultipartEntity();
    	multipartEntity.addPart("avatar", new ByteArrayBody(headImageData, "avatar.jpg"));
    	
        // Calls makeRequest directly with MultipartFormRequest. The entity travels in the slot
        // that JSON requests use for their body string.
        NetManager.getInstance().makeRequest(
        		context,
        		MultipartFormRequest.class,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/me/avatar"), RequestAction.RequestMethodType.PUT),
                multipartEntity,
                null, 
                null,
                responseListener, 
                BDriverWrapper.class);
    }
    
    /**
     * 上传身份证照片(正面)
     * @param context
     * @param tag
     * @param frontIDCardImageData 身份证照片二进制数据
     * @param responseListener
     */
    public void makeUploadFrontIdcardRequest(Context context, String tag, byte[] frontIDCardImageData, OnNetCallback<BDriverWrapper> responseListener){
    	
    	MultipartEntity multipartEntity = new MultipartEntity();
    	// Same multipart pattern as the avatar upload, with the field "front_idcard" and its own
    	// file name.
    	multipartEntity.addPart("front_idcard", new ByteArrayBody(frontIDCardImageData, "frontIdCard.jpg"));
    	
        NetManager.getInstance().makeRequest(
        		context,
        		MultipartFormRequest.class,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/me/attributes/front_idcard"), RequestAction.RequestMethodType.PUT),
                multipartEntity,
                null,
                null, 
                responseListener, 
                BDriverWrapper.class);
    }
    
    /**
     * 上传身份证照片(反面)
     * @param context
     * @param tag
     * @param backIDCardImageData 身份证照片二进制数据
     * @param responseListener
     */
    public void makeUploadBackIdcardRequest(Context context, String tag, byte[] backIDCardImageData, OnNetCallback<BDriverWrapper> responseListener){
    	
    	MultipartEntity multipartEntity = new MultipartEntity();
    	// Field "back_idcard"; it goes to the matching attribute path with PUT.
    	multipartEntity.addPart("back_idcard", new ByteArrayBody(backIDCardImageData, "backIdCard.jpg"));
    	
        NetManager.getInstance().makeRequest(
        		context,
        		MultipartFormRequest.class,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/me/attributes/back_idcard"), RequestAction.RequestMethodType.PUT),
                multipartEntity,                
                null,
                null, 
                responseListener, 
                BDriverWrapper.class);
    }
    
    /**
     * 上传驾驶证照片
     * @param context
     * @param tag
     * @param driverLicenceImageData 驾驶证照片二进制数据
     * @param responseListener
     */
    public void makeUploadDriverLicenceRequest(Context context, String tag, byte[] driverLicenceImageData, OnNetCallback<BDriverWrapper> responseListener){
    	
    	MultipartEntity multipartEntity = new MultipartEntity();
    	// Field "driver_license"; it goes to the matching attribute path with PUT.
    	multipartEntity.addPart("driver_license", new ByteArrayBody(driverLicenceImageData, "driverLicence.jpg"));
    	    	
        NetManager.getInstance().makeRequest(
        		context,
        		MultipartFormRequest.class,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/me/attributes/driver_license"), RequestAction.RequestMethodType.PUT),
                multipartEntity,
                null,
                null, 
                responseListener, 
                BDriverWrapper.class);
    }
    
    /**
     * 检查更新
     * @param context
     * @param tag
     * @param curVersion 当前版本
     * @param responseListener
     */
    public void makeCheckUpdateRequest(Context context, String tag, String curVersion, OnNetCallback<BGetVersionWrapper> responseListener){
        // The current version string is placed in the path, and the server's answer is parsed as
        // BGetVersionWrapper.
        NetManager.getInstance().makeGsonObjectRequest(
        		context,
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/versions/check_update/%1$s", curVersion), RequestAction.RequestMethodType.GET),
                null,
                null,
                null,
                responseListener,
                BGetVersionWrapper.class);
    }
    
    /**
     * 设置运单/资源号请求
     * @param context
     * @param requestUuid 订单号
     * @param packages 运单/资源号
     * @param responseListener
     */  
    public void makeUpdateTrackNumbersRequest(Context context, String tag, String requestUuid, List<OPackage> packages, OnNetCallback<BTripListWrapper> responseListener){
    	// Sends the whole package list, which replaces the packages of the request, as a PUT body;
    	// the reply is parsed as a trip list.
    	BPackagesWrapper bPackagesWrapper = new BPackagesWrapper(packages);
    	
    	
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/requests/%1$s/packages", requestUuid), RequestAction.RequestMethodType.PUT),
                JsonManager.createJsonString(bPackagesWrapper), 
                null, 
                null,
                responseListener, 
                BTripListWrapper.class);
    }
    
    /*
    * 意见反馈请求
    * */
    public void makeCommitFeedbackRequest(Context context, String tag, OFeedback feedback, OnNetCallback<BFeedbackWrapper> responseListener) {
    	
    	// The feedback object is posted wrapped, and the reply uses the same wrapper type.
    	BFeedbackWrapper bFeedbackWrapper = new BFeedbackWrapper(feedback);
    	
        NetManager.getInstance().makeGsonObjectRequest(
        		context,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/feedbacks"), RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bFeedbackWrapper), 
                null, 
                null,
                responseListener, 
                BFeedbackWrapper.class);
    }
    
    /*
    * 付款结果同步请求
    * */
    public void makeSyncPayResultRequest(Context context, String tag, String tripId, OnNetCallback<BPayResultWrapper> responseListener) {
                
        // Asks the server whether the request behind a trip has been paid; no body or query.
        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/trips/%1$s/is_request_paid", tripId), RequestAction.RequestMethodType.GET),
                null,
                null,
                null,
                responseListener,
                BPayResultWrapper.class);
    }
    
    /*
    * 重新发送短息请求
    * */
    public void makeResendSMSRequest(Context context, String tag, String tripId, OnNetCallback<BSmsMessageWrapper> responseListener) {
        
 
    	// Only the message type is given, with no phone; the server sends the delivery SMS for the
    	// trip named in the path.
    	OMessage message = new OMessage(OMessage.MessageType.DELIVER_VERIFY_SMS);
    	
    	BSmsMessageWrapper bSmsMessageWrapper = new BSmsMessageWrapper(message);
    	    	
        NetManager.getInstance().makeGsonObjectRequest(
        		context,
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/trips/%1$s/sms", tripId), RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bSmsMessageWrapper), 
                null,
                null,
                responseListener, 
                BSmsMessageWrapper.class);
    }
    
    /**
     * 订单状态变更
     * @param context
     * @param tripId 订单id
     * @param responseListener
     */
	public void makeChangeRequestStatusRequest(Context context, 
												String tag, 
												String tripId, 
												ORequestEvent.RequestEventType eventType,
												HashMap<String, Object> data,
												OnNetCallback<BRequestsWrapper> responseListener) {
				
		// Event time is now and the source is always the driver. The data map is sent as given,
		// with no coordinate merged in.
		BRequestEventWrapper bRequestEventWrapper = new BRequestEventWrapper(new ORequestEvent(new Date(), eventType, ORequestEvent.SourceType.DRIVER, data));
		
        NetManager.getInstance().makeGsonObjectRequest(
        		context,
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/requests/%1$s/events", tripId), RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bRequestEventWrapper),
                null,                
                null,
                responseListener, 
                BRequestsWrapper.class);	
	}
    
    /**
     * 改变多订单的状态
     * @param context
     */
    public void makeChangeRequestsStatusRequest(Context context, String tag, List<String> tripIdList, OCoordinate coor, ORequestEvent.RequestEventType eventType, List<ORequest> vendorsList, HashMap<String, Object> data, OnNetCallback<BRequestsWrapper> responseListener) {

        // A valid coordinate is merged into the event data as in the trip event methods, creating
        // the map when it is null.
        if(coor != null && coor.isValid()){
            if(data == null){
                data = new HashMap<>();
            }
            data.put("coordinate", coor);
        }

        /* 获取参数数据 */
        BRequestEventWrapper bRequestEventWrapper;
        // This overload of the wrapper also carries the vendor list next to the event.
        bRequestEventWrapper = new BRequestEventWrapper(new ORequestEvent(new Date(), eventType,  ORequestEvent.SourceType.DRIVER, data), vendorsList);

        /* 请求url */
        String strTripIDs = tripIdList.toString();
        // List.toString gives "[a, b]"; cutting the brackets and removing spaces gives "a,b". For
        // example, ["r1", "r2"] becomes "r1,r2", and an empty list gives "". Spaces inside an id
        // are removed too.
        strTripIDs = strTripIDs.substring(1, strTripIDs.length() - 1).replace(" ", "");
        String strUrl = AppConfig.ServiceConfig.getParameterizedServicePath("/requests/%1$s/events", strTripIDs);
        try {
            // URLDecoder reverses percent escapes across the whole path, so an encoded comma such
            // as %2C becomes "," again. It also turns any "+" into a space.
            strUrl = URLDecoder.decode(strUrl, "UTF-8");
        } catch (UnsupportedEncodingException e){
            // If decoding throws, the undecoded path is kept and the request is still sent.
            LogManager.logE(LOG_TAG, "----decode path error! " + AppConfig.ServiceConfig.getParameterizedServicePath("/requests/%1$s/events", strTripIDs));
            e.printStackTrace();
        }

        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag, strUrl, RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bRequestEventWrapper),
                null,
                null,
                responseListener,
                BRequestsWrapper.class);
    }
    
    public void makeGetCityRequest(Context context, String tag, OnNetCallback<BCityWrapper> responseListener){

        // City list comes from the constants service with no parameters.
        NetManager.getInstance().makeGsonObjectRequest(
        		context,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/constants/CITY"), RequestAction.RequestMethodType.GET),
                null,
                null,
                null,
                responseListener,
                BCityWrapper.class);
    }



    public void makeGetNotificationMessagesRequest(Context context, 
    										String tag, 
    										String userId, 
    										int offset,
    										int limit,
    										OnNetCallback<BNotificationMessageListWrapper> responseListener){
    	
    	// Paged notification list of the given user; offset and limit are always sent.
    	Map<String, String> reqParams = new HashMap<String, String>();
    	reqParams.put("offset", offset + "");
    	reqParams.put("limit", limit + "");
        
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/notifications/by_user/%1$s", userId), RequestAction.RequestMethodType.GET),
                null, 
                null,
                reqParams,
                responseListener, 
                BNotificationMessageListWrapper.class);
    	
    }
    
    public void makeGetNotificationMessageRequest(Context context, 
    										String tag, 
    										String userId,
    										String checkSum,
    										String timestamp,
    										OnNetCallback<BNotificationMessageH5Wrapper> responseListener){
    	
    	// Checksum and timestamp are passed through untouched as query values for the H5
    	// notification page of the user.
    	Map<String, String> reqParams = new HashMap<String, String>();
    	reqParams.put("checksum", checkSum);
    	reqParams.put("timestamp", timestamp);
        
        NetManager.getInstance().makeGsonObjectRequest(
        		context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/notifications/h5/by_user/%1$s", userId), RequestAction.RequestMethodType.GET),
                null, 
                null,
                reqParams,
                responseListener, 
                BNotificationMessageH5Wrapper.class);
    	
    }

    public void makeGetSuggestionPOIRequest(Context context,
                                            String tag, 
                                            String region, 
                                            String query, 
                                            OnNetCallback<BSuggestionPOIWrapper> responseListener){
        
        // Region and query go into the URL query; both must be non-null, because each value is
        // passed to URLEncoder.
        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("region", region);
        reqParams.put("query", query);
        
        NetManager.getInstance().makeGsonObjectRequest(
                context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/geo/poi/suggestion"), RequestAction.RequestMethodType.GET),
                null,
                null,
                reqParams,
                responseListener, 
                BSuggestionPOIWrapper.class);
        
    }

    public void makeSaveTargetSiteRequest(Context context, 
    										String tag,
    										OPOIInfo oSite,
    										OnNetCallback<BSaveSiteWrapper> responseListener){
    	
    	// The POI is posted wrapped, and the reply is parsed with the same wrapper type.
    	BSaveSiteWrapper bWrapper = new BSaveSiteWrapper(oSite);
    	
    	
    	NetManager.getInstance().makeGsonObjectRequest(
                context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/target_sites"), RequestAction.RequestMethodType.POST),
                JsonManager.createJsonString(bWrapper),
                null,
                null,
                responseListener, 
                BSaveSiteWrapper.class);
    }
    
    public void makeGetDispatchConfigRequest(Context context,
                                                String tag,
                                                OnNetCallback<BDispatchConfigWrapper> responseListener){
        
        // Read and write of dispatch settings share one path: GET here, PUT in the method below.
        NetManager.getInstance().makeGsonObjectRequest(
                context, 
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/dispatch_config"), RequestAction.RequestMethodType.GET),
                null,
                null,
                null,
                responseListener, 
                BDispatchConfigWrapper.class);
        
    }

    public void makeModifyDispatchConfigRequest(Context context,
                                             String tag,
                                            ODispatchConfig oDispatchConfig,
                                             OnNetCallback<BDispatchConfigWrapper> responseListener){
        // The whole configuration is sent as the PUT body.
        BDispatchConfigWrapper bDisptachConfigWrapper = new BDispatchConfigWrapper(oDispatchConfig);


        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/drivers/dispatch_config"), RequestAction.RequestMethodType.PUT),
                JsonManager.createJsonString(bDisptachConfigWrapper),
                null,
                null,
                responseListener,
                BDispatchConfigWrapper.class);

    }



    public void makeOrderDirectedCheckRequest(Context context, String tag, String codes, OnNetCallback<?> responseListener) {

        // Codes go in the query of a GET; the listener's type parameter must match
        // BOrderDirectedCheckResponseWrapper, because the check is not done at compile time.
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("codes", codes);

        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/requests/directed"), RequestAction.RequestMethodType.GET),
                null,
                null,
                reqParams,
                responseListener,
                BOrderDirectedCheckResponseWrapper.class);
    }

    public void makeOrderDirectedRequest(Context context, String tag, String codes, OnNetCallback<?> responseListener) {

        // Same path and query as the check above, but sent as POST with no body; the reply type
        // differs.
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("codes", codes);

        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/requests/directed"), RequestAction.RequestMethodType.POST),
                null,
                null,
                reqParams,
                responseListener,
                BOrderDirectedResponseWrapper.class);
    }

    public void makeConstantsRequest(Context context, String tag, OnNetCallback<?> responseListener) {

        Map<String, String> reqParams = new HashMap<String, String>();

        // The app's last known location is sent as plain decimal strings.
        final GpsBean currentLocation = RootApplication.getInstance().getCurrentLocation();
        reqParams.put("latitude", String.valueOf(currentLocation.latitude));
        reqParams.put("longitude", String.valueOf(currentLocation.longitude));

        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/constants/~~~"), RequestAction.RequestMethodType.GET),
                null,
                null,
                reqParams,
                responseListener,
                BConstantsWrapper.class);
    }

    public void makeSupplierTypeRequest(Context context, String tag, OnNetCallback<BSupplierWrapper> responseListener) {
        // Supplier types are read from the constants service with no parameters.
        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/constants/BASICDATA.SUPPLIER_TYPE"), RequestAction.RequestMethodType.GET),
                null,
                null,
                null,
                responseListener,
                BSupplierWrapper.class);
    }

    public void makeOrderPriceOfDWRequest(Context context, String tag, String request_uuid, Double weight, OnNetCallback<?> responseListener) {

        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("request_uuid", request_uuid);
        // Weight is turned into text with Double.toString, so a null weight throws before any
        // request is queued.
        reqParams.put("weight", weight.toString());

        NetManager.getInstance().makeGsonObjectRequest(
                context,
                new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/quotes/DW_price"), RequestAction.RequestMethodType.GET),
                null,
                null,
                reqParams,
                responseListener,
                BOrderPriceOfDWWrapper.class);
    }

    
    /**
     * 发起 JSON body 的网络请求
     * @param context
     * @param action 请求地址、方式和tag
     * @param bodyJsonString 请求body的json字符串
     * @param headerParams 额外的请求header
     * @param reqParams 追加到url的查询参数
     * @param responseListener 请求回调接口
     * @param realClass 返回实体class对象
     */
	public void makeGsonObjectRequest(Context context,
										RequestAction action,
										String bodyJsonString, 
										Map<String, String> headerParams,
										Map<String, String> reqParams,
										OnNetCallback<?> responseListener,
										Class<?> realClass){

        // Routes through makeRequest with GsonRequest. The JSON string fills the generic body
        // slot, which makeRequest casts back to String.
        this.makeRequest(context, GsonRequest.class, action,
        		bodyJsonString, 
				headerParams,
				reqParams,
				responseListener,
				realClass);        
    }
	
    /**
     * 发起图片网络请求
     * @param context
     * @param action 请求地址、方式和tag
     * @param responseListener 请求回调接口
     */
	public void makeImageRequest(Context context,
			RequestAction action,
			OnNetCallback<?> responseListener) {

		// Images get no body, no extra headers, no query map and no target class. makeRequest's
		// image branch does not call getAllHeaders, so image requests carry no device or token
		// headers.
		this.makeRequest(
				context,
				ImageRequest.class, 
				action, 
				null, // ImageRequest不需要body
				null, 
				null,
				responseListener, 
				null);
		
	}
    // 网络请求基础方法
    protected <T> void makeRequest(final Context context, 
							final Class<?> requestType, 
							final RequestAction action, 
							final Object headerObj,
							final Map<String, String> headerParams,
							final Map<String, String> reqParams,
							final OnNetCallback<T> responseListener,
							final Class<?> realClass) {
    	
    	// The base path is copied into a local variable, so action.url is never changed; a replay
    	// after a token refresh rebuilds the query from the original URL.
    	String absolutelyStringPath = action.url;
		LogManager.logD(LOG_TAG, "NetManager url= " + absolutelyStringPath);

        /* 获取请求方式标识 */
    	int singleRequestType = Request.Method.GET;
    	// GET is the default for GET and for any method not listed.
    	switch(action.method) {
    	case POST:singleRequestType = Request.Method.POST;break;
    	case PUT:singleRequestType = Request.Method.PUT;break;
    	case DELETE:singleRequestType = Request.Method.DELETE;break;
    	default:break;
    	}

        /* 组织请求参数 */
        if(reqParams != null && reqParams.size() > 0){
            // Appends "?" or "&" depending on whether the path already has a query. Each key and
            // value is URL-encoded in UTF-8 and followed by "&", and the final "&" is cut below.
            // For example, "/x" with offset 0 and limit 20 becomes "/x?offset=0&limit=20"; HashMap
            // order decides which pair comes first.
            StringBuffer paramSb = new StringBuffer(absolutelyStringPath);
            if(absolutelyStringPath.contains("?")){
                paramSb.append("&");
            }
            else {
                paramSb.append("?");
            }
            
            Set<Map.Entry<String, String>> params = reqParams.entrySet();
            try{
            	String strCharset = "UTF-8";
            	// Every key and value must be non-null, because URLEncoder.encode is called on
            	// each one.
            	for (Map.Entry<String, String> param : params){
            		paramSb.append(URLEncoder.encode(param.getKey(),strCharset)).append("=").append(URLEncoder.encode(param.getValue(),strCharset)).append("&");
            	}
            }
            catch (UnsupportedEncodingException e){
            	// Turns the checked exception into an unchecked one; UTF-8 is required on every
            	// Java platform.
            	throw new RuntimeException(e);
            }
            
            String strPack = paramSb.toString();
            absolutelyStringPath = strPack.substring(0, strPack.length() - 1);
        }
        
        // Reads and clears the listener's retry flag when the request is built. A replay after a
        // refresh therefore cannot start another refresh, while later requests made with the same
        // listener start unflagged.
        final boolean isRetry;
        if(responseListener == null) {
        	isRetry = false;
        } else {
        	isRetry = responseListener.mIsInRetry;
        	responseListener.mIsInRetry = false;
        }
        
        // Sits between Volley and the caller's listener. It passes requests and successes straight
        // through, but handles session and device errors before the caller sees them.
        OnNetCallback<T> netCallbackWrapper = new OnNetCallback<T>() {

			@Override
			public void onRequest() {
				if(responseListener != null) {
					responseListener.onRequest();
				}				
			}
			
			@Override
			public void onSuccess(T jsonObject) {
				if(responseListener != null) {
					responseListener.onSuccess(jsonObject);
				}
			}
			
			@Override
			public void onFail(final NetError error) {

                // 401 handling is skipped when the listener is the refresh callback itself. A 401
                // on the refresh request then goes straight to its own failure logic instead of
                // starting another refresh.
                if(error.errorCode == 401 && !(responseListener instanceof OnNetCallbackList)) {
                    // A forced logout: unless the caller set isIgnoreKickOffline, the server's
                    // message (or a default string) is shown, the app restarts, and the token and
                    // cookies are dropped. The listener is not told. With the flag set, control
                    // falls through to the normal onFail below.
                    if (error.serverError != null && "KICK_OFFLINE".equals(error.serverError.type)) {
                        if (responseListener == null || !responseListener.isIgnoreKickOffline) {
                            ToastManager.showLong(context, StringUtilities.toStringWhenNullOrEmpty(error.serverError.message, context.getString(R.string.error_another_login)));

                            Utilities.restartApp(context, true);

                            SPManager.getInstance().setAccessToken(null);
                            Utilities.clearCookies();
                            return;
                        }
                    } else if(!isRetry){
                        //服务器返回401，尝试刷新token后重发请求
                        if(autoRefreshingTokenCallback == null){
                            final String deviceId = SPManager.getInstance().getDeviceUUID();
                            final OToken token = SPManager.getInstance().getAccessToken();
                            final String refreshToken = token == null ? null : token.refresh_token;
                            // Without a stored device id and refresh token no refresh is started.
                            // The field stays null, so the check below fails and the caller
                            // receives the 401.
                            if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(refreshToken)) {
                                autoRefreshingTokenCallback = new OnNetCallbackList<BLoginInfoWrapper>() {
                                    // One extra attempt is allowed, so at most two refresh
                                    // requests are made for one refresh round.
                                    private final int RETRY_TIMES = 1;
                                    private int mFailRetryTimes = 0;

                                    @Override
                                    protected boolean onSuccessImpl(BLoginInfoWrapper bLoginInfoWrapper) {
                                        boolean hasIntercepted = false;
                                        // The reply counts as a failure unless it carries a device
                                        // with a token and a driver.
                                        if (bLoginInfoWrapper == null || bLoginInfoWrapper.device == null || bLoginInfoWrapper.device.token == null || bLoginInfoWrapper.driver == null) {

                                            //刷新失败
                                            if (mFailRetryTimes < RETRY_TIMES) {
                                                mFailRetryTimes++;
                                                // Retries with the same callback object and the same
                                                // refresh token. A new random tag keeps the refresh
                                                // out of any cancelAllRequests call made with a
                                                // caller's tag.
                                                makeTokenRequest(context, UUID.randomUUID().toString(), OToken.GrantType.REFRESH, deviceId, null, null, null, null, refreshToken, autoRefreshingTokenCallback);
                                                hasIntercepted = true;
                                            } else {
                                                autoRefreshingTokenCallback = null;
                                                // After the second failure the shared field is
                                                // cleared and every waiting request's fail runnable
                                                // runs. Returning true stops the success runnables
                                                // from also running.
                                                triggerAddedFailureCallbacks();
                                                hasIntercepted = true;
                                            }
                                        } else {
                                            //刷新成功
                                            autoRefreshingTokenCallback = null;
                                            SPManager.getInstance().setAccessToken(bLoginInfoWrapper.device.token);
                                            StoreDataManager.getInstance().setCurrentDriver(bLoginInfoWrapper.driver);
                                        }
                                        return hasIntercepted;
                                    }

                                    @Override
                                    protected boolean onFailImpl(NetError error) {
                                        boolean hasIntercepted = false;
                                        //刷新失败
                                        if (mFailRetryTimes < RETRY_TIMES) {
                                            mFailRetryTimes++;
                                            // A network or HTTP failure of the refresh is retried
                                            // once in the same way.
                                            makeTokenRequest(context, UUID.randomUUID().toString(), OToken.GrantType.REFRESH, deviceId, null, null, null, null, refreshToken, autoRefreshingTokenCallback);
                                            hasIntercepted = true;
                                        } else {
                                            // Returning false after the final failure lets
                                            // OnNetCallbackList run every waiting fail runnable.
                                            autoRefreshingTokenCallback = null;
                                        }
                                        return hasIntercepted;
                                    }

                                    @Override
                                    public void onRequest() {
                                    }
                                };

                                // Starts the first refresh attempt; requests that fail while it
                                // runs attach their runnables to the same object.
                                makeTokenRequest(context, UUID.randomUUID().toString(), OToken.GrantType.REFRESH, deviceId, null, null, null, null, refreshToken, autoRefreshingTokenCallback);
                            }
                        }

                        // Registers this request as a pair: the success runnable replays it, and
                        // the fail runnable hands the original 401 to the caller.
                        if(autoRefreshingTokenCallback != null) {
                            autoRefreshingTokenCallback.addCallbacks(new Runnable() {
                                @Override
                                public void run() {
                                    // With no caller listener an empty callback stands in, so the
                                    // retry flag still has an object to live on.
                                    OnNetCallback<T> newResponseCallback = responseListener == null ? new OnNetCallback<T>() {
										@Override
										public void onRequest() {
										}
										
										@Override
										public void onSuccess(T jsonObject) {
										}
										
										@Override
										public void onFail(NetError error) {
										}
									} : responseListener;
									// Marks the replay so that makeRequest reads isRetry as true.
									// The replay reuses the same action, tag, body, header map and
									// query map. getAllHeaders overwrites the old token in the
									// reused header map.
									newResponseCallback.mIsInRetry = true;
									makeRequest(context, requestType, action, headerObj,
											headerParams,
											reqParams,
											newResponseCallback,
											realClass);
								}
							}, new Runnable() {
								@Override
								public void run() {
									if(responseListener != null) {
										responseListener.onFail(error);
									}
								}
							});

                            // The caller is not told now; it hears only through the replay or the
                            // fail runnable.
                            return;
                        }
                    }
                } else if(error.errorCode == 404 && error.serverError != null && "DEVICE_NOT_FOUND".equals(error.serverError.type)) {
                    ToastManager.showLong(context, StringUtilities.toStringWhenNullOrEmpty(error.serverError.message, context.getString(R.string.error_device_not_found)));

                    Utilities.restartApp(context, true);

                    SPManager.getInstance().setDeviceUUID(null);
                    SPManager.getInstance().setAccessToken(null);
                    Utilities.clearCookies();
                    return;
                }

				// Every error not handled above, including a 401 with no refresh possible, reaches
				// the caller unchanged.
				if(responseListener != null) {
					responseListener.onFail(error);
				}
		    }
		};
          
		Request<?> request = null;
		// The request class is chosen by identity with the given class object. The body slot is
		// cast to the type each branch expects, so a wrong body type throws ClassCastException
		// here.
		if(requestType == GsonRequest.class) {
			/* 组装GsonRequest请求 */
			request = new GsonRequest<T>(
					singleRequestType,
					absolutelyStringPath, 
					(String)headerObj, 
					getAllHeaders(headerParams),
					netCallbackWrapper,
					(Class<T>) realClass);
			
		} else if(requestType == MultipartFormRequest.class) {
			/* 组装MultipartFormRequest请求 */
			request = new MultipartFormRequest<T>(
					singleRequestType,
					absolutelyStringPath, 
					(MultipartEntity)headerObj, 
					getAllHeaders(headerParams),
					netCallbackWrapper, 
					(Class<T>) realClass);
		} else if(requestType == ImageRequest.class) {
			// Images are decoded at most 800 by 800 pixels with ARGB_8888. The wrapper callback is
			// cast unchecked to a Bitmap callback, so it must have been created for Bitmap.
			request = new CustomImageRequest(
					absolutelyStringPath, 
					(OnNetCallback<Bitmap>) netCallbackWrapper, 
					800, 
					800, 
					ImageView.ScaleType.CENTER, 
					Bitmap.Config.ARGB_8888);
		} else {
			// Any other request class is refused before anything is queued.
			throw new IllegalArgumentException("unsupported type");
		}
		// Responses are never taken from Volley's cache, so every call reaches the server.
		request.setShouldCache(false);
		// A tag lets cancelAllRequests drop this request later; untagged requests can only finish
		// on their own.
		if(action.tag != null) {
			request.setTag(action.tag);
		}
		// DefaultRetryPolicy with one retry and multiplier 1.0: the first attempt waits 10 s, and
		// the retry waits 10 + 10 × 1.0 = 20 s.
		request.setRetryPolicy(new DefaultRetryPolicy(CUSTOM_TIMEOUT_MS, 1, 1.0F){
			@Override
			public void retry(VolleyError error) throws VolleyError {
				// Replies with status 400, 401, 404 or 429 are rethrown at once, so they are never
				// retried and reach onFail after the first attempt. Timeouts and errors without a
				// response use the parent's single retry.
				if(error != null && error.networkResponse != null) {
					int code = error.networkResponse.statusCode;
					switch(code) {
					case 400:
					case 401:
					case 404:
					case 429:
						throw error;//不重试
					default:
						break;
					}
				}
				super.retry(error);
			}
		});
        // onRequest runs after queueing, on the calling thread. Volley posts replies to the main
        // thread, so a call made on the main thread sees onRequest before onSuccess or onFail.
        mRequestQueue.add(request);
        netCallbackWrapper.onRequest();
    }
    
    /**
     * Removes every queued or running request whose tag equals the given one; Volley does not
     * deliver replies for cancelled requests.
     */
    public void cancelAllRequests(Object tag) {
    	if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * 获取某个请求的所有 Header 信息(附加设备ID、token和版本号)
     */
    public Map<String, String> getAllHeaders(Map<String, String> initialHeaders) {
        
        // Reuses the caller's map when one is given, so its entries are changed in place; only a
        // null map gets a fresh one.
        if (null == initialHeaders){
        	initialHeaders = new HashMap<String, String>();
        }
        String deviceId = SPManager.getInstance().getDeviceUUID();
        // Device id and access token are added only when stored and non-empty; the app version
        // header is always added.
        if (!TextUtils.isEmpty(deviceId)){
        	initialHeaders.put("PushEnvelope-Device-ID", deviceId);
        }
		OToken accessToken = SPManager.getInstance().getAccessToken();
		if (accessToken != null && !TextUtils.isEmpty(accessToken.access_token)) {
			initialHeaders.put("PushEnvelope-Device-Token", accessToken.access_token);
		}
		initialHeaders.put("PushEnvelope-Device-Version", AppConfig.APP_VERSION);
        return initialHeaders;
    }
    
    /**
     * Adapts Volley's separate success and error listeners into one callback with onRequest,
     * onSuccess and onFail. The Volley entry points are final, so every error reaches subclasses
     * already turned into NetError.
     */
    public static abstract class OnNetCallback<T> implements Response.Listener<T>, Response.ErrorListener {
    	
    	/**
    	 * Set by makeRequest only on a replay after a token refresh, and read and cleared when the
    	 * next request is built. Private, but reachable from the enclosing NetManager.
    	 */
    	private boolean mIsInRetry = false;
    	/**
    	 * When true, a forced-logout 401 reaches onFail as a normal error instead of restarting
    	 * the app.
    	 */
    	public boolean isIgnoreKickOffline = false;
		
		@Override
		public final void onResponse(T response) {
			onSuccess(response);
		}
		
		@Override
		public final void onErrorResponse(VolleyError error) {
			NetManager.NetError netError = new NetManager.NetError(error);
			onFail(netError);
		}
		
		public abstract void onRequest();
		
		public abstract void onSuccess(T jsonObject);
		
        public abstract void onFail(NetError error);
	}
    
    /**
     * Carries the HTTP status, the server's error object when its body parses, and a display
     * message. errorCode stays -1 when Volley had no HTTP response, as with timeouts, lost
     * connections and parse errors.
     */
    public static class NetError extends Exception {
    	private static final long serialVersionUID = 1954155607665383671L;

        public int errorCode = -1;
    	public OError serverError;
    	
    	private String errorMessage;
    	
    	public NetError(VolleyError error) {
    		super(error);
    		
    		transferVolleyError(error);
    	}
    	
    	private void transferVolleyError(VolleyError error) {

    		// Without an HTTP response neither status nor server error is set, and only the
    		// fallback message below applies.
    		if(error.networkResponse != null) {
    			
    			errorCode = error.networkResponse.statusCode;
    			
    			if(error.networkResponse.data != null) {
    				try {
    					// The body is decoded with the platform default charset and parsed as the
    					// error wrapper. Any exception is logged and ignored, so a malformed error
    					// body still yields a NetError.
    					BErrorWrapper errorWrappper = JsonManager.getObject(new String(error.networkResponse.data), BErrorWrapper.class);
    					if(errorWrappper != null) {
    					    serverError = errorWrappper.error;
                            // The server's message wins over the fallback text only when it is
                            // non-empty.
                            if(serverError != null && !TextUtils.isEmpty(serverError.message)) {
                                errorMessage = serverError.message;
                            }
    					    
    					}
    				} catch(Exception e) {
    					LogManager.logW(NetManager.class, "handle error response failed.", e);
    				}
    			}
    		}
    		
    		if(TextUtils.isEmpty(errorMessage)) {
    			// Chooses a fixed text by Volley error class. NoConnectionError is a subclass of
    			// NetworkError, so it takes the network text; any class not listed gets the
    			// unknown-error text.
    			if(error instanceof NetworkError) {
    				errorMessage = Const.TEXT_NET_ERROR;
    			} else if (error instanceof ParseError) {
        			errorMessage = Const.TEXT_PARSE_ERROR;
        		}  else if (error instanceof ServerError) {
        			errorMessage = Const.TEXT_SERVER_ERROR;
        		} else if (error instanceof TimeoutError) {
        			errorMessage = Const.TEXT_SERVER_UNREACH_ERROR;
        		} else if (error instanceof AuthFailureError) {
        			errorMessage = Const.TEXT_SERVER_AUTH_ERROR;
        		} else {
        			errorMessage = Const.TEXT_UNKNOWN_ERROR;
        		}
    		}
    		
    		LogManager.logD(LOG_TAG, "parsing volley error=(" + errorCode + ")" + errorMessage);
    	}
    	
    	@Override
    	public String toString() {
    		// For example, a 404 with server message "not found" prints as "(404)not found", and a
    		// timeout prints "(-1)" plus the unreachable text.
    		return "(" + errorCode + ")" + errorMessage;
    	}
    }

	/**
	 * 以json字符串为body的请求，响应转换为目标类
	 * @param payload 上传的body json字符串
	 * @param clazz 转换的目标类
	 * @param headers 请求header信息
	 * @param listener 网络请求监听
	 * @param <T> 转换的目标类的泛型
	 */
	public static class GsonRequest<T> extends Request<T> {
		/**
		 * Target class for JSON parsing of a successful reply.
		 */
		private final Class<T> clazz;
		/**
		 * Full header map built by getAllHeaders in makeRequest.
		 */
		private final Map<String, String> headers;
		private final OnNetCallback<T> listener;
		/**
		 * JSON text to send, or null for requests without a body.
		 */
		private final String body;

		public GsonRequest(int method,
						   String url,
						   String payload,
						   Map<String, String> headers,
						   OnNetCallback<T> listener,
						   Class<T> clazz) {

			// The listener is passed to Volley as the error listener too, so failures reach its
			// onErrorResponse.
			super(method, url, listener);
			this.clazz = clazz;
			this.headers = headers;
			this.body = payload;
			this.listener = listener;
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			// Falls back to Volley's empty default only when no map was given; makeRequest always
			// passes one.
			return this.headers != null ? this.headers : super.getHeaders();
		}

	    @Override
	    public String getBodyContentType() {
	        // Declares JSON without a charset; getBytes below uses the platform default charset,
	        // which is UTF-8 on Android.
	        return "application/json";
	    }

	    @Override
	    public byte[] getBody() throws AuthFailureError {
	        // A null body falls back to Volley's default, which is built from getParams and is
	        // null unless overridden, so such requests are sent without a body.
	        return body != null ? body.getBytes() : super.getBody();
	    }

		@Override
		protected void deliverResponse(T response) {
			// Called by Volley on the delivery thread with the parsed object; it goes through
			// onResponse to the callback's onSuccess.
			if(this.listener != null){
				this.listener.onResponse(response);
			}
		}

		@Override
		protected Response<T> parseNetworkResponse(NetworkResponse response) {
            String json = null;
			Response<T> parsedResponse;
			try {
                // Decodes with the charset from the Content-Type header, or Volley's default when
                // the header names none.
                json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
				T data = JsonManager.getObject(json, clazz);
				// Cache headers are parsed even though caching is turned off for every request.
				parsedResponse = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
                // A parse failure is reported twice: once as the exception, once with the URL path
                // (without its query) and raw content. The listener then gets a ParseError. That error carries no network
                // response, so NetError shows errorCode -1 and the parse-error text.
                String urlPath = getUrl().split("\\?")[0];
                CrashReport.postCatchedException(e);
                CrashReport.postCatchedException(new RuntimeException("Convert string to json error, url: " + urlPath + " ; content: " + json));

                LogManager.logE(NetManager.class, "Convert string to json error, url: " + urlPath + " ; content: " + json);
				parsedResponse = Response.error(new ParseError(e));
			}
			return parsedResponse;
		}
	}

	/**
	 * Sends a prebuilt multipart entity and parses the JSON reply, like GsonRequest, which it
	 * mirrors apart from the body.
	 */
	public static class MultipartFormRequest<T> extends Request<T> {
		private final Class<T> clazz;
		/**
		 * Full header map built by getAllHeaders in makeRequest.
		 */
		private final Map<String, String> defaultHeaders;
		private final OnNetCallback<T> listener;
		private final MultipartEntity body;

		public MultipartFormRequest(int method,
									String url,
									MultipartEntity payload,
									Map<String, String> defaultHeaders,
									OnNetCallback<T> listener,
									Class<T> clazz) {

			// As in GsonRequest, the callback serves as both success and error listener.
			super(method, url, listener);
			this.clazz = clazz;
			this.defaultHeaders = defaultHeaders;
			this.body = payload;
			this.listener = listener;
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return this.defaultHeaders != null ? this.defaultHeaders : super.getHeaders();
		}

		@Override
		public String getBodyContentType() {
	        // The entity's content type includes its boundary, which must match the bytes written
	        // in getBody. A null entity throws here.
	        return body.getContentType().getValue();
	    }

		@Override
	    public byte[] getBody() throws AuthFailureError {
	        // The whole entity, image bytes included, is written into memory before sending.
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        try {
				body.writeTo(bos);
			} catch (IOException e) {
				// getBody may throw only AuthFailureError, so the write failure is wrapped in one
				// with an empty message.
				throw new AuthFailureError("", e);
			}
	        return bos.toByteArray();
	    }

		@Override
		protected void deliverResponse(T response) {
			if(this.listener != null){
				this.listener.onResponse(response);
			}
		}

		/**
		 * Same parsing as GsonRequest.
		 */
		@Override
		protected Response<T> parseNetworkResponse(NetworkResponse response) {
            String json = null;
			Response<T> parsedResponse;
			try {
                json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
				T data = JsonManager.getObject(json, clazz);
				parsedResponse = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
                CrashReport.postCatchedException(e);
                // Unlike GsonRequest, the reported and logged URL includes the query string.
                CrashReport.postCatchedException(new RuntimeException("Convert string to json error, url: " + getUrl() + " ; content: " + json));

                LogManager.logE(NetManager.class, "Convert string to json error, url: " + getUrl() + " ; content: " + json);
				parsedResponse = Response.error(new ParseError(e));
			}
			return parsedResponse;
		}
	}

    /**
     * Fans one refresh result out to every request waiting on it. A subclass's Impl method returns
     * true to stop the runnables it would otherwise trigger, as the refresh callback does while it
     * retries.
     */
    private abstract static class OnNetCallbackList<T> extends OnNetCallback<T>{
        private List<Runnable> mSuccessCallbacks = new LinkedList<>();
        private List<Runnable> mFailCallbacks = new LinkedList<>();

        /**
         * Runnables are kept in matching pairs. Each outcome runs only its own list, so each
         * waiting request gets either its replay or its failure, not both.
         */
        public void addCallbacks(Runnable successCallback, Runnable failCallback){
            mSuccessCallbacks.add(successCallback);
            mFailCallbacks.add(failCallback);
        }

        @Override
        public final void onSuccess(T result) {
            // Only when onSuccessImpl returns false do the success runnables run, in the order
            // they were added.
            boolean hasIntercepted = onSuccessImpl(result);
            if(!hasIntercepted){
                triggerAddedSuccessCallbacks();
            }
        }

        @Override
        public final void onFail(NetError error) {
            // Only when onFailImpl returns false do the fail runnables run, in the order they were
            // added.
            boolean hasIntercepted = onFailImpl(error);
            if(!hasIntercepted){
                triggerAddedFailureCallbacks();
            }
        }

        protected void triggerAddedSuccessCallbacks(){
            for(Runnable successCallback : mSuccessCallbacks){
                successCallback.run();
            }
        }

        protected void triggerAddedFailureCallbacks(){
            for(Runnable failCallback : mFailCallbacks){
                failCallback.run();
            }
        }

        abstract protected boolean onFailImpl(NetError error);
        abstract protected boolean onSuccessImpl(T result);
    }

    /**
     * Passes the same callback as both the bitmap listener and the error listener of Volley's
     * ImageRequest.
     */
    public static class CustomImageRequest extends ImageRequest {

		public CustomImageRequest(String url, OnNetCallback<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig) {
			super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, listener);
		}
	}
}
