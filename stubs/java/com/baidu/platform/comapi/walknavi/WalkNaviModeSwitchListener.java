/*
 * Stand-in for the Baidu walk navigation SDK's WalkNaviModeSwitchListener: handed from
 * IWNaviStatusListener.onWalkNaviModeChange back to WalkNavigateHelper.switchWalkNaviMode.
 */
package com.baidu.platform.comapi.walknavi;

public interface WalkNaviModeSwitchListener {
}
