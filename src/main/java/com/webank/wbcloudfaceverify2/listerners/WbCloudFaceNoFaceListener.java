/*
 * Single-method callback for when live detection finds no face.
 */
package com.webank.wbcloudfaceverify2.listerners;

/**
 * 没有检测到人脸监听
 */
public interface WbCloudFaceNoFaceListener {

    void onDetectNoFaceInFaceLive();
}
