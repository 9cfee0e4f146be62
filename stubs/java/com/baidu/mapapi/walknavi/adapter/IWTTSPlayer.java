/*
 * Stand-in for the Baidu walknavi SDK's IWTTSPlayer: plays a spoken prompt.
 */
package com.baidu.mapapi.walknavi.adapter;

public interface IWTTSPlayer {

    int playTTSText(String text, boolean force);
}
