/*
 * Stand-in for the Baidu bikenavi SDK's IBTTSPlayer: plays a spoken prompt.
 */
package com.baidu.mapapi.bikenavi.adapter;

public interface IBTTSPlayer {

    int playTTSText(String text, boolean force);
}
