/*
 * Stand-in for the Baidu walknavi SDK's IWEngineInitListener.
 */
package com.baidu.mapapi.walknavi.adapter;

public interface IWEngineInitListener {

    void engineInitSuccess();

    void engineInitFail();
}
