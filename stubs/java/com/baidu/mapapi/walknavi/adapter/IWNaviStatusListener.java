/*
 * Stand-in for the Baidu walknavi SDK's IWNaviStatusListener.
 */
package com.baidu.mapapi.walknavi.adapter;

import com.baidu.platform.comapi.walknavi.WalkNaviModeSwitchListener;

public interface IWNaviStatusListener {

    void onWalkNaviModeChange(int mode, WalkNaviModeSwitchListener listener);

    void onNaviExit();
}
