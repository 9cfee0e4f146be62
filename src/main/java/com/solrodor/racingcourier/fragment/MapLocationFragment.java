/*
 * Shows a trip or a live navigation view on a Baidu map inside a loading container. If the
 * arguments carry a trip UUID, a loader fetches the trip's waypoints and draws them as a polyline
 * with pick-up and drop-off markers. Otherwise it plans a route from the current location to a
 * destination given through setDestLocation, which must be set before the view is created. It also
 * binds to the location service for live position updates, and adds traffic, locate and
 * directed-order controls. Route search results come back through the OnGetRoutePlanResultListener
 * callbacks, and the lifecycle methods release the map, the search and the service binding.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRoutePlanOption;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OHeatArea;
import com.solrodor.racingcourier.json.OVehicle;
import com.solrodor.racingcourier.json.wrapper.BHeatMapWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.loader.GetWayPointsLoader;
import com.solrodor.racingcourier.manager.NaviManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.service.LocationService;
import com.solrodor.racingcourier.utility.GpsBean;
import com.solrodor.racingcourier.utility.GpsUtils;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.ImageToast;
import com.solrodor.racingcourier.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

import xcoding.commons.ipc.Client;
import xcoding.commons.ipc.ClientInfo;
import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.util.LogManager;

/**
 * Route planning results are delivered to this fragment, because initRoutePlanSearch registers it
 * as the listener of the route search.
 */
public class MapLocationFragment extends BaseFragment implements OnGetRoutePlanResultListener {
    /**
     * Used both as the log tag and, through getName(), as the request tag that onDestroy uses to
     * cancel pending heat map requests.
     */
    public static final Class<MapLocationFragment> LOG_TAG = MapLocationFragment.class;

    private MapView mMapMainView = null;

    /**
     * Taken from the map view in onCreateView and set to null in onDestroyView and
     * uninitializeLocation, so every later use checks for null first.
     */
    private BaiduMap mBaiduMap = null;
    private RoutePlanSearch mRoutPlanSearch = null;

    /**
     * Route target set by setDestLocation. When it is null, drawCurrentRoutePlan draws nothing;
     * when it is set, requestHeatArea is skipped.
     */
    private GpsBean mDestLocation = null;
    /**
     * While true, each location update recenters the map. It is cleared by the first non-cached
     * fix, by setDestLocation and by drawCurrentRoutePlan, so a drawn route is not pulled away by
     * later fixes.
     */
    private boolean mFirstLocated = true;
    /**
     * Set only by initializeLocation, so uninitializeLocation does nothing when the trip-lines
     * path skipped location setup.
     */
    private boolean mLocationInitialized = false;

    private Intent mSfLocationServiceintent = null;
    /**
     * IPC client bound to LocationService. It is replaced on each initializeLocation call and
     * unbound in uninitializeLocation.
     */
    private Client mLocationClient;

