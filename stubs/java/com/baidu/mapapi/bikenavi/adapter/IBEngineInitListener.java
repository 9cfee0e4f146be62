/*
 * Stand-in for the Baidu bikenavi SDK's IBEngineInitListener.
 */
package com.baidu.mapapi.bikenavi.adapter;

public interface IBEngineInitListener {

    void engineInitSuccess();

    void engineInitFail();
}
