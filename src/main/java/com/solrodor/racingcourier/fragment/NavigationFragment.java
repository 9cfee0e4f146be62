/*
 * Runs turn-by-turn guidance in driving, biking or walking mode, chosen from the current driver's
 * "navigation_type" attribute and set to biking when that attribute cannot be read. onCreateView
 * asks the chosen map SDK engine for its view and returns that as the fragment's view, first
 * detaching it from any earlier parent. If the bike engine returns no view, it falls through to
 * walking. onViewCreated then starts biking or walking guidance through the helper fields set in
 * onCreateView, while driving is created by BNRouteGuideManager.onCreate with the listener below.
 * The later lifecycle callbacks pass start, resume, pause, stop, configuration and destroy events
 * to the active engine, chosen by mNaviType and by which helper fields are non-null. Back presses
 * quit the engines and clear the helper fields.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.baidu.mapapi.bikenavi.BikeNavigateHelper;
import com.baidu.mapapi.bikenavi.adapter.IBRouteGuidanceListener;
import com.baidu.mapapi.bikenavi.adapter.IBTTSPlayer;
import com.baidu.mapapi.bikenavi.model.BikeRouteDetailInfo;
import com.baidu.mapapi.bikenavi.model.RouteGuideKind;
import com.baidu.mapapi.walknavi.WalkNavigateHelper;
import com.baidu.mapapi.walknavi.adapter.IWNaviStatusListener;
import com.baidu.mapapi.walknavi.adapter.IWRouteGuidanceListener;
import com.baidu.mapapi.walknavi.adapter.IWTTSPlayer;
import com.baidu.navisdk.adapter.BNRouteGuideManager;
import com.baidu.platform.comapi.walknavi.WalkNaviModeSwitchListener;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OVehicle;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.tencent.bugly.crashreport.CrashReport;

import xcoding.commons.ui.ToastManager;
import xcoding.commons.util.LogManager;

public class NavigationFragment extends BaseFragment {

    /**
     * The class object itself is the tag passed to every LogManager call here.
     */
    public static final Class<NavigationFragment> LOG_TAG = NavigationFragment.class;
    /**
     * Set only in the BIKING branch of onCreateView and cleared by quit(). When it is non-null,
     * the resume, pause and destroy callbacks act on it.
     */
    private BikeNavigateHelper mBikeNaviHelper;
    /**
     * Set in the WALKING branch, which is reached directly or after the biking fallback. It is
     * cleared by quit() like the bike helper.
     */
    private WalkNavigateHelper mWalkNaviHelper;
    /**
     * Assigned in onCreateView before any other method reads it, and switched from BIKING to
     * WALKING on fallback. Every driving-only lifecycle call compares against it.
     */
    OVehicle.NaviType mNaviType;

    /**
     * Listener for the driving route guide; finishes the activity when guidance ends.
     */
    private BNRouteGuideManager.OnNavigationListener mOnNavigationListener = new BNRouteGuideManager.OnNavigationListener() {
        @Override
        public void onNaviGuideEnd() {
            // Destroys the guide manager before finishing the host activity. The activity check
            // covers a fragment that is no longer attached.
            BNRouteGuideManager.getInstance().onDestroy();
            if (mActivity != null) {
                mActivity.finish();
            }
        }

        @Override
        public void notifyOtherAction(int actionType, int arg1, int arg2, Object obj) {
            // Only action type 0 is handled. It destroys the guide manager but, unlike
            // onNaviGuideEnd, leaves the activity open. All other action types are ignored.
            if (actionType == 0) {
                LogManager.logI(LOG_TAG, "Navigation finished");
                BNRouteGuideManager.getInstance().onDestroy();
            }
        }
    };

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(R.string.title_navigation);
        setShowActionBar(true);

        // valueOf throws IllegalArgumentException for a name that is not in the enum. It throws
        // NullPointerException when the attribute or the current driver is null. Either way the
        // type ends as BIKING, so a stored "SAILING" or a missing attribute both give biking
        // navigation.
        try {
            mNaviType = OVehicle.NaviType.valueOf(StoreDataManager.getInstance().getCurrentDriver().getAttrValue("navigation_type"));
        } catch (IllegalArgumentException | NullPointerException e) {
            mNaviType = null;
        }

        if (mNaviType == null) {
            mNaviType = OVehicle.NaviType.BIKING;
        }

        switch (mNaviType) {
            case DRIVING:
                // The guide manager's view is cast to ViewGroup and registers
                // mOnNavigationListener, which later receives guidance end and other actions.
                ViewGroup drivingView = (ViewGroup) BNRouteGuideManager.getInstance().onCreate(mActivity, mOnNavigationListener);
                // A null view is logged and reported to crash reporting but still returned.
                // onViewCreated then shows the start-error toast for the null view.
                if (drivingView == null) {
                    LogManager.logE(LOG_TAG, "Navi drivingView is null");
                    CrashReport.postCatchedException(new RuntimeException("Navi drivingView is null"));
                }
                if (null != drivingView) {
                    // A view that still has a parent cannot be attached again as this fragment's
                    // view. It is removed from the old parent, and the case is reported as a
                    // caught exception, not thrown.
                    if (drivingView.getParent() != null) {
                        ViewParent parent = drivingView.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(drivingView);
                            LogManager.logE(LOG_TAG, "drivingView already has a parent. You must call removeView() on the child's parent first.");
                            CrashReport.postCatchedException(new IllegalStateException("drivingView already has a parent. You must call removeView() on the child's parent first."));
                        }
                    }
                }
                return drivingView;

            case BIKING:
                try {
                    // The helper is stored before onCreate is called. A null view therefore still
                    // leaves mBikeNaviHelper set, and the later resume, pause and destroy calls
                    // act on it.
                    mBikeNaviHelper = BikeNavigateHelper.getInstance();
                    View bikingView = mBikeNaviHelper.onCreate(mActivity);
                    if (bikingView != null) {
                        if (bikingView.getParent() != null) {
                            ViewParent parent = bikingView.getParent();
                            if (parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(bikingView);
                                CrashReport.postCatchedException(new IllegalStateException("bikingView already has a parent. You must call removeView() on the child's parent first."));
                            }
                        }
                        // Detached the same way as the driving view. Only a non-null view returns
                        // here.
                        return bikingView;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception here returns no view and does not try walking
                    // navigation. Only a null view falls through to walking.
                    ToastManager.showShort(mActivity, R.string.error_message_navi_start_error);
                    return null;
                }
                // No biking view was created: fall through to walking navigation
                mNaviType = OVehicle.NaviType.WALKING;

            case WALKING:
                try {
                    // Reached with mNaviType already WALKING, either chosen directly or set just
                    // above after the bike engine gave no view.
                    mWalkNaviHelper = WalkNavigateHelper.getInstance();
                    View walkingView = mWalkNaviHelper.onCreate(mActivity);
                    if (walkingView != null) {
                        if (walkingView.getParent() != null) {
                            ViewParent parent = walkingView.getParent();
                            if (parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(walkingView);
                                CrashReport.postCatchedException(new IllegalStateException("walkingView already has a parent. You must call removeView() on the child's parent first."));
                            }
                        }
                        return walkingView;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both a null walking view and an exception from the walk engine end here, with
                // the start-error toast and no view.
                ToastManager.showShort(mActivity, R.string.error_message_navi_start_error);
                return null;

            default:
                return container;
        }
    }

    /**
     * Only biking and walking are started here. Driving guidance is already running through
     * BNRouteGuideManager.onCreate, and mNaviType is switched to walking after a fall-through
     * to walking.
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null view means no engine view was created. Only the toast is shown, and no guidance
        // is started.
        if (view == null) {
            ToastManager.showShort(mActivity, R.string.error_message_navi_start_error);
        } else {
            switch (mNaviType) {
                case BIKING:
                    navigateBike();
                    break;

                case WALKING:
                    navigateWalk();
                    break;
            }
        }
    }

    /**
     * Does nothing if no bike engine was obtained. Guidance starts first; then a TTS player is
     * installed that logs each prompt instead of speaking and returns 0. A guidance listener is
     * also installed that only logs events.
     */
    private void navigateBike() {
        if (mBikeNaviHelper != null) {
            mBikeNaviHelper.startBikeNavi(mActivity);
            mBikeNaviHelper.setTTsPlayer(new IBTTSPlayer() {
                @Override
                public int playTTSText(String s, boolean b) {
                    LogManager.logD(LOG_TAG, s);
                    return 0;
                }
            });
            mBikeNaviHelper.setRouteGuidanceListener(mActivity, new IBRouteGuidanceListener() {

                @Override
                public void onRouteGuideIconUpdate(Drawable drawable) {
                    LogManager.logD(LOG_TAG, "onRouteGuideIconUpdate");
                }

                @Override
                public void onRouteGuideKind(RouteGuideKind routeGuideKind) {
                    LogManager.logD(LOG_TAG, "onRouteGuideKind");
                }

                @Override
                public void onRoadGuideTextUpdate(CharSequence charSequence, CharSequence charSequence1) {
                    LogManager.logD(LOG_TAG, "onRoadGuideTextUpdate");
                }

                @Override
                public void onRemainDistanceUpdate(CharSequence charSequence) {
                    LogManager.logD(LOG_TAG, "onRemainDistanceUpdate");
                }

                @Override
                public void onRemainTimeUpdate(CharSequence charSequence) {
                    LogManager.logD(LOG_TAG, "onRemainTimeUpdate");
                }

                @Override
                public void onGpsStatusChange(CharSequence charSequence, Drawable drawable) {
                    LogManager.logD(LOG_TAG, "onGpsStatusChange");
                }

                @Override
                public void onRouteFarAway(CharSequence charSequence, Drawable drawable) {
                    LogManager.logD(LOG_TAG, "onRouteGuideIconUpdate");
                }

                @Override
                public void onRoutePlanYawing(CharSequence charSequence, Drawable drawable) {
                    LogManager.logD(LOG_TAG, "onRoutePlanYawing");
                }

                @Override
                public void onReRouteComplete() {
                    LogManager.logD(LOG_TAG, "onReRouteComplete");
                }

                @Override
                public void onArriveDest() {
                    LogManager.logD(LOG_TAG, "onArriveDest");
                }

                @Override
                public void onVibrate() {
                    LogManager.logD(LOG_TAG, "onVibrate");
                }

                @Override

                public void onGetRouteDetailInfo(BikeRouteDetailInfo bikeRouteDetailInfo) {
                    // Logs the route detail by string concatenation, so this callback expects a
                    // non-null detail object.
                    LogManager.logD(LOG_TAG, "onGetRouteDetailInfo" + bikeRouteDetailInfo.toString());
                }

            });
        }
    }

    /**
     * The status listener is registered before startWalkNavi, and the TTS player and guidance
     * listener after it. Like the bike version, the TTS player only logs prompts and the guidance
     * listener only logs events.
     */
    private void navigateWalk() {
        if (mWalkNaviHelper != null) {
            mWalkNaviHelper.setWalkNaviStatusListener(new IWNaviStatusListener() {
                @Override
                public void onWalkNaviModeChange(int mode, WalkNaviModeSwitchListener walkNaviModeSwitchListener) {
                    LogManager.logD(LOG_TAG, "onWalkNaviModeChange : " + mode);
                    // Mode change requests are passed straight back to the same helper, with the
                    // switch listener the SDK supplied.
                    mWalkNaviHelper.switchWalkNaviMode(mActivity, mode, walkNaviModeSwitchListener);
                }

                @Override
                public void onNaviExit() {
                    LogManager.logD(LOG_TAG, "onNaviExit");
                }
            });
            // The start result is only logged. A false result does not stop the TTS player and
            // guidance listener from being installed.
            boolean startResult = mWalkNaviHelper.startWalkNavi(mActivity);
            LogManager.logD(LOG_TAG, "startWalkNavi result : " +  startResult);

            mWalkNaviHelper.setTTsPlayer(new IWTTSPlayer() {
                @Override
                public int playTTSText(String s, boolean b) {
                    Log.d("tts", s);
                    return 0;
                }
            });
            mWalkNaviHelper.setRouteGuidanceListener(mActivity, new IWRouteGuidanceListener() {
                @Override
                public void onRouteGuideIconUpdate(Drawable drawable) {
                    LogManager.logD(LOG_TAG, "onRouteGuideIconUpdate");
                }

                @Override
                public void onRouteGuideKind(com.baidu.mapapi.walknavi.model.RouteGuideKind routeGuideKind) {
                    LogManager.logD(LOG_TAG, "onRouteGuideKind");
                }

                @Override
                public void onRoadGuideTextUpdate(CharSequence charSequence, CharSequence charSequence1) {
                    LogManager.logD(LOG_TAG, "onRoadGuideTextUpdate\tcharSequence");
                }

                @Override
                public void onRemainDistanceUpdate(CharSequence charSequence) {
                    LogManager.logD(LOG_TAG, "onRemainDistanceUpdate");
                }

                @Override
                public void onRemainTimeUpdate(CharSequence charSequence) {
                    LogManager.logD(LOG_TAG, "onRemainTimeUpdate");
                }

                @Override
                public void onGpsStatusChange(CharSequence charSequence, Drawable drawable) {
                    LogManager.logD(LOG_TAG, "onGpsStatusChange");
                }

                @Override
                public void onRouteFarAway(CharSequence charSequence, Drawable drawable) {
                    LogManager.logD(LOG_TAG, "onRouteFarAway");
                }

                @Override
                public void onRoutePlanYawing(CharSequence charSequence, Drawable drawable) {
                    LogManager.logD(LOG_TAG, "onRoutePlanYawing");
                }

                @Override
                public void onReRouteComplete() {
                    LogManager.logD(LOG_TAG, "onReRouteComplete");
                }

                @Override
                public void onArriveDest() {
                    LogManager.logD(LOG_TAG, "onArriveDest");
                }

                @Override
                public void onVibrate() {
                    LogManager.logD(LOG_TAG, "onVibrate");
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the driving engine gets a start hook. The bike and walk helpers have no matching
        // call here.
        if (mNaviType == OVehicle.NaviType.DRIVING) {
            BNRouteGuideManager.getInstance().onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogManager.logI(LOG_TAG, "onResume");
        if (mNaviType == OVehicle.NaviType.DRIVING) {
            BNRouteGuideManager.getInstance().onResume();
        }
        // These helper checks do not depend on mNaviType. After the biking-to-walking fallback,
        // both helpers are non-null, so both are resumed, and both are paused and quit the same
        // way.
        if (mBikeNaviHelper != null) {
            mBikeNaviHelper.resume();
        }
        if (mWalkNaviHelper != null) {
            mWalkNaviHelper.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogManager.logI(LOG_TAG, "onPause");
        if (mNaviType == OVehicle.NaviType.DRIVING) {
            BNRouteGuideManager.getInstance().onPause();
        }
        if (mBikeNaviHelper != null) {
            mBikeNaviHelper.pause();
        }
        if (mWalkNaviHelper != null) {
            mWalkNaviHelper.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogManager.logI(LOG_TAG, "onStop");
        // Stop is passed on only for driving. Bike and walk guidance get no stop call.
        if (mNaviType == OVehicle.NaviType.DRIVING) {
            BNRouteGuideManager.getInstance().onStop();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogManager.logI(LOG_TAG, "onConfigurationChanged");
        if (mNaviType == OVehicle.NaviType.DRIVING) {
            // Configuration changes reach only the driving engine.
            BNRouteGuideManager.getInstance().onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNaviType == OVehicle.NaviType.DRIVING) {
            BNRouteGuideManager.getInstance().onDestroy();
        }
        // A helper already quit by a back press is null here, so quit is not called on it twice.
        if (mBikeNaviHelper != null) {
            mBikeNaviHelper.quit();
        }
        if (mWalkNaviHelper != null) {
            mWalkNaviHelper.quit();
        }
    }

    @Override
    public boolean onBackPressed() {
        // quit() runs before the base back handling, so guidance is shut down whatever the base
        // class returns.
        quit();
        return super.onBackPressed();
    }

    @Override
    public void onBackBtnPressed() {
        quit();
        super.onBackBtnPressed();
    }

    private void quit() {
        if (mNaviType == OVehicle.NaviType.DRIVING) {
            // The driving engine gets onBackPressed(false) here, not onDestroy, which still runs
            // later in onDestroy.
            BNRouteGuideManager.getInstance().onBackPressed(false);
        }
        if (mBikeNaviHelper != null) {
            // Each helper is quit and then nulled, so later resume, pause and destroy callbacks
            // skip it.
            mBikeNaviHelper.quit();
            mBikeNaviHelper = null;
        }
        if (mWalkNaviHelper != null) {
            mWalkNaviHelper.quit();
            mWalkNaviHelper = null;
        }
    }

}