    /**
     * Root view returned by onCreateView. It holds the inflated layout and switches between
     * loading, success and failure states.
     */
    private LoadingView mLoadingView;
    private LinearLayout mLlOrderDirected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The map SDK is initialized here, before onCreateView inflates the layout that contains
        // the MapView.
        super.onCreate(savedInstanceState);
        initializeMap();
        initRoutePlanSearch();
    }

    private void initRoutePlanSearch() {
        // 初始化两点间路线规划
        mRoutPlanSearch = RoutePlanSearch.newInstance();
        // Results arrive asynchronously in the onGet...RouteResult methods below.
        mRoutPlanSearch.setOnGetRoutePlanResultListener(this);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The LoadingView built below replaces whatever the base class returns.
        super.onCreateView(inflater, container, savedInstanceState);

        setActionBarTitle(R.string.title_trip_path);

        LogManager.logI(LOG_TAG, "Initialize map controls");
        mLoadingView = new LoadingView(getActivity(), R.layout.fragment_maplocation);
        mMapMainView = (MapView) mLoadingView.findViewById(R.id.viewLocationBaiduMap);

        // The map view is forced to fill its RelativeLayout parent, whatever size the layout gives
        // it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMapMainView.setLayoutParams(params);
        mMapMainView.showScaleControl(false);
        mMapMainView.showZoomControls(false);

        mBaiduMap = mMapMainView.getMap();

        mLlOrderDirected = (LinearLayout) mLoadingView.findViewById(R.id.ll_order_directed);
        // Opens the directed-order screen only when the stored driver status is READY. Every other
        // status shows an error toast matched to the status group, and unknown values fall to the
        // default branch.
        mLlOrderDirected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ODriver.DriverStatusType driverStatusType = StoreDataManager.getInstance()
                        .getCurrentDriverStatus();

                switch (driverStatusType) {
                    case INIT:
                    case NO_AUDITS:
                    case AUDITS_PASSED:
                    case SUBSCRIBED:
                    case NON_ATTENDANCE:
                    case NO_OFFER:
                        ImageToast.show(getContext(), R.drawable.ic_offline, R.string.order_directed_status_audits_error);
                        break;
                    case ONLINE:
                    case OFFLINE:
                        ImageToast.show(getContext(), R.drawable.ic_offline, R.string.order_directed_status_error);
                        break;
                    case READY:
                        startFragment(OrderDirectedFragment.class);
                        break;
                    case DISABLED:
                        ImageToast.show(getContext(), R.drawable.ic_offline, R.string.order_directed_status_disable_error);
                        break;
                    default:
                        ImageToast.show(getContext(), R.drawable.ic_offline, R.string.order_directed_status_unknown_error);
                        break;
                }
            }
        });

        // If we did not draw trip lines, draw current route plan instead
        if (!isDrawTripLines()) {
            // Without a trip, nothing needs loading, so the container goes straight to success.
            // With a trip, it stays loading until the waypoint loader reports.
            mLoadingView.toSuccess();
            drawCurrentRoutePlan();
            // Show some primary controls & initialize location
            initializeMapControls(mLoadingView);
            // Location setup and the map controls run only on this path, so a trip view has no
            // live location layer and no visible directed-order button.
            initializeLocation();
        }

        return mLoadingView;
    }

    protected void initializeMap() {
        // 在使用SDK各组件之前初始化context信息，传入ApplicationContext
        SDKInitializer.initialize(mActivity.getApplicationContext());
    }

    /**
     * A non-empty TRIP_UUID is enough to start the waypoint request. Either location may be
     * missing, and a missing one only skips its marker.
     */
    private boolean isDrawTripLines() {
        //get data from arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            OCoordinate pickUpLocation = (OCoordinate) arguments.get("PICKUP_LOCATION");
            OCoordinate dropOffLocation = (OCoordinate) arguments.get("DROPOFF_LOCATION");
            String tripId = arguments.getString("TRIP_UUID");
            if (!TextUtils.isEmpty(tripId)) {
                // Side effect: the loader starts here, so this check must run only once per view
                // creation.
                requestWayPoints(tripId, pickUpLocation, dropOffLocation);
                return true;
            }
        }
        return false;
    }

    private void requestWayPoints(final String tripId, final OCoordinate pickUpLocation,
                                  final OCoordinate dropOffLocation) {
        // Loader id 0 lets initLoader reuse an existing loader on recreation instead of fetching
        // again.
        getLoaderManager().initLoader(0, null, new BaseLoaderCallbacks<BTripWrapper>() {
            @Override
            public Loader<LoaderResult<BTripWrapper>> onCreateLoader(int id, Bundle args) {
                return new GetWayPointsLoader(getActivity(), tripId);
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BTripWrapper>> loader, Exception error, boolean hasNewer) {
                Utilities.showMessageSnackBar(getSnackbarParent(), error.toString(), Const.SnackbarMessageType.ERROR);
                // The failure state offers a retry that runs refresh().
                mLoadingView.toFailure(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BTripWrapper>> loader, BTripWrapper data, boolean hasNewer) {
                mLoadingView.toSuccess();
                if (data != null && data.trip != null && data.trip.waypoints != null && !data.trip
                        .waypoints.isEmpty()) {
                    // A trip with a single waypoint gets an error message instead of a drawn line;
                    // a null or empty list gets a clarification message instead.
                    if (data.trip.waypoints.size() < 2) {
                        Utilities.showMessageSnackBar(getSnackbarParent(), string(R.string.miss_text_get_waypoint), Const.SnackbarMessageType.ERROR);
                    } else {
                        drawTripLocations(data.trip.waypoints, pickUpLocation, dropOffLocation);
                    }
                } else {
                    Utilities.showMessageSnackBar(getSnackbarParent(), string(R.string.empty_text_get_waypoint), Const.SnackbarMessageType.CLARIFICATION);
                }
            }
        });
    }

    /**
     * Replaces every overlay on the map with the trip polyline, up to two markers, and a camera
     * move to the first waypoint.
     */
    private void drawTripLocations(List<OCoordinate> locations, OCoordinate pickUpLocation, OCoordinate dropOffLocation) {
        if (locations != null && mBaiduMap != null) {
            // Clearing first removes any route or heat map drawn earlier, so repeated loads do not
            // stack polylines.
            mBaiduMap.clear();
            List<LatLng> points = new ArrayList<>(locations.size());
            for (OCoordinate ocoordinate : locations) {
                points.add(new LatLng(ocoordinate.latitude, ocoordinate.longitude));
            }
            OverlayOptions option = new PolylineOptions().color(color(R.color.color_rc_blue)).width(10).points(points);
            mBaiduMap.addOverlay(option);
            // Draw pick-up & drop-off markers
            if (pickUpLocation != null) {
                // The drop-off marker gets zIndex 1 against the pick-up's 0, so it is drawn above
                // the pick-up when the two overlap.
                mBaiduMap.addOverlay(
                        new MarkerOptions().position(new LatLng(pickUpLocation.latitude, pickUpLocation.longitude))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_pickup)).zIndex(0));
            }
            if (dropOffLocation != null) {
                mBaiduMap.addOverlay(
                        new MarkerOptions().position(new LatLng(dropOffLocation.latitude, dropOffLocation.longitude))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_dropoff)).zIndex(1));
            }
            // Locate to the first location
            OCoordinate firstLocation = locations.get(0);
            // Zoom 18 frames the start of the trip closely. Live location uses 14 and route
            // planning uses 16.
            Utilities.locateToGps(mBaiduMap, firstLocation.latitude, firstLocation.longitude, 18f);
        }
    }

    /*
     * 初始化定位模式
     */
    private void initializeLocation() {

        // 设置定位图层
        mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL,
                true, null));
        // Enables the blue-dot layer that onReceiveMessage feeds with MyLocationData.
        mBaiduMap.setMyLocationEnabled(true);

        // Unbinding the previous client first keeps repeated calls from leaving two bindings to
        // the service.
        if (null != mLocationClient) {
            mLocationClient.unbindService();
        }
        mLocationClient = new Client(mActivity) {
            @Override
            protected void onServiceDisconnected() {

            }

            @Override
            protected void onServiceConnected() {

            }

            @Override
            protected void onReceiveMessage(Bundle data, String token) {
                String error = data.getString("LOCATION_ERROR");
                // Updates that carry an error, or that arrive after the map reference was
                // released, are dropped.
                if (!TextUtils.isEmpty(error) || mBaiduMap == null) return;

                GpsBean location = (GpsBean) data.getSerializable("LOCATION_BEAN");
                MyLocationData locData = new MyLocationData
                        .Builder()
                        .direction ( (int) location.direction.doubleValue())
                        .latitude(location.latitude)
                        .longitude(location.longitude)
                        .build();
                mBaiduMap.setMyLocationData(locData);

                // Cached fixes recenter the map but keep the flag set, so the first real fix still
                // recenters it. After that, the user's panning is left alone.
                if (mFirstLocated) {
                    boolean isCache = data.getBoolean("IS_CACHE", false);
                    if (!isCache) {
                        mFirstLocated = false;
                    }
                    Utilities.locateToGps(mBaiduMap,
                            location.latitude, location.longitude, 14f);
                }
            }

            @Override
            protected ClientInfo onInitInfo() {
                Bundle data = new Bundle();
                data.putString("CLIENT_NAME", "LAST_LOCATION");

                return new ClientInfo(data);
            }
        };
        mLocationClient.bindService(new Intent(mActivity, LocationService.class));

        // Marks that there is a binding to release in uninitializeLocation.
        mLocationInitialized = true;
        initializeSfLocationService();
    }

    /*
     * Uninitialize location related service(s)
     */
    private void uninitializeLocation() {
        // mBaiduMap is usually already null here, because onDestroyView runs before onDestroy. The
        // location layer is then not disabled again, but the client is still unbound.
        if (mLocationInitialized) {
            if (mBaiduMap != null) {
                mBaiduMap.setMyLocationEnabled(false);
                mBaiduMap = null;
            }
            if (null != mLocationClient) {
                mLocationClient.unbindService();
            }
            uninitializeSfLocationService();
        }
    }

    private void initializeSfLocationService() {
    }

    private void uninitializeSfLocationService() {
    }

    private void initializeMapControls(View contentView) {

		/* 设置是否显示路况图 */
        final RadioButton fabTrafficShow = (RadioButton)contentView.findViewById(R.id.rbLocationTrafficShow);
        fabTrafficShow.setVisibility(View.VISIBLE);
        fabTrafficShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state comes from the map, not from the radio button, so the button is
                // resynchronized with the map on each tap.
                boolean enabled = mBaiduMap.isTrafficEnabled();
                mBaiduMap.setTrafficEnabled(!enabled);
                fabTrafficShow.setChecked(!enabled);
                if ( null == mMapMainView ) {
                    return;
                }
                mMapMainView.invalidate();
                mMapMainView.requestLayout();
            }
        });
        // The initial checked state mirrors the map's traffic layer, which drawCurrentRoutePlan
        // may have set just before.
        fabTrafficShow.setChecked(mBaiduMap.isTrafficEnabled());

        /* 设置是否当前定位图标 */
        final ImageButton fabLocate = (ImageButton) contentView.findViewById(R.id.fabLocationLocate);
        fabLocate.setVisibility(View.VISIBLE);
        fabLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recenters on the application's last known position. If no position is known yet,
                // the tap does nothing.
                GpsBean gps = RootApplication.getInstance().getCurrentLocation();
                if (gps != null) {
                    Utilities.locateToGps(mBaiduMap,
                            gps.latitude, gps.longitude);
                }
            }
        });

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

            }
        });
        // This is the only place the directed-order button is made visible, so trip views keep the
        // layout's default visibility.
        mLlOrderDirected.setVisibility(View.VISIBLE);
    }

    /**
     * Heat map response handler. Only onSuccess acts, drawing the returned area when the result is
     * non-null; request start and failure are ignored.
     */
    private NetManager.OnNetCallback<BHeatMapWrapper> requestHeatMapCallback = new NetManager
            .OnNetCallback<BHeatMapWrapper>() {

        @Override
        public void onRequest() {

        }

        @Override
        public void onSuccess(BHeatMapWrapper result) {
            if (result != null) {
                drawHeatMap(result.heatmap);
            }
        }

        @Override
        public void onFail(NetManager.NetError error) {

        }
    };

    /**
     * Skipped entirely while a destination is set. A null latitude or longitude is replaced by the
     * current location, and the request is dropped if none is known.
     */
    private void requestHeatArea(Double lat, Double lon) {
        if ( mDestLocation != null) {
            return;
        }
        if (lon == null || lat == null) {
            GpsBean gps = RootApplication.getInstance().getCurrentLocation();
            if (gps == null) {
                return;
            }
            lat = gps.latitude;
            lon = gps.longitude;
        }
        NetManager.getInstance().makeHeatMapRequest(mActivity, LOG_TAG.getName(), lat, lon,
                AppConfig.MapNaviConfig.HEAT_AREA_HEXAGON_RADIUS, AppConfig.MapNaviConfig.HEAT_AREA_RANGE, requestHeatMapCallback);
    }

    /**
     * Walks the area's data grid row by row, placing a hexagon of radius r for each cell and
     * shading it by that cell's value.
     */
    private void drawHeatMap(OHeatArea area) {
        if (mBaiduMap != null) {
            mBaiduMap.clear();
            // Each data[i][j] is the alpha percentage of one cell. Rows may have different
            // lengths, because the inner loop uses data[i].length.
            Integer data[][] = area.data;
            double top_lat = area.top_left.latitude,
                    top_lng = area.top_left.longitude;
            double start_lat = top_lat,
                    start_lng = top_lng;
            int r = area.radius;

            // The first cell of row i is drawn at the current start. Each later cell steps √3·r
            // from the previous centre, at +30 for odd j and −30 for even j, which gives a zigzag
            // along the row.
            for (int i = 0; i < data.length; i++) {
                List<GpsBean> hexagonPoints = getHexagon(start_lat, start_lng, r);
                drawHexagon(data[i][0], hexagonPoints);
                for (int j = 1; j < data[i].length; j++) {
                    double[] cord = GpsUtils.getTheHexagonLocationWithCorner(start_lat, start_lng,
                            Math.sqrt(3) * r, (j % 2 == 0 ? -1 : 1) * 30);
                    start_lat = cord[0];
                    start_lng = cord[1];
                    hexagonPoints = getHexagon(start_lat, start_lng, r);
                    drawHexagon(data[i][j], hexagonPoints);
                }
                // After row i, the start for the next row is placed i·√3·r from the top-left at
                // bearing −90. For example, after row 2 the start is 2·√3·r away.
                double[] cord = GpsUtils.getTheHexagonLocationWithCorner(top_lat, top_lng,
                        i * Math.sqrt(3) * r, -90);
                start_lat = cord[0];
                start_lng = cord[1];
            }
        }
    }

    /**
     * Returns the six corner points of a hexagon centred on the start, one per corner index 0 to
     * 5, all tagged as BD09LL coordinates.
     */
    private List<GpsBean> getHexagon(double startLatitude, double startLongitude, int r) {
        List<GpsBean> tmp = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            double[] point = GpsUtils.getTheHexagonLocation(
                    startLatitude, startLongitude, r, i);
            GpsBean gps = new GpsBean(point[0], point[1], GpsBean.GpsType.BD09LL);
            tmp.add(gps);
        }
        return tmp;
    }

    private void drawHexagon(int alphaValue, List<GpsBean> hexagonPoints) {
        List<LatLng> pts = new ArrayList<>();
        for (GpsBean gps : hexagonPoints) {
            pts.add(new LatLng(gps.latitude, gps.longitude));
        }
        int color = color(R.color.heatmap_color_standard),
                strokeColor = color(R.color.heatmap_color_stroke);
        // Maps a 0–100 percentage to an 8-bit alpha. For example, 50 gives (int) 127.5 = 127,
        // which shifts to 0x7F000000.
        int alpha = (int) (alphaValue * 2.55f);
        alpha = alpha << 24;
        // The RGB bits of the resource colour are kept and its alpha is replaced. A value over 100
        // overflows the byte and wraps the alpha.
        color = alpha | (color & 0xffffff);
        strokeColor = alpha | (strokeColor & 0xffffff);
        OverlayOptions polygonOption = new PolygonOptions()
                .points(pts)
                .stroke(new Stroke(5, strokeColor))
                .fillColor(color);
        mBaiduMap.addOverlay(polygonOption);
    }

    /**
     * 规划线路
     */
    public void drawCurrentRoutePlan() {
        // Plans from the application's current location to mDestLocation. It does nothing if the
        // map, the current location or the destination is missing.
        if (mBaiduMap != null) {
            GpsBean currentLocation = RootApplication.getInstance().getCurrentLocation();
            if (currentLocation == null || mDestLocation == null) {
                return;
            }
            PlanNode stNode = PlanNode.withLocation(
                    new LatLng(currentLocation.latitude, currentLocation.longitude));
            PlanNode enNode = PlanNode.withLocation(
                    new LatLng(mDestLocation.latitude, mDestLocation.longitude));

            // Overlays are cleared before the search starts, so the route drawn by the callback is
            // the only overlay.
            mBaiduMap.clear();
            BTripWrapper tripDetail = StoreDataManager.getInstance().getCurrentTrip();
            ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
            OVehicle.NaviType naviType = null;
            // A driver with no navigation_type, an unknown value or no driver at all ends up here.
            // Any resulting exception is caught and leaves naviType null, which falls back to a
            // biking search.
            try {
                naviType = OVehicle.NaviType.valueOf(driver.getAttrValue("navigation_type"));
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (naviType != null) {
                switch (naviType) {
                    case DRIVING:
                        mRoutPlanSearch.drivingSearch(new DrivingRoutePlanOption()
                                .from(stNode)
                                .to(enNode));
                        break;
                    case WALKING:
                        mRoutPlanSearch.walkingSearch(new WalkingRoutePlanOption()
                                .from(stNode)
                                .to(enNode));
                        break;
                    case BIKING:
                        mRoutPlanSearch.bikingSearch(new BikingRoutePlanOption()
                                .from(stNode)
                                .to(enNode)
                                .ridingType(1));
                        break;
                    case MASS_TRANSIT:
                    case TRANSIT:
                        // Transit planning needs a city, taken from the current trip's pick-up
                        // address, so these two types require a stored current trip.
                        mRoutPlanSearch.transitSearch(new TransitRoutePlanOption()
                                .from(stNode)
                                .city(tripDetail.trip.pick_up.address.city)
                                .to(enNode));
                        break;
                }
            } else {
                mRoutPlanSearch.bikingSearch(new BikingRoutePlanOption()
                        .from(stNode)
                        .to(enNode)
                        .ridingType(1));
            }
            // The route view owns the camera from here on, so later location updates do not
            // recenter.
            mFirstLocated = false;
            Utilities.locateToGps(mBaiduMap, currentLocation.latitude, currentLocation.longitude, 16F);
            // Re-applies the current traffic setting after the clear above.
            mBaiduMap.setTrafficEnabled(mBaiduMap.isTrafficEnabled());
        }
    }


    @Override
    public void onGetBikingRouteResult(BikingRouteResult result) {
        // Failures are logged, and only NO_ERROR results are drawn, through NaviManager. An
        // ambiguous address gets a separate log line, and any other error is not drawn. The other
        // result callbacks below follow the same pattern.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            LogManager.logD(LOG_TAG, "onGetBikingRouteResult error=" + (result != null ? result
                    .error : ""));
        }
        if (result == null) {
            return;
        }
        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            LogManager.logD(LOG_TAG, "onGetBikingRouteResult AMBIGUOUS_ROURE_ADDR error=" +
                    result);
        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            NaviManager.getInstance().drawNaviRoute(mBaiduMap, OVehicle.NaviType.BIKING, result);
        }
    }

    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            LogManager.logD(LOG_TAG, "onGetDrivingRouteResult error=" + (result != null ? result.error : ""));
        }
        if (result == null) {
            return;
        }
        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            LogManager.logD(LOG_TAG, "onGetDrivingRouteResult AMBIGUOUS_ROURE_ADDR error=" + result);
        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            NaviManager.getInstance().drawNaviRoute(mBaiduMap, OVehicle.NaviType.DRIVING, result);
        }
    }

    @Override
    public void onGetIndoorRouteResult(IndoorRouteResult result) {

    }

    @Override
    public void onGetMassTransitRouteResult(MassTransitRouteResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            LogManager.logD(LOG_TAG, "onGetMassTransitRouteResult error=" + (result != null ? result.error : ""));
        }
        if (result == null) {
            return;
        }
        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            LogManager.logD(LOG_TAG, "onGetMassTransitRouteResult AMBIGUOUS_ROURE_ADDR error=" + result);
        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            NaviManager.getInstance().drawNaviRoute(mBaiduMap, OVehicle.NaviType.MASS_TRANSIT, result);
        }
    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            LogManager.logD(LOG_TAG, "onGetWalkingRouteResult error=" + (result != null ? result
                    .error : ""));
        }
        if (result == null) {
            return;
        }
        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            LogManager.logD(LOG_TAG, "onGetWalkingRouteResult AMBIGUOUS_ROURE_ADDR error=" +
                    result);
        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            NaviManager.getInstance().drawNaviRoute(mBaiduMap, OVehicle.NaviType.WALKING, result);
        }
    }

    @Override
    public void onGetTransitRouteResult(TransitRouteResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            LogManager.logD(LOG_TAG, "onGetTransitRouteResult error=" + (result != null ? result
                    .error : ""));
        }
        if (result == null) {
            return;
        }
        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            LogManager.logD(LOG_TAG, "onGetTransitRouteResult AMBIGUOUS_ROURE_ADDR error=" +
                    result);
        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            // Transit results are drawn with the MASS_TRANSIT type, the same as mass-transit
            // results.
            NaviManager.getInstance().drawNaviRoute(mBaiduMap, OVehicle.NaviType.MASS_TRANSIT, result);
        }
    }
// ----------------------------------------------------------------------------
// Fragment related - Lifecycle
// ----------------------------------------------------------------------------

    @Override
    public void onPause() {
        if (mMapMainView != null) {
            // The MapView is paused before the base class and resumed before it, following the map
            // view's lifecycle.
            mMapMainView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mMapMainView != null) {
            mMapMainView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The overlays are cleared and the map reference dropped with the view, so late location
        // updates and loader results see null and do nothing.
        if (mBaiduMap != null) {
            mBaiduMap.clear();
            mBaiduMap = null;
        }

        // The destination is dropped too, so a recreated view draws no route until setDestLocation
        // is called again.
        mDestLocation = null;
    }

    @Override
    public void onDestroy() {
        // Uninitialize location related service & unregister/release related components
        uninitializeLocation();
        // Release map view
        if (mMapMainView != null) {
            mMapMainView.onDestroy();
            mMapMainView = null;
        }
        if (mRoutPlanSearch != null) {
            mRoutPlanSearch.destroy();
            mRoutPlanSearch = null;
        }
        // Cancels pending heat map requests tagged with this class name, so their callbacks do not
        // reach a destroyed fragment.
        NetManager.getInstance().cancelAllRequests(LOG_TAG.getName());
        super.onDestroy();
    }

    /**
     * Must be called before onCreateView for the route to be drawn. A null coordinate is ignored,
     * and a valid one also stops location updates from recentering the map.
     */
    public void setDestLocation(GpsBean coordinate) {
        if (coordinate != null) {
            mFirstLocated = false;
            mDestLocation = coordinate;
        }
    }
}
